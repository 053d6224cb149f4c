/*
 * Downloads the event feed from the server's sources/feed endpoint, stores it in the local content
 * provider, and reports progress and a summary to a ResultReceiver. executeOnline builds the
 * request from filters, count and an offset. A -1 offset is first replaced by a post id looked up
 * in stored posts. It then walks the JSON array, collecting events, their recent comments, users,
 * places, dots and image items into instance collections. Once any running create operation has
 * released the shared semaphore, those collections are bulk-inserted, the stream cache is rebuilt
 * and observers are notified. The command is Parcelable, so writeToParcel and CREATOR must keep
 * the same field order.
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

import com.quanolor.event.Utils;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.ThreadPoolService;
import com.quanolor.event.network.commands.SubscriptionPostAdapter;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.network.commands.util.PosterUtils;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.streams.StreamFilters;
import com.quanolor.event.utils.ProgressResultReciever;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllEventsCommand extends JsonServiceCommand {

    /**
     * Progress code that updateProgress passes to a ProgressResultReciever at each stage of
     * executeOnline.
     */
    public static final int ALL_EVENTS_UPDATE_PROGRESS = 10002;


    /**
     * Observers of this URI with DEFAULT_VALUE appended as a path segment are notified at the end
     * of both executeOnline and executeOffline, after the result bundle has been sent.
     */
    public static final Uri URI_NOTIFY = JsonServiceCommand.buildNotifyUri(GetAllEventsCommand.class);
    /**
     * Zero serves as the unset value for count and as the id getLastId returns when its cursor has
     * no row.
     */
    public static final int DEFAULT_VALUE = 0;
    public static final int MAX_COUNT = 50;

    private long posterStreamId;

    private String filters;

    /**
     * When equal to DEFAULT_VALUE no count parameter is sent, and hasMore then holds for any
     * non-empty response, since every positive count is at least 0.
     */
    private int count;

    /**
     * A value of -1 makes executeOnline overwrite this field with an id derived from stored posts.
     * Only values above zero are sent to the server.
     */
    private long offset;
    private final ResultReceiver receiver;
    /**
     * Switches between fetching newer posts and paging back. When true, getLastId takes the max
     * post_id and the id is sent as "updates"; when false it takes the min and sends "offset".
     */
    private boolean update;

    public GetAllEventsCommand(long posterStreamId, String filters, int count, long offset, boolean update, ResultReceiver receiver) {
        this.posterStreamId = posterStreamId;
        this.filters = filters;
        this.count = count;
        this.offset = offset;
        this.receiver = receiver;
        this.update = update;
    }

    /**
     * Each write URI carries the skipnotify fragment, and all except URI_DOTS also add
     * tryToUpdate=1. How these are honoured is up to the provider behind GlomperStore.
     */
    protected final static  Uri URI_EVENTS_TRY_TO_UPDATE = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/posts").
            buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();

    protected final static Uri URI_USERS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user").
            buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();

    protected final static Uri URI_PLACES = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/place").
            buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate", "1").build();

    protected final static Uri URI_DOTS =  Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/dot").
            buildUpon().fragment("skipnotify").build();

    private final static Uri URI_IMAGES = GlomperStore.noNotifyUri("items/images");

    public static final Parcelable.Creator<GetAllEventsCommand> CREATOR = new Parcelable.Creator<GetAllEventsCommand>() {
        @Override
        public GetAllEventsCommand[] newArray(int size) {
            return new GetAllEventsCommand[size];
        }

        @Override
        public GetAllEventsCommand createFromParcel(Parcel source) {
            // Reads values in exactly the order writeToParcel writes them. The boolean travels as
            // an int, where 1 means true.
            return new GetAllEventsCommand(source.readLong(), source.readString(), source.readInt(), source.readLong(), source.readInt() == 1, source.<ResultReceiver> readParcelable(GetAllEventsCommand.class.getClassLoader()));
        }
    };

    /**
     * Nothing clears these collections. They fill during parsing and are written out only by
     * bulkInsert. Users go into a set, so ContentValues that compare equal are stored once.
     */
    private final Set<ContentValues> users = new HashSet<ContentValues>();
    /**
     * Keyed by the place's _id, so a place shared by several events is inserted once, and the
     * version parsed last wins.
     */
    private final Map<String,ContentValues> places = new HashMap<String,ContentValues>();
    private final List<ContentValues>  dots = new ArrayList<ContentValues>();
    private final List<ContentValues>  items = new ArrayList<ContentValues>();
    private final List<ContentValues>  postValues = new ArrayList<ContentValues>();

    @Override
    public void execute(Context context) {
        super.execute(context);
    }

    @Override
    protected void executeOffline(Context context) {
        // The offline path stores nothing. It only reports success with offline=true so the caller
        // can tell that no data was loaded.
        log.w("%s no offline support yet", getClass().getSimpleName());
        Bundle data = new Bundle();
        data.putBoolean("offline", true);
        sendResult(receiver, RESULT_OK, data);

        context.getContentResolver().notifyChange(Uri.withAppendedPath(URI_NOTIFY, Integer.toString(DEFAULT_VALUE)), null);
    }

    @Override
    protected void executeOnline(Context context) {

        updateProgress();

        final double _myLat = Storage.getMyLat(context);
        final double _myLon = Storage.getMyLon(context);
        // The stored filter coordinates are in microdegrees. For example, 52500000 / 1E6 gives
        // 52.5 degrees.
        final double _latitude = Storage.loadEventsFilterLatitude(context) / 1E6;
        final double _longitude = Storage.loadEventsFilterLongitude(context) / 1E6;
        double searchLat = _latitude;
        double searchLon = _longitude;
        // A filter location of exactly 0,0 counts as unset, so the search falls back to the
        // device's own stored position.
        if(searchLat == 0d && searchLon == 0d) {
            searchLat = _myLat;
            searchLon = _myLon;
        }
        
        Utils.getRequestCoord(searchLat);
        Utils.getRequestCoord(searchLon);

        long startTime = System.currentTimeMillis();
        // newPosts and responseCount stay at -1 unless they are set below. The -1 values therefore
        // reach the receiver when an exception occurs before the response is parsed.
        int newPosts = -1;
        int responseCount = -1;
        int resultCode = RESULT_OK;
        try {
            final Uri.Builder uriBuilder = getUriBuilder(context);
            uriBuilder.appendPath("sources");
            uriBuilder.appendPath("feed");
            if (filters != null) {
                uriBuilder.appendQueryParameter("filters", filters);
            } else {
                log.d("GetAllEventsCommand: filters is not set");
            }

            if (count != DEFAULT_VALUE) {
                uriBuilder.appendQueryParameter("count", Integer.toString(count));
            }

            // Example: with update=false, an offset of -1 becomes the smallest stored post_id
            // matching the filters. With no matching rows it becomes 0, and then no offset
            // parameter is sent.
            if (this.offset == -1) {
                // calculate id
                this.offset = getLastId(context);
            }

            if(this.offset > 0) {
                // The same id goes under a different parameter name depending on update.
                uriBuilder.appendQueryParameter(update ? "updates" : "offset", Long.toString(this.offset));
            }

            final ContentResolver resolver = context.getContentResolver();

            updateProgress();

            String requestStr = uriBuilder.build().toString();
            log.d("GetAllEventsCommand: Request to %s", requestStr);
            log.d(String.format("Users Command: Updates: start"));
            JSONArray jarray = getJsonArray(new HttpPost(requestStr));

            log.d("GetAllEventsCommand: JSON response[%d]: %s", jarray == null ? 0 : jarray.length(), jarray);

            updateProgress();

            // An empty or null response still counts as success with count 0. The block below is
            // skipped, so nothing is inserted or rebuilt.
            if (jarray == null || jarray.length() == 0) {
                responseCount = 0;
            }

            if (jarray != null && jarray.length() > 0) {
                responseCount = jarray.length();

                updateProgress();
                for (int i = 0; i < jarray.length(); i++) {

                    final JSONObject eventJson = jarray.getJSONObject(i);

                    //add event
                    SubscriptionPostAdapter postAdapter = new SubscriptionPostAdapter(context, timestamp, false);
                    SubscriptionPostAdapter.PostValues fullEvent = postAdapter.toContentValues(eventJson, -1L, false, -1L);
                    ContentValues event = fullEvent.post;
                    // Passes the event's invites and checked users to the adapter so it can enrich
                    // the event values before they are queued.
                    postAdapter.buildWithValues(context, event, eventJson.optJSONArray("invites"), eventJson.optJSONArray("checked_users"));

                    // Users who accepted or checked in become user rows alongside the event, next
                    // to the event's author added below.
                    if (!eventJson.isNull("accepted_users")) {
                        List<ContentValues> acceptedUsers = JsonParserHelper.buildUserContentValues(eventJson.getJSONArray("accepted_users"), timestamp);
                        users.addAll(acceptedUsers);
                    }
                    if (!eventJson.isNull("checked_users")) {
                        users.addAll(JsonParserHelper.buildUserContentValues(eventJson.getJSONArray("checked_users"), timestamp));
                    }

                    // Image items attached to the event are queued for URI_IMAGES. The event row
                    // itself is queued for the posts insert.
                    collectEventItem(fullEvent);
                    postValues.add(event);

                    // getJSONObject throws when "user" is missing or null. That aborts the whole
                    // batch through the catch block.
                    ContentValues userValues = JsonParserHelper.buildUserContentValues(eventJson.getJSONObject("user"), timestamp);
                    if (userValues != null) {
                        users.add(userValues);
                    }                     

                    if (!eventJson.isNull("place")) {
                        JSONObject placeJson = eventJson.getJSONObject("place");
                        ContentValues placeValues = JsonParserHelper.buildPlaceContentValues(placeJson);
                        if (placeValues != null) {
                            // Dots are built only for places that parsed successfully, from the
                            // same place JSON.
                            places.put(placeValues.getAsString("_id"),placeValues);

                            ContentValues dotsValue = JsonParserHelper.buildDotsContentValues(placeJson);
                             if( dotsValue != null) {
                                 dots.add(dotsValue);
                             }
                        }

                    }

                    updateProgress();

                    //add comments to event
                    buildCommentsContentValues(context, event.getAsLong("post_id"), eventJson.getJSONArray("recent_comments"));

                    
                }

                updateProgress();

                // wait until a running create operation releases the semaphore
                if (ThreadPoolService.createSemaphore.availablePermits() == 0) {
                    log.d("GetAllEventsCommand: createSemaphore isLocked");
                    ThreadPoolService.createSemaphore.acquire();
                    ThreadPoolService.createSemaphore.release();
                }
                log.d("GetAllEventsCommand: createSemaphore isUnLocked");
                PosterUtils.updateAllPosterCounts(context);

                ContentValues[] mPostValues = new ContentValues[postValues.size()];
                postValues.toArray(mPostValues);
                bulkInsert( mPostValues,resolver);

                // Counts stored events newer than the offset after the insert. It runs only when
                // an offset was derived or supplied, so newPosts stays -1 on a first page with
                // offset 0.
                if (0 != offset) {
                    newPosts = getNewPostsCount(context.getContentResolver(), offset);
                }
                updateProgress();

                log.d(String.format("Users Command: Updates: end"));

                // The stream cache is rebuilt from the same posts and comments array that was just
                // inserted.
                LocalProviderManager.rebuildStreamCache(context, mPostValues, true);
                if (mPostValues != null && mPostValues.length > 0) {
                    resolver.notifyChange(GlomperStore.contentUri("stream/view"), null);
                }
                updateProgress();

            }

            updateProgress();
        }
        catch (Exception e) {
            log.e(e, "GetAllEventsCommand: Cannot load data");
            e.printStackTrace();
            log.e("trace: ", Log.getStackTraceString(e));
            // Any parse, network or provider failure lands here. The finally block still sends the
            // bundle, and the notification below still fires.
            resultCode = RESULT_EXCEPTION;
        } finally {
                log.d(String.format("GetAllEventsCommand - Elapsed: [%d]", System.currentTimeMillis() - startTime));

                Bundle data = new Bundle();
                data.putInt("count", responseCount);
                data.putInt("new", newPosts);
                // Example: with count 50, a response of 50 gives hasMore=true and one of 30 gives
                // false. An exception before parsing leaves -1, which gives false.
                data.putBoolean("hasMore", responseCount > 0 && responseCount >= count);
                sendResult(receiver, resultCode, data);
        }

        context.getContentResolver().notifyChange(Uri.withAppendedPath(URI_NOTIFY, Integer.toString(DEFAULT_VALUE)), null);
    }

    private void updateProgress() {
        // The progress code goes out only when the receiver is a ProgressResultReciever. A null
        // receiver, or a plain ResultReceiver, gets no progress calls.
        if(receiver != null && receiver instanceof ProgressResultReciever) {
            ((ProgressResultReciever)receiver).sendProgress( ALL_EVENTS_UPDATE_PROGRESS);
        }
    }

    private int getNewPostsCount(ContentResolver resolver, long id) {
        int newPosts = 0;
        // Counts rows flagged is_event = 1 with post_id above the given id. The selection argument
        // passes the id as a string.
        Cursor newPostsCursor = resolver.query(GlomperStore.contentUri("stream/posts"),
                new String[]{"count(post_id)"},
                "post_id> ? and is_event = 1", new String[]{Long.toString(id)}, null);
        // The cursor is not null-checked, so the provider is expected to answer this query.
        if (newPostsCursor.moveToFirst()) {
            newPosts = newPostsCursor.getInt(0);
        }
        newPostsCursor.close();

        log.d("GetFeedCommand: posts with id > %d: %d", id, newPosts);
        return newPosts;
    }

    private long getLastId(Context context) {

        // Applies the same filters the request uses, converted to a selection by StreamFilters, so
        // the derived id comes from the matching subset of stored posts.
        Cursor lastPostCursor = context.getContentResolver().query(GlomperStore.contentUri("post_and_user_and_stream"),
                new String[]{"min(posts.post_id)", "max(posts.post_id)"},
                StreamFilters.getSelection(StreamFilters.build(filters)), null, null);
        long id = DEFAULT_VALUE;
        if (lastPostCursor.moveToFirst()) {
            // Column 1 is max(post_id), used for updates. Column 0 is min(post_id), used for
            // paging back.
            id = lastPostCursor.getLong(( update ? 1 : 0));
        }
        lastPostCursor.close();

        log.d("GetAllEventsCommand: last id: %d", id);
        return id;
    }


    /**
     * Writes users, images, dots, places and finally the posts and comments, each in a single
     * bulkInsert, and logs the elapsed time.
     */
    private void bulkInsert( ContentValues[] postValues,final ContentResolver resolver) {
        ContentValues[] mUsers = new ContentValues[users.size()];
        ContentValues[] mPlaces = new ContentValues[places.size()];
        ContentValues[] mDots = new ContentValues[dots.size()];
        ContentValues[] mItems = new ContentValues[items.size()];
        long startTime = System.currentTimeMillis();
        resolver.bulkInsert(this.URI_USERS,users.toArray(mUsers));
        resolver.bulkInsert(URI_IMAGES,items.toArray(mItems));
        resolver.bulkInsert(this.URI_DOTS, dots.toArray(mDots));
        resolver.bulkInsert(this.URI_PLACES, places.values().toArray(mPlaces));
        resolver.bulkInsert(this.URI_EVENTS_TRY_TO_UPDATE, postValues);
        Log.d("TIME", "GetAllEvents: insert = " + (System.currentTimeMillis() - startTime));
    }
    
 
    /**
     * Each comment becomes a post row tagged with server_original_id set to the event's post_id
     * and _is_subscription set to 1. It goes into postValues, so comments share the events' insert
     * URI. Any comment images join the items list.
     */
    private void buildCommentsContentValues(Context context, long original_id, JSONArray jsonarray) throws JSONException {
        int size = jsonarray.length();
        SubscriptionPostAdapter postAdapter = new SubscriptionPostAdapter(context, timestamp, false);
        for (int j = 0; j < size; j++) {
            JSONObject post = jsonarray.getJSONObject(j);
            SubscriptionPostAdapter.PostValues fullComment = postAdapter.toContentValues(post);
            ContentValues values = fullComment.post;
            ContentValues[] itemValues = fullComment.items;
            values.put("server_original_id", original_id);
            values.put("_is_subscription", 1);
            if (itemValues != null) {
                for (ContentValues v : itemValues) {
                    items.add( v);
                }
            }
            postValues.add(values);
        }
    }

    private void collectEventItem( SubscriptionPostAdapter.PostValues fullEvent) {
        // An event with no attached items adds nothing. A null PostValues is tolerated here.
        if (fullEvent != null && fullEvent.items != null) {
            for (ContentValues itemValue : fullEvent.items) {
                items.add( itemValue);
            }
        }
    }

    @Override
    protected String getApiPath() {
        return null;
    }



    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in CREATOR: long, string, int, long,
        // boolean as int, then the receiver.
        dest.writeLong(posterStreamId);
        dest.writeString(filters);
        dest.writeInt(count);
        dest.writeLong(offset);
        dest.writeInt(update ? 1 : 0);
        dest.writeParcelable(receiver, flags);
    }
}
