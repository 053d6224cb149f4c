/*
 * Exposes the app's SQLite event database to content resolvers. A UriMatcher turns each uri into a
 * match code, and query, insert, update and delete pick a table, join or raw SQL for that code,
 * compose the id with the caller's selection, and send change notifications unless the fragment is
 * skipnotify. Inserts of users, posts and items go through helpers that merge with existing rows,
 * keep per-event day rows and visit-history counters in step, and start image downloads.
 * applyBatch and bulkInsert run many operations in one transaction. The nested open helper builds
 * the schema and, when the version rises, drops and rebuilds it instead of migrating.
 */
package com.quanolor.event.store;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.GlomperLogger;
import com.quanolor.event.ImageCache;
import com.quanolor.event.ImageService;
import com.quanolor.event.ImageUtils;
import com.quanolor.event.Utils;
import com.quanolor.event.network.commands.ProviderManager;
import com.quanolor.event.network.commands.tabs.RebuildCacheUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("ALL")
public class GlomperProvider extends ContentProvider {

    /**
     * File name handed to the open helper; SQLiteOpenHelper creates or opens a database of this
     * name in the app's database directory.
     */
    private static final String DATABASE = "events.db";

    static final boolean DEBUG_SQL_QUERY = false;

    /**
     * Codes the matcher returns for each registered uri. The switch statements in query, insert,
     * update and delete dispatch on the full value, so codes must stay distinct. getType reads
     * only the low bits under MATCH_TYPE_MASK, so a new code must end in the item or directory
     * value, or getType throws for it.
     */
    private static final int MATCH_COVERS_USERS = 7733250;
    private static final int MATCH_DATA_USERS = 327681;
    private static final int MATCH_DATA_USERS_FRIENDS = 7667714;
    private static final int MATCH_DATA_USERS_ITEM = 393218;
    private static final int MATCH_DELETE_ALL = 7602178;
    private static final int MATCH_ESSENCE_LAST_POST = 5242881;
    private static final int MATCH_EVENTS_BY_KIND_COUNT = 5308418;
    private static final int MATCH_EVENT_COUNT_BY_DATE = 5373954;
    private static final int MATCH_EVENT_UNREAD_POSTS = 7864322;
    private static final int MATCH_EVENT_UPDATED_VISTI_HISTORY = 7929858;
    private static final int MATCH_FEEDS = 393922;
    private static final int MATCH_FEEDS_VIEW = 393937;
    private static final int MATCH_FRIENDS = 4587522;
    private static final int MATCH_FRIENDS_EVENTS_STATISTICS = 5701634;
    private static final int MATCH_FRIENDS_PHOTOS = 4788226;
    private static final int MATCH_ITEMS = 2228226;
    private static final int MATCH_ITEMSS_ITEM = 2293761;
    private static final int MATCH_METADATA = 2359298;
    private static final int MATCH_METADATA_BYNAME = 2367489;
    private static final int MATCH_METADATA_GETIDS = 2371585;
    private static final int MATCH_METADATA_ITEM = 2363393;
    private static final int MATCH_MUTUAL_FRIENDS = 4653058;
    private static final int MATCH_OFFLINE_REQUEST = 4259842;
    private static final int MATCH_OFFLINE_REQUEST_BYGUID = 4268033;
    private static final int MATCH_OFFLINE_REQUEST_BYID = 4263937;
    private static final int MATCH_PLACES = 196610;
    private static final int MATCH_PLACES_AND_EVENTS = 4792322;
    private static final int MATCH_PLACES_BY_USER = 204801;
    private static final int MATCH_PLACES_INFO_ITEM = 4325377;
    private static final int MATCH_PLACES_ITEM = 262145;
    private static final int MATCH_PLACES_NEARBY = 200705;
    private static final int MATCH_PLACE_CATEGORIES = 1441793;
    private static final int MATCH_PLACE_CATEGORY_ITEM = 1507330;
    private static final int MATCH_PLACE_DOTS = 1572865;
    private static final int MATCH_PLACE_DOT_ITEM = 1638402;
    private static final int MATCH_PLACE_ITEMS = 4784130;
    private static final int MATCH_POSTERS = 7340034;
    private static final int MATCH_POSTER_STREAM = 7536642;
    private static final int MATCH_POSTER_STREAMS = 7471106;
    public static final int MATCH_POST_FULL_DETAILS = 2428929;
    private static final int MATCH_POST_ONLY_INFO_VIEW = 7405569;
    private static final int MATCH_STATISTICS = 7798785;
    private static final int MATCH_STREAM = 28674;
    private static final int MATCH_STREAMS_POST = 393538;
    private static final int MATCH_STREAMS_POST_ITEM = 397633;
    private static final int MATCH_STREAMS_VIEW = 393602;
    private static final int MATCH_STREAMS_VIEW_BYID = 393633;
    private static final int MATCH_STREAM_CACHE = 3244034;
    private static final int MATCH_STREAM_CACHE_BYID = 3244289;
    private static final int MATCH_STREAM_IMGCACHE = 3248130;
    private static final int MATCH_STREAM_IMGCACHE_BYID = 3248385;
    private static final int MATCH_STREAM_ITEM = 524289;
    private static final int MATCH_STREAM_OBJECTS = 3211266;
    private static final int MATCH_STREAM_OBJECT_BYID = 3215361;
    private static final int MATCH_STREAM_USERS = 589825;
    private static final int MATCH_STREAM_USERS_ITEM = 331778;
    private static final int MATCH_TODAY_EVENTS_STATISTICS = 5439489;
    private static final int MATCH_USERS_AND_POSTS = 3276801;
    private static final int MATCH_USERS_AND_POSTS_ITEM = 3280898;
    private static final int MATCH_USERS_CONTACTS_ITEM = 2494465;
    private static final int MATCH_USERS_DOTS = 4521986;
    private static final int MATCH_USERS_GROUPS = 2490370;
    private static final int MATCH_USERS_IN_GROUPS = 2555906;
    private static final int MATCH_USERS_NOW = 4718594;
    private static final int MATCH_USERS_NOW_POST = 4722690;
    private static final int MATCH_USERS_PROFILE_ITEM = 4390913;
    private static final int MATCH_USER_FRIENDS = 4591618;
    private static final int MATCH_USER_TAB = 69633;
    private static final int MATCH_USER_TABS_AND_GROUPS = 69858;
    private static final int MATCH_USER_TAB_ITEM = 1179650;
    private static final int MATCH_USER_VISIT_HISTORY_BY_USER = 5832706;
    private static final int MATCH_USER_VISIT_HISTORY_EVENT = 7733249;
    private static final int MATCH_USER_VISIT_HISTORY_ITEM = 5570561;
    private static final int MATCH_USER_VISIT_HISTORY_SUBSCRIPTION = 5767170;

    private static final boolean SUPPORT_TRANSACTIONS = true;

    /**
     * Shared logger, called with printf-style patterns such as %d and %s.
     */
    private static final GlomperLogger log = GlomperLogger.getLogger();

    public static final Uri CONTENT_URI = GlomperStore.CONTENT_URI;

    // the low bits of every match code tell whether the uri is an item or a directory
    private static final int MATCH_TYPE_MASK = 0x0000000f;
    /**
     * The two masked values getType maps to MIME types. Any other low nibble makes getType throw.
     * This includes the one from UriMatcher.NO_MATCH, since -1 & 0xf is 0xf.
     */
    private static final int MATCH_TYPE_ITEM = 0x00000001;
    private static final int MATCH_TYPE_DIR  = 0x00000002;

    /**
     * One matcher shared by every call. The static block below fills it once, and afterwards it is
     * only read through match().
     */
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // In these patterns, # stands for a segment of digits and * for any single segment. All
        // routes share the one authority, so each path must be unique under it.
        matcher.addURI("com.quanolor.event.store", "places/place", MATCH_PLACES);
        matcher.addURI("com.quanolor.event.store", "places/place/#", MATCH_PLACES_ITEM);
        matcher.addURI("com.quanolor.event.store", "places/nearby", MATCH_PLACES_NEARBY);
        matcher.addURI("com.quanolor.event.store", "places/user/#", MATCH_PLACES_BY_USER);
        matcher.addURI("com.quanolor.event.store", "places/category", MATCH_PLACE_CATEGORIES);
        matcher.addURI("com.quanolor.event.store", "places/category/*", MATCH_PLACE_CATEGORY_ITEM);
        matcher.addURI("com.quanolor.event.store", "places/dot", MATCH_PLACE_DOTS);
        matcher.addURI("com.quanolor.event.store", "places/dot/#", MATCH_PLACE_DOT_ITEM);

        matcher.addURI("com.quanolor.event.store", "users/*", MATCH_DATA_USERS);
        matcher.addURI("com.quanolor.event.store", "users/*/#", MATCH_DATA_USERS_ITEM);
        matcher.addURI("com.quanolor.event.store", "users_friends", MATCH_DATA_USERS_FRIENDS);

        matcher.addURI("com.quanolor.event.store", "stream", MATCH_STREAM);
        matcher.addURI("com.quanolor.event.store", "stream/#", MATCH_STREAM_ITEM);
        matcher.addURI("com.quanolor.event.store", "stream_users", MATCH_STREAM_USERS);
        matcher.addURI("com.quanolor.event.store", "stream_users/#", MATCH_STREAM_USERS_ITEM);

        matcher.addURI("com.quanolor.event.store", "stream/posts", MATCH_STREAMS_POST);
        matcher.addURI("com.quanolor.event.store", "stream/posts/#", MATCH_STREAMS_POST_ITEM);
        matcher.addURI("com.quanolor.event.store", "stream/view", MATCH_STREAMS_VIEW);
        matcher.addURI("com.quanolor.event.store", "stream/view/#", MATCH_STREAMS_VIEW_BYID);
        matcher.addURI("com.quanolor.event.store", "events/friends", MATCH_FRIENDS_EVENTS_STATISTICS);

        matcher.addURI("com.quanolor.event.store", "_feeds", MATCH_FEEDS);
        matcher.addURI("com.quanolor.event.store", "_feeds/#", MATCH_FEEDS_VIEW);

        matcher.addURI("com.quanolor.event.store", "user_tab", MATCH_USER_TAB);
        matcher.addURI("com.quanolor.event.store", "user_tab/#", MATCH_USER_TAB_ITEM);
        matcher.addURI("com.quanolor.event.store", GlomperStore.TabsAndGroupsView.CONTENT_PATH, MATCH_USER_TABS_AND_GROUPS);

        matcher.addURI("com.quanolor.event.store", "items/images", MATCH_ITEMS);
        matcher.addURI("com.quanolor.event.store", "items/images/#", MATCH_ITEMSS_ITEM);
        matcher.addURI("com.quanolor.event.store", "metadata/info", MATCH_METADATA);
        matcher.addURI("com.quanolor.event.store", "metadata/info/#", MATCH_METADATA_ITEM);
        matcher.addURI("com.quanolor.event.store", "metadata/info/*", MATCH_METADATA_BYNAME);
        matcher.addURI("com.quanolor.event.store", "metadata/ids/*", MATCH_METADATA_GETIDS);

        matcher.addURI("com.quanolor.event.store", "post/full/#", MATCH_POST_FULL_DETAILS);
        matcher.addURI("com.quanolor.event.store", "groups", MATCH_USERS_GROUPS);
        matcher.addURI("com.quanolor.event.store", "users_in_group", MATCH_USERS_IN_GROUPS);

        matcher.addURI("com.quanolor.event.store", "stream_obj_cache", MATCH_STREAM_OBJECTS);
        matcher.addURI("com.quanolor.event.store", "stream_obj_cache/#", MATCH_STREAM_OBJECT_BYID);
        matcher.addURI("com.quanolor.event.store", "cache/stream/post", MATCH_STREAM_CACHE);
        matcher.addURI("com.quanolor.event.store", "cache/stream/post/#", MATCH_STREAM_CACHE_BYID);

        matcher.addURI("com.quanolor.event.store", "cache/stream/img", MATCH_STREAM_IMGCACHE);
        matcher.addURI("com.quanolor.event.store", "cache/stream/img/#", MATCH_STREAM_IMGCACHE_BYID);

        matcher.addURI("com.quanolor.event.store", "offline/queue", MATCH_OFFLINE_REQUEST);
        matcher.addURI("com.quanolor.event.store", "offline/queue/#", MATCH_OFFLINE_REQUEST_BYID);
        matcher.addURI("com.quanolor.event.store", "offline/queue/*", MATCH_OFFLINE_REQUEST_BYGUID);

        matcher.addURI("com.quanolor.event.store", "users_and_posts", MATCH_USERS_AND_POSTS);
        matcher.addURI("com.quanolor.event.store", "users_and_posts/#", MATCH_USERS_AND_POSTS_ITEM);
        matcher.addURI("com.quanolor.event.store", "places/place/info/#", MATCH_PLACES_INFO_ITEM);
        matcher.addURI("com.quanolor.event.store", "places/events_and_places", MATCH_PLACES_AND_EVENTS);
        matcher.addURI("com.quanolor.event.store", "profile/#", MATCH_USERS_PROFILE_ITEM);
        matcher.addURI("com.quanolor.event.store", "users_dot", MATCH_USERS_DOTS);
        matcher.addURI("com.quanolor.event.store", "friends/friend", MATCH_FRIENDS);
        matcher.addURI("com.quanolor.event.store", "friends/friend/#", MATCH_USER_FRIENDS);
        // The segment between mutual_friends and the user id decides the join shape. When it reads
        // posts, setMutualFriends also joins each user's latest post.
        matcher.addURI("com.quanolor.event.store", "mutual_friends/*/#", MATCH_MUTUAL_FRIENDS);
        matcher.addURI("com.quanolor.event.store", "users_now/#", MATCH_USERS_NOW);
        matcher.addURI("com.quanolor.event.store", "users_now_post/#", MATCH_USERS_NOW_POST);
        matcher.addURI("com.quanolor.event.store", "items/images/place/#", MATCH_PLACE_ITEMS);
        matcher.addURI("com.quanolor.event.store", "items/images/friend", MATCH_FRIENDS_PHOTOS);
        matcher.addURI("com.quanolor.event.store", "posts/events_by_kind_count", MATCH_EVENTS_BY_KIND_COUNT);
        matcher.addURI("com.quanolor.event.store", "events_count_by_dates", MATCH_EVENT_COUNT_BY_DATE);
        matcher.addURI("com.quanolor.event.store", "event_dates_statistic", MATCH_TODAY_EVENTS_STATISTICS);

        matcher.addURI("com.quanolor.event.store", "user_visit_history/#", MATCH_USER_VISIT_HISTORY_ITEM);
        matcher.addURI("com.quanolor.event.store", "user_visit_history_subscription", MATCH_USER_VISIT_HISTORY_SUBSCRIPTION);
        matcher.addURI("com.quanolor.event.store", "user_visit_history_users_posts/#", MATCH_USER_VISIT_HISTORY_BY_USER);
        matcher.addURI("com.quanolor.event.store", "user_visit_history_events_posts/#", MATCH_USER_VISIT_HISTORY_EVENT);

        matcher.addURI("com.quanolor.event.store", "poster", MATCH_POSTERS);
        matcher.addURI("com.quanolor.event.store", "poster_streams", MATCH_POSTER_STREAMS);
        matcher.addURI("com.quanolor.event.store", "post_and_user_and_stream", MATCH_POST_ONLY_INFO_VIEW);
        matcher.addURI("com.quanolor.event.store", "view/posterstream", MATCH_POSTER_STREAM);
        // Only delete handles this route. Insert, update and query fall to their default branch
        // and throw.
        matcher.addURI("com.quanolor.event.store", "delete_all", MATCH_DELETE_ALL);
        matcher.addURI("com.quanolor.event.store", "covers/user", MATCH_COVERS_USERS);

        matcher.addURI("com.quanolor.event.store", "event/posts/unread/#", MATCH_EVENT_UNREAD_POSTS);

        matcher.addURI("com.quanolor.event.store", "event/history/updated/#", MATCH_EVENT_UPDATED_VISTI_HISTORY);
    }

    /**
     * Number of characters in the limit: prefix, which is 6. getLimit cuts the count that follows
     * it at this offset.
     */
    private static final int FRAGMENT_LIMIT_LENGTH = "limit:".length();

    /**
     * Opened lazily. The first getReadableDatabase or getWritableDatabase call creates or upgrades
     * the file, so constructing the helper in onCreate does no disk work.
     */
    private SQLiteOpenHelper db;
    /**
     * Cached resolver used for most notifyChange calls. A few helpers fetch the resolver through
     * getContext() instead.
     */
    private ContentResolver resolver;

    /**
     * Returns true without touching the database. Schema creation and upgrade wait for the first
     * database access through the helper.
     */
    @Override
    public boolean onCreate() {
        Context context = this.getContext();
        this.db = new GlomperProvider.GlomperSQLiteOpenHelper(context);
        this.resolver = context.getContentResolver();
        return true;
    }

    @Override
    public void onLowMemory() {
    }

    /**
     * Masks the match code down to its low nibble, so the MIME type depends only on whether the
     * uri names one row or a collection. All single rows share one item type and all collections
     * share one dir type.
     */
    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri) & MATCH_TYPE_MASK) {
            case MATCH_TYPE_ITEM:
                return "vnd.android.cursor.item/vnd.com.quanolor.event.store.item";
            case MATCH_TYPE_DIR:
                return "vnd.android.cursor.dir/vnd.com.quanolor.event.store.dir";
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
    }

    /**
     * Reads a row limit from the uri fragment. A fragment of limit:20 yields "20", which query
     * passes to SQLiteQueryBuilder as the LIMIT clause; any other fragment, or none, yields null
     * and no limit. A uri has only one fragment, so a limited query cannot also carry skipnotify,
     * the frineds filter or a column name for the metadata ids route.
     */
    private String getLimit(Uri uri) {
        String fragment = uri.getFragment();
        return fragment != null && fragment.startsWith("limit:") ? fragment.substring(FRAGMENT_LIMIT_LENGTH) : null;
    }

    /**
     * True unless the fragment is exactly skipnotify, in which case insert, update and delete skip
     * notifyChange on the request uri. A writer can use this to avoid observer re-queries; a
     * fragment such as limit:20 still notifies.
     */
    private boolean getNotifyFlag(Uri uri) {
        return !"skipnotify".equals(uri.getFragment());
    }

    /**
     * Maps the uri to a table and a final selection, deletes inside a transaction, and notifies
     * observers of the request uri when at least one row went. Item routes prepend their id
     * through composeIdSelection. delete_all and the event-count route return before any
     * transaction is opened.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table;
        String id = uri.getLastPathSegment();
        switch (matcher.match(uri)) {
            // Falls through to MATCH_STREAM after narrowing the selection, so both routes delete
            // from streams_table; places and stream users repeat this pattern. For example,
            // stream/15 with a caller selection S deletes where _id=15 AND (S).
            case MATCH_STREAM_ITEM:
                id = uri.getLastPathSegment();
                selection = composeIdSelection(selection, id, "_id");
            case MATCH_STREAM:
                table = "streams_table";
                break;

            case MATCH_PLACES_ITEM:
                id = uri.getLastPathSegment();
                selection = composeIdSelection(selection, id, "_id");
            case MATCH_PLACES:
                table = "places_table";
                break;

            case MATCH_DATA_USERS:
                table = "users_table";
                break;

            // Stream-user rows are keyed by stream_id, so stream_users/7 removes every member row
            // of stream 7 that passes the caller's selection, not a single row by _id.
            case MATCH_STREAM_USERS_ITEM:
                id = uri.getLastPathSegment();
                selection = composeIdSelection(selection, id, "stream_id");
            case MATCH_STREAM_USERS:
                table = "streams_users_table";
                break;

            case MATCH_STREAMS_POST:
                table = "posts";
                break;

            case MATCH_FEEDS:
                table = "_feeds";
                break;

            case MATCH_STREAMS_POST_ITEM:
                table = "posts";
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
                break;

            case MATCH_ITEMS:
                table = "items_table";
                break;

            case MATCH_ITEMSS_ITEM:
                table = "items_table";
                selection = composeIdSelection(selection, id, "_id");
                break;

            case MATCH_METADATA:
                table = "glomper_meta";
                break;

            case MATCH_USERS_GROUPS:
                table = "groups";
                break;

            case MATCH_USERS_IN_GROUPS:
                table = "groups_users_table";
                break;

            case MATCH_STREAM_OBJECTS:
                table = "_stream_object_cache";
                break;

            case MATCH_STREAM_CACHE:
                table = "_stream_cache";
                break;

            case MATCH_STREAM_CACHE_BYID:
                table = "_stream_cache";
                selection = composeIdSelection(selection, id, "_id");
                break;

            case MATCH_STREAM_IMGCACHE:
                table = "_stream_img_cache";
                break;

            case MATCH_STREAM_IMGCACHE_BYID:
                table = "_stream_img_cache";
                selection = composeIdSelection(selection, id, "_id");
                break;

            case MATCH_OFFLINE_REQUEST:
                table = "_offline_queue";
                break;
            case MATCH_OFFLINE_REQUEST_BYID:
                table = "_offline_queue";
                selection = composeIdSelection(selection, id, "_id");
                break;
            case MATCH_OFFLINE_REQUEST_BYGUID:
                table = "_offline_queue";
                // The guid is quoted with sqlEscapeString before it is spliced in, so
                // offline/queue/abc gives guid='abc', with any single quote inside doubled.
                selection = composeIdSelection(selection, DatabaseUtils.sqlEscapeString(id), "guid");
                break;
            case MATCH_USER_FRIENDS:
                table = "friends_table";
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "user_id");
                break;
            // The caller's selection is discarded here. Rows for the user in the last segment are
            // removed only where mutual=1, giving user_id=<id> AND (mutual=1).
            case MATCH_MUTUAL_FRIENDS:
                table = "friends_table";
                selection = composeIdSelection("mutual=1", uri.getLastPathSegment(), "user_id");
                break;
            // Deleting on this route does nothing and reports zero rows, without a notification.
            case MATCH_EVENT_COUNT_BY_DATE:
                return 0;

            case MATCH_POSTERS:
                table = "poster";
                break;
            // Lets a caller filter by columns of users, poster streams, places, dots or visit
            // history while deleting only from posts. The caller's selection runs inside a
            // subquery over the same join that query uses for this route, and the post ids it
            // finds are deleted.
            case MATCH_POST_ONLY_INFO_VIEW:
                table = "posts";
                selection = "_id in (select posts._id from " + getPostOnlyViewJoin() + " where " + selection + ")";
                break;
            case MATCH_POSTER_STREAMS:
                table = "poster_streams";
                break;

            // Empties the tables of the schema and reseeds covers, without a transaction here and
            // without notifying observers. The returned count is a fixed value, not the number of
            // rows removed.
            case MATCH_DELETE_ALL:
                deleteAll(db.getWritableDatabase());
                return 100500;

            case MATCH_COVERS_USERS:
                table = "user_covers";
                break;

            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);

        }

        // notifyChange waits until endTransaction has committed, so an observer that re-queries
        // sees the deletion.
        SQLiteDatabase sql = db.getWritableDatabase();
        sql.beginTransaction();
        int count = sql.delete(table, selection, selectionArgs);
        // Friend rows changed, so the owning user's friends column is recomputed inside the same
        // transaction. Both friends routes end in #, so the last segment parses as that user's id.
        if ("friends_table".equals(table)) {
            updateFriendsCount(Long.valueOf(uri.getLastPathSegment()));
        }
        sql.setTransactionSuccessful();
        sql.endTransaction();
        if (count > 0 && getNotifyFlag(uri)) {
            this.resolver.notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Runs all operations in one transaction so they commit or roll back together. Each operation
     * calls back into this provider's insert, update or delete; update and delete open nested
     * transactions, which join this outer one. The results array and index are passed to every
     * apply, so a later operation can read ids produced by earlier ones through back-references.
     * An exception from any operation skips setTransactionSuccessful, and the finally block then
     * rolls the whole batch back.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase sql = db.getWritableDatabase();
        sql.beginTransaction();
        try {
            int numOperations = operations.size();
            ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            if (SUPPORT_TRANSACTIONS) {
                sql.setTransactionSuccessful();
            }
            return results;
        } finally {
            sql.endTransaction();
        }
    }

    /**
     * Builds its operations through ProviderManager.bulkInsert and reuses applyBatch to make them
     * atomic. The return value is the number of operation results, which is the size of the list
     * built, not a count of changed rows. If the batch fails with OperationApplicationException,
     * the trace is printed and 0 is returned; other runtime exceptions propagate.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ProviderManager.bulkInsert(operations, uri, values);

        try {
            return applyBatch(operations).length;
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        return 0;
    }


    /**
     * Resolves the uri to a table, or, for the visit-history routes, runs a recompute and returns
     * the uri unchanged. Normal inserts go through table-specific paths: users merge with their
     * existing row, items get a pending root_id, and posts update by server post_id and rebuild
     * event days. They may start image downloads, then return the uri with the new row id appended
     * and notify that id uri unless the fragment is skipnotify.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        boolean skipNotify = !getNotifyFlag(uri);
        Uri alternativeNotify = null;

        String table;
        switch (matcher.match(uri)) {
            case MATCH_STREAM:
                table = "streams_table";
                break;
            case MATCH_USER_TAB:
                table = "tab_table";
                break;
            case MATCH_PLACES:
                table = "places_table";
                break;
            case MATCH_DATA_USERS:
                table = "users_table";
                break;
            case MATCH_STREAMS_POST:
                table = "posts";
                break;
            case MATCH_FEEDS:
                table = "_feeds";
                break;
            case MATCH_STREAM_USERS:
                table = "streams_users_table";
                break;
            case MATCH_PLACE_CATEGORIES:
                table = "catigory_table";
                break;
            case MATCH_PLACE_DOTS:
                table = "dot_table";
                break;
            case MATCH_ITEMS:
                table = "items_table";
                break;
            case MATCH_METADATA:
                table = "glomper_meta";
                break;
            case MATCH_USERS_GROUPS:
                table = "groups";
                break;
            case MATCH_USERS_IN_GROUPS:
                table = "groups_users_table";
                break;
            case MATCH_STREAM_OBJECTS:
                table = "_stream_object_cache";
                break;
            case MATCH_STREAM_CACHE:
                table = "_stream_cache";
                break;
            case MATCH_STREAM_IMGCACHE:
                table = "_stream_img_cache";
                break;
            case MATCH_OFFLINE_REQUEST:
                table = "_offline_queue";
                break;
            case MATCH_FRIENDS:
                table = "friends_table";
                break;

            // Marks every post tied to the id in the last segment, as post, place or original, as
            // visited up to its updated_at. Returns the request uri without an appended id; the
            // values argument is ignored.
            case MATCH_USER_VISIT_HISTORY_ITEM:
                updateUserVisitHistory(uri.getLastPathSegment());
                return uri;

            // Same recompute over top-level subscription and registered-friend posts outside event
            // places. The values argument is ignored and the request uri is returned as given.
            case MATCH_USER_VISIT_HISTORY_SUBSCRIPTION:
                updateUserVisitHistorySubscrition();
                return uri;

            case MATCH_USER_VISIT_HISTORY_BY_USER:
                return uri;

            // Derives stream_id from the filters text, so posters with equal filters share a
            // stream id. For example, filters "abc" gives "abc".hashCode() = 96354, while a null
            // or empty filters value gives 0.
            case MATCH_POSTERS:
                table = "poster";
                String filters = values.getAsString("filters");
                if (!TextUtils.isEmpty(filters))
                    values.put("stream_id", filters.hashCode());
                else
                    values.put("stream_id", 0);
                break;
            case MATCH_POSTER_STREAMS:
                table = "poster_streams";
                break;

            // Recomputes visit history for the event whose server id is the last segment, first
            // marking its sub-posts visited. Returns the request uri unchanged.
            case MATCH_USER_VISIT_HISTORY_EVENT:
                updateEventsVisitHistory(db.getWritableDatabase(), uri.getLastPathSegment(), true, false);
                return uri;

            case MATCH_COVERS_USERS:
                table = "user_covers";
                break;

            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }

        SQLiteDatabase sql = db.getWritableDatabase();

        long id;

        // An incoming post flagged is_deleted is never stored. deleteMarkedRows removes it
        // together with its descendants and dependent rows, and visit history for its event or
        // place is refreshed. Control then falls through to return the original uri, with no
        // notification on the request uri.
        if ("posts".equals(table)
                && values.containsKey("is_deleted") &&
                values.getAsInteger("is_deleted") > 0) {
            deleteMarkedRows(sql, values);
            updateEventsVisitHistory(sql, values, true);
        } else {
            // checkUserFriendsFlags strips timestamp from users without is_friend. With is_friend
            // and a tryToUpdate query parameter, checkUserTimestamp may also drop the friendship
            // columns when the stored row is newer.
            if ("users_table".equals(table) && checkUserFriendsFlags(values)) {
                if (uri.getQueryParameter("tryToUpdate") != null) {
                    checkUserTimestamp(sql, values, uri);
                }
            }

            if ("users_table".equals(table)) {
                // insertUser returns the _id taken from the values, not an SQLite rowid.
                id = insertUser(sql, values);
            } else if ("items_table".equals(table)) {
                // notifyUserNewItem fires for every item carrying user_id, whatever the fragment
                // says, because it does not consult skipnotify.
                id = insertItem(sql, values);
                notifyUserNewItem(values);
            } else if ("posts".equals(table)) {
                // The order matters. validateStartEndTime fills a missing start_date or end_date
                // from created_at, and addDateOnlyValues then derives the *_date_only columns from
                // them. updateEventDates reads those columns plus the local _id to rebuild the
                // event's day rows.
                validateStartEndTime(values);
                addDateOnlyValues(values);
                Pair<Long, Integer> insertPostResult = insertPost(sql, values);
                id = insertPostResult.first;
                // Number of rows the post_id update changed. A value of 0 means the post was
                // inserted fresh, which is the only case in which a new-event notification goes
                // out.
                int update = insertPostResult.second;

                // updateEventDates keys day rows by the local _id, so the id has to be in values
                // before that call.
                values.put("_id", id);
                updateEventDates(sql, values);

                if (values.containsKey("is_event") &&
                        values.getAsInteger("is_event") == 1) {
                    // For an event by another user, the visit-history row is refreshed without
                    // forcing one into existence. The new-event uri fires only on first insert
                    // and, like notifyUserNewItem, ignores skipnotify.
                    updateEventsVisitHistory(sql, values, false);
                    if (update == 0) {
                        notifyUserNewEvent(values);
                    }
                }
            } else if (uri.getQueryParameter("tryToUpdate") != null && values.getAsLong("_id") != null) {
                // With tryToUpdate and an _id, the row is updated in place and inserted only when
                // no row had that _id, so columns missing from values keep their stored contents.
                // The REPLACE path below instead deletes a conflicting row, so missing columns
                // fall back to their defaults.
                id = values.getAsLong("_id");
                int count = sql.update(table, values, "_id =  " + id, null);

                if (count == 0) {
                    id = sql.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            else {
                // REPLACE deletes any row that conflicts on a unique key before inserting, so a
                // repeated key leaves one row holding only the supplied columns.
                // insertWithOnConflict returns -1 on error, and that value is what then gets
                // appended to the returned uri.
                id = sql.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }

            if ("poster".equals(table)) {
                // Starts loading the poster's image url through ImageService as soon as the row is
                // written.
                ImageService.startLoadStreamImage(getContext(), -9223372036854775784L, values.getAsString("image"));
            }

            // Only when the uri carries a downloadImage query parameter: each of the nineteen
            // image and photo url columns of the cache row is handed to ImageService, whether or
            // not that column is present in values.
            if ("_stream_img_cache".equals(table)) {
                if (uri.getQueryParameter("downloadImage") != null) {
                    ImageService.startLoadStreamImage(getContext(), -9223372036854775797L, values.getAsString("post_img_1_url"));
                    ImageService.startLoadStreamImage(getContext(), -9223372036854775797L, values.getAsString("post_img_2_url"));
                    ImageService.startLoadStreamImage(getContext(), -9223372036854775797L, values.getAsString("post_img_3_url"));
                    ImageService.startLoadStreamImage(getContext(), -9223372036854775797L, values.getAsString("post_img_4_url"));
                    ImageService.startLoadStreamImage(getContext(), -9223372036854775797L, values.getAsString("post_pht_1_url"));
                    ImageService.startLoadStreamImage(getContext(), -9223372036854775797L, values.getAsString("post_pht_2_url"));
                    ImageService.startLoadStreamImage(getContext(), -9223372036854775797L, values.getAsString("post_pht_3_url"));
                    ImageService.startLoadStreamImage(getContext(), -9223372036854775797L, values.getAsString("post_pht_4_url"));
                    ImageService.startLoadStreamImage(getContext(), -9223372036854775797L, values.getAsString("post_pht_5_url"));
                    ImageService.startLoadStreamImage(getContext(), -9223372036854775797L, values.getAsString("c1_img_1_url"));
                    ImageService.startLoadStreamImage(getContext(), -9223372036854775797L, values.getAsString("c1_img_2_url"));
                    ImageService.startLoadStreamImage(getContext(), -9223372036854775797L, values.getAsString("c1_img_3_url"));
                    ImageService.startLoadStreamImage(getContext(), -9223372036854775797L, values.getAsString("c1_img_4_url"));
                    ImageService.startLoadStreamImage(getContext(), -9223372036854775797L, values.getAsString("c1_img_5_url"));
                    ImageService.startLoadStreamImage(getContext(), -9223372036854775797L, values.getAsString("c2_img_1_url"));
                    ImageService.startLoadStreamImage(getContext(), -9223372036854775797L, values.getAsString("c2_img_2_url"));
                    ImageService.startLoadStreamImage(getContext(), -9223372036854775797L, values.getAsString("c2_img_3_url"));
                    ImageService.startLoadStreamImage(getContext(), -9223372036854775797L, values.getAsString("c2_img_4_url"));
                    ImageService.startLoadStreamImage(getContext(), -9223372036854775797L, values.getAsString("c2_img_5_url"));
                }
            }

            // Avatar and event-cover downloads run unless the uri has a doNotDownload query
            // parameter. ImageUtils turns the stored values into full urls before loading, and the
            // avatar uses the avatar cache options.
            if ("users_table".equals(table) && values.containsKey("avatar") && uri.getQueryParameter("doNotDownload") == null) {
                Log.d("AVATAR_LOADING", "download: " + values.getAsString("avatar"));
                ImageService.startLoadImage(getContext(), -9223372036854775797L, ImageUtils.getAvatarUrl(values.getAsString("avatar")), ImageCache.OPTS_AVATAR);
            }

            if ("posts".equals(table) && values.containsKey("event_cover") && uri.getQueryParameter("doNotDownload") == null) {
                Log.d("COVER_LOADING", "download: " + values.getAsLong("post_id") + "; " + values.getAsString("event_cover") + "; uri = " + uri.toString());
                ImageService.startLoadStreamImage(getContext(), -9223372036854775797L, ImageUtils.getEventStreamCoverUrl(values.getAsString("event_cover")));
            }

            // Keeps the owner's friends count in step with friends_table after each friend insert.
            if ("friends_table".equals(table)) {
                updateFriendsCount(values.getAsLong("user_id"));
            }
            // For example, an insert into .../stream whose new row id is 17 returns and notifies
            // .../stream/17.
            Uri brandNewUri = Uri.withAppendedPath(uri, Long.toString(id));
            if (!skipNotify) {

                log.d("provider notify: %s, %s", brandNewUri.toString(),
                        alternativeNotify == null ? "alternativeNotify is null" : alternativeNotify.toString());

                this.resolver.notifyChange(brandNewUri, null);
                if (alternativeNotify != null) {
                    this.resolver.notifyChange(alternativeNotify, null);
                }
            }
            uri = brandNewUri;
        }

        return uri;
    }

    /**
     * Notifies a per-user uri that GlomperStore.contentUri builds from users_new_photo and the
     * item's user_id. Items without user_id send nothing.
     */
    private void notifyUserNewItem(ContentValues values) {
        if (values.containsKey("user_id")) {
            resolver.notifyChange(GlomperStore.contentUri("users_new_photo", values.getAsLong("user_id")), null);
        }
    }

    /**
     * Notifies the per-user users_new_event uri for the values' user_id, ignoring skipnotify.
     * Values without user_id send nothing.
     */
    private void notifyUserNewEvent(ContentValues values) {
        if (values.containsKey("user_id")) {
            resolver.notifyChange(GlomperStore.contentUri("users_new_event", values.getAsLong("user_id")), null);
        }
    }

    /**
     * Returns whether the values carry is_friend. As a side effect, values without is_friend lose
     * their timestamp column, so a plain profile write never moves the stored timestamp that
     * checkUserTimestamp compares friendship changes against.
     */
    private boolean checkUserFriendsFlags(ContentValues values) {
        if (!values.containsKey("is_friend")) {
            values.remove("timestamp");
            return false;
        }
        else {
            log.d("Users Command: DB: user id=%d is_friend=%s has friend flags", values.getAsLong("_id"), values.getAsInteger("is_friend"));
            return true;
        }
    }

    /**
     * Drops a stale friendship change. When is_friend is present, the user id comes from the
     * values' _id, or else from a numeric last path segment, and the stored timestamp is compared
     * with the incoming one. For example, stored 500 against incoming 400 removes is_friend and
     * timestamp while the other columns still save; an incoming 500 or more keeps them. An id of 0
     * skips the check, and the incoming timestamp must be present because it is unboxed.
     */
    private void checkUserTimestamp(SQLiteDatabase sql, ContentValues values, Uri uri) {
        if (checkUserFriendsFlags(values)) {
            long userId = 0;
            if (values.containsKey("_id")) {
                userId = values.getAsLong("_id");
            }
            else {
                if (uri.getLastPathSegment() != null) {
                    try {
                        userId = Long.parseLong(uri.getLastPathSegment());
                    }
                    catch (NumberFormatException ignore) { }
                }
            }
            if (0 != userId) {
                long timestamp = getTimestamp(sql, "users_table", "timestamp", "_id", userId);
                if (timestamp > values.getAsLong("timestamp")) {
                    log.d("Users Command: DB: user id=%d is_friend=%s ignored", userId, values.getAsInteger("is_friend"));
                    values.remove("is_friend");
                    values.remove("timestamp");
                }
                else {
                    log.d("Users Command: DB: user id=%d is_friend=%s updated", userId, values.getAsInteger("is_friend"));
                }
            }
        }
    }

    /**
     * Reads one long column from the first row whose selectColumn equals id. It returns 0 when no
     * row matches or the column is null, so for a new id any non-negative incoming timestamp
     * counts as newer.
     */
    private static long getTimestamp(SQLiteDatabase sql, String taleName, String column, String selectColumn, long id) {
        long timestamp = 0;
        Cursor c = sql.query(taleName, new String[] { column }, selectColumn + " =  " + id, null, null, null, null);
        if (c.moveToFirst()) {
            timestamp = c.getLong(0);
        }
        c.close();
        return timestamp;
    }

    /**
     * Picks the id whose visit history to refresh: an event post's own server post_id, otherwise
     * the post's place_id, and either must be positive. Posts without user_id, or by the current
     * user from Storage, are skipped. needUpdateAnyWay is forwarded unchanged, and sub-posts are
     * not reset on this path.
     */
    private void updateEventsVisitHistory(SQLiteDatabase sql, ContentValues values, boolean needUpdateAnyWay) {
        String placeId;
        if (values.getAsLong("is_event") != null && values.getAsLong("is_event") > 0
                && values.getAsLong("post_id") != null && values.getAsLong("post_id") > 0) {
            placeId = values.getAsString("post_id");
        }
        else if (values.getAsLong("place_id") != null && values.getAsLong("place_id") > 0) {
            placeId = values.getAsString("place_id");
        }
        else {
            placeId = null;
        }
        if (placeId != null && values.getAsLong("user_id") != null &&
                Storage.getUserLongId(getContext()) != values.getAsLong("user_id")) {
            updateEventsVisitHistory(sql, placeId, false, needUpdateAnyWay);
        }
    }

    /**
     * Rebuilds the history and cache rows of one event, keyed by the event post's local _id.
     * eventId is a server id as text, parsed with Utils.toLong using 0 as the default, and a
     * result of 0 does nothing. With resetSubPosts, every post under the event is first marked
     * visited. RebuildCacheUtils turns the joined rows into two value sets: index 0 for
     * user_visit_history_table and index 1 for columns of the event post. Last, the
     * unread-by-author summary is written to the event's _stream_cache row.
     */
    private void updateEventsVisitHistory(SQLiteDatabase sql, String eventId, boolean resetSubPosts, boolean needUpdateAnyWay) {
        log.d("updateEventsVisitHistory: try for eventID = %s", eventId);
        long placeId = Utils.toLong(eventId, 0);

        if (placeId != 0) {
            if (resetSubPosts)
                updateUserVisitHistoryByEvent(placeId);

            Cursor c = getEventVisitHistoryUpdatedRow(sql, placeId);
            ContentValues[] updateValues = RebuildCacheUtils.getEventVisitHistoryUpdatedRow(getContext(), c, placeId);

            long _id;
            if (updateValues[0].containsKey("_id"))
                _id = updateValues[0].getAsLong("_id");
            else
                _id = 0;

            // When the builder found no row but the caller demands one, the event's local _id is
            // looked up from its server id and the four event counters start at zero.
            // getIdByPostId returns -1 for an unknown event, which the check below rejects.
            if (needUpdateAnyWay && _id == 0) {
                _id = getIdByPostId(sql, placeId);
                updateValues[0].put("_id", _id);
                updateValues[0].put("events_total_count", 0);
                updateValues[0].put("events_sow_count", 0);
                updateValues[0].put("events_photo_total_count", 0);
                updateValues[0].put("events_photo_sow_count", 0);
            }

            if (_id <= 0) {
                log.d("updateEventsVisitHistory: ignore eventID = %s; localId is not valid", eventId);
                return;
            }

            // Updates first and inserts only when nothing matched, so an existing history row
            // keeps any columns that updateValues[0] does not carry.
            if (sql.update("user_visit_history_table", updateValues[0], "_id = ?", new String[] { String.valueOf(_id)}) == 0) {
                sql.insertWithOnConflict("user_visit_history_table", null, updateValues[0], SQLiteDatabase.CONFLICT_REPLACE);

            }
            log.d("updateEventsVisitHistory: _ID = %d, PLACE_ID=%d, values=%s", _id, placeId, updateValues[0].toString());

            if (updateValues[1].size() != 0)
                sql.update("posts", updateValues[1], "_id = ?", new String[] { String.valueOf(_id)});

            // The unread summary covers up to four other authors whose posts under this event have
            // no visit row, with their avatars, converted to column values by
            // RebuildCacheUtils.getUnreadUsersCount.
            c = getEventUnreadUsersPostsCounts(sql, placeId);
            ContentValues values = RebuildCacheUtils.getUnreadUsersCount(c);
            c.close();
            sql.update("_stream_cache", values, "_id = ?", new String[] { String.valueOf(_id)});

            // stream/view is notified only on the reset path.
            if (resetSubPosts) {
                resolver.notifyChange(GlomperStore.contentUri("stream/view"), null);
            }
        }
    }

    /**
     * Lists the non-event posts belonging to one event, each with its visit time. Alias c is
     * either p itself or p's parent by original_id. e is the event post whose server post_id
     * matches both the argument and c's place_id or post_id, so the event post, posts placed at
     * it, and their direct replies all qualify. Columns come out as event_id, _id, original_id,
     * last_id, _photos_count_without_me, last_visit_time (null when never visited) and user_id,
     * ordered by original_id.
     */
    private Cursor getEventVisitHistoryUpdatedRow(SQLiteDatabase sql, long eventId) {
        String query = " SELECT  e._id as event_id,  p._id, p.original_id , p.last_id,  p._photos_count_without_me , h.last_visit_time,  p.user_id FROM posts as p  inner join posts c on p.original_id = c._id or p._id = c._id inner join posts e on  (e.post_id = c.place_id or e.post_id = c.post_id) and e.is_event = 1 and e.post_id = ? and e.post_id != 0  left outer join user_visit_history_table h on  h._id = p._id where (p.is_event is null or p.is_event = 0)  order by p.original_id";

        return sql.rawQuery(query, new String[] { String.valueOf(eventId) });
    }

    /**
     * Groups an event's non-event posts that have no visit row by author and avatar, skipping the
     * current user, whose id is spliced into the SQL. At most four groups are kept. Each row is
     * user_id, avatar and the count of that author's unread posts. The event/posts/unread route
     * serves this cursor directly, without a notification uri.
     */
    private Cursor getEventUnreadUsersPostsCounts(SQLiteDatabase db, long eventId) {
        String query = "SELECT p.user_id,avatar, count(p._id) FROM posts as p  inner join posts c on p.original_id = c._id or p._id = c._id inner join posts e on  (e.post_id = c.place_id or e.post_id = c.post_id) and e.is_event = 1 and e.post_id = ? inner join users_table u on  u._id = p.user_id left outer join user_visit_history_table h on  h._id = p._id where u._id != "
                + Storage.getUserLongId(getContext())
                + " and (p.is_event is null or p.is_event = 0) and h.last_visit_time is null  group by p.user_id, avatar order by p.post_id desc limit 4 ";

        return db.rawQuery(query, new String[] { String.valueOf(eventId) });
    }

    /**
     * An item whose parent post is known only by server id is stored with root_id -1 and keeps
     * server_root_id. insertPost later points rows with root_id -1 and a matching server_root_id
     * at the post's local _id, so items may be written before their post. An explicit root_id is
     * left alone.
     */
    private static long insertItem(SQLiteDatabase sql, ContentValues v) {
        if (v.containsKey("server_root_id") && !v.containsKey("root_id")) {
            long serverId = v.getAsLong("server_root_id");
            // root_id is unknown here; rows with root_id == -1 are attached to their post in insertPost
            v.put("root_id", -1);
        }

        return sql.insertWithOnConflict("items_table", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Merges a user into users_table, keyed by the _id in the values, which must be present
     * because it is unboxed. For an existing row, update_friend or update_friend_me is stamped
     * with the current time only when that flag actually flips, for example stored is_friend 0
     * against incoming 1; unchanged flags keep their old stamps. A new row gets both stamps.
     * Returns the values' _id whatever the outcome.
     */
    @SuppressWarnings("ConstantConditions")
    private static long insertUser(SQLiteDatabase sql, ContentValues v) {
        long id = v.getAsLong("_id");
        Cursor c = sql.query("users_table",
                new String[] {"is_friend", "is_friend_me"},
                "_id= " + id,
                null, null, null, null);
        boolean isFriend = false;
        boolean isFriendMe = false;
        boolean exists = false;
        if (c.moveToFirst()) {
            isFriend = c.getInt(0) == 1;
            isFriendMe = c.getInt(1) == 1;
            exists = true;
        }
        c.close();
        long time = System.currentTimeMillis();
        if (exists) {

            if (v.containsKey("is_friend") && isFriend != (v.getAsInteger("is_friend") == 1)) {
                v.put("update_friend", time);
                Log.d("FFF", "+" + id + " = " + time);
            }

            if (v.containsKey("is_friend_me") && isFriendMe != (v.getAsInteger("is_friend_me") == 1)) {
                v.put("update_friend_me", time);
                Log.d("FFF", "++" + id + " = " + time);
            }
            sql.update("users_table", v, "_id = " + id, null);
        }
        else {
            v.put("update_friend", time);
            v.put("update_friend_me", time);
            Log.d("FFF", id + " = " + time);
            sql.insert("users_table", null, v);
        }
        return id;
    }

    /**
     * Stores a post keyed by its server post_id and returns its local _id paired with the number
     * of rows the update changed; insert treats a second value of 0 as a newly created post.
     */
    private static Pair<Long, Integer> insertPost(SQLiteDatabase sql, ContentValues v) {
        // A status timestamp arriving without a status is dropped. When both arrive and the stored
        // timestamp for this post_id is newer, for example stored 200 against incoming 150, the
        // status is removed so an older status does not overwrite the newer one.
        if (!v.containsKey("event_my_status")) {
            v.remove("my_status_timestamp");
        }
        else {
            if (v.containsKey("my_status_timestamp")) {
                long timestamp = getTimestamp(sql, "posts", "my_status_timestamp", "post_id", v.getAsLong("post_id"));
                if (timestamp > v.getAsLong("my_status_timestamp")) {
                    if (v.containsKey("event_my_status")) {
                        v.remove("event_my_status");
                    }
                }
            }
        }

        long id = 0;

        // Translates the parent's server id into the local _id of the parent row, or -1 when that
        // parent has not been stored yet.
        if (v.containsKey("server_original_id")) {
            long rootId = v.getAsLong("server_original_id");
            v.put("original_id", getIdByPostId(sql, rootId));
        }

        long postId = v.getAsLong("post_id");
        int count = 0;

        // A positive server id updates an existing row in place, keeping columns the values do not
        // mention. A post_id of 0 or below always inserts a new row, and so does a positive one
        // that matched nothing.
        if (postId > 0) {
            count = sql.update("posts", v, "post_id = " + postId, null);
            if (count != 0) {
                id = getIdByPostId(sql, postId);
            }
        }

        if (id <= 0) {
            id = sql.insert("posts", null, v);
        }

        // attach items that were stored with root_id == -1 and this post's server id
        ContentValues contentValues = new ContentValues();
        contentValues.put("root_id", id);

        sql.update("items_table", contentValues, "root_id = ? and server_root_id = ?", new String[]{"-1", String.valueOf(postId)});

        return new Pair<Long, Integer>(id, count);
    }

    /**
     * Maps a server post_id to the local _id of the first matching posts row, or -1 when none
     * exists. Callers treat anything below 1 as not found.
     */
    private static long getIdByPostId(SQLiteDatabase sql, long rootId) {
        Cursor c = sql.query("posts",
                new String[]{"_id"},
                "post_id = " + rootId, null, null, null, null);

        long id = -1;
        if (c.moveToFirst()) {
            id = c.getLong(0);
        }
        c.close();

        return id;
    }

    /**
     * Counts the user's friends_table entries whose friend is a registered user and writes the
     * result to that user's friends column; a user with no such rows gets 0. Both reads and the
     * write go through the helper's database, so inside delete's transaction they join it.
     */
    private void updateFriendsCount(long userId) {
        Cursor c = db.getReadableDatabase().query("friends_table inner join users_table on  users_table._id = friends_table.friend_id",
                new String[] { "count (friends_table.friend_id)" },
                "friends_table.user_id = " + userId + " and users_table.register = 1",
                null, null, null, null);
        int count = 0;
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close();
        ContentValues values = new ContentValues();
        values.put("friends", count);
        db.getWritableDatabase().update("users_table", values, "_id = " + userId, null);
    }

    /**
     * Marks every post tied to an event as visited up to its updated_at: the event post, posts
     * placed at it, and direct replies to either. The select fills the column positions
     * updateUserVisitHistoryBySelection expects, with zeros in the last three, so no row counts as
     * an event and the nested event rebuild is also off.
     */
    private void updateUserVisitHistoryByEvent(long placeId) {
        log.d("updateUserVisitHistoryByEvent: eventId = %d", placeId);
        String rawQuery = " SELECT  p._id,  p.updated_at , p.comments_count , p._item_count , p.accepted_user_count , p.event_checked_user_count , 0, 0, 0  FROM posts as p  inner join posts c on p.original_id = c._id or p._id = c._id inner join posts e on  (e.post_id = c.place_id or e.post_id = c.post_id) and e.is_event = 1 and e.post_id = ? and e.post_id != 0  order by p.original_id";

        SQLiteDatabase db = this.db.getWritableDatabase();
        Cursor c = db.rawQuery(rawQuery, new String[] { String.valueOf(placeId) });
        updateUserVisitHistoryBySelection(db, c, false);
    }

    /**
     * Upserts one user_visit_history_table row per cursor row, copying the post's updated_at into
     * last_visit_time together with its comment, item, accepted and checked counts, so the post
     * reads as seen at its latest version. Expected columns: 0 _id, 1 updated_at, 2 to 5 the four
     * counts, 6 the is_event flag, 7 the event place id, 8 the post author. Distinct event places
     * of posts by other users are collected, and when updateEvents is set each event is rebuilt
     * afterwards. The method closes the cursor and always notifies stream/view.
     */
    private void updateUserVisitHistoryBySelection(SQLiteDatabase sql, Cursor c, boolean updateEvents) {
        long me = Storage.getUserLongId(getContext());
        log.d("updateUserVisitHistoryBySelection: count = %d", c.getCount());
        ContentValues values = new ContentValues();
        Set<Long> eventsIds = new HashSet<Long>();
        while (c.moveToNext()) {
            values.put("_id", c.getLong(0));
            values.put("last_visit_time", c.getLong(1));
            values.put("comments_count", c.getInt(2));
            values.put("items_count", c.getInt(3));
            values.put("accepted_users_count", c.getInt(4));
            values.put("checked_users_count", c.getInt(5));

            boolean isEvent = c.getInt(6) == 1;

            long eventPlaceId = c.getLong(7);
            long postUserId = c.getLong(8);
            if (isEvent && eventPlaceId > 0 && postUserId != me) {
                eventsIds.add(eventPlaceId);
            }

            // Updates first and inserts only on a miss, so columns of an existing history row that
            // are not set here survive.
            if (sql.update("user_visit_history_table", values, "_id = " + values.getAsString("_id"), null) == 0) {
                sql.insertWithOnConflict("user_visit_history_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }

            values.clear();

        }
        c.close();
        if (updateEvents) {
            log.d("updateUserVisitHistoryBySelection: update events: %d", eventsIds.size());
            for (Long i : eventsIds)
                updateEventsVisitHistory(sql, i.toString(), false, false);
        }
        else
            log.d("updateUserVisitHistoryBySelection: update events is ignored");

        getContext().getContentResolver().notifyChange(GlomperStore.contentUri("stream/view"), null);
    }

    /**
     * Selects posts whose visit row is missing or older than their updated_at, further filtered by
     * the caller's SQL. That SQL is wrapped in parentheses and may name columns of posts,
     * users_table, places_table or the history table. Column order matches the layout above, using
     * the place's is_event and _id as the event fields, and event rebuilding is switched on.
     */
    private void updateUserVisitHistoryBySelection(String selection) {
        log.d("updateUserVisitHistoryBySelection: %s", selection);
        SQLiteDatabase sql = this.db.getWritableDatabase();

        Cursor c = sql.query("posts left outer join users_table on users_table._id = posts.user_id left outer join places_table on places_table._id = posts.place_id left outer join user_visit_history_table on user_visit_history_table._id = posts._id",
                new String[] {"posts._id", "posts.updated_at", "posts.comments_count", "posts._item_count",
                        "posts.accepted_user_count", "posts.event_checked_user_count", "places_table.is_event",
                        "places_table._id", "posts.user_id"},
                "(user_visit_history_table.last_visit_time is null or user_visit_history_table.last_visit_time < posts.updated_at) and ("
                        + selection + ")",
                null, null, null, null);

        updateUserVisitHistoryBySelection(sql, c, true);
    }

    /**
     * Removes a post the server marked deleted, together with everything hanging off it. The post
     * is found by its server post_id, and 0 or an unknown id returns 0. The id list holds the
     * post, its direct replies and their replies. For example, local post 10, reply 11 with
     * original_id 10 and reply 12 with original_id 11 give 10,11,12. Returns the total number of
     * rows deleted across all tables.
     */
    private int deleteMarkedRows(SQLiteDatabase sql, ContentValues values) {
        long placeId = values.getAsLong("post_id");
        if (placeId == 0)
            return 0;
        long localPostId = getIdByPostId(sql, placeId);
        if (localPostId < 1)
            return 0;
        String localIdStr = String.valueOf(localPostId);
        Cursor c = sql.query("posts", new String[] { "_id" },
                "_id in (select _id from posts where _id = ? or original_id = ? ) or original_id in (select _id from posts where _id = ? or original_id = ? )",
                new String[] { localIdStr, localIdStr, localIdStr, localIdStr }, null, null, null);


        if (!c.moveToFirst()) {
            c.close();
            return 0;
        }

        int idIdx = c.getColumnIndex("_id");
        StringBuilder idsStringBuilder = new StringBuilder(c.getString(idIdx));
        while (c.moveToNext()) {
            idsStringBuilder.append(",").append(c.getString(idIdx));
        }
        c.close();

        int count = 0;

        // Items hang off posts by root_id and event days by event_id, both local ids, so the same
        // list clears them. The stream caches and visit history share the post's _id.
        count += sql.delete("posts", "_id in (" + idsStringBuilder.toString() + ")", null);
        count += sql.delete("items_table", "root_id in (" + idsStringBuilder.toString() + ")", null);
        count += sql.delete("event_dates_table", "event_id in (" + idsStringBuilder.toString() + ")", null);

        count += sql.delete("_stream_cache", "_id in (" + idsStringBuilder.toString() + ")", null);
        count += sql.delete("_stream_img_cache", "_id in (" + idsStringBuilder.toString() + ")", null);
        count += sql.delete("user_visit_history_table", "_id in (" + idsStringBuilder.toString() + ")", null);

        ContentValues _values = new ContentValues();

        // For an event, the places_table row whose _id equals the server post_id is turned back
        // into a plain place, and the owner's new-event uri is notified.
        if (values.containsKey("is_event") && values.getAsInteger("is_event") > 0) {
            _values.clear();
            _values.put("is_event", 0);
            sql.update("places_table", _values, "_id = ?", new String[] { String.valueOf(placeId) });
            notifyUserNewEvent(values);
        }

        return count;
    }

    /**
     * Marks as visited every post whose post_id, place_id or server_original_id equals the given
     * id. Once Utils.toLong gives a nonzero value, the text is spliced as given; for example, 42
     * gives posts.post_id = 42 or posts.place_id = 42 or posts.server_original_id = 42.
     */
    private void updateUserVisitHistory(String postId) {
        long placeId = Utils.toLong(postId, 0);

        if (placeId != 0) {
            updateUserVisitHistoryBySelection(
                    "posts.post_id = " + postId +
                            " or posts.place_id = " + postId +
                            " or posts.server_original_id = " + postId);
        }
    }

    /**
     * Marks top-level posts outside event places as visited when they are subscriptions or come
     * from registered friends.
     */
    private void updateUserVisitHistorySubscrition() {
        updateUserVisitHistoryBySelection("posts.original_id is null and (places_table.is_event is null or places_table.is_event = 0 ) and (posts._is_subscription = 1  or (users_table.is_friend = 1 and users_table.register = 1))");
    }

    /**
     * Fills a missing start_date and end_date with the start and end of created_at's day in the
     * default time zone. Hours, minutes and seconds are set to 0:00:00 and 23:59:59, but the
     * milliseconds stay those of created_at, so a created_at ending in .250 gives bounds ending in
     * .250. A missing or zero created_at leaves values untouched, and dates already present are
     * kept.
     */
    private void validateStartEndTime(ContentValues values) {
        long createdAt = 0;
        if (values.containsKey("created_at")) {
            createdAt = values.getAsLong("created_at");
        }

        if (createdAt == 0) {
            return;
        }

        if (!values.containsKey("start_date")) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(createdAt);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            values.put("start_date", c.getTimeInMillis());
        }

        if (!values.containsKey("end_date")) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(createdAt);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            values.put("end_date", c.getTimeInMillis());
        }
    }

    /**
     * Adds a *_date_only column, computed by Utils.cutTime, for each of created_at, start_date and
     * end_date that is present. updateEventDates reads these keys when it builds day rows.
     */
    private void addDateOnlyValues(ContentValues values) {
        if (values.containsKey("created_at")) {
            values.put("create_date_only", Utils.cutTime(values.getAsLong("created_at").longValue()));
        }

        if (values.containsKey("start_date")) {
            values.put("start_date_only", Utils.cutTime(values.getAsLong("start_date").longValue()));
        }

        if (values.containsKey("end_date")) {
            values.put("end_date_only", Utils.cutTime(values.getAsLong("end_date").longValue()));
        }
    }

    /**
     * Writes one event_dates_table row per calendar day the event covers, keyed by local _id and
     * day, with my_status 1 unless the event status is 2. Posts without is_event, or with 0, are
     * skipped. The status comes from the values, or else from the stored row, and a missing row
     * gives 0. Start is start_date_only if nonzero, otherwise create_date_only, which must then be
     * present; end is end_date_only if nonzero, otherwise the start. For example, start day D and
     * end day D+2 write rows for D, D+1 and D+2.
     */
    private void updateEventDates(SQLiteDatabase sql, ContentValues values) {
        if (!values.containsKey("is_event") || values.getAsInteger("is_event") == 0) {
            return;
        }

        long eventId = values.getAsLong("_id");

        boolean active;
        if (values.containsKey("event_my_status")) {
            active = values.getAsInteger("event_my_status") != 2;
        }
        else {
            Cursor c = sql.query("posts", new String[] { "event_my_status" }, "_id=" + eventId, null, null, null, null);
            if (c.moveToFirst()) {
                active = c.getInt(0) != 2;
            }
            else {
                active = false;
            }
            c.close();
        }

        long startTime;
        if (values.containsKey("start_date_only") && values.getAsLong("start_date_only") != 0)
            startTime = values.getAsLong("start_date_only");
        else
            startTime = values.getAsLong("create_date_only");

        long end;
        if (values.containsKey("end_date_only") && values.getAsLong("end_date_only") != 0)
            end = values.getAsLong("end_date_only");
        else
            end = startTime;

        Calendar now = Calendar.getInstance(Locale.getDefault());
        Utils.cutTime(now);

        Calendar startCalendar = Calendar.getInstance(Locale.getDefault());
        startCalendar.setTimeInMillis(startTime);
        Calendar endCalendar = Calendar.getInstance(Locale.getDefault());
        endCalendar.setTimeInMillis(end);
        endCalendar.add(Calendar.DAY_OF_MONTH, 1);

        ContentValues dateValues = new ContentValues();
        dateValues.put("event_id", eventId);
        dateValues.put("my_status", active ? 1 : 0);

        // before() compares instants against the end plus one day, so a start later than the end
        // writes no rows.
        while (startCalendar.before(endCalendar)) {
            dateValues.put("date", startCalendar.getTimeInMillis());
            sql.insertWithOnConflict("event_dates_table", null, dateValues, SQLiteDatabase.CONFLICT_REPLACE);
            startCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * Assembles a SQLiteQueryBuilder per match code: tables or joins, a fixed WHERE part from the
     * uri, and sometimes a projection map, group-by, or replaced projection and selection. It runs
     * the query with the caller's selection, sort order and any fragment limit, and registers the
     * request uri for notifications. Four routes return a raw-SQL cursor right away instead; these
     * ignore the caller's projection and the limit, and two of them register no notification uri.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor c;
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        String groupBy = null;

        switch (matcher.match(uri)) {
            // appendWhere on a fall-through case adds the id before the shared case sets the
            // table. The builder ANDs this fixed clause with the caller's selection.
            case MATCH_STREAM_ITEM:
                query.appendWhere("_id=" + uri.getLastPathSegment());
            case MATCH_STREAM:
                query.setTables("streams_table");
                break;

            case MATCH_USER_TAB:
                query.setTables("tab_table");
                break;

            case MATCH_USER_TABS_AND_GROUPS:
                query.setTables(GlomperStore.TabsAndGroupsView.VIEW_NAME);
                break;

            case MATCH_PLACES:
                // Joins each place's dot row by place_id; places without a dot row still appear,
                // with null dot columns.
                query.setTables("places_table left join dot_table on place_id = _id");
                break;
            case MATCH_PLACES_NEARBY:
                setNearbyPlasesJoin(query, projection, uri);
                break;
            case MATCH_PLACES_BY_USER:
                setUserPlasesJoin(query, uri.getLastPathSegment(), projection);
                break;

            case MATCH_PLACES_ITEM:
                query.setTables("places_table");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case MATCH_DATA_USERS:
                query.setTables("users_table");
                break;

            case MATCH_STREAM_USERS_ITEM:
                // Stream-user rows are filtered by stream_id, so stream_users/7 returns the whole
                // member list of stream 7.
                query.appendWhere("stream_id=" + uri.getLastPathSegment());
            case MATCH_STREAM_USERS:
                query.setTables("streams_users_table");
                break;

            case MATCH_DATA_USERS_ITEM:
                query.setTables("users_table");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case MATCH_STREAMS_POST:
                query.setTables("posts");
                // The comments query parameter switches to the fixed map from
                // setCommentsProjection, which limits the columns to that list and reports post_id
                // 0 as Long.MAX_VALUE.
                if (uri.getQueryParameter("comments") != null) {
                    setCommentsProjection(query);
                }
                break;

            case MATCH_STREAMS_VIEW:
                setPostsViewDetailsJoins(uri, query, false, projection);
                break;

            case MATCH_STREAMS_VIEW_BYID:
                setPostsViewDetailsJoins(uri, query, false, projection);
                query.appendWhere("posts._id=" + uri.getLastPathSegment());
                break;

            case MATCH_FEEDS:
                query.setTables("_feeds");
                break;

            // A feed's posts are the detailed post view, restricted to rows joined from _feeds for
            // the feed_id in the last segment.
            case MATCH_FEEDS_VIEW:
                setPostsViewDetailsJoins(uri, query, true, projection);
                query.appendWhere("_feeds.feed_id=" + uri.getLastPathSegment());
                break;

            case MATCH_STREAMS_POST_ITEM:
                query.setTables("posts");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case MATCH_USER_TAB_ITEM:
                query.setTables("users_table");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            // Falls through so a category id narrows the same catigory_table query.
            case MATCH_PLACE_CATEGORY_ITEM:
                query.appendWhere("_id=" + uri.getLastPathSegment());
            case MATCH_PLACE_CATEGORIES:
                query.setTables("catigory_table");
                break;
            case MATCH_PLACE_DOTS:
                query.setTables("dot_table");
                break;
            case MATCH_PLACE_DOT_ITEM:
                query.setTables("dot_table");
                // Dots are keyed by their place, so places/dot/5 returns the dot row of place 5.
                query.appendWhere("place_id=" + uri.getLastPathSegment());
                break;

            case MATCH_ITEMS:
                query.setTables("items_table");
                break;

            case MATCH_METADATA:
                query.setTables("glomper_meta");
                break;

            case MATCH_METADATA_ITEM:
                query.setTables("glomper_meta");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            // appendWhereEscapeString quotes the name, so a segment of a'b matches name='a''b'.
            case MATCH_METADATA_BYNAME:
                query.setTables("glomper_meta");
                query.appendWhere("name=");
                query.appendWhereEscapeString(uri.getLastPathSegment());
                break;

            case MATCH_METADATA_GETIDS:
                String idsTable = uri.getLastPathSegment();
                String column = uri.getFragment();
                if (column != null && !hasColumn(db.getReadableDatabase(), idsTable, column)) {
                    throw new IllegalArgumentException("Unsupported uri " + uri);
                }
                query.setTables(quoteIdentifier(idsTable));
                Map<String, String> map = new HashMap<String, String>();
                map.put("total", "count(*)");
                map.put("max_" + column, "max(" + column + ")");
                map.put("min_" + column, "min(" + column + ")");
                query.setProjectionMap(map);
                break;

            case MATCH_POST_FULL_DETAILS:
                throw new UnsupportedOperationException("i(gena) remove this");

            case MATCH_USERS_GROUPS:
                query.setTables("groups");
                break;

            case MATCH_USERS_IN_GROUPS:
                query.setTables("groups_users_table");
                break;

            case MATCH_STREAM_OBJECTS:
                query.setTables("_stream_object_cache");
                break;

            case MATCH_STREAM_OBJECT_BYID:
                query.setTables("_stream_object_cache");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case MATCH_STREAM_CACHE:
                query.setTables("_stream_cache");
                break;

            case MATCH_STREAM_CACHE_BYID:
                query.setTables("_stream_cache");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case MATCH_STREAM_IMGCACHE:
                query.setTables("_stream_img_cache");
                break;

            case MATCH_STREAM_IMGCACHE_BYID:
                query.setTables("_stream_img_cache");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            // Pairs each user with their latest top-level post, meaning the highest _id with no
            // original_id. Users without such a post drop out through the inner join.
            case MATCH_USERS_AND_POSTS:
                setUsersDataInExplore(query, projection);
                query.appendWhere("posts._id IN (SELECT MAX(posts._id) FROM posts WHERE posts.user_id = users_table._id AND posts.original_id is null)");
                break;

            // Same pairing, but with each user's latest post of the kind given in the last
            // segment.
            case MATCH_USERS_AND_POSTS_ITEM:
                setUsersDataInExplore(query, projection);
                query.appendWhere("posts._id IN (SELECT MAX(posts._id) FROM posts WHERE posts.user_id = users_table._id AND posts.kind = " + uri.getLastPathSegment() + ")");
                break;

            case MATCH_OFFLINE_REQUEST:
                query.setTables("_offline_queue");
                break;

            case MATCH_OFFLINE_REQUEST_BYID:
                query.setTables("_offline_queue");
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case MATCH_OFFLINE_REQUEST_BYGUID:
                query.setTables("_offline_queue");
                query.appendWhere("guid=");
                query.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            // A single place with its dot row. setPlaceInfoJoin always installs its map, so
            // callers must request its keys or pass null.
            case MATCH_PLACES_INFO_ITEM:
                setPlaceInfoJoin(query);
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            // Event posts and plain places in one list, built by selectNearbyPlacesEndEvents.
            // Observers are registered on places/nearby rather than on the request uri.
            case MATCH_PLACES_AND_EVENTS:
                c = selectNearbyPlacesEndEvents(db.getReadableDatabase(), selection);
                c.setNotificationUri(getContext().getContentResolver(), GlomperStore.contentUri("places/nearby"));
                return c;

            // A user row plus the updated_at of the post named by the user's last_comment_id.
            case MATCH_USERS_PROFILE_ITEM:
                setUsersProfileJoins(query);
                query.appendWhere("users_table._id=" + uri.getLastPathSegment());
                break;
            // Each user with the dot of their latest top-level post that has a place. A place_id
            // stored as the text 'null' counts as no place.
            case MATCH_USERS_DOTS:
                setUsersDotsJoins(query);
                query.appendWhere("posts._id IN (SELECT MAX(posts._id) FROM posts WHERE posts.user_id = users_table._id AND posts.original_id is null AND NOT(posts.place_id is null OR posts.place_id='null'))");
                break;
            case MATCH_USER_FRIENDS:
                setUserFriendsJoin(query, uri.getLastPathSegment());
                break;
            case MATCH_MUTUAL_FRIENDS:
                setMutualFriends(query, uri);
                query.appendWhere("friends_table.user_id=" + uri.getLastPathSegment() + " AND friends_table.mutual=1");
                break;
            case MATCH_USERS_NOW:
                setUsersNow(query);
                query.appendWhere("users_table.place_now=" + uri.getLastPathSegment());
                break;
            // Users whose place_now is the place in the last segment, each with their latest
            // top-level post at that place, or with null post columns when they have none there.
            case MATCH_USERS_NOW_POST:
                setUsersNowWithPost(query, uri);
                query.appendWhere("(posts._id IN (SELECT MAX(posts._id) FROM posts WHERE posts.user_id = users_table._id AND posts.original_id IS NULL " +
                        " AND posts.place_id=" + uri.getLastPathSegment() + ") OR posts._id IS NULL) AND users_table.place_now=" + uri.getLastPathSegment());
                break;
            // The place's stored photo_ids text is spliced unchanged into an IN list over
            // items_table, so it has to hold comma-separated item ids for the SQL to parse.
            case MATCH_PLACE_ITEMS: {
                Cursor cursor = db.getReadableDatabase().query(
                        "places_table",
                        new String[] { "photo_ids" },
                        "_id=?",
                        new String[] { uri.getLastPathSegment() }, null, null, null, null);
                String items = "";
                if (cursor.moveToFirst()) {
                    items = cursor.getString(cursor.getColumnIndex("photo_ids"));
                }
                cursor.close();
                query.setTables("items_table");
                query.appendWhere("_id IN (" + items + ")");

                break;
            }
            case MATCH_FRIENDS_PHOTOS:
                setFriendsPhotos(db.getReadableDatabase(), query);
                break;
            case MATCH_ESSENCE_LAST_POST:
                setUserLastPost(query);
                query.appendWhere("posts.last_id IN (SELECT MAX(posts.last_id) FROM posts WHERE posts." + uri.getQueryParameter("essence") + " = " + uri.getLastPathSegment() + " AND posts.original_id is null)");
                break;

            // Counts posts per kind over the post-only join. kind and count are the only columns
            // the map allows, and the group-by gives one row per kind.
            case MATCH_EVENTS_BY_KIND_COUNT:
                setEventsCountSelection(uri, query);
                groupBy = "kind";
                break;

            // Replaces the caller's projection with per-day totals: the date, the number of event
            // rows, and the sum of my_status, which is how many of those events are active. The
            // second array entry carries two expressions in one string, and the builder joins it
            // into the column list as is.
            case MATCH_EVENT_COUNT_BY_DATE:
                setPostCountByDatesJoin(query);
                projection = new String[] {"event_dates_table.date", "count(event_dates_table.event_id), sum(event_dates_table.my_status)"};
                groupBy = "event_dates_table.date";
                break;

            // Today's counts only. A date filter built from Utils.cutTime of the current time is
            // combined with the caller's selection through ProviderHelper.add, and the results are
            // grouped by date.
            case MATCH_TODAY_EVENTS_STATISTICS:
                setPostCountByDatesJoin(query);
                projection = new String[] {"count(event_dates_table.event_id)", "sum(event_dates_table.my_status)"};
                groupBy = "date";
                selection = ProviderHelper.add("date = " + Utils.cutTime(System.currentTimeMillis()), selection);
                break;

            // Counts posts by registered friends, and among them those without a visit row as
            // new_events. The caller's projection is replaced.
            case MATCH_FRIENDS_EVENTS_STATISTICS:
                projection = new String[] {"count(posts._id) as all_events", "sum(CASE  when user_visit_history_table.last_visit_time is null then 1 else 0 end)  as new_events "};
                query.setTables("posts left outer join user_visit_history_table on posts._id = user_visit_history_table._id inner join users_table on users_table._id = posts.user_id and users_table.is_friend = 1 and users_table.register = 1");
                break;

            // The caller's projection and selection are both replaced. The query counts unvisited
            // top-level subscription posts by other users whose place_id matches no stored post's
            // post_id. The current user's id is spliced into the selection.
            case MATCH_USER_VISIT_HISTORY_SUBSCRIPTION:
                setUserVisitHistorySubscriptionJoin(query);
                projection = new String[] {"sum(CASE  when user_visit_history_table.last_visit_time is null then 1 else 0 end)  as new_posts "};
                selection = "p._is_subscription = 1 AND p.original_id is null AND p.user_id != " + Storage.getUserLongId(getContext()) + " AND events.post_id is null";
                break;

            case MATCH_POSTERS:
                query.setTables("poster");
                break;

            case MATCH_POST_ONLY_INFO_VIEW:
                setPostOnlyViewJoin(query);
                break;

            case MATCH_POSTER_STREAMS:
                query.setTables("poster_streams");
                break;

            case MATCH_POSTER_STREAM:
                setPosterStreamViewJoins(uri, query, projection);
                break;

            // Returns all friends, with those whose ids the selection lists first; setFriendsUnion
            // uses sortOrder as a name filter. Observers are registered on users/user.
            case MATCH_DATA_USERS_FRIENDS:
                c = setFriendsUnion(db.getReadableDatabase(), selection, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), GlomperStore.contentUri("users/user"));
                return c;

            case MATCH_COVERS_USERS:
                query.setTables("user_covers");
                break;

            case MATCH_EVENT_UNREAD_POSTS:
                return getEventUnreadUsersPostsCounts(db.getReadableDatabase(), Utils.toLong(uri.getLastPathSegment(), 0));

            case MATCH_EVENT_UPDATED_VISTI_HISTORY:
                return getEventVisitHistoryUpdatedRow(db.getReadableDatabase(), Utils.toLong(uri.getLastPathSegment(), 0));

            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }

        // groupBy is set only by the statistics routes, and limit comes from a limit: fragment.
        // The request uri becomes the notification uri; cursors watch descendants, so the per-row
        // uris that insert appends ids to also reach this cursor.
        c = query.query(this.db.getReadableDatabase(), projection, selection, selectionArgs, groupBy, null, sortOrder, getLimit(uri));
        c.setNotificationUri(this.resolver, uri);
        return c;
    }

    /**
     * Wraps a name in double quotes and doubles any quote inside, so SQLite reads it as one
     * identifier: my"table becomes "my""table".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static boolean hasColumn(SQLiteDatabase sql, String table, String column) {
        Cursor c = sql.rawQuery("PRAGMA table_info(" + quoteIdentifier(table) + ")", null);
        try {
            int nameIdx = c.getColumnIndex("name");
            while (c.moveToNext()) {
                if (column.equalsIgnoreCase(c.getString(nameIdx))) {
                    return true;
                }
            }
            return false;
        } finally {
            c.close();
        }
    }

    /**
     * Alias events joins any post whose server post_id equals p's place_id. The subscription
     * statistics keep only the rows where this join found nothing.
     */
    private void setUserVisitHistorySubscriptionJoin(SQLiteQueryBuilder query) {
        query.setTables("posts as p  left outer join user_visit_history_table on p._id = user_visit_history_table._id left outer join posts as events  on events.post_id = p.place_id");
    }

    /**
     * The selection text goes inside IN (...) twice, so it must be an id list or a subquery, such
     * as 3,5. The escaped name filter applies only to the unselected half, so selected friends
     * always stay. Within each half, registered users come before the rest, then rows follow
     * full_name order.
     */
    private Cursor setFriendsUnion(SQLiteDatabase db, String selection, String sortOrder) {
        // friends from the selection come first (selected = 1), the other friends after them;
        // sortOrder is used as a name filter
        String sql = "select *, 1 as selected from users_table where is_friend = 1 and _id in (" + selection + ")" +
                " union " +
                "select *, 0 as selected from users_table" +
                " where is_friend = 1 and _id not in (" + selection + ")" + (!TextUtils.isEmpty(sortOrder) ?
                " and full_name LIKE " + DatabaseUtils.sqlEscapeString("%" + sortOrder + "%") : "") +
                " order by selected desc, register desc , full_name";
        return db.rawQuery(sql, null);
    }

    /**
     * One join shared by the post-only info query, the events-by-kind counts and delete on the
     * post-only route, so a selection that works for one of them works for the others.
     */
    private String getPostOnlyViewJoin() {
        return "posts LEFT JOIN users_table ON users_table._id = posts.user_id LEFT JOIN poster_streams ON poster_streams.post_id = posts._id LEFT JOIN places_table ON places_table._id = posts.place_id LEFT JOIN dot_table ON dot_table.place_id = places_table._id LEFT OUTER JOIN user_visit_history_table ON posts._id=user_visit_history_table._id";
    }

    private void setPostOnlyViewJoin(SQLiteQueryBuilder query) {
        query.setTables(getPostOnlyViewJoin());
    }

    /**
     * Collects the _items_list text of every top-level subscription post, joined with commas and
     * skipping empty ones. It then limits items_table to those ids with type Entity::Photo whose
     * owner is a registered friend. Each _items_list must itself be a comma list of ids for the IN
     * clause to parse.
     */
    private void setFriendsPhotos(SQLiteDatabase sql, SQLiteQueryBuilder query) {
        Cursor cursor = sql.rawQuery("select _items_list from posts where _is_subscription = 1 and original_id is null", null);

        StringBuilder builder = new StringBuilder();

        while (cursor.moveToNext()) {
            String s = cursor.getString(0);
            if (!TextUtils.isEmpty(s)) {
                if (builder.length() > 0)
                    builder.append(",");
                builder.append(s);
            }
        }

        cursor.close();
        query.setTables("items_table inner join users_table on users_table._id = items_table.user_id and users_table.is_friend = 1 and users_table.register = 1");
        query.appendWhere("items_table._id in (" + builder.toString() + ") and items_table.type='Entity::Photo'");

    }


    /**
     * Each event post appears once per day row in event_dates_table. The outer joins add user,
     * place and dot columns that a caller's selection may filter on.
     */
    private void setPostCountByDatesJoin(SQLiteQueryBuilder query) {
        query.setTables("posts INNER JOIN event_dates_table ON event_dates_table.event_id = posts._id LEFT JOIN users_table ON users_table._id = posts.user_id LEFT JOIN places_table ON places_table._id = posts.place_id LEFT JOIN dot_table ON dot_table.place_id = places_table._id");
    }

    /**
     * Returns one list of event posts and plain places with their coordinates. Both halves produce
     * the same eleven columns: events use their server post_id as _id and is_event 1, while places
     * get zeroed dates and count_users_now as both counts. The same selection text is appended to
     * each half, so it may only name columns that resolve in both, such as dot_table.latitude.
     * UNION also drops rows that are identical in every column.
     */
    private Cursor selectNearbyPlacesEndEvents(SQLiteDatabase db, String selection) {
        String query = "SELECT _id, _category, _name, _accepted_user_count, _checked_user_count, _start_date, _end_date, _created_date, _is_event, latitude,longitude from(  SELECT posts.post_id as _id, posts.kind as _category, posts.event_name as _name, posts.accepted_user_count as _accepted_user_count, posts.event_checked_user_count as _checked_user_count,  posts.start_date as _start_date,   posts.end_date  as _end_date, posts.created_at  as _created_date, 1  as _is_event, dot_table.latitude,dot_table.longitude FROM posts inner join places_table on places_table._id = posts.place_id inner join dot_table on dot_table.place_id = posts.place_id where posts.is_event = 1 and "
                + selection
                + " union  SELECT places_table._id as _id,  places_table._category_id as _category, places_table.name as _name, places_table.count_users_now as _accepted_user_count, places_table.count_users_now as _checked_user_count, 0 as _start_date, 0 as _end_date, 0 as _created_date, 0 as _is_event, dot_table.latitude,dot_table.longitude FROM places_table inner join dot_table on dot_table.place_id = places_table._id where  places_table.is_event = 0 and "
                + selection + " )";

        return db.rawQuery(query, null);
    }

    /**
     * Identity map over the listed posts columns, so requesting any other column makes the builder
     * throw. The one exception is post_id, where a value of 0 is reported as Long.MAX_VALUE, so in
     * ascending post_id order such rows sort after all others.
     */
    private void setCommentsProjection(SQLiteQueryBuilder query) {

        Map<String, String> projectionMap = new HashMap<String, String>();
        projectionMap.put("_is_subscription", "_is_subscription");
        projectionMap.put("_item_count", "_item_count");
        projectionMap.put("_items_list", "_items_list");
        projectionMap.put("_local_comments_count", "_local_comments_count");
        projectionMap.put("comments_count", "comments_count");
        projectionMap.put("create_date_only", "create_date_only");
        projectionMap.put("created_at", "created_at");
        projectionMap.put("dislikes", "dislikes");
        projectionMap.put("emocode", "emocode");
        projectionMap.put("fuzzy_date", "fuzzy_date");
        projectionMap.put("guid", "guid");
        projectionMap.put("_id", "_id");
        projectionMap.put("is_liked", "is_liked");
        projectionMap.put("is_public", "is_public");
        projectionMap.put("kind", "kind");
        projectionMap.put("kind_text", "kind_text");
        projectionMap.put("last_id", "last_id");
        projectionMap.put("likes", "likes");
        projectionMap.put("original_id", "original_id");
        projectionMap.put("place_id", "place_id");
        projectionMap.put("place_string", "place_string");
        projectionMap.put("post_id", "CASE WHEN post_id = 0 THEN " + Long.MAX_VALUE + " ELSE post_id END as post_id");
        projectionMap.put("serial", "serial");
        projectionMap.put("server_original_id", "server_original_id");
        projectionMap.put("status_action", "status_action");
        projectionMap.put("status_at", "status_at");
        projectionMap.put("id", "id");
        projectionMap.put("text", "text");
        projectionMap.put("updated_at", "updated_at");
        projectionMap.put("user_id", "user_id");
        projectionMap.put("with_friend1", "with_friend1");
        projectionMap.put("with_friend2", "with_friend2");
        projectionMap.put("with_more_count", "with_more_count");

        query.setProjectionMap(projectionMap);
    }

    /**
     * Places with coordinates flagged for the given user through temp_user_id. The default map
     * applies only when the caller passes no projection, and then returns every places column plus
     * latitude and longitude.
     */
    private void setUserPlasesJoin(SQLiteQueryBuilder query, final String userId, final String[] projection) {
        if (projection == null) {
            Map<String, String> projectionMap = new HashMap<String, String>();
            projectionMap.put("places_table.*", "places_table.*");
            projectionMap.put("latitude", "latitude");
            projectionMap.put("longitude", "longitude");
            query.setProjectionMap(projectionMap);
        }

        query.setTables("places_table inner join dot_table on places_table._id = dot_table.place_id");

        query.appendWhere("temp_user_id = " + userId);
    }

    /**
     * Places with coordinates, limited to those with _nearby above 0 unless the uri carries a
     * search query parameter. The default map applies only to a null projection.
     */
    private void setNearbyPlasesJoin(SQLiteQueryBuilder query, final String[] projections, Uri uri) {
        if (projections == null) {
            Map<String, String> projectionMap = new HashMap<String, String>();
            projectionMap.put("places_table.*", "places_table.*");
            projectionMap.put("latitude", "latitude");
            projectionMap.put("longitude", "longitude");
            query.setProjectionMap(projectionMap);
        }

        query.setTables("places_table inner join dot_table on places_table._id = dot_table.place_id");

        if (uri.getQueryParameter("search") == null) {
            query.appendWhere("_nearby > 0");
        }
    }

    /**
     * The default map keeps insertion order through LinkedHashMap: the users columns, then posts,
     * then coordinates, with the '#...' entries placed between the groups.
     */
    private void setUsersDataInExplore(SQLiteQueryBuilder query, String[] projections) {
        if (projections == null) {
            Map<String, String> projectionMap = new LinkedHashMap<String, String>();
            projectionMap.put("'#users_table'", "#users_table");
            projectionMap.put("users_table.*", "users_table.*");
            projectionMap.put("'#posts'", "#posts");
            projectionMap.put("posts.*", "posts.*");
            projectionMap.put("latitude", "latitude");
            projectionMap.put("longitude", "longitude");
            query.setProjectionMap(projectionMap);
        }
        query.setTables("users_table INNER JOIN posts ON users_table._id=posts.user_id LEFT OUTER JOIN dot_table ON dot_table.place_id=posts.place_id");
    }

    /**
     * Builds the detailed post view: author, visit history, place and dot, cached stream data,
     * images and the two tagged friends. The inner join with _stream_cache_view drops posts that
     * have no cache row, and isFeeds adds an inner join with _feeds. A fragment of frineds,
     * spelled that way, limits rows to the current user's own posts and posts by registered
     * friends. The default map applies only when projection is null, and several of its entries
     * alias a different table's _id as _id.
     */
    private void setPostsViewDetailsJoins(Uri uri, SQLiteQueryBuilder query, boolean isFeeds, String[] projection) {
        if (projection == null) {
            Map<String, String> projectionMap = new LinkedHashMap<String, String>();

            projectionMap.put("'#posts'", "#posts");
            projectionMap.put("posts.*", "posts.*");
            projectionMap.put("'#users_table'", "#users_table");
            projectionMap.put("users_table._id", "users_table._id as _id");
            projectionMap.put("users_table.avatar", "users_table.avatar as avatar");
            projectionMap.put("users_table.full_name", "users_table.full_name as full_name");
            projectionMap.put("users_table.is_mutual_friend", "users_table.is_mutual_friend as is_mutual_friend");
            projectionMap.put("'#places_table'", "#places_table");
            projectionMap.put("places_table._id", "places_table._id as _id");
            projectionMap.put("places_table.name", "places_table.name as name");
            projectionMap.put("places_table.address", "places_table.address as address");
            projectionMap.put("'#_stream_cache_view'", "#_stream_cache_view");
            projectionMap.put("_stream_cache_view.*", "_stream_cache_view.*");
            projectionMap.put("'#friend1_table_name'", "#friend1_table_name");
            projectionMap.put("friend1_table_name._id", "friend1_table_name._id as _id");
            projectionMap.put("friend1_table_namefull_name", "friend1_table_name.full_name as full_name");
            projectionMap.put("friend1_table_nameis_mutual_friend", "friend1_table_name.is_mutual_friend as is_mutual_friend");
            projectionMap.put("'#friend2_table_name'", "#friend2_table_name");
            projectionMap.put("friend2_table_name_id", "friend2_table_name._id as _id");
            projectionMap.put("friend2_table_namefull_name", "friend2_table_name.full_name as full_name");
            projectionMap.put("friend2_table_nameis_mutual_friend", "friend2_table_name.is_mutual_friend as is_mutual_friend");
            projectionMap.put("'#user_visit_history_table'", "#user_visit_history_table");
            projectionMap.put("user_visit_history_table.*", "user_visit_history_table.*");
            projectionMap.put("_stream_images.*", "_stream_images.*");

            projectionMap.put("latitude", "latitude");
            projectionMap.put("longitude", "longitude");

            query.setProjectionMap(projectionMap);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("posts LEFT OUTER JOIN users_table ON posts.user_id=users_table._id  LEFT OUTER JOIN user_visit_history_table ON posts._id=user_visit_history_table._id  LEFT OUTER JOIN places_table ON posts.place_id=places_table._id  LEFT OUTER JOIN dot_table ON places_table._id=dot_table.place_id INNER JOIN _stream_cache_view ON posts._id=_stream_cache_view._id  LEFT OUTER JOIN _stream_images ON posts._id=_stream_images._id LEFT OUTER JOIN users_table as friend1_table_name ON friend1_table_name._id=posts.with_friend1 LEFT OUTER JOIN users_table as friend2_table_name ON friend2_table_name._id=posts.with_friend2");

        if (isFeeds)
            sb.append(" JOIN _feeds ON _feeds.post_id=posts._id");

        query.setTables(sb.toString());

        if ("frineds".equals(uri.getFragment())) {
            String where = "(posts.user_id = " + Storage.getUserIdFromPreference(getContext()) + " or (users_table.is_friend = 1 and users_table.register = 1))";
            query.appendWhere(where);
        }
    }

    /**
     * Same default columns as the detailed post view, but _stream_images and poster_streams are
     * inner joins, so only posts with an image row that belong to a poster stream appear. There is
     * no feeds or friends filter here.
     */
    private void setPosterStreamViewJoins(Uri uri, SQLiteQueryBuilder query, String[] projection) {
        if (projection == null) {
            Map<String, String> projectionMap = new LinkedHashMap<String, String>();

            projectionMap.put("'#posts'", "#posts");
            projectionMap.put("posts.*", "posts.*");
            projectionMap.put("'#users_table'", "#users_table");
            projectionMap.put("users_table._id", "users_table._id as _id");
            projectionMap.put("users_table.avatar", "users_table.avatar as avatar");
            projectionMap.put("users_table.full_name", "users_table.full_name as full_name");
            projectionMap.put("users_table.is_mutual_friend", "users_table.is_mutual_friend as is_mutual_friend");
            projectionMap.put("'#places_table'", "#places_table");
            projectionMap.put("places_table._id", "places_table._id as _id");
            projectionMap.put("places_table.name", "places_table.name as name");
            projectionMap.put("places_table.address", "places_table.address as address");
            projectionMap.put("'#_stream_cache_view'", "#_stream_cache_view");
            projectionMap.put("_stream_cache_view.*", "_stream_cache_view.*");
            projectionMap.put("'#friend1_table_name'", "#friend1_table_name");
            projectionMap.put("friend1_table_name._id", "friend1_table_name._id as _id");
            projectionMap.put("friend1_table_namefull_name", "friend1_table_name.full_name as full_name");
            projectionMap.put("friend1_table_nameis_mutual_friend", "friend1_table_name.is_mutual_friend as is_mutual_friend");
            projectionMap.put("'#friend2_table_name'", "#friend2_table_name");
            projectionMap.put("friend2_table_name_id", "friend2_table_name._id as _id");
            projectionMap.put("friend2_table_namefull_name", "friend2_table_name.full_name as full_name");
            projectionMap.put("friend2_table_nameis_mutual_friend", "friend2_table_name.is_mutual_friend as is_mutual_friend");
            projectionMap.put("'#user_visit_history_table'", "#user_visit_history_table");
            projectionMap.put("user_visit_history_table.*", "user_visit_history_table.*");
            projectionMap.put("_stream_images.*", "_stream_images.*");
            projectionMap.put("latitude", "latitude");
            projectionMap.put("longitude", "longitude");

            query.setProjectionMap(projectionMap);
        }

        query.setTables("posts LEFT OUTER JOIN users_table ON posts.user_id=users_table._id  LEFT OUTER JOIN user_visit_history_table ON posts._id=user_visit_history_table._id  LEFT OUTER JOIN places_table ON posts.place_id=places_table._id  LEFT OUTER JOIN dot_table ON places_table._id=dot_table.place_id JOIN _stream_cache_view ON posts._id=_stream_cache_view._id JOIN _stream_images ON posts._id=_stream_images._id LEFT OUTER JOIN users_table as friend1_table_name ON friend1_table_name._id=posts.with_friend1 LEFT OUTER JOIN users_table as friend2_table_name ON friend2_table_name._id=posts.with_friend2 INNER JOIN poster_streams on poster_streams.post_id = posts._id");
    }

    /**
     * Always installs its map, so callers must request its keys or pass null to get every place
     * and dot column.
     */
    private void setPlaceInfoJoin(SQLiteQueryBuilder query) {
        Map<String, String> projectionMap = new LinkedHashMap<String, String>();
        projectionMap.put("'#places_table'", "#places_table");
        projectionMap.put("places_table.*", "places_table.*");
        projectionMap.put("'#dot_table'", "#dot_table");
        projectionMap.put("dot_table.*", "dot_table.*");
        query.setProjectionMap(projectionMap);

        query.setTables("places_table LEFT OUTER JOIN dot_table ON dot_table.place_id = places_table._id");
    }

    /**
     * Always installs its map: every users column plus only updated_at from the post whose server
     * post_id equals the user's last_comment_id. Users without that post keep a null updated_at.
     */
    private void setUsersProfileJoins(SQLiteQueryBuilder query) {
        Map<String, String> projectionMap = new LinkedHashMap<String, String>();

        projectionMap.put("'#users_table'", "#users_table");
        projectionMap.put("users_table.*", "users_table.*");
        projectionMap.put("'#posts'", "#posts");
        projectionMap.put("posts.updated_at", "posts.updated_at");
        query.setProjectionMap(projectionMap);

        query.setTables("users_table LEFT OUTER JOIN posts ON posts.post_id=users_table.last_comment_id");
    }

    /**
     * Rows start from posts, so the per-user latest-post filter in query cuts them to one per user
     * who has a located post.
     */
    private void setUsersDotsJoins(SQLiteQueryBuilder query) {
        Map<String, String> projectionMap = new LinkedHashMap<String, String>();
        projectionMap.put("'#dot_table'", "#dot_table");
        projectionMap.put("dot_table.*", "dot_table.*");
        projectionMap.put("'#users_table'", "#users_table");
        projectionMap.put("users_table.*", "users_table.*");

        query.setProjectionMap(projectionMap);
        query.setTables("posts LEFT OUTER JOIN users_table ON posts.user_id=users_table._id LEFT OUTER JOIN dot_table ON posts.place_id=dot_table.place_id");
    }

    private void setFriends(SQLiteQueryBuilder query, Uri uri) {
        query.setTables("users_table INNER JOIN friends_table ON users_table._id=friends_table.friend_id");
    }

    /**
     * The segment before the id chooses the shape: mutual_friends/posts/7 also gives each user
     * their latest top-level post, and any other segment gives users only. The friends join is a
     * LEFT JOIN, but query's WHERE on friends_table columns keeps only user 7's mutual entries.
     */
    private void setMutualFriends(SQLiteQueryBuilder query, Uri uri) {
        List<String> pathSegments = uri.getPathSegments();

        String kind = pathSegments.get(pathSegments.size() - 2);
        boolean needPosts = "posts".equals(kind);

        Map<String, String> projectionMap = new LinkedHashMap<String, String>();
        projectionMap.put("'#users_table'", "#users_table");
        projectionMap.put("users_table.*", "users_table.*");

        if (needPosts) {
            projectionMap.put("'#posts'", "#posts");
            projectionMap.put("posts.*", "posts.*");
        }

        query.setProjectionMap(projectionMap);

        StringBuilder sb = new StringBuilder();
        sb.append("users_table LEFT JOIN friends_table ON users_table._id=friends_table.friend_id");

        if (needPosts) {
            sb.append(" LEFT JOIN posts ON posts._id IN (SELECT MAX(posts._id) FROM posts WHERE posts.user_id = users_table._id AND posts.original_id is null)");
        }

        query.setTables(sb.toString());
    }

    private void setPlaceItems(SQLiteQueryBuilder query) {
        Map<String, String> projectionMap = new LinkedHashMap<String, String>();
        projectionMap.put("'#items_table'", "#items_table");
        projectionMap.put("items_table.*", "items_table.*");

        query.setProjectionMap(projectionMap);

        query.setTables("items_table LEFT JOIN posts ON items_table.root_id=posts._id LEFT JOIN places_table ON posts.place_id=places_table._id");
    }

    private void setUsersNow(SQLiteQueryBuilder query) {
        Map<String, String> projectionMap = new LinkedHashMap<String, String>();

        projectionMap.put("'#users_table'", "#users_table");
        projectionMap.put("users_table.*", "users_table.*");

        query.setProjectionMap(projectionMap);
        query.setTables("users_table");
    }


    /**
     * Only the non-mutual friend entries of the given user; the mutual_friends route serves the
     * mutual ones.
     */
    private void setUserFriendsJoin(SQLiteQueryBuilder query, String userId) {
        query.setTables("users_table JOIN friends_table ON friends_table.friend_id=users_table._id and friends_table.mutual= 0");
        query.appendWhere("friends_table.user_id = " + userId);
    }

    private void setUserLastPost(SQLiteQueryBuilder query) {
        Map<String, String> projectionMap = new LinkedHashMap<String, String>();

        projectionMap.put("'#posts'", "#posts");
        projectionMap.put("posts.*", "posts.*");
        projectionMap.put("'#places_table'", "#places_table");
        projectionMap.put("places_table.*", "places_table.*");
        projectionMap.put("'#users_table'", "#users_table");
        projectionMap.put("users_table.full_name", "users_table.full_name");

        query.setProjectionMap(projectionMap);

        query.setTables("posts JOIN users_table ON posts.user_id=users_table._id LEFT OUTER JOIN places_table ON posts.place_id=places_table._id");
    }

    /**
     * The place id is applied inside the join, so users without a post there keep a row with null
     * post columns. query adds the latest-post and place_now filters on top.
     */
    private void setUsersNowWithPost(SQLiteQueryBuilder query, Uri uri) {
        Map<String, String> projectionMap = new LinkedHashMap<String, String>();
        projectionMap.put("'#users_table'", "#users_table");
        projectionMap.put("users_table.*", "users_table.*");
        projectionMap.put("'#posts'", "#posts");
        projectionMap.put("posts.*", "posts.*");
        projectionMap.put("latitude", "latitude");
        projectionMap.put("longitude", "longitude");

        query.setProjectionMap(projectionMap);
        query.setTables("users_table LEFT OUTER JOIN posts ON users_table._id=posts.user_id AND posts.original_id IS NULL AND posts.place_id="
                + uri.getLastPathSegment() + " LEFT OUTER JOIN dot_table ON dot_table.place_id=posts.place_id");
    }

    /**
     * Used with group-by kind; kind and count are the only columns a caller may request.
     */
    private void setEventsCountSelection(Uri uri, SQLiteQueryBuilder query) {
        Map<String, String> projectionMap = new LinkedHashMap<String, String>();
        projectionMap.put("posts.kind", "posts.kind");
        projectionMap.put("count", "count(posts._id)");

        query.setProjectionMap(projectionMap);

        setPostOnlyViewJoin(query);
    }

    /**
     * Resolves the table and selection, runs one UPDATE inside a transaction, and notifies when
     * rows changed. Users pass the stale-friendship check before the transaction, and posts gain
     * their *_date_only columns. A visit-history update that matched nothing becomes an insert. An
     * update that touches is_event rebuilds the event day rows of every matched post.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        String table;
        String id = uri.getLastPathSegment();
        Uri alternativeNotify = null;
        switch (matcher.match(uri)) {
            case MATCH_PLACES:
                table = "places_table";
                break;
            case MATCH_PLACES_ITEM:
                table = "places_table";
                selection = composeIdSelection(selection, id, "_id");
                break;
            case MATCH_DATA_USERS:
                table = "users_table";
                break;
            case MATCH_STREAM_USERS_ITEM:
                table = "streams_users_table";
                selection = composeIdSelection(selection, id, "stream_id");
                break;
            case MATCH_DATA_USERS_ITEM:
                table = "users_table";
                selection = composeIdSelection(selection, id, "_id");
                break;
            case MATCH_STREAMS_POST:
                table = "posts";
                break;

            case MATCH_FEEDS:
                table = "_feeds";
                break;

            case MATCH_STREAMS_POST_ITEM:
                table = "posts";
                selection = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
                break;

            case MATCH_STREAM_ITEM:
                table = "streams_table";
                selection = composeIdSelection(selection, id, "_id");
                // A stream edit also notifies the join uri under CONTENT_URI, for observers
                // registered there.
                alternativeNotify = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "join");
                break;

            case MATCH_PLACE_CATEGORY_ITEM:
                table = "catigory_table";
                selection = composeIdSelection(selection, id, "_id");
                break;

            case MATCH_PLACE_DOT_ITEM:
                table = "dot_table";
                selection = composeIdSelection(selection, id, "place_id");
                break;

            case MATCH_ITEMS:
                table = "items_table";
                break;

            case MATCH_ITEMSS_ITEM:
                table = "items_table";
                selection = composeIdSelection(selection, id, "_id");
                break;

            case MATCH_METADATA_ITEM:
                table = "glomper_meta";
                selection = composeIdSelection(selection, id, "_id");
                break;

            case MATCH_METADATA_BYNAME:
                table = "glomper_meta";
                // The name is quoted as an SQL string, so metadata/info/feed with selection S
                // gives name='feed' AND (S).
                selection = composeIdSelection(selection, DatabaseUtils.sqlEscapeString(id), "name");
                break;

            case MATCH_USERS_GROUPS:
                table = "groups";
                break;

            case MATCH_STREAM_CACHE:
                table = "_stream_cache";
                break;

            case MATCH_STREAM_CACHE_BYID:
                table = "_stream_cache";
                selection = composeIdSelection(selection, id, "_id");
                break;

            case MATCH_STREAM_IMGCACHE:
                table = "_stream_img_cache";
                break;

            case MATCH_STREAM_IMGCACHE_BYID:
                table = "_stream_img_cache";
                selection = composeIdSelection(selection, id, "_id");
                break;

            case MATCH_OFFLINE_REQUEST:
                table = "_offline_queue";
                break;

            case MATCH_OFFLINE_REQUEST_BYID:
                table = "_offline_queue";
                selection = composeIdSelection(selection, id, "_id");
                break;

            case MATCH_OFFLINE_REQUEST_BYGUID:
                table = "_offline_queue";
                selection = composeIdSelection(selection, DatabaseUtils.sqlEscapeString(id), "guid");
                break;

            case MATCH_USER_VISIT_HISTORY_ITEM:
                table = "user_visit_history_table";
                selection = composeIdSelection(selection, id, "_id");
                break;

            case MATCH_POSTERS:
                table = "poster";
                break;

            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);

        }

        SQLiteDatabase sql = db.getWritableDatabase();

        // Runs before beginTransaction. It may strip is_friend and timestamp from values, or only
        // timestamp when is_friend is missing. The user id comes from _id in values or from the
        // numeric last segment, as in users/x/42.
        if ("users_table".equals(table)) {
            checkUserTimestamp(sql, values, uri);
        }

        sql.beginTransaction();

        if ("posts".equals(table)) {
            addDateOnlyValues(values);
        }

        int count = sql.update(table, values, selection, selectionArgs);

        // History rows are upserted: when nothing matched, the values are inserted as a new row
        // and counted as one, so the caller sees 1.
        if ("user_visit_history_table".equals(table) && count == 0) {
            sql.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            count++;
        }

        // Only updates that set is_event rebuild day rows, and tryToUpdateEventDates re-reads the
        // matched posts with the same selection after the UPDATE.
        if ("posts".equals(table) && values.containsKey("is_event")) {
            tryToUpdateEventDates(sql, values, selection, selectionArgs);
        }

        if (SUPPORT_TRANSACTIONS) {
            sql.setTransactionSuccessful();
        }

        sql.endTransaction();

        if (count > 0 && getNotifyFlag(uri)) {
            this.resolver.notifyChange(uri, null);
            if (alternativeNotify != null) {
                this.resolver.notifyChange(alternativeNotify, null);
            }
        }
        return count;
    }

    /**
     * Re-reads every post the update selection matches and calls updateEventDates with its stored
     * dates, is_event and status. It returns at once when values already hold create_date_only,
     * which addDateOnlyValues adds whenever the update carried created_at. The caller's
     * ContentValues is cleared and reused for each row, so after update returns it no longer holds
     * what the caller passed.
     */
    private void tryToUpdateEventDates(SQLiteDatabase sql, ContentValues values, String selection, String[] selectionArgs) {
        if (values.containsKey("create_date_only")) {
            return;
        }

        Cursor c = sql.query("posts", new String[] { "_id", "create_date_only", "start_date_only", "end_date_only", "is_event", "event_my_status" },
                selection, selectionArgs, null, null, null);
        while (c.moveToNext()) {
            values.clear();
            values.put("_id", c.getLong(0));
            values.put("create_date_only", c.getLong(1));
            values.put("start_date_only", c.getLong(2));
            values.put("end_date_only", c.getLong(3));
            values.put("is_event", c.getInt(4));
            values.put("event_my_status", c.getInt(5));
            updateEventDates(sql, values);
        }
        c.close();
    }

    private String[] addSelectionArg(String[] args, String arg) {
        int length = args.length;
        String[] newArgs = new String[length + 1];
        System.arraycopy(args, 0, newArgs, 0, length);
        newArgs[length] = arg;
        return newArgs;
    }

    /**
     * Prefixes the id condition and keeps the caller's clause in parentheses so its OR terms stay
     * bound by the id. For example, id 15 with selection a=1 OR b=2 gives _id=15 AND (a=1 OR b=2),
     * and an empty or null selection gives _id=15 alone. The id is spliced as text, so string keys
     * must already be quoted, as the guid and name routes do.
     */
    private String composeIdSelection(String selection, String id, String idColumn) {
        StringBuffer sb = new StringBuffer();
        sb.append(idColumn).append('=').append(id);
        if (!TextUtils.isEmpty(selection)) {
            sb.append(" AND (").append(selection).append(')');
        }
        return sb.toString();
    }

    /**
     * Seeds user_covers with one row per listed preview name, storing
     * drawable/cover_profile_preview_ plus that name in file, in the listed order. Schema creation
     * and deleteAll both call it, so either one leaves the covers seeded.
     */
    private static void initCovers(SQLiteDatabase db) {
        final String[] items = new String[]{"1", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "2", "20", "21"};
        ContentValues values = new ContentValues();
        for (String item : items) {
            values.clear();
            values.put("file", "drawable/cover_profile_preview_" + item);
            db.insert("user_covers", null, values);
        }
    }

    /**
     * Open helper for events.db. onUpgrade drops the schema through Schema.drop and rebuilds it
     * instead of migrating rows.
     */
    private static class GlomperSQLiteOpenHelper extends SQLiteOpenHelper {

        public GlomperSQLiteOpenHelper(Context context) {
            // The version passed here is compared with the one stored in the file, and a higher
            // value runs onUpgrade on the next open.
            super(context, DATABASE, null, 108);
        }

        /**
         * Creates the schema objects from getSchema and then seeds covers, which needs user_covers
         * to exist first.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Schema schema = getSchema();
            schema.create(db);
            initCovers(db);
        }

        /**
         * Two Storage calls update preferences for the application first. Then the schema is
         * dropped and onCreate rebuilds it, so rows cached under any older version are lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Storage.saveTokenInPreference("ACCESS_TOKEN", EventsApplication.getApplication());
            Storage.resetSubsState(EventsApplication.getApplication());
            log.d("Upgrading database from %d to %d", oldVersion, newVersion);
            Schema schema = getSchema();
            schema.drop(db);
            onCreate(db);
        }
    }

    /**
     * Returns a fresh Schema over a new GlomperSchema on each call, with statements in the order
     * passed. onCreate, onUpgrade and deleteAll each take their statement list from here.
     */
    private static Schema getSchema() {
        GlomperSchema glomperSchema = new GlomperSchema();

        return new Schema(
                glomperSchema.placesMeta,
                glomperSchema.usersMeta,
                glomperSchema.friendsMeta,
                glomperSchema.placesDotsMeta,
                glomperSchema.placesCatigoriesMeta,
                glomperSchema.postsSub,
                glomperSchema.idxPostsSubByLastId,
                glomperSchema.idxPostsSubByOriginalId,
                glomperSchema.idxPostsSubByCreateDateId,
                glomperSchema.idxPostsSubByStartDateId,
                glomperSchema.postsStreamCache,
                glomperSchema.postsStreamImgCache,
                glomperSchema.feeds,
                glomperSchema.idxFeedsByPk,
                glomperSchema.idxFeedsByPostId,
                glomperSchema.idxFeedsByFeedId,
                glomperSchema.tabMeta,
                glomperSchema.itemsMeta,
                glomperSchema.idxItemsByUrl,
                glomperSchema.groups,
                glomperSchema.userInGroups,
                glomperSchema.metadata,
                glomperSchema.offlineQueue,
                glomperSchema.streamCacheView,
                glomperSchema.streamImagesView,
                glomperSchema.tabsAndGroupsView,
                glomperSchema.eventDates,
                glomperSchema.userVisitHistory,
                glomperSchema.posters,
                glomperSchema.posterStreams,
                glomperSchema.userCovers, glomperSchema.streams, glomperSchema.streamUsers
        );
    }

    /**
     * Empties every statement of the schema that is a Schema.Table, skipping other statement
     * kinds, then reseeds covers. It opens no transaction of its own and sends no notification.
     */
    private void deleteAll(SQLiteDatabase db) {
        Schema schema = getSchema();
        for (Schema.SqlStatement sql : schema.statements) {
            if (sql instanceof Schema.Table) {
                Schema.Table table = (Schema.Table)sql;
                db.delete(table.name, null, null);
            }
        }

        initCovers(db);
    }
}
