/*
 * Builds the row for a single post, plus its item rows, from one JSON object and returns both in a
 * PostValues. The four-argument toContentValues lets callers set the feed id, drop the
 * subscription flag and attach an event id; the one-argument form passes -1, true and -1. Item
 * counts are computed against the current user's id from Storage. The serial column is dropped
 * unless useSerial was set.
 */
package com.quanolor.event.network.commands;

import android.content.ContentValues;
import android.content.Context;

import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.Storage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionPostAdapter extends JsonAdapter {

	protected final long timestamp;
	private final Context context;
	private boolean useSerial;

	public SubscriptionPostAdapter(Context context, long timestamp, boolean useSerial) {
		this.timestamp = timestamp;
		this.context = context;
		this.useSerial = useSerial;
	}

	@Override
	public Values toContentValues(JSONArray array) throws JSONException {
		throw new JSONException("Array parser not implemented");
	}

	public PostValues toContentValues(JSONObject post, long feedId, boolean isSubscription, long eventId) throws JSONException {
		final ContentValues postValues = JsonParserHelper.buildPostContentValues(post, feedId, timestamp);

		if (!useSerial && postValues.containsKey("serial")) {
			postValues.remove("serial");
		}
		// Drops any _is_subscription key the helper row holds when the post is not a subscription.
		if (!isSubscription) {
			postValues.remove("_is_subscription");
		}
		// -1 means no event; any other value, including 0, is stored as event_id.
		if (-1 != eventId) {
			postValues.put("event_id", eventId);
		}

		ContentValues[] itms;
		final JSONArray items = post.getJSONArray("items");
		final JsonParserHelper.ItemsCount itemsCount = JsonParserHelper.getItemsCount(Storage.getUserLongId(context), items);
		if (items.length() > 0) {
			// build items ids list
			final StringBuilder itemsList = new StringBuilder(128);
			// Unlike SubscriptionAdapter, no item is skipped here, so a missing id, created_at,
			// root_id, type, url or user_id makes getString or getInt throw.
			itms = buildItemsContentValues(post.getJSONArray("items"), itemsList);
			postValues.put("_items_list", itemsList.toString());
		} else {
			postValues.putNull("_items_list");
			// An empty array, not null, is returned, so callers can iterate without a check.
			itms = new ContentValues[0];
		}

		postValues.put("_item_count", itemsCount.itemsCount);
		postValues.put("_photos_count", itemsCount.photosCount);
		postValues.put("_photos_count_without_me", itemsCount.photosCountWithoutMe);

		return new PostValues(postValues, itms);
	}

	@Override
	public PostValues toContentValues(JSONObject post) throws JSONException {
		return toContentValues(post, -1, true, -1);
	}

	/**
	 * Called only when items is non-empty, so the final setLength always has a trailing comma to
	 * remove; for example, ids 3 and 5 give "3,5".
	 */
	private ContentValues[] buildItemsContentValues(JSONArray items, StringBuilder list) throws JSONException {
		final int count = items.length();
		final ContentValues[] v = new ContentValues[count];

		for (int i = 0; i < count; i++) {
			final JSONObject item = items.getJSONObject(i);
			list.append(item.getString("id")).append(',');

			final ContentValues values = new ContentValues();
			values.put("_id", item.getInt("id"));
			values.put("created_at", parseJsonDate(item.getString("created_at")).getTime());
			values.put("image", item.optString("image"));
			values.put("server_root_id", item.getString("root_id"));
			values.put("type", item.getString("type"));
			values.put("url", item.getString("url"));
			values.put("user_id", item.getString("user_id"));

			v[i] = values;
		}

		list.setLength(list.length() - 1);
		return v;
	}

	/**
	 * Runs the helper's invite and checked-user step only for posts with no server_original_id,
	 * the same check SubscriptionAdapter applies.
	 */
	public void buildWithValues(Context context, ContentValues values, JSONArray invitedUsers, JSONArray checkedUsers) throws JSONException {
		if (values.getAsLong("server_original_id") == null) {
			JsonParserHelper.buildWithValues(context, values, invitedUsers, checkedUsers);
		}
	}

	public static class PostValues extends Values {

		public final ContentValues post;
		public final ContentValues[] items;

		public PostValues(ContentValues post, ContentValues[] items) {
			this.post = post;
			this.items = items;
		}
	}
}
