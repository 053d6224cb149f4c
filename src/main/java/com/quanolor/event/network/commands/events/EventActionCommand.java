/*
 * Sends the user's response to an event (accept, reject, maybe, unknown or check-in) to the server
 * and copies it into the local stream/posts row. execute first turns the local row id into the
 * server post id, which getRequestUrl puts in the path. executeOnline posts one request, or for
 * check-in an accept request followed by a check-in request. On an "ok" status, onRequestOk
 * rewrites the stored status and user lists, may create a check-in post, reloads subscriptions and
 * notifies stream/view observers. Offline, the action goes to the offline command, and each path
 * sends one result to the receiver.
 */
package com.quanolor.event.network.commands.events;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.tabs.GetSubscriptionPostsCommand;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.network.commands.util.PosterUtils;
import com.quanolor.event.network.offline.EventActionOfflineCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;
import com.quanolor.event.store.Storage;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class EventActionCommand extends JsonServiceCommand {
    private static final String CMD = EventActionCommand.class.getSimpleName();

    public enum EventActionMode {
        CHECKIN, UNKNOWN, MAYBE, REJECT, ACCEPT,;
    }

    /**
     * Local row id of the event: it is parcelled, and it is the id appended to stream/view for the
     * item change notification.
     */
    private final long eventId;
    private final ResultReceiver receiver;
    private final EventActionMode mode;

    /**
     * Server post id, filled in by execute; it is not parcelled, so it holds a value only after
     * execute has run on this instance.
     */
    private long remoteEventId;

    public EventActionCommand(long eventId, EventActionMode mode, ResultReceiver reciever) {
        this.eventId = eventId;
        this.receiver = reciever;

        this.mode = mode;
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    @Override
    protected void executeOffline(Context context) {
        // Hands the action to the offline command and reports RESULT_OK at once, without waiting
        // for any server reply.
        new EventActionOfflineCommand(context, eventId, mode).createOfflineRequest();
        sendResult(receiver, RESULT_OK);
    }

    @Override
    protected void execute(Context context) {

        // Must run before super.execute because getRequestUrl builds the path from remoteEventId,
        // not from the local eventId.
        this.remoteEventId = LocalProviderManager.getPostIdById(context, this.eventId);
        super.execute(context);
    }

    /**
     * The mode is a parameter rather than the field so executeOnline can request the accept URL
     * while this command's mode is CHECKIN; e.g. remote id 42 with MAYBE gives
     * <base>/events/42/maybe.
     */
    protected String getRequestUrl(EventActionMode mode, Context context) {
        Uri.Builder uriBuilder = getUriBuilder(context);

        uriBuilder.appendPath("events");
        uriBuilder.appendPath(String.valueOf(remoteEventId));

        switch (mode) {
            case UNKNOWN:
                uriBuilder.appendPath("unknow");
                break;
            case ACCEPT:
                uriBuilder.appendPath("accept");
                break;
            case CHECKIN:
                uriBuilder.appendPath("checkin");
                break;
            case REJECT:
                uriBuilder.appendPath("reject");
                break;
            case MAYBE:
                uriBuilder.appendPath("maybe");
                break;
        }

        return uriBuilder.build().toString();
    }

    @Override
    protected void executeOnline(Context context) {

        long stime = System.currentTimeMillis();
        // Starts as an error, so any path that does not reach an "ok" status reports
        // RESULT_EXCEPTION.
        int resultCode = RESULT_EXCEPTION;
        try {

            // check-in requires the event to be accepted first
            String url = null;
            if (mode == EventActionMode.CHECKIN) {
                url = getRequestUrl(EventActionMode.ACCEPT, context);
            } else {
                url = getRequestUrl(mode, context);
            }

            log.d("%s Request to %s", CMD, url);

            final HttpPost request = new HttpPost(url);
            JSONObject json = getJsonObject(request);

            // A missing "status" key throws JSONException, which the catch turns into
            // RESULT_EXCEPTION; for CHECKIN a non-ok accept reply means the check-in URL is never
            // posted.
            if ("ok".equals(json.getString("status"))) {

                if (mode == EventActionMode.CHECKIN) {

                    url = getRequestUrl(mode, context);
                    // json now holds the check-in reply, so the status check, onRequestOk and the
                    // later log all use this second response.
                    json = getJsonObject(new HttpPost(url));

                    if ("ok".equals(json.getString("status"))) {
                        onRequestOk(context, json);
                        resultCode = RESULT_OK;
                    }

                } else {
                    onRequestOk(context, json);
                    resultCode = RESULT_OK;
                }
            }

            log.d("%s JSON response: %s", CMD, json);

        } catch (Exception e) {
            resultCode = RESULT_EXCEPTION;
            log.e(e, "%s Cannot load data", CMD);
        } finally {
            // Sent in finally, so the receiver gets one result whether the requests succeed,
            // return a non-ok status or throw.
            sendResult(receiver, resultCode);
            log.d(String.format("%s - Elapsed: [%d]", CMD, System.currentTimeMillis() - stime));
        }
    }

    private void onRequestOk(Context context, JSONObject jsonObject) throws JSONException {

        long itemId = jsonObject.getLong("item_id");

        ContentValues mValues = new ContentValues();

        int value;
        // Stored status: CHECKIN 3, REJECT 2, and ACCEPT, MAYBE and UNKNOWN 1.
        if (mode == EventActionMode.CHECKIN) {
            value = 3;
        } else {
            value = mode != EventActionMode.REJECT ? 1 : 2;
        }

        mValues.put("event_my_status", value);

        // read user list from post
        Cursor cursor = context.getContentResolver().query(GlomperStore.contentUri("stream/posts"),
            new String[] {
                    "start_date", "end_date", "event_accepted_user_ids",
                    "event_checked_user_ids", }, "post_id = " + itemId, null, null);

        long startTime = 0;
        long endTime = 0;

        String acceptedUsers = null;
        String checkedUsers = null;

        // If no row has this item_id, the dates stay 0 and both user lists stay null; those values
        // still reach the list helpers and the hour check below.
        if (cursor.moveToFirst()) {
            startTime = cursor.getLong(0);
            endTime = cursor.getLong(1);
            acceptedUsers = cursor.getString(2);
            checkedUsers = cursor.getString(3);
        }
        cursor.close();

        // update user list
        if (mode == EventActionMode.ACCEPT) {

            JsonParserHelper.UserList list = JsonParserHelper.addId2List(acceptedUsers,
                Storage.getUserIdFromPreference(context));

            mValues.put("accepted_user_count", list.count);
            mValues.put("event_accepted_user_ids", list.ids);

        } else if (mode == EventActionMode.REJECT) {

            JsonParserHelper.UserList list = JsonParserHelper.removeIdFromList(acceptedUsers,
                Storage.getUserIdFromPreference(context));

            mValues.put("accepted_user_count", list.count);
            mValues.put("event_accepted_user_ids", list.ids);

        } else if (mode == EventActionMode.CHECKIN) {

            JsonParserHelper.UserList list = JsonParserHelper.addId2List(checkedUsers, Storage.getUserIdFromPreference(context));

            mValues.put("event_checked_user_count", list.count);
            mValues.put("event_checked_user_ids", list.ids);
        }

        mValues.put("is_event", 1);
        mValues.put("my_status_timestamp", timestamp);

        context.getContentResolver().update(GlomperStore.contentUri("stream/posts"), mValues, "post_id = " + itemId,
            null);

        PosterUtils.updateAllPosterCounts(context);

        // A check-in post is made for every check-in, and for an accept when
        // Utils.isHourBeforeStart holds for the start and end times read above.
        if (mode == EventActionMode.CHECKIN
                ||
                (mode == EventActionMode.ACCEPT && Utils
                    .isHourBeforeStart(startTime, endTime))) {

            createChekinEvent(context);
        }

        // load subscription for current event
        new GetSubscriptionPostsCommand(String.valueOf(remoteEventId), null).execute(context);

        // send notification on both events collection and item
        context.getContentResolver().notifyChange(
            ContentUris.withAppendedId(GlomperStore.contentUri("stream/view"), this.eventId), null);
        context.getContentResolver().notifyChange(GlomperStore.contentUri("stream/view"), null);
    }

    /**
     * Builds a post with empty text and the check-in kind, uses the remote event id as its place,
     * and runs it through executeOnline on the current thread.
     */
    private void createChekinEvent(Context context) {

        CreatePostCommand.Builder builder = new CreatePostCommand.Builder();
        builder.setPlace(remoteEventId);
        builder.setText("");
        builder.setKind(context.getResources().getInteger(R.integer.status_check_in));

        CreatePostWithAttachmentsCommand2 command = new CreatePostWithAttachmentsCommand2(
            builder.create(false, context), new Uri[0], null);

        command.executeOnline(context);

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the fields in the order CREATOR reads them back; remoteEventId is not written.
        dest.writeLong(eventId);
        dest.writeString(mode.name());
        dest.writeParcelable(receiver, flags);
    }

    public static final Parcelable.Creator<EventActionCommand> CREATOR = new Parcelable.Creator<EventActionCommand>() {
        @Override
        public EventActionCommand createFromParcel(Parcel in) {
            // valueOf throws IllegalArgumentException if the parcelled name matches no
            // EventActionMode constant.
            return new EventActionCommand(in.readLong(), EventActionMode.valueOf(in.readString()),
                    (ResultReceiver) in.readParcelable(EventActionCommand.class.getClassLoader()));
        }

        @Override
        public EventActionCommand[] newArray(int size) {
            return new EventActionCommand[size];
        }
    };

}
