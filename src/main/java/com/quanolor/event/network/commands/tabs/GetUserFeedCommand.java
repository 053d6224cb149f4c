/*
 * Fetches one page of a user's or place's feed from the server as a JSON array, stores the parsed
 * users, images, dots, places and posts through the content resolver, and reports counts back
 * through a ResultReceiver. executeOnline builds the request URL from the load mode, the paging
 * direction and a last id, which is either passed in or read from the stored posts. fetchPosts
 * then performs the request, the inserts and the metadata queries. The result is sent from a
 * finally block, so the caller hears back even when the request or parsing fails. The command is
 * Parcelable, and writeToParcel and CREATOR must keep the same field order.
 */
package com.quanolor.event.network.commands.tabs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.FeedAdapter;
import com.quanolor.event.network.commands.SubscriptionAdapter;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;
import com.quanolor.event.streams.StreamMode;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;

public class GetUserFeedCommand extends JsonServiceCommand {

    /**
     * Query filters sent as the "filters" parameter for plan and event modes; %d receives the user
     * id, so user 42 gives "value":42 in the who clause.
     */
    private static String PLANS_FILTER_TEMPLATE = "{\"who\":[{\"dataIndex\":\"user_id\",\"value\":%d}],\"when\":[{\"dataIndex\":\"plans\"}]}";
    private static String EVENTS_FILTER_TEMPLATE = "{\"who\":[{\"dataIndex\":\"user_id\",\"value\":%d}],\"what\":[{\"dataIndex\":\"is_event\",\"value\":1}]}";
    private static String EVENTS_FILTER_TEMPLATE_LOCATION = "{\"who\":[{\"dataIndex\":\"user_id\",\"value\":%d}],\"what\":[{\"dataIndex\":\"is_event\",\"value\":1}],\"where\":[{\"dataIndex\":\"center\",\"action\":\"==\",\"value\":\"%s,%s\"},{\"dataIndex\":\"radius\",\"value\":\"%d\"}]}";

    private static final String CMD = GetUserFeedCommand.class.getSimpleName();
    public static final int LOAD_NEW_LIMIT = 20;
    /**
     * Observers of this URI with the user id appended, for example posts/user/42, are notified
     * after every run, online or offline.
     */
    public static final Uri URI_NOTIFY = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "posts/user");
    /**
     * Feed ids are handed to FeedAdapter with parsed posts and matched against the id column when
     * the stored last id is read; fetchPosts and getLastId pick them from loadMode the same way,
     * so both must change together.
     */
    public static final long DEFAULT_FEED_ID = -1l;
    public static final long USER_FEED_ID = -2l;
    public static final long USER_EVENTS_FEED_ID = -3l;

    private static final Uri URI_METADATA = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "metadata/info");
    private static final Uri URI_QUERY_IDS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "metadata/ids/posts")
            .buildUpon().fragment("last_id").build();
    protected static final Uri URI_USERS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user")
            .buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();
    protected static final Uri URI_PLACES = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/place")
            .buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();
    protected static final Uri URI_DOTS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/dot")
            .buildUpon().fragment("skipnotify").build();
    protected static final Uri URI_STREAMS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/posts")
            .buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();
    protected static final Uri URI_IMAGES = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "items/images")
            .buildUpon().fragment("skipnotify").build();

    /**
     * Receives the result code and, for online runs, the bundle built in fetchPosts.
     */
    protected final ResultReceiver receiver;

    private final long userId;
    private final long lastId;
    private final boolean recent;
    private final int limit;
    /**
     * Only set for USER_PLANS_FEED and USER_EVENTS_FEED; other modes leave it null, and the null
     * is written to and read back from the parcel as is.
     */
    private String filter;
    private StreamMode loadMode;

    public static final Parcelable.Creator<GetUserFeedCommand> CREATOR = new Parcelable.Creator<GetUserFeedCommand>() {

        @Override
        public GetUserFeedCommand[] newArray(int size) {
            return new GetUserFeedCommand[size];
        }

        @Override
        public GetUserFeedCommand createFromParcel(Parcel source) {
            // Reads fields in exactly the order writeToParcel writes them; recent comes back from
            // an int where any positive value is true, and the private constructor keeps the
            // parceled filter instead of rebuilding it.
            return new GetUserFeedCommand(source.readString(), source.readLong(), source.readLong(), source.readInt() > 0,
                    source.readInt(), StreamMode.valueOf(source.readString()),
                    (ResultReceiver) source.readParcelable(GetUserFeedCommand.class.getClassLoader()));
        }
    };

    private ContentResolver resolver;

    /**
     * A lastId of -1 asks for the stored boundary id, and a limit of zero or less falls back to
     * LOAD_NEW_LIMIT.
     */
    public GetUserFeedCommand(long userId, long lastId, boolean recent, int limit,
                              final StreamMode loadMode, ResultReceiver reciever) {
        if (loadMode == StreamMode.USER_PLANS_FEED)
        {
            this.filter = String.format(PLANS_FILTER_TEMPLATE, userId);
        }
        else if (loadMode == StreamMode.USER_EVENTS_FEED)
        {
            this.filter = String.format(EVENTS_FILTER_TEMPLATE, userId);
        }
        this.userId = userId;
        this.lastId = lastId;
        this.recent = recent;
        this.limit = limit;
        this.receiver = reciever;
        this.loadMode = loadMode;
    }

    private GetUserFeedCommand(String filter, long userId, long lastId, boolean recent, int limit,
                               final StreamMode loadMode, ResultReceiver reciever) {
        this.filter = filter;
        this.userId = userId;
        this.lastId = lastId;
        this.recent = recent;
        this.limit = limit;
        this.receiver = reciever;
        this.loadMode = loadMode;
    }

    @Override
    protected void executeOffline(Context context) {
        // Nothing is fetched, but OK is still sent and the user URI notified so that waiting
        // callers and observers do not stall.
        log.w("%s no offline support yet", CMD);
        sendResult(receiver, RESULT_OK);
        context.getContentResolver().notifyChange(Uri.withAppendedPath(URI_NOTIFY, Long.toString(userId)), null);
    }

    @Override
    protected void executeOnline(Context context) {
        // getRequestUrl and fetchPosts each call getLastId, so the stored boundary id is read
        // twice per online run.
        fetchPosts(getRequestUrl(context), context);
    }

    @Override
    protected String getApiPath() {
        // The request URL comes from getRequestUrl instead, which executeOnline passes to
        // fetchPosts.
        return null;
    }

    protected String getRequestUrl(Context context) {
        String requestUrl = "";

        // Plan and event modes go through the generic feed endpoint with the JSON filter; events
        // for user 42 with recent false and a stored minimum id of 100 give
        // sources/feed?filters=...&offset=100&count=20.
        if (loadMode == StreamMode.USER_PLANS_FEED || loadMode == StreamMode.USER_EVENTS_FEED)
        {
            Uri.Builder builder = getUriBuilder(context);
            builder.appendPath("sources").appendPath("feed");
            builder.appendQueryParameter("filters", this.filter);
            // recent asks for items newer than the id with "updates", otherwise for older ones
            // with "offset".
            builder.appendQueryParameter(recent ? "updates" : "offset", Long.toString(getLastId(context)))
                    .appendQueryParameter("count", Integer.toString(getResponseLimit()));

            requestUrl = builder.build().toString();
        }
        else
        {
            // Other modes address the resource directly: places/<userId>/feed for PLACES_FEED,
            // users/<userId>/feed otherwise; USER_EVENTS_FEED is handled above, so the segment
            // after the id is always feed here.
            final Uri.Builder builder = getUriBuilder(context);
            builder.appendPath(loadMode == StreamMode.PLACES_FEED ? "places" : "users").appendPath(Long.toString(userId))
                    .appendPath(loadMode == StreamMode.USER_EVENTS_FEED ? "events" : "feed").appendQueryParameter(recent ? "updates" : "offset", Long.toString(getLastId(context)))
                    .appendQueryParameter("count", Integer.toString(getResponseLimit()));

            requestUrl = builder.build().toString();
        }

        return requestUrl;
    }

    // -1 means no explicit id was given, so the stored one is looked up
    @SuppressWarnings("hiding")
    private long getLastId(Context context) {
        return -1l != lastId ? lastId : getLastId(context, recent);
    }

    private int getResponseLimit() {
        // Zero or negative limits mean the default page size, so a limit of 0 requests 20 items.
        return limit > 0 ? limit : LOAD_NEW_LIMIT;
    }

    /**
     * Stores the resolver in the field and passes it to the metadata and count helpers.
     */
    protected void fetchPosts(String uri, Context context) {
        final long sTime = System.currentTimeMillis();
        int resultCode = RESULT_OK;
        int responseCount = -1;
        int newCount = -1;
        // Read before inserting so that the new-post count below compares against the boundary as
        // it was before this page was stored.
        long id = getLastId(context);
        ContentValues metadata = null;
        try {
            resolver = context.getContentResolver();

            log.d("%s: request %s", CMD, uri);
            // Any failure from here on skips the remaining steps and sets RESULT_EXCEPTION; counts
            // left at -1 tell the caller nothing was received.
            final JSONArray array = getJsonArray(new HttpGet(uri));
            responseCount = array.length();
            log.d("%s: response: %s", CMD, array);

            final long feedId;
            if (StreamMode.USER_POSTS_FEED == loadMode) {
                feedId = USER_FEED_ID;
            } else if (StreamMode.USER_EVENTS_FEED == loadMode) {
                feedId = USER_EVENTS_FEED_ID;
            } else {
                feedId = DEFAULT_FEED_ID;
            }

            // FeedAdapter splits the array into per-table ContentValues arrays tagged with feedId,
            // which the inserts below write one table at a time.
            final SubscriptionAdapter.SubscriptonValues values = new FeedAdapter(context,
                    feedId,
                    timestamp, false).toContentValues(array, false, true);

            long time = System.currentTimeMillis();
            resolver.bulkInsert(URI_USERS, values.users);
            resolver.bulkInsert(URI_IMAGES, values.items);
            resolver.bulkInsert(URI_DOTS, values.dots);
            resolver.bulkInsert(URI_PLACES, values.places);
            resolver.bulkInsert(URI_STREAMS, values.posts);
            Log.d("TIME", "GetUserFeed: insert = " + (System.currentTimeMillis()-time));
            // The cache is rebuilt from the posts just inserted; stream/view is notified only when
            // the page held at least one post.
            LocalProviderManager.rebuildStreamCache(context, values.posts, true);

            if (values.posts != null && values.posts.length > 0) {
                resolver.notifyChange(Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/view"), null);
            }

            metadata = updateMetadata(resolver);

            // A lastId of 0 skips the count and leaves new at -1.
            if (0l != lastId) {
                newCount = getNewPostsCount(resolver, id);
            }
        } catch (final Exception e) {
            resultCode = RESULT_EXCEPTION;
            log.e(e, "%s: cannot fetch subscription data", CMD);
        } finally {
            // Runs on success and failure alike, so observers refresh and the receiver always gets
            // a bundle.
            resolver.notifyChange(Uri.withAppendedPath(URI_NOTIFY, Long.toString(userId)), null);
            final Bundle bundle = new Bundle();
            bundle.putInt("count", responseCount);
            bundle.putInt("new", newCount);
            // True when a full page came back: with limit 20, a response of 20 posts gives true,
            // 13 gives false, and a failed request (-1) gives false.
            bundle.putBoolean("hasMore", responseCount >= getResponseLimit());
            bundle.putParcelable("metadata", metadata);
            sendResult(receiver, resultCode, bundle);

            log.d("%s: elapsed %d msec", CMD, System.currentTimeMillis() - sTime);
        }
    }

    private int getNewPostsCount(ContentResolver resolver, long id) {
        // Counts the user's original posts, those with original_id null, whose last_id is above
        // the pre-fetch boundary; if the cursor has no row the count stays 0.
        Cursor cursor = resolver.query(
                GlomperStore.contentUri("stream/posts"),
                new String[]{"count(post_id)"},
                "last_id>? and original_id is null and user_id=?",
                new String[]{Long.toString(id),
                        Long.toString(userId)}, null);
        int count = 0;

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();

        log.d("%s: posts with id > %d: %d", CMD, id, count);

        return count;
    }

    private ContentValues updateMetadata(ContentResolver resolver) {
        // Adds updated_at to the min/max summary; if the query returned no row only updated_at is
        // set.
        ContentValues values = getMinMaxIds(resolver);

        values.put("updated_at", System.currentTimeMillis());

        return values;
    }

    private ContentValues getMinMaxIds(ContentResolver resolver) {

        ContentValues values = new ContentValues();
        // Summarizes all of the user's stored original posts: max(last_id) becomes most_recent_id
        // and min(last_id) becomes least_recent_id.
        Cursor cursor = resolver.query(URI_STREAMS, new String[]{"count(_id)",
                        "min(last_id)", "max(last_id)"}, "original_id is null and user_id=?",
                new String[]{String.valueOf(userId)}, null);
        if (cursor.moveToFirst()) {
            log.d("%s: %s: total: %d min: %d max: %d", CMD, "POSTS", cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
            values.put("total_count", cursor.getInt(0));
            values.put("most_recent_id", cursor.getInt(2));
            values.put("least_recent_id", cursor.getInt(1));
        }

        cursor.close();

        return values;
    }

    private int getLastId(Context context, boolean mostRecent) {
        final long feedId;
        if (StreamMode.USER_POSTS_FEED == loadMode) {
            feedId = USER_FEED_ID;
        } else if (StreamMode.USER_EVENTS_FEED == loadMode) {
            feedId = USER_EVENTS_FEED_ID;
        } else {
            feedId = DEFAULT_FEED_ID;
        }

        // Also filters on the feed id so that boundaries of different feeds of the same user are
        // read separately; recent reads max(last_id), older paging reads min(last_id), and with no
        // row 0 is returned.
        final Cursor cursor = context.getContentResolver().query(URI_STREAMS,
                new String[]{"min(last_id)", "max(last_id)"}, "original_id is null and user_id=? and id=?",
                new String[]{String.valueOf(userId), String.valueOf(feedId)}, null);
        final int lastId = cursor.moveToFirst() ? cursor.getInt(mostRecent ? 1 : 0) : 0;

        cursor.close();
        log.d("%s: last id: %d", CMD, lastId);

        return lastId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match createFromParcel; loadMode travels as its enum name and is restored
        // with valueOf.
        dest.writeString(filter);
        dest.writeLong(userId);
        dest.writeLong(lastId);
        dest.writeInt(recent ? 1 : 0);
        dest.writeInt(limit);
        dest.writeString(loadMode.name());
        dest.writeParcelable(receiver, flags);
    }
}
