/*
 * Fetches one page of subscription posts from the server, either newer or older than a stored
 * cursor, and writes the parsed users, images, dots, places, posts, groups and posters into the
 * content provider. executeOnline builds the request URL from stored state, then
 * fetchSubscriptionPosts parses the JSON, waits on the shared create semaphore, bulk inserts,
 * rebuilds the stream cache, saves the new cursors and metadata, and reports count, new posts,
 * hasMore and metadata to the ResultReceiver. Progress ticks go to the receiver when it is a
 * ProgressResultReciever. The command travels as a Parcelable, so writeToParcel and CREATOR must
 * keep the same field order.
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
import android.text.TextUtils;
import android.util.Log;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.ThreadPoolService;
import com.quanolor.event.network.commands.SubscriptionAdapter;
import com.quanolor.event.network.commands.util.FriendsUtil;
import com.quanolor.event.network.commands.util.PosterUtils;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;
import com.quanolor.event.store.Storage;
import com.quanolor.event.utils.ProgressResultReciever;

import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSubscriptionCommand extends JsonServiceCommand {

    /**
     * Page size sent to the server when the caller passes -1 as the limit.
     */
    public static final int LOAD_NEW_LIMIT = 20;

    /**
     * True asks for posts newer than the stored last serial; false pages backward from the stored
     * load_before value.
     */
    private final boolean recent;
    /**
     * May be null; updateProgress and sendResult receive it as is, and it is written into the
     * parcel.
     */
    protected final ResultReceiver receiver;
    /**
     * Assigned at the start of fetchSubscriptionPosts, so collectGroups, bulkInsert, parsePosters
     * and getRealLastId must only run after that point.
     */
    private ContentResolver resolver;
    /**
     * Gates the notifyChange on URI_NOTIFY with the "0" segment, which is sent after both the
     * offline and the online path.
     */
    private boolean sendNotify;
    private final int limit;

    /**
     * Code passed to sendProgress on every step; the receiver gets the same value each time, not a
     * percentage.
     */
    public static final int SUBSCRIPTION_UPDATE_PROGRESS = 10003;

    public static final Uri URI_NOTIFY = buildNotifyUri(GetSubscriptionCommand.class);

    public static final Uri URI_POSTER_NO_NOTIFY = GlomperStore.noNotifyUriTryToUpdate("poster");

    public static final Uri URI_GROUPS = GlomperStore.noNotifyUri("groups");

    private static final Uri URI_POSTS_VIEW = GlomperStore.contentUri("stream/view");

    private static final Uri URI_METADATA = Uri.withAppendedPath(
        GlomperStore.CONTENT_URI, "metadata/info");

    /**
     * Queried in getMinMaxIds for the total, max_last_id and min_last_id columns; the last_id
     * fragment is part of the URI the provider sees.
     */
    private static final Uri URI_QUERY_IDS = Uri.withAppendedPath(
        GlomperStore.CONTENT_URI, "metadata/ids/posts")
        .buildUpon()
        .fragment("last_id")
        .build();

    /**
     * Differs from URI_USERS_DO_NOT_DOWNLOAD only by the doNotDownload=1 parameter; bulkInsert
     * picks one of the two from the download flag.
     */
    protected static final Uri URI_USERS = Uri.withAppendedPath(GlomperStore.CONTENT_URI,
        "users/user")
        .buildUpon()
        .fragment("skipnotify")
        .appendQueryParameter("tryToUpdate", "1")
        .build();

    protected static final Uri URI_USERS_DO_NOT_DOWNLOAD = Uri.withAppendedPath(GlomperStore.CONTENT_URI,
                                                                      "users/user")
                                                    .buildUpon()
                                                    .fragment("skipnotify")
                                                    .appendQueryParameter("tryToUpdate", "1")
                                                    .appendQueryParameter("doNotDownload", "1")
                                                    .build();

    protected static final Uri URI_PLACES = Uri.withAppendedPath(GlomperStore.CONTENT_URI,
        "places/place")
        .buildUpon()
        .fragment("skipnotify")
        .appendQueryParameter("tryToUpdate", "1")
        .build();

    protected static final Uri URI_DOTS = Uri.withAppendedPath(GlomperStore.CONTENT_URI,
        "places/dot")
        .buildUpon()
        .fragment("skipnotify")
        .build();

    protected static final Uri URI_STREAMS = Uri.withAppendedPath(GlomperStore.CONTENT_URI,
        "stream/posts")
        .buildUpon()
        .fragment("skipnotify")
        .appendQueryParameter("tryToUpdate", "1")
        .build();

    /**
     * Posts twin of the users pair: the same stream/posts target plus doNotDownload=1, chosen when
     * isNeedDownloadImages is false.
     */
    protected static final Uri URI_STREAMS_NOT_DOWNLOAD = Uri.withAppendedPath(GlomperStore.CONTENT_URI,
        "stream/posts")
                                                   .buildUpon()
                                                   .fragment("skipnotify")
                                                   .appendQueryParameter("tryToUpdate", "1")
                                                   .appendQueryParameter("doNotDownload", "1")
                                                   .build();

    protected static final Uri URI_IMAGES = Uri.withAppendedPath(GlomperStore.CONTENT_URI,
        "items/images")
        .buildUpon()
        .fragment("skipnotify")
        .build();

    // tries to update the user record without sending a notification

    private static final Uri URI_FOLLOWERS_NO_NOTIFY = GlomperStore.noNotifyUriTryToUpdate("users/user");

    /**
     * Defaults sendNotify to true, so observers of URI_NOTIFY are always told when this form is
     * used.
     */
    public GetSubscriptionCommand(boolean recent, int limit, ResultReceiver reciever) {
        this(true, recent, limit, reciever);
    }

    public GetSubscriptionCommand(boolean sendNotify, boolean recent, int limit,
                                     ResultReceiver receiver) {
        Log.d("PROGRESS_MY", "receiver = " + receiver);
        this.sendNotify = sendNotify;
        this.recent = recent;
        this.limit = limit;
        this.receiver = receiver;
    }

    /**
     * Returning true asks the executor to run these commands one at a time, so two fetches never
     * race on the stored serial and load_before values.
     */
    @Override
    public boolean serializeExecution() {
        return true;
    }

    /**
     * No request is made; the result Bundle carries only offline=true with RESULT_OK, so receivers
     * must not expect the count, new or hasMore keys here.
     */
    @Override
    protected void executeOffline(Context context) {
        log.w("%s no offline support yet", getClass().getSimpleName());
        Bundle result = new Bundle();
        result.putBoolean("offline", true);
        sendResult(receiver, RESULT_OK, result);

        if (sendNotify) {
            context.getContentResolver().notifyChange(Uri.withAppendedPath(URI_NOTIFY, Integer.toString(0)),
                null);
        }
    }

    @Override
    protected void executeOnline(Context context) {
        String uri = getRequestUrl(context);
        fetchSubscriptionPosts(uri, context);
    }

    /**
     * Picks the query key from direction and cursor: recent with a stored serial of 0 sends
     * since=0, recent with 57 sends since_serial=57, and an older page with load_before 1200 sends
     * before=1200. The my_state string saved from the previous response is echoed back.
     */
    protected String getRequestUrl(Context context) {
        final long lastId = getLastid(context);
        Uri.Builder builder = getUriBuilder(context);
        builder.appendPath("posts")
               .appendPath("subscription")
               .appendQueryParameter(recent ? (lastId == 0L ? "since" : "since_serial") : "before",
                   Long.toString(lastId))
               .appendQueryParameter("limit", Integer.toString(getResponseLimit()))
               .appendQueryParameter("my_state", Storage.getSubsMyState(context));

        return builder.build().toString();
    }

    private long getLastid(Context context) {
        return getLastId(context, recent);
    }

    /**
     * Maps -1 to LOAD_NEW_LIMIT; for example limit -1 gives 20, while 50 stays 50.
     */
    private int getResponseLimit() {
        return (limit == -1) ? LOAD_NEW_LIMIT : limit;
    }

    protected void fetchSubscriptionPosts(String uri, final Context context)
    {
        updateProgress();
        final long stime = System.currentTimeMillis();
        // Stays -1 if anything fails before the adapter returns, and that -1 is what the finally
        // block reports as count.
        int total = -1;
        final int limit = getResponseLimit();
        boolean hasMore = false;
        // Read before the response overwrites the stored serial or load_before, so isFirst and
        // getNewPostsCount compare against the cursor used for this request.
        final long id = getLastid(context);
        int newPosts = 0;
        int resultCode = RESULT_OK;
        ContentValues metadata = null;
        try {
            resolver = context.getContentResolver();
            updateProgress();
            if (recent) {
                getRealLastId();
            }

            log.d("GetSubscriptionCommand: request %s", uri);
            log.d("Users Command: Updates: start");
            final JSONObject json = getJsonObject(new HttpGet(uri));
            updateProgress();
            log.d("GetSubscriptionCommand: response: %s", json);

            // A missing has_more counts as false, which for a recent page turns image downloading
            // on.
            hasMore = json.optBoolean("has_more", false);

            log.d("SubscriptionTest: uri = %s", uri);
            log.d("SubscriptionTest: hasMore = " + hasMore + "; last_serial = " +
                      json.optString("last_serial"));

            final SubscriptionAdapter.SubscriptonValues values = new SubscriptionAdapter(context, timestamp, true)
                .toContentValues(json);
            total = values.total;

            updateProgress();

            // When no permit is free, acquire blocks until another holder releases one, and the
            // permit is given back at once, so the insert waits for that work without holding the
            // semaphore itself.
            if (ThreadPoolService.createSemaphore.availablePermits() == 0) {
                log.d("GetSubscriptionCommand: createSemaphore isLocked");
                ThreadPoolService.createSemaphore.acquire();
                ThreadPoolService.createSemaphore.release();
            }

            log.d("GetSubscriptionCommand: createSemaphore isUnLocked");

            updateProgress();
            // isFirst is id == 0, so the first recent load and the last recent page (hasMore
            // false) download images; all others use the doNotDownload URIs.
            bulkInsert(context, values, isNeedDownloadImages(hasMore, recent, id == 0L));
            log.d("Users Command: Updates: end");
            collectGroups(json);

            updateProgress();

            log.d("FriendsUtil: start from Subs");
            // Runs after users and posts are inserted so the statistics see this page's rows.
            FriendsUtil.calculateStatistics(context);

            if (!json.isNull("follows")) {
                Log.d("follows", json.getJSONArray("follows").toString());
            }

            if (!json.isNull("posters")) {
                parsePosters(json.getJSONArray("posters"));
            }
            updateProgress();
            // Uses the same download flag as bulkInsert so the cache and the inserted rows agree
            // on whether images are fetched.
            rebuildStreamCache(context, values.posts, isNeedDownloadImages(hasMore, recent, id == 0L));
            if (!json.isNull("my_state")) {
                Storage.saveSubsMyState(context, json.getString("my_state"));
            }
            updateProgress();
            // load_before is saved when paging older, or on the very first recent load (id 0) so
            // the first backward page has a starting point; later recent loads leave it alone.
            if ((recent == false) || (recent && (id == 0L))) {
                if (!json.isNull("load_before")) {
                    Storage.saveSubsLoadBefore(context, json.getLong("load_before"));
                }
            }
            // Only recent fetches advance the serial cursor, so paging older never skips newer
            // posts.
            if (recent) {
                if (!json.isNull("last_serial")) {
                    Storage.saveSubsLastSerial(context,
                        json.getLong("last_serial"));
                }
            }

            updateProgress();

            // Poster counts and the stream view notification are skipped when the page brought no
            // posts.
            if (values.posts != null && values.posts.length > 0) {
                PosterUtils.updateAllPosterCounts(context);
                resolver.notifyChange(URI_POSTS_VIEW, null);
            }
            log.d("GetSubscriptionCommand: got %d (%d) records", total, limit);
            metadata = updateMetadata(resolver);
            // Counts posts above the serial captured before the request, giving the number of
            // posts this fetch added.
            newPosts = getNewPostsCount(resolver, id);

            if (!recent) {
                saveLoadBeforeDate(context, values.posts);
            }
        } catch (Exception e) {
            // Any failure, JSON, provider or interrupt, ends here; rows already inserted before
            // the failure stay in the provider.
            resultCode = RESULT_EXCEPTION;
            log.e(e, "GetSubscriptionCommand: cannot fetch subscription data");
        } finally {
            log.d("GetSubscriptionCommand: hasMore = " + hasMore);
            // Sent on success and on failure; after a failure metadata may be null and new stays
            // 0.
            Bundle result = new Bundle();
            result.putInt("count", total);
            result.putInt("new", newPosts);
            result.putBoolean("hasMore", hasMore);
            result.putParcelable("metadata", metadata);
            sendResult(receiver, resultCode, result);
            log.d("GetSubscriptionCommand: elapsed %d msec", (System.currentTimeMillis() - stime));
        }
        if (sendNotify) {
            context.getContentResolver().notifyChange(Uri.withAppendedPath(URI_NOTIFY, Integer.toString(0)),
                null);
        }
    }

    /**
     * True only for recent fetches that are either the first (isFirst) or the last page: recent
     * with isFirst true gives true, recent with hasMore true and isFirst false gives false, and
     * every older-page fetch gives false.
     */
    protected boolean isNeedDownloadImages(boolean hasMore, boolean recent, boolean isFirst) {
        return (recent && (isFirst || !hasMore));
    }

    private void updateProgress() {
        if (receiver != null && receiver instanceof ProgressResultReciever) {
            ((ProgressResultReciever) receiver).sendProgress(SUBSCRIPTION_UPDATE_PROGRESS);
        }
    }

    /**
     * Stores the smallest updated_at of the page; each post must carry updated_at, since getAsLong
     * returns null for a missing key and unboxing it throws.
     */
    private void saveLoadBeforeDate(Context context, ContentValues[] posts) {
        if (posts == null || posts.length == 0) {
            return;
        }

        long oldestUpdatedAt = 0;
        for (ContentValues post : posts) {
            // Zero doubles as not yet set: for updated_at values 500, 300, 400 the loop keeps 500,
            // then 300, then stays at 300.
            if (oldestUpdatedAt == 0 || post.getAsLong("updated_at") < oldestUpdatedAt) {
                oldestUpdatedAt = post.getAsLong("updated_at");
            }
        }
        Storage.saveSubsLoadBeforeDate(context, oldestUpdatedAt);
    }

    public static final int LOAD_OLD_SEQUENCE_DAYS_LIMIT = 14;

    /**
     * Returns true only when the page had posts and the stored load-before date is not in the
     * future, lies in the current calendar year and is at most LOAD_OLD_SEQUENCE_DAYS_LIMIT days
     * back by day of year. For example, with today as day 100, a stored day 86 gives 14 and
     * continues, while day 85 gives 15 and stops; any date in last year stops.
     */
    private boolean continueOldSequence(Context context, ContentValues[] posts) {
        // empty result - stop the sequence
        if (posts == null || posts.length == 0) {
            return false;
        } else {
            long oldestUpdatedAt = Storage.getSubsLoadBeforeDate(context);
            Calendar nowDate = Calendar.getInstance();
            Calendar oldDate = Calendar.getInstance();
            oldDate.setTimeInMillis(oldestUpdatedAt);

            log.d("GetSubscriptionCommand: continueOldSequence(): oldestUpdatedAt = %s",
                new Date(oldestUpdatedAt));

            // oldest date lies in the future - stop the sequence
            if (nowDate.before(oldDate)) {
                return false;
            }

            // older than the current year or more than 14 days back - stop the sequence
            if (oldDate.get(Calendar.YEAR) < nowDate.get(Calendar.YEAR) ||
                    nowDate.get(Calendar.DAY_OF_YEAR)
                            - oldDate.get(Calendar.DAY_OF_YEAR) > LOAD_OLD_SEQUENCE_DAYS_LIMIT) {
                return false;
            }
        }

        return true;
    }

    /**
     * Groups with no id or id -1 are skipped with a warning; name and kind are read with
     * getString, so a group lacking either throws and aborts the whole fetch, while is_public
     * defaults to false.
     */
    private void collectGroups(final JSONObject json) throws JSONException {
        if (!json.isNull("groups")) {
            final JSONArray groups = json.getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++) {
                final JSONObject group = groups.getJSONObject(i);
                final int groupId = group.optInt("id", -1);
                if (groupId == -1) {
                    log.w("GetSubscriptionCommand: collectGroups(): group was ignored: %s", group);
                    continue;
                }

                final ContentValues value = new ContentValues(4);
                value.put("_id", groupId);
                value.put("name", group.getString("name"));
                value.put("kind", group.getString("kind"));
                value.put("is_public", group.optBoolean("is_public"));
                resolver.insert(URI_GROUPS, value);
            }
        }
    }

    /**
     * Inserts users first and posts last, each entity set through its own URI; the download flag
     * switches only the users and posts targets.
     */
    private void bulkInsert(Context context, final SubscriptionAdapter.SubscriptonValues values, boolean needToDownload) {
        Log.d("SUBS", "is recent: " + recent + "; needToDownload: " + needToDownload);
        final long time = System.currentTimeMillis();
        resolver.bulkInsert(needToDownload ? URI_USERS : URI_USERS_DO_NOT_DOWNLOAD, values.users);
        resolver.bulkInsert(URI_IMAGES, values.items);
        resolver.bulkInsert(URI_DOTS, values.dots);
        resolver.bulkInsert(URI_PLACES, values.places);
        resolver.bulkInsert(needToDownload ? URI_STREAMS : URI_STREAMS_NOT_DOWNLOAD, values.posts);
        Log.d("TIME", "GetSubs: insert = " + (System.currentTimeMillis() - time));

        // Copies name and avatar from the first user whose _id equals the stored own id; every
        // user row must have _id, or unboxing the null throws.
        if (values.users != null) {
            long myId = Storage.getUserLongId(context);
            for (ContentValues user : values.users) {
                long id = user.getAsLong("_id");
                if (myId == id) {
                    Storage.saveUserName(context, user.getAsString("full_name"));
                    Storage.saveMyAvatarUrl(context, user.getAsString("avatar"));
                    break;
                }
            }
        }
    }

    /**
     * A poster with mark_deleted true is deleted by _id; otherwise its row is written through the
     * tryToUpdate URI. The single ContentValues is cleared for each poster so that an optional
     * tab_order never leaks from a previous one, and image and view_type are required.
     */
    private void parsePosters(JSONArray jsonArray) throws JSONException {
        if (jsonArray.length() == 0) {
            return;
        }

        ContentValues values = new ContentValues();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject poster = jsonArray.getJSONObject(i);

            long posterId = poster.getLong("id");
            boolean deleted = poster.getBoolean("mark_deleted");

            if (deleted) {
                resolver.delete(URI_POSTER_NO_NOTIFY, "_id = " + posterId, null);
            } else {
                values.clear();
                values.put("_id", posterId);
                // Null name or text become empty strings, while null filters are stored as SQL
                // NULL.
                if (poster.isNull("name")) {
                    values.put("title", "");
                } else {
                    values.put("title", poster.getString("name"));
                }
                if (poster.isNull("text")) {
                    values.put("text", "");
                } else {
                    values.put("text", poster.getString("text"));
                }
                if (!poster.isNull("tab_order")) {
                    values.put("tab_order", poster.getInt("tab_order"));
                }
                values.put("image", poster.getString("image"));
                values.put("type", poster.getInt("view_type"));
                if (poster.isNull("filters")) {
                    values.putNull("filters");
                } else {
                    values.put("filters", poster.getString("filters"));
                }
                resolver.insert(URI_POSTER_NO_NOTIFY, values);
            }
        }
    }

    /**
     * Timing wrapper; the stream cache work itself happens in LocalProviderManager.
     */
    private void rebuildStreamCache(Context context, ContentValues[] posts, boolean needToDownload) {
        final long stime = System.currentTimeMillis();
        LocalProviderManager.rebuildStreamCache(context, posts, needToDownload);
        log.d("GetSubscriptionCommand: cache rebuilt in %d msecs",
            (System.currentTimeMillis() - stime));
    }

    /**
     * Counts subscription posts that are not reposts (original_id null) with serial above lastId;
     * with lastId 57 and stored serials 58 and 59 it returns 2, and with lastId 0 it counts all of
     * them.
     */
    private int getNewPostsCount(ContentResolver resolver, long lastId) {
        int count = 0;
        final Cursor cursor = resolver.query(GlomperStore.contentUri("stream/posts"),
            new String[] {"count(_id)"},
            "serial>? and original_id is null  and _is_subscription = 1",
            new String[] {Long.toString(lastId)}, null);
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        log.d("GetFeedCommand: posts with id > %d: %d", lastId, count);
        return count;
    }

    /**
     * Reads the largest last_id among subscription rows as an int, returning 0 when the cursor has
     * no row.
     */
    private long getRealLastId() {
        Cursor cursor = resolver.query(URI_STREAMS, new String[] {"max(last_id)"},
            "_is_subscription = 1", null, null);
        int lastId = 0;
        if (cursor.moveToFirst()) {
            lastId = cursor.getInt(0);
        }
        cursor.close();
        return lastId;
    }

    /**
     * Like getNewPostsCount but keyed on post_id, and it leaves out posts whose user_id is the
     * stored own id.
     */
    private int getNewPostsWithoutMeCount(Context context, ContentResolver resolver, long realLastId) {
        int count = 0;
        final Cursor cursor = resolver.query(GlomperStore.contentUri("stream/posts"),
            new String[] {"count(_id)"},
            "post_id > " + String.valueOf(realLastId) + " and _is_subscription = 1 and user_id != "
                + Storage.getUserLongId(context), null,
            null);
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Builds one count per group row in _ordinal order, so index i matches the i-th group; with no
     * groups the array is empty.
     */
    private int[] getGroupsNewPostsCount(ContentResolver resolver, long lastId) {
        int[] count;

        final Cursor cursor = resolver.query(URI_GROUPS, null, null, null, "_ordinal");
        if (cursor.moveToFirst()) {
            count = new int[cursor.getCount()];
            final int userIdsIdx = cursor.getColumnIndex("user_ids");
            int position = 0;
            do {
                count[position++] = getNewPostsCountForUsers(resolver, lastId,
                    cursor.getString(userIdsIdx));
            } while (cursor.moveToNext());
        } else {
            count = new int[0];
        }
        cursor.close();
        return count;
    }

    /**
     * The comma-separated ids are placed straight into the IN clause; an empty or null string
     * drops the user filter and counts all subscription posts above lastId.
     */
    private int getNewPostsCountForUsers(ContentResolver resolver, long lastId, String userIds) {
        int count = 0;
        final Cursor cursor = resolver.query(GlomperStore.contentUri("stream/posts"),
            new String[] {"count(_id)"}, "post_id > ? and original_id is null " +
                (TextUtils.isEmpty(userIds)
                    ? ""
                    : "and user_id in (" + userIds + ")") + " and " +
                "_is_subscription" + " = 1",
            new String[] {Long.toString(lastId)}, null);
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        log.d("GetFeedCommand: posts with id for users %s > %d: %d", userIds, lastId, count);
        return count;
    }

    /**
     * Tries to update the posts_0 row first and inserts it with its name only when no row was
     * updated, so the row is created once and reused afterwards. The returned values go into the
     * result Bundle.
     */
    private ContentValues updateMetadata(final ContentResolver resolver) {
        ContentValues values = getMinMaxIds(resolver);
        values.put("updated_at", System.currentTimeMillis());
        final int rows = resolver.update(Uri.withAppendedPath(URI_METADATA, "posts_0"), values, null, null);
        if (rows == 0) {
            values.put("name", "posts_0");
            resolver.insert(URI_METADATA, values);
        }
        return values;
    }

    /**
     * Maps max_last_id to most_recent_id and min_last_id to least_recent_id; if the query returns
     * no row, the values stay empty and updateMetadata adds only updated_at.
     */
    private ContentValues getMinMaxIds(final ContentResolver resolver) {
        final ContentValues values = new ContentValues();
        final Cursor cursor = resolver.query(URI_QUERY_IDS,
            new String[] { "total", "max_last_id", "min_last_id" }, null, null, null);
        if (cursor.moveToFirst()) {
            log.d("POSTS: total: %d min: %d max: %d", cursor.getInt(0), cursor.getInt(1),
                cursor.getInt(2));
            values.put("total_count", cursor.getInt(0));
            values.put("most_recent_id", cursor.getInt(1));
            values.put("least_recent_id", cursor.getInt(2));
        }
        cursor.close();
        return values;
    }

    /**
     * Older pages use the stored load_before value; recent pages use the stored last serial.
     */
    private long getLastId(Context context, boolean mostRecent) {
        return !mostRecent
            ? Storage.getSubsLoadBefore(context)
            : Storage.getSubsLastSerial(context);
    }

    /**
     * Reads sendNotify, recent, limit and receiver in the order writeToParcel writes them; the
     * booleans come back as ints, so any value above 0 means true.
     */
    public static final Parcelable.Creator<GetSubscriptionCommand> CREATOR = new Parcelable.Creator<GetSubscriptionCommand>() {

        @Override
        public GetSubscriptionCommand[] newArray(int size) {
            return new GetSubscriptionCommand[size];
        }

        @Override
        public GetSubscriptionCommand createFromParcel(Parcel source) {
            return new GetSubscriptionCommand(source.readInt() > 0, source.readInt() > 0,
                source.readInt(),
                (ResultReceiver)source.readParcelable(GetSubscriptionCommand.class.getClassLoader()));
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as 1 or 0 because the reader compares with > 0.
        dest.writeInt(sendNotify ? 1 : 0);
        dest.writeInt(recent ? 1 : 0);
        dest.writeInt(limit);
        dest.writeParcelable(receiver, flags);
    }

    /**
     * Returns null; the URL for this command is built in getRequestUrl instead.
     */
    @Override
    protected String getApiPath() {
        return null;
    }
}
