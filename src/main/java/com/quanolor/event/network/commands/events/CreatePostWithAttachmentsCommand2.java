/*
 * Saves a new post and its image attachments into the local store as an unsent draft, then hands
 * it to the offline request queue. saveAsUnsent builds a copy of the event JSON marked with id 0,
 * converts it through SubscriptionAdapter, inserts the post and its image rows, links them, bumps
 * the comment count of any original post, and rebuilds the subscription cache. It returns the
 * queued image paths, which executeOffline passes to CreatePostOfflineCommand. executeOnline does
 * the same save and then starts playback of the offline queue. saveAsUnsent may replace uris and
 * edit event, which changes what writeToParcel writes afterwards.
 */
package com.quanolor.event.network.commands.events;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.quanolor.event.Utils;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.SubscriptionAdapter;
import com.quanolor.event.network.commands.tabs.RebuildSubscriptionCacheCommand;
import com.quanolor.event.network.offline.CreatePostOfflineCommand;
import com.quanolor.event.network.offline.PlaybackOfflineQueueCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.utils.ImageUploadQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreatePostWithAttachmentsCommand2 extends JsonServiceCommand {

    private static final JSONArray EMPTY_ARRAY = new JSONArray();

    protected static final Uri URI_STREAMS = GlomperStore.noNotifyUri("stream/posts");
    private static final Uri URI_IMAGES = GlomperStore.noNotifyUri("items/images");
    private static final Uri URI_PLACES = GlomperStore.noNotifyUriTryToUpdate("places/place");

    /**
     * Both metadata URIs query the same path, and only the fragment selects the result:
     * getMaxLastId uses this one and getMaxId uses the next.
     */
    private static final Uri URI_QUERY_LAST_ID = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "metadata/ids/posts").buildUpon().fragment("last_id").build();
    private static final Uri URI_QUERY_IDS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "metadata/ids/posts").buildUpon().fragment("post_id").build();


    private final JSONObject event;
    /**
     * Not final because saveAsUnsent empties it when a single event image becomes the cover.
     */
    private Uri[] uris;
    private final ResultReceiver receiver;

    private final Random rng = new Random();

    public CreatePostWithAttachmentsCommand2(JSONObject event, Uri[] images, ResultReceiver reciever) {
        this.uris = images;
        this.event = event;
        this.receiver = reciever;
    }

    @Override
    protected void executeOffline(Context context) {
        int resultCode = RESULT_OK;
        try {
            Uri[] attachments = saveAsUnsent(context);
            new CreatePostOfflineCommand(context, event, attachments).createOfflineRequest();
        } catch (Exception e) {
            resultCode = RESULT_EXCEPTION;
            log.e(e, "CreatePostWithAttachmentsCommand: cannot save offline data");
        } finally {
            log.d("CreatePostWithAttachmentsCommand2: send RESULT = " + resultCode);
            // Sent from finally, so the receiver gets one result whether saving succeeds or fails.
            sendResult(receiver, resultCode);
        }
    }

    /**
     * Requires a "guid" string in UUID form in the event. Without it, getString or UUID.fromString
     * throws, and executeOffline reports RESULT_EXCEPTION.
     */
    private Uri[] saveAsUnsent(Context context) throws JSONException {

        ImageUploadQueue queue = new ImageUploadQueue(context);

        final ContentResolver resolver = context.getContentResolver();

        // Falls back to Integer.MAX_VALUE when the metadata query returns no row.
        final long lastId = getMaxLastId(resolver);

        checkPlace(resolver, lastId, event.optLong("place_id", 0));

        final long now = System.currentTimeMillis();

        // Deep copy through a round trip to a string, so puts on fake leave event unchanged, apart
        // from the explicit def_icon below.
        JSONObject fake = new JSONObject(event.toString());

        final UUID guid = UUID.fromString(fake.getString("guid"));

        fake.put("id", 0);

        fake.put("last_id", lastId);

        fake.put("created_at", formatJsonDate(now));
        fake.put("updated_at", formatJsonDate(now));

        // a single attachment of an event becomes its cover icon
        if (fake.optBoolean("is_event") && uris.length == 1) {
            // The cover is queued under the current time as its key, while attachments below are
            // queued under their item ids.
            Uri path = queue.put(guid, System.currentTimeMillis(), uris[0]);
            fake.put("def_icon", path.toString());
            // Also written into event so that the queued offline request carries the queued cover
            // path.
            event.put("def_icon", path.toString());

            // Emptied so that no image rows are built and _item_count becomes 0.
            uris = new Uri[0];
        }

        fake.put("items", new JSONArray());
        JSONObject rawData = fake.optJSONObject("raw_data");
        // getBoolean and getInt throw when raw_data lacks "public" or "emocode".
        if (rawData != null) {
            fake.put("public", rawData.getBoolean("public"));
            fake.put("checked_user_ids", rawData.optJSONArray("checked_user_ids"));
            fake.put("emocode", rawData.getInt("emocode"));
        }

        JSONObject subscription = new JSONObject();
        JSONArray posts = new JSONArray();
        posts.put(fake);

        subscription.put("posts", posts);
        subscription.put("places", EMPTY_ARRAY);
        subscription.put("users", EMPTY_ARRAY);

        log.d("CreatePostWithAttachmentsCommand: fake subscription block: %s", subscription);

        // The block holds a single post and empty places and users, so posts[0] is the converted
        // draft.
        SubscriptionAdapter.SubscriptonValues s = new SubscriptionAdapter(context, timestamp, true).toContentValues(subscription);
        ContentValues post = s.posts[0];
        // The server-side original id is stored under the local column name original_id.
        if (post.containsKey("server_original_id")) {
            post.put("original_id", post.getAsLong("server_original_id"));
            post.remove("server_original_id");
        }

        post.put("_item_count", uris.length);

        // For an event, the current user is recorded as accepted with status 1. If the event has
        // started or starts within the hour, the status is raised to 3 and the user is also
        // recorded as checked.
        if (post.containsKey("is_event") && post.getAsInteger("is_event") == 1) {
            post.put("event_my_status", 1);
            post.put("accepted_user_count", 1);
            post.put("event_accepted_user_ids", Storage.getUserIdFromPreference(context));

            if (Utils.isStarted(post.getAsLong("start_date"), post.getAsLong("end_date"), post.getAsLong("created_at"))
                    || Utils.isHourBeforeStart(post.getAsLong("start_date"), post.getAsLong("end_date"))) {

                post.put("event_my_status", 3);
                post.put("event_checked_user_count", 1);
                post.put("event_checked_user_ids", Storage.getUserIdFromPreference(context));
            }

        }

        final Uri uri = resolver.insert(URI_STREAMS, post);
        // The inserted row id is the last path segment of the returned URI. A segment that does
        // not parse as a number gives -1 and aborts the save.
        long localPostId = Utils.toLong(uri.getLastPathSegment(), -1L);
        if (localPostId == -1) {
            throw new RuntimeException("can't save post to db");
        }

        List<Uri> attachments = new ArrayList<Uri>();

        ContentValues[] images = new ContentValues[uris.length];

        StringBuilder list = new StringBuilder();

        if (rawData != null) {

            // local items get negative ids below the smallest existing one
            long itemId = getMiminalItemId(resolver);
            long userId = fake.optLong("user_id");
            itemId -= uris.length;

            for (int i = 0; i < uris.length; ++i) {
                final Uri image = uris[i];

                Uri path = queue.put(guid, itemId, image);
                attachments.add(path);

                // Builds a comma-separated id list such as "-10,-9,-8". The trailing comma is cut
                // off after the loop.
                list.append(itemId).append(",");

                ContentValues values = new ContentValues();
                values.put("_id", itemId);
                values.put("created_at", now);
                values.put("image", path.toString());
                values.put("root_id", localPostId);
                values.put("server_root_id", localPostId);
                values.put("type", "Entity::Photo");
                values.put("url", path.toString());
                values.put("user_id", userId);

                images[i] = values;

                ++itemId;
            }
        }

        resolver.bulkInsert(URI_IMAGES, images);

        if (list.length() > 0) {
            list.setLength(list.length() - 1);
        }
        // Reuses the same ContentValues but cleared, so the update writes only _items_list.
        post.clear();
        post.put("_items_list", list.toString());
        resolver.update(URI_STREAMS, post, "_id = " + localPostId, null);


        // When the draft replies to an original post, that row's comments_count goes up by one. A
        // count of -1 means no row was found, and then nothing is updated.
        if (0 != fake.optLong("original_id", 0L)) {

            Cursor c = resolver.query(URI_STREAMS, new String[]{"comments_count"}, "_id = " + fake.getLong("original_id"), null, null);
            int commentsCount = -1;
            if (c.moveToFirst()) {
                commentsCount = c.getInt(0);
            }
            c.close();

            if (-1 != commentsCount) {

                post.clear();
                post.put("comments_count", commentsCount + 1);
                resolver.update(URI_STREAMS, post, "_id = " + fake.getLong("original_id"), null);
            }
        }

        // The cache rebuild targets the original post when there is one, otherwise the new local
        // post.
        if (0 != fake.optLong("original_id", 0L)) {
            localPostId = fake.getLong("original_id");
        }
        createRebuildCache(context, localPostId).execute(context);

        return attachments.toArray(new Uri[attachments.size()]);
    }

    private void checkPlace(ContentResolver resolver, long lastId, long placeId) {
        // Only place ids of 1 or more are checked.
        if (placeId >= 1) {
            String[] args = {String.valueOf(placeId)};

            // Reads event_name from the stream post whose post_id equals the place id. A non-empty
            // name creates a place row marked as an event and stamps lastId into those posts'
            // event_last_id.
            Cursor c = resolver.query(URI_STREAMS, new String[]{"event_name"}, "post_id = ?", args, null);

            String name = null;
            if (c.moveToFirst()) {
                name = c.getString(0);
            }
            c.close();

            if (!TextUtils.isEmpty(name)) {
                ContentValues place = new ContentValues();
                place.put("_id", placeId);
                place.put("name", name);
                place.put("is_event", 1);
                resolver.insert(URI_PLACES, place);

                place.clear();
                place.put("event_last_id", lastId);
                resolver.update(URI_STREAMS, place, "post_id = ?", new String[]{String.valueOf(placeId)});
            }
        }
    }

    private long getMiminalItemId(ContentResolver resolver) {
        long itemId = 0;
        Cursor c = resolver.query(URI_IMAGES, new String[]{"min(_id)"}, null, null, null);
        if (c.moveToFirst()) {
            itemId = c.getLong(0);
        }
        c.close();
        // A positive minimum is replaced by -1, so new local ids always start below zero.
        if (itemId > 0) {
            itemId = -1;
        }
        return itemId;
    }

    public static RebuildSubscriptionCacheCommand createRebuildCache(Context context, long postId) {
        // Wraps the info for a single post into a rebuild command with the flag set to true. The
        // caller must still call execute.
        return new RebuildSubscriptionCacheCommand(new RebuildSubscriptionCacheCommand.StreamPostInfo[]{RebuildSubscriptionCacheCommand.getStreamPostInfo(context.getContentResolver(), postId)}, true);
    }

    private long getMaxLastId(ContentResolver resolver) {
        // Returns the third column, max_last_id, of the first row.
        Cursor cursor = resolver.query(URI_QUERY_LAST_ID, new String[] { "total", "min_last_id", "max_last_id" }, null, null, null);
        long maxId = Integer.MAX_VALUE;
        if (cursor.moveToFirst()) {
            log.d("CreatePostWithAttachmentsCommand: POSTS total: %d min: %d max: %d", cursor.getInt(0), cursor.getLong(1), cursor.getLong(2));
            maxId = cursor.getLong(2);
        }
        cursor.close();
        return maxId;
    }

    private long getMaxId(ContentResolver resolver) {
        // Same shape as getMaxLastId but with a null projection, reading column index 2 of the
        // first row, or Integer.MAX_VALUE when there is none.
        Cursor cursor = resolver.query(URI_QUERY_IDS, null, null, null, null);
        long maxId = Integer.MAX_VALUE;
        if (cursor.moveToFirst()) {
            log.d("CreatePostWithAttachmentsCommand: POSTS total: %d min: %d max: %d", cursor.getInt(0), cursor.getLong(1), cursor.getLong(2));
            maxId = cursor.getLong(2);
        }
        cursor.close();
        return maxId;
    }

    @Override
    protected void executeOnline(Context context) {

        // Saves locally first, so the online path sends the post through the same offline queue
        // that the playback command then drains.
        executeOffline(context);

        new PlaybackOfflineQueueCommand().start(context);
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Field order must match createFromParcel. If saveAsUnsent has already run, the emptied
        // uris and the edited event are what get written.
        parcel.writeString(event.toString());
        if (uris != null) {
            final int size = uris.length;
            parcel.writeInt(size);
            for (Uri uri : uris) {
                parcel.writeString(uri.toString());
            }
        } else {
            parcel.writeInt(0);
        }
        parcel.writeParcelable(receiver, flags);
    }

    public static final Parcelable.Creator<CreatePostWithAttachmentsCommand2> CREATOR = new Parcelable.Creator<CreatePostWithAttachmentsCommand2>() {
        @Override
        public CreatePostWithAttachmentsCommand2[] newArray(int size) {
            return new CreatePostWithAttachmentsCommand2[size];
        }

        @Override
        public CreatePostWithAttachmentsCommand2 createFromParcel(android.os.Parcel in) {
            JSONObject event = parseJsonObject(in.readString());
            int sizeUris = in.readInt();
            Uri[] uris = new Uri[sizeUris];
            for (int i = 0; i < sizeUris; i++) {
                uris[i] = Uri.parse(in.readString());
            }
            return new CreatePostWithAttachmentsCommand2(event, uris, in.<ResultReceiver>readParcelable(CreatePostWithAttachmentsCommand2.class.getClassLoader()));
        }
    };
}
