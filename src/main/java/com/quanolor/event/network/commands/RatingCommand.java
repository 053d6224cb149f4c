/*
 * Rates one post on the server at posts/<server id>/like or /unlike. Without a network it queues a
 * RatingOfflineCommand instead and works out the new count locally. Both paths end in updateLocal,
 * which writes likes and is_liked to the row, rebuilds the cache of the row or its parent, and
 * notifies observers. writeToParcel and both CREATORs, here and in AsyncRatingCommand, must write
 * and read the fields in the same order.
 */
package com.quanolor.event.network.commands;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.offline.RatingOfflineCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/**
 * Likes or unlikes a post or comment, given by its local _id. The new count goes to the local row
 * and to the receiver under "likes". Offline the change is made locally and queued.
 */
public class RatingCommand extends JsonServiceCommand {

    /**
     * Only POST exists. It travels by name and reaches the offline request, while the online URL
     * always uses the posts path.
     */
    public enum ObjectType {
        POST
    }

    public enum Action {
        LIKE, UNLIKE
    }

    private final ObjectType objectType;
    private final long id;
    /**
     * Any value of 0 or below, not only -1, makes executeOnline look up the server id from the
     * local row.
     */
    private final long remoteId;
    private final Action action;
    private final ResultReceiver receiver;

    /**
     * remoteId is the server id of the object; -1 looks it up from the local id.
     */
    public RatingCommand(ObjectType objectType, long id, long remoteId, Action action, ResultReceiver receiver) {
        this.objectType = objectType;
        this.id = id;
        this.remoteId = remoteId;
        this.action = action;
        this.receiver = receiver;
    }

    @Override
    protected String getApiPath() {
        // executeOnline builds its URL itself from getUriBuilder.
        return null;
    }

    @Override
    protected void executeOnline(Context context) {
        // Stays RESULT_EXCEPTION unless every step up to and including the local update succeeds,
        // so a throw anywhere sends that code with an empty Bundle.
        int resultCode = RESULT_EXCEPTION;
        final Bundle data = new Bundle();
        try {
            // Example: remoteId 0 and id 42 look up row 42; if the result is 0 or below, no
            // request is sent.
            final long serverId = remoteId > 0 ? remoteId : LocalProviderManager.getPostIdById(context, id);
            // A post that was not sent yet cannot be rated; the queued rating waits for it.
            if (serverId <= 0) {
                throw new IllegalStateException("No server id for " + objectType + " " + id);
            }
            Uri.Builder builder = getUriBuilder(context);
            // Gives {host_url}/api/posts/<serverId>/like?access_token=..., with the query kept
            // after the appended path.
            builder.appendPath("posts").appendPath(String.valueOf(serverId))
                    .appendPath(action == Action.LIKE ? "like" : "unlike");
            final String url = builder.build().toString();
            log.d("RatingCommand: request %s", url);

            final JSONObject json = getJsonObject(new HttpPost(url));
            // A missing "likes" throws and fails the rating; a missing "is_liked" falls back to
            // the requested action.
            final int likes = json.getInt("likes");
            updateLocal(context, likes, json.optBoolean("is_liked", action == Action.LIKE));
            data.putInt("likes", likes);
            resultCode = RESULT_OK;
        } catch (Exception e) {
            log.e(e, "RatingCommand: cannot %s %s %d", action, objectType, id);
        } finally {
            sendResult(receiver, resultCode, data);
        }
    }

    @Override
    protected void executeOffline(Context context) {
        // The request is queued before the local change; the count below is only a local estimate.
        new RatingOfflineCommand(context, id, objectType, action).createOfflineRequest();
        int likes = 0;
        final Cursor c = context.getContentResolver().query(GlomperStore.contentUri("stream/posts"),
                new String[] {"likes"}, "_id = ?", new String[] {String.valueOf(id)}, null);
        if (c.moveToFirst()) {
            likes = c.getInt(0);
        }
        c.close();
        // Example: 5 stored likes and LIKE give 6, while 0 and UNLIKE stay 0. A row that is not
        // found counts as 0, so LIKE gives 1.
        likes = Math.max(0, likes + (action == Action.LIKE ? 1 : -1));
        updateLocal(context, likes, action == Action.LIKE);
        final Bundle data = new Bundle();
        data.putInt("likes", likes);
        sendResult(receiver, RESULT_OK, data);
    }

    /**
     * A comment is shown inside its parent's cache row, so the parent's cache is rebuilt for it.
     */
    private void updateLocal(Context context, int likes, boolean isLiked) {
        final Uri posts = GlomperStore.contentUri("stream/posts");
        final String[] args = {String.valueOf(id)};
        final ContentValues values = new ContentValues();
        values.put("likes", likes);
        values.put("is_liked", isLiked ? 1 : 0);
        context.getContentResolver().update(posts, values, "_id = ?", args);

        // Example: a comment row 77 whose original_id is 40 rebuilds the cache of 40; an
        // original_id of 0 or below keeps 77.
        long cacheId = id;
        final Cursor c = context.getContentResolver().query(posts, new String[] {"original_id"}, "_id = ?", args, null);
        if (c.moveToFirst() && c.getLong(0) > 0) {
            cacheId = c.getLong(0);
        }
        c.close();
        LocalProviderManager.rebuildPostCache(context, cacheId);

        // The per-object URI carries the local id, not the server id.
        context.getContentResolver().notifyChange(
                Uri.withAppendedPath(AsyncRatingCommand.URI_NOTIFICATION_BASE, Long.toString(id)), null);
        context.getContentResolver().notifyChange(GlomperStore.contentUri("stream/view"), null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums travel by name, like the offline queue stores them.
        dest.writeString(objectType.name());
        dest.writeLong(id);
        dest.writeLong(remoteId);
        dest.writeString(action.name());
        // Both CREATORs read in this order, relying on left-to-right argument evaluation; a new
        // field must be added in all three places.
        dest.writeParcelable(receiver, flags);
    }

    public static final Parcelable.Creator<RatingCommand> CREATOR = new Parcelable.Creator<RatingCommand>() {
        @Override
        public RatingCommand createFromParcel(Parcel in) {
            // valueOf throws IllegalArgumentException if a parcel carries an enum name that is no
            // longer declared.
            return new RatingCommand(ObjectType.valueOf(in.readString()), in.readLong(), in.readLong(),
                    Action.valueOf(in.readString()), (ResultReceiver) in.readParcelable(RatingCommand.class.getClassLoader()));
        }

        @Override
        public RatingCommand[] newArray(int size) {
            return new RatingCommand[size];
        }
    };
}
