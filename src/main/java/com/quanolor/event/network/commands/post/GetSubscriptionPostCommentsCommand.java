/*
 * Downloads the comments of one post with a GET to posts/{postId}/comments and stores each
 * comment, with its images and author, through the content provider. Each comment goes through
 * SubscriptionPostAdapter.toContentValues, is tied to the parent through server_original_id,
 * flagged _is_subscription, and written to no-notify URIs. After the loop, rebuildPostCache reads
 * the parent post row back and calls execute on a RebuildSubscriptionCacheCommand built from it.
 * The receiver, when present, gets RESULT_OK or RESULT_EXCEPTION with an empty Bundle.
 */
package com.quanolor.event.network.commands.post;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.SubscriptionPostAdapter;
import com.quanolor.event.network.commands.tabs.RebuildSubscriptionCacheCommand;
import com.quanolor.event.network.commands.tabs.RebuildSubscriptionCacheCommand.StreamPostInfo;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetSubscriptionPostCommentsCommand extends JsonServiceCommand {

    private static final Uri URI_POST = GlomperStore.noNotifyUri("stream/posts");
    private static final Uri URI_ITEMS = GlomperStore.noNotifyUri("items/images");
    private static final Uri URI_USER = GlomperStore.noNotifyUriTryToUpdate("users/user");
    

    private final long postId;

    private final ResultReceiver receiver;

    public GetSubscriptionPostCommentsCommand(long postId, ResultReceiver receiver) {
        this.postId = postId;
        this.receiver = receiver;
    }

    @Override
    protected void executeOffline(Context context) {
        log.w("%s no offline support yet", getClass().getSimpleName());
        sendResult(this.receiver, RESULT_OK);
    }

    @Override
    protected void executeOnline(Context context) {

        int resultCode = RESULT_OK;
        Uri.Builder builder = getUriBuilder(context);

        builder.appendPath("posts").appendPath(Long.toString(postId)).appendPath("comments");

        try {
            // The adapter is built with this command's timestamp, the same value later passed when
            // building user rows.
            final SubscriptionPostAdapter adapter = new SubscriptionPostAdapter(context, timestamp, false);
            String url = builder.build().toString();

            log.d("GetSubscriptionPostCommentsCommand: request %s", url);

            JSONArray response = getJsonArray(new HttpGet(url));
            final ContentResolver resolver = context.getContentResolver();
            int size = response.length();

            for (int i = 0; i < size; i++) {
                JSONObject json = response.getJSONObject(i);
                SubscriptionPostAdapter.PostValues values = adapter.toContentValues(json);

                // put replaces any value the adapter set for these keys, so every stored comment
                // points at postId and is marked as a subscription row.
                values.post.put("server_original_id", postId);
                values.post.put("_is_subscription", 1);
                

                // A comment without a user object, or one for which buildUserContentValues returns
                // null, stores no user row.
                JSONObject jsonUser = json.optJSONObject("user");
                if (jsonUser != null) {
                    ContentValues userContValues = JsonParserHelper.buildUserContentValues(jsonUser,timestamp);
                    if (userContValues != null) {
                        resolver.insert(URI_USER, userContValues);
                    }
                }

                resolver.bulkInsert(URI_ITEMS, values.items);
                resolver.insert(URI_POST, values.post);
            }
            
            // Runs inside the try, so a failure while rebuilding turns the result into
            // RESULT_EXCEPTION even though the comments are already stored.
            rebuildPostCache(context, resolver);

            log.d("GetSubscriptionPostCommentsCommand: updated %d comments for %d", size, postId);
        } catch (Exception e) {
            resultCode = RESULT_EXCEPTION;
            log.e(e, "GetSubscriptionPostCommentsCommand: cannot load comments for %d", postId);
        } finally {
            // The receiver may be null; when it is set, it gets the result code with an empty
            // Bundle.
            if (this.receiver != null) {
                this.receiver.send(resultCode, new Bundle());
            }
        }
    }

    /**
     * Reads the parent post from stream/posts by post_id. The projection order fixes column
     * indexes 0 to 7 passed to StreamPostInfo, and is_event becomes a boolean by > 0. Only the
     * first matching row is used, and when none exists no rebuild runs.
     */
    private void rebuildPostCache(Context context, final ContentResolver resolver) {
        StreamPostInfo info = null;
        final Uri allPostsUri = URI_POST;

        final Cursor c = resolver.query(allPostsUri, new String[] { "_id", "post_id", "user_id",
                "place_id", "comments_count", "_items_list", "event_accepted_user_ids",
                "is_event" }, "post_id = ? ", new String[] { String.valueOf(postId) }, null);

        if (c.moveToFirst()) {
            info = new StreamPostInfo(c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getInt(4), c
                    .getString(5), c.getString(6), c.getInt(7) > 0);
        }
        c.close();

        if (info != null) {
            RebuildSubscriptionCacheCommand rebuildSubscriptionCache = new RebuildSubscriptionCacheCommand(
                    new StreamPostInfo[] { info }, true);
            rebuildSubscriptionCache.execute(context);
        }
    }

    /*
     * Parcelling part
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the argument order read back in createFromParcel.
        dest.writeLong(postId);
        dest.writeParcelable(receiver, flags);
    }

    public static final Parcelable.Creator<GetSubscriptionPostCommentsCommand> CREATOR = new Parcelable.Creator<GetSubscriptionPostCommentsCommand>() {

        @Override
        public GetSubscriptionPostCommentsCommand[] newArray(int n) {
            return new GetSubscriptionPostCommentsCommand[n];
        }

        @Override
        public GetSubscriptionPostCommentsCommand createFromParcel(Parcel parcel) {
            return new GetSubscriptionPostCommentsCommand(parcel.readLong(),
                    (ResultReceiver) parcel.readParcelable(GetSubscriptionPostCommentsCommand.class.getClassLoader()));
        }

    };

    @Override
    protected String getApiPath() {
        return null;
    }

}
