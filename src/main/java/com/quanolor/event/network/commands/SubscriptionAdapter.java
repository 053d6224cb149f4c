/*
 * Turns one subscription JSON object into ContentValues rows grouped by kind: follows, users,
 * posts, items, places and dots. toContentValues reads follows (when present), then users, posts
 * and places, all into a single SubscriptonValues.Builder. The builder collects rows in lists and
 * keeps only the first user row per _id, and build() copies the lists into arrays. Posts come from
 * the posts array and also from any place that has a non-null is_event field, so both paths share
 * parsePost's type filter, serial removal and item parsing. The context supplies the current user
 * id for photo counts, and the timestamp is passed to the helper row builders.
 */
package com.quanolor.event.network.commands;

import android.content.ContentValues;
import android.content.Context;

import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.Storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionAdapter extends JsonAdapter {

	protected final Context context;
	protected final long timestamp;
	/**
	 * When false, the serial column is removed from each post row before the row is added.
	 */
	private boolean useSerial;

	public SubscriptionAdapter(Context context, long timestamp, boolean useSerial) {
		this.context = context;
		this.timestamp = timestamp;
		this.useSerial = useSerial;
	}

	/**
	 * Array input is rejected; only an object root can be parsed.
	 */
	@Override
	public Values toContentValues(JSONArray array) throws JSONException {
		throw new JSONException("Array parser not implemented");
	}

	@Override
	public SubscriptonValues toContentValues(JSONObject json) throws JSONException {
		final SubscriptonValues.Builder builder = new SubscriptonValues.Builder();

		// follows may be missing or null and is then skipped, but users, posts and places are read
		// with getJSONArray, which throws JSONException if any of them is absent.
		if (!json.isNull("follows")) {
			buildFollowsValues(builder, json.getJSONArray("follows"));
		}
		
		buildUserValues(builder, json.getJSONArray("users"));
		
		buildPostValues(builder, json.getJSONArray("posts"));
		buildPlaceValues(builder, json.getJSONArray("places"));

		return builder.build();
	}

	/**
	 * Each follower id becomes a row {_id: id, is_friend: 1}; for example [7, 9] gives two rows,
	 * with _id 7 and _id 9.
	 */
	private void buildFollowsValues(SubscriptonValues.Builder builder, JSONArray followers) throws JSONException {
		final int size = followers.length();

		final ContentValues[] friendsIdsValues = new ContentValues[size];
		for (int i = 0; i < size; i++) {
			long friendId = followers.getLong(i);

			final ContentValues values = new ContentValues();
			values.put("_id", friendId);
			values.put("is_friend", 1);

			friendsIdsValues[i] = values;
		}

		builder.addFollows(friendsIdsValues);
	}

	protected void buildPostValues(SubscriptonValues.Builder builder, JSONArray posts) throws JSONException {
		if (posts != null && posts.length() > 0) {
			final int size = posts.length();

			// total is the raw length of the posts array, taken before parsePost drops non-Event
			// entries, so it can exceed the number of post rows added.
			builder.setTotal(size);

			for (int i = 0; i < size; i++) {
				parsePost(builder, posts.getJSONObject(i));
			}
		}
	}

	private void parsePost(SubscriptonValues.Builder builder, JSONObject post) throws JSONException {
		// A missing type, the literal string "null", or "Event" in any letter case is kept; any
		// other type, such as "Photo", is logged and the post is skipped.
		String type = post.optString("type", null);
		if (type != null && !"null".equals(type) && !"Event".equalsIgnoreCase(type)) {
			log.d("Skipping id %d, type: %s", post.getInt("id"), type);
			return;
		}

		// Uses feed id -1 and asks for the invite and checked-user step, which
		// setupPostStatusValues runs only when server_original_id is absent.
		final ContentValues postValues = buildPostValues(post, -1, true);
		
		if (!useSerial && postValues.containsKey("serial")) {
			postValues.remove("serial");
		}

		final JSONArray items = post.getJSONArray("items");
		// Counts are taken over all items, including items that buildItemsContentValues later
		// skips for lacking root_id or url.
		final JsonParserHelper.ItemsCount itemsCount = JsonParserHelper.getItemsCount(Storage.getUserLongId(context), items);

		if (items.length() > 0) {
			// build items ids list
			final StringBuilder itemsList = new StringBuilder(128);
			buildItemsContentValues(builder, post.getJSONArray("items"), itemsList);
			postValues.put("_items_list", itemsList.toString());
		} else {
			// A post with no items gets a NULL _items_list rather than an empty string.
			postValues.putNull("_items_list");
		}

		postValues.put("_photos_count", itemsCount.photosCount);
		postValues.put("_photos_count_without_me", itemsCount.photosCountWithoutMe);
		postValues.put("_item_count", itemsCount.itemsCount);

		builder.addPost(postValues);
	}

	/**
	 * Overload for callers that need a post row without the invite and checked-user step.
	 */
	protected ContentValues buildPostValues(JSONObject post, long feedId) throws JSONException {
		return buildPostValues(post, feedId, false);
	}

	protected ContentValues buildPostValues(JSONObject post, long feedId, boolean buildWithValues) throws JSONException {
		final ContentValues values = JsonParserHelper.buildPostContentValues(post, feedId, timestamp);
		values.put("_is_subscription", 1);
		setupPostStatusValues(values, post, buildWithValues);

		return values;
	}

	private void setupPostStatusValues(ContentValues values, JSONObject post, boolean buildWithValues) throws JSONException {
		// status_action is stored as null when kind_text is absent.
		values.put("status_action", post.optString("kind_text", null));

		if (buildWithValues) {
			// Only posts with no server_original_id get values from invites and checked_user_ids.
			if (values.getAsLong("server_original_id") == null) {
				JsonParserHelper.buildWithValues(context, values, post.optJSONArray("invites"), post.optJSONArray("checked_user_ids"));
			}
		}
	}

	/**
	 * Adds one item row per kept item and appends each kept id followed by a comma, then trims the
	 * trailing comma; for example, kept ids 4 and 8 give "4,8". Items with a null or missing
	 * root_id or url add neither a row nor an id. The return value is the input length, not the
	 * number of items kept.
	 */
	protected int buildItemsContentValues(SubscriptonValues.Builder builder, JSONArray items, StringBuilder list) throws JSONException {
		final int count = items.length();

		for (int i = 0; i < count; i++) {
			final JSONObject item = items.getJSONObject(i);

			if (item.isNull("root_id") || item.isNull("url")) {
				continue;
			}

			list.append(item.getString("id")).append(',');

			final ContentValues values = new ContentValues();
			values.put("_id", item.getInt("id"));
			values.put("created_at", parseJsonDate(item.getString("created_at")).getTime());
			values.put("image", item.optString("image"));
			values.put("server_root_id", item.getString("root_id"));
			values.put("type", item.getString("type"));
			values.put("url", item.getString("url"));
			values.put("user_id", item.getString("user_id"));

			builder.addItem(values);
		}

		// The guard keeps the trim from running on an empty builder when every item was skipped.
		if (list.length() > 0) {
			list.setLength(list.length() - 1);
		}

		return count;
	}

	protected void buildPlaceValues(SubscriptonValues.Builder builder, JSONArray places) throws JSONException {
		if (places != null && places.length() > 0) {
			final int size = places.length();
			for (int i = 0; i < size; i++) {
				final JSONObject place = places.getJSONObject(i);

				final ContentValues placeValues = buildPlaceContentValues(place);

				// A dot row is added only when the helper returns one for this place.
				final ContentValues dot = JsonParserHelper.buildDotsContentValues(place);
				if (dot != null) {
					builder.addDot(dot);
				}

				builder.addPlace(placeValues);

				// A place whose is_event is present and not null is also parsed as a post, so it
				// passes the same type filter and adds its own item rows.
				if (!place.isNull("is_event")) {
					parsePost(builder, place);
				}
			}
		}
	}

	protected ContentValues buildPlaceContentValues(JSONObject place) throws JSONException {
		return JsonParserHelper.buildPlaceContentValues(place);
	}
	
	protected void buildUserValues(SubscriptonValues.Builder builder, JSONArray users) throws JSONException {
		// A null or empty users array adds nothing.
		if (users != null && users.length() > 0) {
			final int size = users.length();
			for (int i = 0; i < size; i++) {
				final JSONObject user = users.getJSONObject(i);
				builder.addUser(JsonParserHelper.buildUserContentValues(user, timestamp));
			}
		}
	}

	/**
	 * Holds the arrays produced by one parse; total is the only field that is not final.
	 */
	public static class SubscriptonValues extends Values {

		public int total;
		public final ContentValues[] posts;
		public final ContentValues[] users;
		public final ContentValues[] items;
		public final ContentValues[] places;
		public final ContentValues[] dots;
		public final ContentValues[] follows;

		private SubscriptonValues(int total, ContentValues[] posts, ContentValues[] users, ContentValues[] items, ContentValues[] places,
		                          ContentValues[] dots, ContentValues[] follows) {
			this.total = total;
			this.posts = posts;
			this.users = users;
			this.items = items;
			this.places = places;
			this.dots = dots;
			this.follows = follows;
		}

		@Override
		public String toString() {
			// Sizes the buffer at 256 characters per row; follows are not counted in the estimate
			// but are still printed.
			int size = posts.length + users.length + items.length + places.length + dots.length;
			StringBuilder str = new StringBuilder(size * 256);

			str.append("\nposts: ").append(Arrays.toString(posts));
			str.append("\nusers: " ).append(Arrays.toString(users));
			str.append("\nitems: ").append(Arrays.toString(items));
			str.append("\nplaces: ").append(Arrays.toString(places));
			str.append("\ndots: ").append(Arrays.toString(dots));
			str.append("\nfollows: ").append(Arrays.toString(follows));

			return str.toString();
		}

		public static class Builder {

			private int total = 0;
			private final List<ContentValues> posts = new ArrayList<ContentValues>();
			private final List<ContentValues> users = new ArrayList<ContentValues>();
			/**
			 * Index by _id that addUser uses to keep only the first row per user and that getUser
			 * reads from.
			 */
			private final Map<Long, ContentValues> usersMap = new HashMap<Long, ContentValues>();
			private final List<ContentValues> items = new ArrayList<ContentValues>();
			private final List<ContentValues> places = new ArrayList<ContentValues>();
			private final List<ContentValues> dots = new ArrayList<ContentValues>();
			private final List<ContentValues> follows = new ArrayList<ContentValues>();

			public SubscriptonValues build() {
				return new SubscriptonValues(total, posts.toArray(new ContentValues[posts.size()]),
						users.toArray(new ContentValues[users.size()]),
						items.toArray(new ContentValues[items.size()]),
						places.toArray(new ContentValues[places.size()]),
						dots.toArray(new ContentValues[dots.size()]),
						follows.toArray(new ContentValues[follows.size()]));
			}

			public Builder setTotal(int total) {
				this.total = total;

				return this;
			}

			public Builder addPost(ContentValues post) {
				this.posts.add(post);

				return this;
			}

			/**
			 * A later row with the same _id is dropped, not merged, so the first row wins. Rows
			 * with no _id all map to the null key, so only the first of those is kept.
			 */
			public Builder addUser(ContentValues user) {
				Long id = user.getAsLong("_id");

				if (usersMap.get(id) == null) {
					usersMap.put(id, user);
					users.add(user);
				}

				return this;
			}
			
			public Builder addItem(ContentValues item) {
				items.add(item);
				return this;
			}

			public Builder addPlace(ContentValues place) {
				places.add(place);
				return this;
			}

			public Builder addDot(ContentValues dot) {
				dots.add(dot);
				return this;
			}

			public ContentValues getUser(Long userId) {
				return usersMap.get(userId);
			}

			/**
			 * A null array is ignored; otherwise the rows are appended in order.
			 */
			public Builder addFollows(ContentValues[] follows) {
				if (follows != null) {
					for (ContentValues v : follows) {
						this.follows.add(v);
					}
				}
				return this;
			}
		}
	}
}
