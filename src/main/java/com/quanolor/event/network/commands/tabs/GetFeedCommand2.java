/*
 * Refreshes one tab's feed and keeps the feed-to-post link table in step with the latest response.
 * executeOnline can ask only for updates newer than a stored post id, bulk inserts the adapter's
 * output, and passes the remote-to-local id map returned by rebuildStreamCache to insertFeeds.
 * insertFeeds replaces the feed's link rows through a _generation counter. The receiver and the
 * subscription URI for this feed are told of the outcome in the finally block.
 */
package com.quanolor.event.network.commands.tabs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.FeedAdapter;
import com.quanolor.event.network.commands.SubscriptionAdapter;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;

import java.util.Map;

/**
 * Fetches tabs/{feedId}/feed with a GET, converts it with FeedAdapter and writes the users,
 * images, dots, places and posts. It then rebuilds the stream cache and writes the feed rows.
 */
public class GetFeedCommand2 extends JsonServiceCommand {

	/**
	 * Prefix for log messages.
	 */
	private static final String CMD = GetFeedCommand2.class.getSimpleName();
	private final long feedId;
	private final boolean updates;
	private final ResultReceiver receiver;
	/**
	 * The users and places URIs carry tryToUpdate=1; the dots, streams and images URIs do not.
	 */
	protected final static Uri URI_USERS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user")
			.buildUpon()
			.fragment("skipnotify")
			.appendQueryParameter("tryToUpdate", "1")
			.build();
	protected final static Uri URI_PLACES = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/place")
			.buildUpon()
			.fragment("skipnotify")
			.appendQueryParameter("tryToUpdate", "1")
			.build();

	protected final static Uri URI_DOTS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/dot")
			.buildUpon()
			.fragment("skipnotify")
			.build();

	protected final static Uri URI_STREAMS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/posts")
			.buildUpon()
			.fragment("skipnotify")
			.build();

	protected final static Uri URI_IMAGES = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "items/images")
			.buildUpon()
			.fragment("skipnotify")
			.build();

	/**
	 * Link table that ties a feed id to local post ids.
	 */
	protected final static Uri URI_FEEDS = GlomperStore.noNotifyUri("_feeds");

	public GetFeedCommand2(long feedId, boolean updates, ResultReceiver receiver) {
		this.feedId = feedId;
		this.updates = updates;
		this.receiver = receiver;
	}

	@Override
	protected void executeOnline(Context context) {
		int status = RESULT_OK;
		final ContentResolver resolver = context.getContentResolver();
		Uri.Builder builder = getUriBuilder(context).appendPath("tabs")
				.appendPath(Long.toString(feedId))
				.appendPath("feed");
		if (updates) {
			// The updates value is the post_id of the first _feeds row the provider returns for
			// this feed, or 0 when there is none.
			builder.appendQueryParameter("updates", Long.toString(getRecentLastId(resolver)));
		}
		String uri = builder.build().toString();
		try {
			log.d(CMD + " request to %s", uri);
			final HttpGet httpGet = new HttpGet(uri);
			final JSONArray feed = getJsonArray(httpGet);
			log.d(CMD + " feed %d response: %s", feedId, feed);
			FeedAdapter adapter = new FeedAdapter(context, feedId, timestamp, false);
			// The adapter returns users, images, dots, places and posts as arrays, which are
			// inserted in that order.
			SubscriptionAdapter.SubscriptonValues values = adapter.toContentValues(feed);
			resolver.bulkInsert(URI_USERS, values.users);
			resolver.bulkInsert(URI_IMAGES, values.items);
			resolver.bulkInsert(URI_DOTS, values.dots);
			resolver.bulkInsert(URI_PLACES, values.places);
			resolver.bulkInsert(URI_STREAMS, values.posts);
			// rebuildStreamCache maps each remote post_id to its local id; insertFeeds needs that
			// map to write the link rows.
			insertFeeds(resolver, values.posts, LocalProviderManager.rebuildStreamCache(context, values.posts, true));
		} catch (Exception e) {
			status = RESULT_EXCEPTION;
			log.d(e, "%s: cannot process response", getClass().getSimpleName());
		} finally {
			sendResult(receiver, status);
			// Notifies on both success and failure, using the subscription command's base URI with
			// feedId appended.
			resolver.notifyChange(ContentUris.withAppendedId(GetSubscriptionCommand.URI_NOTIFY, feedId), null);
		}
	}

	private long getRecentLastId(ContentResolver resolver) {
		long result;
		final Cursor cursorQuery = resolver.query(GlomperStore.contentUri("_feeds"),
				new String[] { "post_id" },
				"feed_id=?",
				new String[] { Long.toString(feedId) },
				null);
		// An empty result gives 0.
		if (cursorQuery.moveToFirst()) {
			result = cursorQuery.getLong(0);
		} else {
			result = 0;
		}
		cursorQuery.close();
		return result;
	}

	/**
	 * The order is bump existing generations, insert, then delete. Old rows are removed only after
	 * the insert has run. Each row links the feed to a stored post's local id, as the feed view
	 * joins them.
	 */
	private void insertFeeds(final ContentResolver resolver, final ContentValues[] posts, final Map<Long, Long> localIds) {
		long stime = System.currentTimeMillis();
		increaseGeneration(resolver);
		ContentValues[] contentValues = new ContentValues[posts.length];
		for (int i = 0; i < posts.length; i++) {
			contentValues[i] = new ContentValues();
			contentValues[i].put("feed_id", feedId);
			contentValues[i].put("post_id", localIds.get(posts[i].getAsLong("post_id")));
		}
		resolver.bulkInsert(URI_FEEDS, contentValues);
		cleanupOldGenerations(resolver);
		log.d(CMD + ": feeds updated in %d msecs", System.currentTimeMillis() - stime);
	}

	/**
	 * Hands the provider the string "_generation+1" for every link row of this feed, before the
	 * new rows are inserted.
	 */
	private void increaseGeneration(ContentResolver resolver) {
		ContentValues values = new ContentValues();
		values.put("_generation", "_generation+1");
		resolver.update(URI_FEEDS, values, "feed_id=?", new String[] { Long.toString(feedId) });
	}

	/**
	 * Removes this feed's rows whose generation is above 1, so it must run after the insert, as
	 * insertFeeds does.
	 */
	private void cleanupOldGenerations(ContentResolver resolver) {
		resolver.delete(URI_FEEDS, "_generation>1 AND feed_id=?", new String[] { Long.toString(feedId) });
	}

	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", CMD);
	}

	@Override
	protected String getApiPath() {
		return null;
	}

	public static final Parcelable.Creator<GetFeedCommand2> CREATOR = new Parcelable.Creator<GetFeedCommand2>() {

		@Override
		public GetFeedCommand2[] newArray(int size) {
			return new GetFeedCommand2[size];
		}

		@Override
		public GetFeedCommand2 createFromParcel(Parcel source) {
			// The fields are read in the order writeToParcel writes them: feedId, updates as an
			// int, then the receiver.
			return new GetFeedCommand2(source.readLong(),
					source.readInt() > 0, (ResultReceiver) source.readParcelable(GetFeedCommand2.class.getClassLoader()));
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(feedId);
		dest.writeInt(updates ? 1 : 0);
		dest.writeParcelable(receiver, flags);
	}
}
