package com.quanolor.event.ui.activities.streams;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.store.ProviderHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stream filters: the JSON the server takes as the "filters" parameter of sources/feed, and the SQL
 * a list applies to the stored posts. The JSON maps a group ("who", "what", "when", "where") to a
 * list of conditions, e.g.
 * {"what":[{"dataIndex":"is_event","value":true}],
 *  "where":[{"dataIndex":"center","action":"==","value":"51.5,-0.12"},{"dataIndex":"radius","value":"8046"}]}.
 * Conditions this class does not know are kept as they are, so a filter string read with build()
 * is written back unchanged by toJsonString().
 */
public final class StreamFilters {

	private static final GlomperLogger log = GlomperLogger.getLogger();

	private static final String DATA_INDEX = "dataIndex";
	private static final String VALUE = "value";

	private StreamFilters() {
	}

	public static abstract class Filter {
		/**
		 * Appends this filter's conditions to the filter JSON.
		 */
		abstract void write(JSONObject json) throws JSONException;

		/**
		 * SQL over posts, users_table, places_table and dot_table; null when the filter does not
		 * restrict the stored posts.
		 */
		abstract String getSelection();
	}

	/**
	 * Events only.
	 */
	public static class EventsFilter extends Filter {
		@Override
		void write(JSONObject json) throws JSONException {
			add(json, "what", condition("is_event", Boolean.TRUE));
		}

		@Override
		String getSelection() {
			return "posts.is_event = 1";
		}
	}

	/**
	 * Posts within range metres of a point.
	 */
	public static class NearPointFilter extends Filter {
		private double latitude;
		private double longitude;
		private double range;

		public NearPointFilter(double latitude, double longitude, double range) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.range = range;
		}

		public double getRange() {
			return range;
		}

		public void setRange(double range) {
			this.range = range;
		}

		public void setCenter(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		void write(JSONObject json) throws JSONException {
			add(json, "where", condition("center", latitude + "," + longitude).put("action", "=="));
			add(json, "where", condition("radius", String.valueOf((int) range)));
		}

		@Override
		String getSelection() {
			return ProviderHelper.getNearbyPointSelectionWithNull(latitude, longitude, (int) range);
		}
	}

	/**
	 * Events the user goes to (accepted or checked in).
	 */
	public static class FavouritesFilter extends Filter {
		@Override
		void write(JSONObject json) throws JSONException {
			add(json, "what", condition("favourites", Boolean.TRUE));
		}

		@Override
		String getSelection() {
			return "posts.event_my_status <> 2";
		}
	}

	/**
	 * Posts of one author.
	 */
	public static class UserFilter extends Filter {
		private final long userId;

		public UserFilter(long userId) {
			this.userId = userId;
		}

		@Override
		void write(JSONObject json) throws JSONException {
			add(json, "who", condition("user_id", userId));
		}

		@Override
		String getSelection() {
			return "posts.user_id = " + userId;
		}
	}

	/**
	 * Posts at one place or event.
	 */
	public static class PlaceFilter extends Filter {
		private final long placeId;

		public PlaceFilter(long placeId) {
			this.placeId = placeId;
		}

		@Override
		void write(JSONObject json) throws JSONException {
			add(json, "where", condition("place_id", placeId));
		}

		@Override
		String getSelection() {
			return "posts.place_id = " + placeId;
		}
	}

	/**
	 * A condition kept only to be sent back to the server.
	 */
	static class OtherFilter extends Filter {
		private final String group;
		private final JSONObject condition;

		OtherFilter(String group, JSONObject condition) {
			this.group = group;
			this.condition = condition;
		}

		@Override
		void write(JSONObject json) throws JSONException {
			add(json, group, condition);
		}

		@Override
		String getSelection() {
			return null;
		}
	}

	/**
	 * Null for null, empty or unreadable text. A "center" and a "radius" condition make one
	 * NearPointFilter.
	 */
	public static Filter[] build(String json) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		try {
			final JSONObject filters = new JSONObject(json);
			final List<Filter> result = new ArrayList<Filter>();
			NearPointFilter near = null;
			final Iterator<?> groups = filters.keys();
			while (groups.hasNext()) {
				final String group = (String) groups.next();
				final JSONArray conditions = filters.getJSONArray(group);
				for (int i = 0; i < conditions.length(); i++) {
					final JSONObject condition = conditions.getJSONObject(i);
					final String index = condition.optString(DATA_INDEX);
					if ("what".equals(group) && "is_event".equals(index)) {
						result.add(new EventsFilter());
					} else if ("what".equals(group) && "favourites".equals(index)) {
						result.add(new FavouritesFilter());
					} else if ("who".equals(group) && "user_id".equals(index)) {
						result.add(new UserFilter(condition.getLong(VALUE)));
					} else if ("where".equals(group) && "place_id".equals(index)) {
						result.add(new PlaceFilter(condition.getLong(VALUE)));
					} else if ("where".equals(group) && ("center".equals(index) || "radius".equals(index))) {
						if (near == null) {
							near = new NearPointFilter(0, 0, 0);
							result.add(near);
						}
						if ("center".equals(index)) {
							final String[] point = condition.getString(VALUE).split(",");
							near.setCenter(Double.parseDouble(point[0].trim()), Double.parseDouble(point[1].trim()));
						} else {
							near.setRange(Double.parseDouble(condition.getString(VALUE)));
						}
					} else {
						result.add(new OtherFilter(group, condition));
					}
				}
			}
			return result.toArray(new Filter[result.size()]);
		} catch (Exception e) {
			log.w(e, "StreamFilters: cannot read filters %s", json);
			return null;
		}
	}

	public static String toJsonString(Filter[] filters) {
		final JSONObject json = new JSONObject();
		try {
			if (filters != null) {
				for (Filter filter : filters) {
					filter.write(json);
				}
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return json.toString();
	}

	/**
	 * The filters' conditions joined with "and", in brackets; "(1 = 1)" when none restricts the
	 * posts, so callers may append " and ...". Null for null.
	 */
	public static String getSelection(Filter[] filters) {
		return filters == null ? null : getSelection(Arrays.asList(filters));
	}

	public static String getSelection(List<Filter> filters) {
		if (filters == null) {
			return null;
		}
		final StringBuilder selection = new StringBuilder();
		for (Filter filter : filters) {
			ProviderHelper.add(selection, filter.getSelection());
		}
		return "(" + (selection.length() == 0 ? "1 = 1" : selection.toString()) + ")";
	}

	private static JSONObject condition(String dataIndex, Object value) throws JSONException {
		return new JSONObject().put(DATA_INDEX, dataIndex).put(VALUE, value);
	}

	private static void add(JSONObject json, String group, JSONObject condition) throws JSONException {
		JSONArray conditions = json.optJSONArray(group);
		if (conditions == null) {
			conditions = new JSONArray();
			json.put(group, conditions);
		}
		conditions.put(condition);
	}
}
