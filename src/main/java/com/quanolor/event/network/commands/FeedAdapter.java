package com.quanolor.event.network.commands;

import android.content.ContentValues;
import android.content.Context;

import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.Storage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a feed: an array of posts, each carrying its author ("user"), an optional "place" with
 * dots, its "items" and optional "recent_comments", "accepted_users" and "checked_users". Feed posts
 * get the feed id in the posts "id" column; their comments are stored as replies of the post.
 */
public class FeedAdapter extends SubscriptionAdapter {

	private final long feedId;
	private final boolean useSerial;

	public FeedAdapter(Context context, long feedId, long timestamp, boolean useSerial) {
		super(context, timestamp, useSerial);
		this.feedId = feedId;
		this.useSerial = useSerial;
	}

	/**
	 * Posts are marked as subscription posts, with no "with friends" values.
	 */
	@Override
	public SubscriptonValues toContentValues(JSONArray feed) throws JSONException {
		return toContentValues(feed, true, false);
	}

	public SubscriptonValues toContentValues(JSONArray feed, boolean isSubscription) throws JSONException {
		return toContentValues(feed, isSubscription, false);
	}

	/**
	 * @param isSubscription false leaves the posts' _is_subscription flag as it is stored
	 * @param buildWithValues true adds the "with friends" columns from invites and checked users
	 */
	public SubscriptonValues toContentValues(JSONArray feed, boolean isSubscription, boolean buildWithValues)
			throws JSONException {
		final SubscriptonValues.Builder builder = new SubscriptonValues.Builder();
		builder.setTotal(feed.length());

		for (int i = 0; i < feed.length(); i++) {
			final JSONObject post = feed.getJSONObject(i);
			builder.addPost(buildFeedPost(builder, post, feedId, isSubscription, buildWithValues));

			if (!post.isNull("user")) {
				builder.addUser(JsonParserHelper.buildUserContentValues(post.getJSONObject("user"), timestamp));
			}
			addUserObjects(builder, post.optJSONArray("accepted_users"));
			addUserObjects(builder, post.optJSONArray("checked_users"));

			if (!post.isNull("place")) {
				final JSONObject place = post.getJSONObject("place");
				builder.addPlace(buildPlaceContentValues(place));
				final ContentValues dot = JsonParserHelper.buildDotsContentValues(place);
				if (dot != null) {
					builder.addDot(dot);
				}
			}

			final JSONArray comments = post.optJSONArray("recent_comments");
			if (comments != null) {
				final long postId = post.optLong("id", 0);
				for (int j = 0; j < comments.length(); j++) {
					final JSONObject comment = comments.getJSONObject(j);
					final ContentValues values = buildFeedPost(builder, comment, -1, isSubscription, false);
					values.put("server_original_id", postId);
					builder.addPost(values);
					if (!comment.isNull("user")) {
						builder.addUser(JsonParserHelper.buildUserContentValues(comment.getJSONObject("user"), timestamp));
					}
				}
			}
		}

		return builder.build();
	}

	private ContentValues buildFeedPost(SubscriptonValues.Builder builder, JSONObject post, long feedId,
			boolean isSubscription, boolean buildWithValues) throws JSONException {
		final ContentValues values = buildPostValues(post, feedId, buildWithValues);
		if (!isSubscription) {
			values.remove("_is_subscription");
		}
		if (!useSerial) {
			values.remove("serial");
		}

		final JSONArray items = post.optJSONArray("items");
		final JsonParserHelper.ItemsCount itemsCount = JsonParserHelper.getItemsCount(Storage.getUserLongId(context), items);
		if (items != null && items.length() > 0) {
			final StringBuilder itemsList = new StringBuilder(128);
			buildItemsContentValues(builder, items, itemsList);
			values.put("_items_list", itemsList.toString());
		} else {
			values.putNull("_items_list");
		}
		values.put("_photos_count", itemsCount.photosCount);
		values.put("_photos_count_without_me", itemsCount.photosCountWithoutMe);
		values.put("_item_count", itemsCount.itemsCount);
		return values;
	}

	/**
	 * Only arrays of user objects are stored; arrays of bare ids carry nothing to store.
	 */
	private void addUserObjects(SubscriptonValues.Builder builder, JSONArray users) throws JSONException {
		if (users != null && users.length() > 0 && users.optJSONObject(0) != null) {
			buildUserValues(builder, users);
		}
	}
}
