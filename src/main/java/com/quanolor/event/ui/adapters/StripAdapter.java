/*
 * Backs an endless strip of days: getCount reports Integer.MAX_VALUE, and position TODAY_INDEX,
 * half of that, is today, so each position is a day offset from the current date. A map from day
 * millis to EventHolder, set through setDateCountMap, supplies each day's event count and a status
 * flag that chooses a star or a lightning icon. getView recycles inflated cells through
 * ViewHelper, marks today with the selector frame, whitens the selected position's text, and
 * labels each cell with the today text or with a day or month form depending on how close the date
 * is to now. The calendar grid subclass overrides the counting, positioning and icon methods and
 * reuses the same map and holder.
 */
package com.quanolor.event.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.utils.format.DateToDescription;

import java.util.Calendar;
import java.util.Map;

public class StripAdapter extends BaseAdapter {

	/**
	 * May be null; each reader checks for null before the lookup.
	 */
	protected Map<Long, EventHolder> dateCountMap;
	/**
	 * Set during construction through the overridable getCount: Integer.MAX_VALUE / 2 = 1073741823
	 * here. An override runs before subclass fields are set, so it must not depend on instance
	 * state.
	 */
	protected final int TODAY_INDEX = getCount() / 2;

	protected LayoutInflater mInflater;

	protected final DateToDescription dateFormat;

	protected final String TODAY;

	public StripAdapter(Context c) {
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dateFormat = new DateToDescription(c);
		TODAY = c.getString(R.string.date_const_today);
		TEXT_COLOR = c.getResources().getColor(R.color.light_gray);
		TODAY_TEXT_COLOR = c.getResources().getColor(R.color.calendar_event_today_color);
	}

	public void setDateCountMap(Map<Long, EventHolder> dateCountMap) {
		this.dateCountMap = dateCountMap;
		notifyDataSetChanged();
	}

	/**
	 * Per-day event count plus a flag; a true status selects the star icons and a false status
	 * selects the lightning ones.
	 */
	public static class EventHolder {

		private int count;
		private boolean status;

		public EventHolder(int count, boolean status) {
			this.count = count;
			this.status = status;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public boolean isStatus() {
			return status;
		}

		public void setStatus(boolean status) {
			this.status = status;
		}
	}

	private final int TEXT_COLOR;
	private final int TODAY_TEXT_COLOR;

	/**
	 * A fixed 86,400,000 ms; getDif adds zone and DST offsets so that days of a different length
	 * still count as one.
	 */
	private static final long DAY_IN_MILISENDS = 24 * 60 * 60 * 1000;

	/**
	 * Starts at 0, the farthest-past position, until setSelected is called.
	 */
	private int selected;

	/**
	 * The lookup needs the date's millis to equal a key exactly; any time of day left in the date
	 * misses the entry, giving 0.
	 */
	protected int getStarValue(Calendar date) {
		int count = 0;
		if (dateCountMap == null) return count;
		final EventHolder eventHolder = dateCountMap.get(date.getTimeInMillis());
		if (eventHolder != null) {
			count = eventHolder.getCount();
		}
		return count;
	}

	/**
	 * Returns 0 without a map; a day with no entry counts as status false and so gets the
	 * lightning icon.
	 */
	protected int getIcon(Calendar date) {
		int icon = 0;
		if (dateCountMap == null) return icon;

		final EventHolder eventHolder = dateCountMap.get(date.getTimeInMillis());
		final boolean status;
		if (eventHolder == null) {
			status = false;
		} else {
			status = eventHolder.isStatus();
		}
		icon = status ? R.drawable.star_active : R.drawable.lighting_active;
		return icon;
	}

	/**
	 * Today gives TODAY, another day in the current month and year gives the day format, and
	 * anything else gives the month format; both formats are upper-cased.
	 */
	protected String getDayValue(Calendar date) {
		final String outValue;
		final Calendar today = Calendar.getInstance();

		if (today.get(Calendar.YEAR) == date.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)) {
			outValue = TODAY;
		} else if (today.get(Calendar.YEAR) == date.get(Calendar.YEAR) && today.get(Calendar.MONTH) == date.get(Calendar.MONTH)) {
			outValue = dateFormat.dateFormatStripDay(date.getTimeInMillis()).toUpperCase();
		} else {
			outValue = dateFormat.dateFormatStripMonth(date.getTimeInMillis()).toUpperCase();
		}
		return outValue;
	}

	/**
	 * Built fresh on each call, so every position shifts by one day once midnight passes.
	 */
	protected Calendar getCurrentDate() {
		final Calendar currentDate = Calendar.getInstance();
		Utils.cutTime(currentDate);
		return currentDate;
	}

	/**
	 * Example: TODAY_INDEX + 1 is tomorrow and TODAY_INDEX - 7 is a week ago.
	 */
	public Calendar getDate(int position) {
		final Calendar currentDate = getCurrentDate();
		currentDate.add(Calendar.DATE, position - TODAY_INDEX);
		return currentDate;
	}

	/**
	 * cutTime changes the caller's date before the offset from today is measured.
	 */
	public int getItemPosition(Calendar date) {
		Utils.cutTime(date);
		final Calendar currentDate = getCurrentDate();
		final int posDif = getDif(currentDate, date);
		return TODAY_INDEX + posDif;
	}

	/**
	 * Adds each date's zone and DST offsets so that wall-clock days are counted, then takes the
	 * ceiling in days for either sign. Example: midnight to midnight across a spring-forward day
	 * is 23 h raw plus 1 h DST = 24 h, which gives 1; a span of -1.5 days gives -1.
	 */
	protected static int getDif(Calendar currentDate, Calendar date) {
		long dif = date.getTimeInMillis() - currentDate.getTimeInMillis();
		dif += (date.get(Calendar.ZONE_OFFSET) + date.get(Calendar.DST_OFFSET))
				- (currentDate.get(Calendar.ZONE_OFFSET) + currentDate.get(Calendar.DST_OFFSET));
		int days = (int) (dif / DAY_IN_MILISENDS);
		days += (dif % DAY_IN_MILISENDS > 0) ? 1 : 0;
		return days;
	}

	public int getCount() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Unused as data; cells get their dates from getDate instead.
	 */
	public Object getItem(int p) {
		return 0;
	}

	/**
	 * The item id is the start of that day in millis.
	 */
	public long getItemId(int position) {
		return getDate(position).getTimeInMillis();
	}

	public int getToday() {
		return TODAY_INDEX;
	}

	/**
	 * Selection here is the position alone; unlike the grid, no month is tracked with it.
	 */
	public void setSelected(int pos) {
		selected = pos;
		notifyDataSetChanged();
	}

	/**
	 * Cached child views stored as the cell's tag; calendar holds the date the cell last showed.
	 */
	public static final class ViewHelper {
		public Calendar calendar;
		public TextView date;
		public TextView count;
		public TextView day;
		public ImageView icon;
		public View selector;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final int count = getCount();
		if (position > count) {
			return null;
		}
		final ViewHelper helper;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.timestripview, parent, false);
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
		convertView.setBackgroundDrawable(null);

		final Calendar date = getDate(position);

		final Calendar today = Calendar.getInstance();
		boolean isToday = today.get(Calendar.YEAR) == date.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR);
		if (isToday) {
			helper.selector.setVisibility(View.VISIBLE);
		} else {
			helper.selector.setVisibility(View.GONE);
		}

		// The selected cell uses white text and every other cell uses TEXT_COLOR.
		if (selected == position) {
			helper.day.setTextColor(Color.WHITE);
			helper.date.setTextColor(Color.WHITE);
		} else {
			helper.day.setTextColor(TEXT_COLOR);
			helper.date.setTextColor(TEXT_COLOR);
		}

		final int eventsCount = getStarValue(date);
		helper.calendar = date;
		helper.day.setText(getDayValue(date));
		// The date text comes from the formatter, whereas the grid shows the bare day of the
		// month.
		helper.date.setText(dateFormat.dateFormatStripDate(date.getTimeInMillis()));
		if (eventsCount > 0) {
			helper.icon.setImageResource(getIcon(date));
			helper.count.setText(String.valueOf(eventsCount));
			helper.icon.setVisibility(View.VISIBLE);
			helper.count.setVisibility(View.VISIBLE);
		} else {
			helper.icon.setVisibility(View.GONE);
			helper.count.setVisibility(View.GONE);
		}
		return convertView;
	}
}
