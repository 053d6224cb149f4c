package com.quanolor.event.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanolor.event.R;

import java.util.Calendar;

/**
 * Month strip over the calendar grid: the same endless strip as StripAdapter, but each position is
 * a month, with the current month at TODAY_INDEX. The item id is the first day of the month in
 * milliseconds.
 */
public class CalendarStripAdapter extends StripAdapter {

	private final int textColor;
	private final int currentMonthTextColor;

	public CalendarStripAdapter(Context c) {
		super(c);
		textColor = c.getResources().getColor(R.color.light_gray);
		currentMonthTextColor = c.getResources().getColor(R.color.calendar_event_today_color);
	}

	/**
	 * The first day of the current month.
	 */
	@Override
	protected Calendar getCurrentDate() {
		final Calendar currentDate = super.getCurrentDate();
		currentDate.set(Calendar.DATE, 1);
		return currentDate;
	}

	/**
	 * Each step away from TODAY_INDEX is one month.
	 */
	@Override
	public Calendar getDate(int position) {
		final Calendar currentDate = getCurrentDate();
		currentDate.add(Calendar.MONTH, position - TODAY_INDEX);
		return currentDate;
	}

	/**
	 * The position of the month the date falls in; the date itself is left as it is.
	 */
	@Override
	public int getItemPosition(Calendar date) {
		final Calendar currentDate = getCurrentDate();
		final int months = (date.get(Calendar.YEAR) - currentDate.get(Calendar.YEAR)) * 12
				+ date.get(Calendar.MONTH) - currentDate.get(Calendar.MONTH);
		return TODAY_INDEX + months;
	}

	private static final class MonthHelper {
		TextView month;
		TextView year;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MonthHelper helper;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.calendarstripview, parent, false);
			helper = new MonthHelper();
			helper.month = (TextView) convertView.findViewById(R.id.calendarstrip_month);
			helper.year = (TextView) convertView.findViewById(R.id.calendarstrip_year);
			convertView.setTag(helper);
		} else {
			helper = (MonthHelper) convertView.getTag();
		}

		final Calendar date = getDate(position);
		helper.month.setText(dateFormat.dateFormatStripMonth(date.getTimeInMillis()).toUpperCase());
		helper.year.setText(String.valueOf(date.get(Calendar.YEAR)));

		final int color = position == TODAY_INDEX ? currentMonthTextColor : textColor;
		helper.month.setTextColor(color);
		helper.year.setTextColor(color);
		return convertView;
	}
}
