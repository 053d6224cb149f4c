/*
 * Lays out a month as a fixed grid of 42 day cells (six weeks) that begins on the Sunday on or
 * before the first of the month, reusing the strip adapter's event map and view holder. setDate
 * stores the month and that first Sunday in mDate; positions are day offsets from mDate, getDate
 * turns a position into a date, and getItemPosition maps a date back through getDif. A selection
 * is remembered as a position together with the month and grid start it was made in. Both getIcon
 * and getView show that selection only while the same grid is on screen. Cells outside the shown
 * month get dark colors and icons, cells inside get light ones, and today's cell shows the
 * selector frame.
 */
package com.quanolor.event.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.Utils;

import java.util.Calendar;
import java.util.Locale;

public class CalendarGridAdapter extends StripAdapter {

	public CalendarGridAdapter(Context c) {
		super(c);
		// Assigned after super, so nothing run during the base constructor can use it.
		context = c;
		Calendar currentDate = Calendar.getInstance(Locale.getDefault());
		Utils.cutTime(currentDate);
		currentMonth = currentDate.get(Calendar.MONTH);
		setDate(currentDate);
	}

	private int currentMonth;
	/**
	 * -1 means nothing is selected.
	 */
	private int selected = -1;
	private int selectedMonth;
	private long selectedGridStart;
	private final Context context;

	/**
	 * The base constructor computes TODAY_INDEX through this class's getCount, so it becomes 42 /
	 * 2 = 21 here; as a compile-time constant, CELL_COUNT is already readable then.
	 */
	protected static final int CELL_COUNT = 42;
	protected Calendar mDate;

	public int getCount() {
		return CELL_COUNT;
	}

	/**
	 * Works on a clone, so the caller's calendar is unchanged. Example: if the 1st falls on a
	 * Wednesday (DAY_OF_WEEK 4), it steps back 3 days to the prior Sunday; a 1st on Sunday (value
	 * 1) stays put.
	 */
	protected Calendar getFirstSunday(Calendar c) {
		Calendar date = (Calendar) c.clone();
		date.set(Calendar.DATE, 1);
		date.add(Calendar.DAY_OF_MONTH, -(date.get(Calendar.DAY_OF_WEEK) - 1));
		return date;
	}

	/**
	 * Position 0 is the first Sunday and 41 is the last cell; the position is not range-checked.
	 */
	public Calendar getDate(int position) {
		Calendar date = (Calendar) mDate.clone();
		date.add(Calendar.DATE, position);
		return date;
	}

	/**
	 * The item id is the cell's event count, or 0 when there is no map or no entry; the map key
	 * must equal exactly the millis that getDate yields for that cell.
	 */
	public long getItemId(int position) {
		long itemId = 0;
		if (dateCountMap != null) {
			EventHolder eventHolder = dateCountMap.get(getDate(position).getTimeInMillis());
			if (eventHolder != null) {
				itemId = eventHolder.getCount();
			}
		}
		return itemId;
	}

	/**
	 * Only the month field is kept in currentMonth; the grid's first Sunday, mDate, tells the same
	 * month of two years apart.
	 */
	public void setDate(Calendar date) {
		currentMonth = date.get(Calendar.MONTH);
		mDate = getFirstSunday(date);
	}

	/**
	 * True only when both the month and the grid's first Sunday match the given date.
	 */
	public boolean isSetDate(Calendar date) {
		return currentMonth == date.get(Calendar.MONTH)
				&& mDate.getTimeInMillis() == getFirstSunday(date).getTimeInMillis();
	}

	@Override
	protected String getDayValue(Calendar date) {
		final Calendar today = Calendar.getInstance();
		boolean isToday = today.get(Calendar.YEAR) == date.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR);
		return isToday ? TODAY : "";
	}

	@Override
	public int getItemPosition(Calendar date) {
		Utils.cutTime(date);
		final Calendar currentDate = (Calendar) mDate.clone();
		return getDif(currentDate, date);
	}

	@Override
	protected int getIcon(Calendar date) {
		// getView calls this only when the count is above 0, which already requires a map.
		if (dateCountMap == null) return 0;
		boolean status = false;
		final EventHolder eventHolder = dateCountMap.get(date.getTimeInMillis());
		if (eventHolder != null) {
			status = eventHolder.isStatus();
		}
		final int position = getItemPosition(date);
		// The month and grid-start checks keep a position selected in one month from lighting up
		// the same cell in another.
		if (-1 != selected && position == selected && currentMonth == selectedMonth && mDate.getTimeInMillis() == selectedGridStart) {
			return status ? R.drawable.star_active : R.drawable.lighting_active;
		} else if (date.get(Calendar.MONTH) == currentMonth) {
			return status ? R.drawable.star_not_active : R.drawable.lighting_not_active;
		} else {
			return status ? R.drawable.star_dark : R.drawable.lighting_dark;
		}
	}

	/**
	 * Records the currently shown month and grid start together with the position, then redraws.
	 */
	public void onItemSelected(int pos) {
		selected = pos;
		selectedMonth = currentMonth;
		selectedGridStart = mDate.getTimeInMillis();
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final int count = getCount();
		if (position > count) {
			return null;
		}
		final ViewHelper helper;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.calendar_grid_view, parent, false);
			helper = new ViewHelper();
			helper.day = (TextView) convertView.findViewById(R.id.timestrip_day);
			helper.date = (TextView) convertView.findViewById(R.id.timestrip_date);
			helper.count = (TextView) convertView.findViewById(R.id.timestrip_count);
			helper.icon = (ImageView) convertView.findViewById(R.id.timestrip_icon);
			helper.selector = convertView.findViewById(R.id.frame_view);
			convertView.setTag(helper);
		} else {
			helper = (ViewHelper) convertView.getTag();
		}
		// Clears any background left on a recycled cell.
		convertView.setBackgroundDrawable(null);

		final Calendar date = getDate(position);

		final Calendar today = Calendar.getInstance();
		boolean isToday = today.get(Calendar.YEAR) == date.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR);
		if (isToday) {
			helper.selector.setVisibility(View.VISIBLE);
		} else {
			helper.selector.setVisibility(View.GONE);
		}

		// With no map or no entry the count is 0, and both the icon and the count are hidden.
		final int eventsCount = getStarValue(date);
		helper.calendar = date;
		helper.day.setText(getDayValue(date));
		helper.date.setText(String.valueOf(date.get(Calendar.DAY_OF_MONTH)));
		if (eventsCount > 0) {
			helper.icon.setImageResource(getIcon(date));
			helper.count.setText(String.valueOf(eventsCount));
			helper.icon.setVisibility(View.VISIBLE);
			helper.count.setVisibility(View.VISIBLE);
		} else {
			helper.icon.setVisibility(View.GONE);
			helper.count.setVisibility(View.GONE);
		}

		// Selected cells use white text; other cells use dark gray outside the shown month and
		// light gray inside it.
		if (-1 != selected && position == selected && currentMonth == selectedMonth && mDate.getTimeInMillis() == selectedGridStart) {
			helper.day.setTextColor(Color.WHITE);
			helper.date.setTextColor(Color.WHITE);
			helper.count.setTextColor(Color.WHITE);
		} else {
			if (date.get(Calendar.MONTH) != currentMonth) {
				helper.day.setTextColor(context.getResources().getColor(R.color.calendar_grid_dark_gray));
				helper.date.setTextColor(context.getResources().getColor(R.color.calendar_grid_dark_gray));
				helper.count.setTextColor(context.getResources().getColor(R.color.calendar_grid_dark_gray));
			} else {
				helper.day.setTextColor(context.getResources().getColor(R.color.calendar_grid_light_gray));
				helper.date.setTextColor(context.getResources().getColor(R.color.calendar_grid_light_gray));
				helper.count.setTextColor(context.getResources().getColor(R.color.calendar_grid_light_gray));
			}
		}
		return convertView;
	}
}
