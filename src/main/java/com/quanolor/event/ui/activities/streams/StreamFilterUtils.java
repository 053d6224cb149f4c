package com.quanolor.event.ui.activities.streams;

import android.location.Location;

/**
 * Ready-made stream filters.
 */
public final class StreamFilterUtils {

	private StreamFilterUtils() {
	}

	/**
	 * All events: {"what":[{"dataIndex":"is_event","value":true}]}, the same text as
	 * UpdatePostresService's FILTER_JUST_EVENTS, whose hash is the poster stream id of this filter.
	 */
	public static String getEventsFilter() {
		return StreamFilters.toJsonString(new StreamFilters.Filter[] { new StreamFilters.EventsFilter() });
	}

	/**
	 * Events within radius metres of the point.
	 */
	public static String getEventsFilter(double latitude, double longitude, int radius) {
		return StreamFilters.toJsonString(new StreamFilters.Filter[] { new StreamFilters.EventsFilter(),
				new StreamFilters.NearPointFilter(latitude, longitude, radius) });
	}

	/**
	 * Moves every NearPointFilter to the location; a radius of 0 keeps each filter's range. Does
	 * nothing without filters or location.
	 */
	public static void updateFilterLocation(StreamFilters.Filter[] filters, Location location, int radius) {
		if (filters == null || location == null) {
			return;
		}
		for (StreamFilters.Filter filter : filters) {
			if (filter instanceof StreamFilters.NearPointFilter) {
				StreamFilters.NearPointFilter near = (StreamFilters.NearPointFilter) filter;
				near.setCenter(location.getLatitude(), location.getLongitude());
				if (radius != 0) {
					near.setRange(radius);
				}
			}
		}
	}
}
