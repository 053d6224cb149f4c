/*
 * Withdraws the user's attendance at an event post and removes local traces of the check-in.
 * executeOnline first collects the user's own empty-text kind-2 posts whose place is this post. It
 * then posts an events update with iWillAttend false. If the server marks the first returned entry
 * processed, updateDb removes the user from the checked and accepted lists and sets status 2. Each
 * collected post is then passed to UpdatePostCommand online with this command's executor id.
 * Offline, nothing is sent and RESULT_OK is reported.
 */
package com.quanolor.event.network.commands.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnchekinPostCommand extends JsonServiceCommand {

    private final long postId;
    private final ResultReceiver result;

    /**
     * Sent back in the update payload next to the id.
     */
    private final String name;
    private final String text;

    public UnchekinPostCommand(long postId, String name, String text, ResultReceiver result) {
        this.postId = postId;
        this.result = result;
        this.name = name;
        this.text = text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match createFromParcel: postId, name, text, then the receiver.
        dest.writeLong(postId);
        dest.writeString(name);
        dest.writeString(text);
        dest.writeParcelable(result, flags);
    }

    public static final Parcelable.Creator<UnchekinPostCommand> CREATOR = new Parcelable.Creator<UnchekinPostCommand>() {
        @Override
        public UnchekinPostCommand[] newArray(int size) {
            return new UnchekinPostCommand[size];
        }

        @Override
        public UnchekinPostCommand createFromParcel(Parcel in) {
            return new UnchekinPostCommand(in.readLong(), in.readString(), in.readString(),
                    (ResultReceiver) in.readParcelable(CreatePostCommand.class.getClassLoader()));
        }
    };

    @Override
    protected void executeOnline(Context context) {

        // Queried before the network call, so the list reflects the rows as they were before this
        // update.
        List<Long> items2remove = getCheckinIds(context);

        int code = RESULT_OK;

        final Uri.Builder uriBuilder = getUriBuilder(context);
        uriBuilder.appendPath("posts").appendPath("update");
        final String url = uriBuilder.build().toString();

        // set data
        final JSONObject json;
        // Resulting body:
        // {"events":[{"raw_data":{"iWillAttend":false},"id":postId,"name":name,"text":text}]};
        // JSONObject.put drops the key when the value is null.
        String value = null;
        try {

            JSONObject eventDetail1 = new JSONObject();
            JSONObject rawData = new JSONObject();

            rawData.put("iWillAttend", false);
            eventDetail1.put("raw_data", rawData);

            eventDetail1.put("id", postId);
            eventDetail1.put("name", this.name);
            eventDetail1.put("text", this.text);

            JSONArray events = new JSONArray();
            events.put(eventDetail1);

            JSONObject object = new JSONObject();
            object.put("events", events);

            value = object.toString();

        } catch (JSONException e) {
            e.printStackTrace();
            // A payload build failure reports RESULT_EXCEPTION straight to the receiver and
            // returns before any request is made.
            result.send(RESULT_EXCEPTION, null);
            return;
        }

        try {
            final HttpPost request = new HttpPost(url);

            StringEntity entity = new StringEntity(value, "UTF-8");
            entity.setContentType("application/json");
            request.setEntity(entity);

            json = getJsonObject(request);
            log.d("%s response: %s", getClass().getSimpleName(), json);

            boolean processed = false;

            // Only the first entry of "ids" is read; a null or missing "ids", an empty array or an
            // absent "processed" flag leaves processed false and skips updateDb.
            if (!json.isNull("ids")) {

                JSONArray ids = json.getJSONArray("ids");

                if (ids.length() > 0) {

                    JSONObject idsJson = ids.getJSONObject(0);
                    processed = idsJson.optBoolean("processed");
                }
            }

            // if processed, update event status and user lists in db
            if (processed) {
                updateDb(context);
            }

            // remove other checkin posts to that place
            for (Long id : items2remove) {

                UpdatePostCommand command = new UpdatePostCommand(id, null, null, true, null);
                command.setExecutorId(getExecutorId());
                command.executeOnline(context);
            }

        } catch (Exception e) {
            e.printStackTrace();
            code = RESULT_EXCEPTION;
        } finally {
            // Calls send on the receiver directly, so a null receiver throws here.
            result.send(code, null);
        }
    }

    /**
     * Matches rows by the user's long id, place_id equal to postId, kind 2 and null or empty text,
     * both bound as string arguments; it returns an empty list when nothing matches.
     */
    private List<Long> getCheckinIds(Context context) {

        Long id = Storage.getUserLongId(context);

        List<Long> items2remove = new ArrayList<Long>();

        Cursor cursor = context.getContentResolver().query(GlomperStore.contentUri("stream/posts"),
            new String[] { "_id", }, "user_id = ? and place_id = ? and kind = 2 and "
                    + "(text is null or text = '')",
            new String[] { String.valueOf(id), String.valueOf(postId) }, null);

        while (cursor.moveToNext()) {
            items2remove.add(cursor.getLong(0));
        }

        cursor.close();

        return items2remove;
    }

    private void updateDb(Context context) {

        ContentValues values = new ContentValues();

        // update db after unchekin

        Cursor cursor = context.getContentResolver().query(GlomperStore.contentUri("stream/posts"),
            new String[] { "event_checked_user_ids",
                    "event_accepted_user_ids", }, "post_id = " + postId, null,
            null);

        String checkedUsers = null;
        String accepted = null;

        // With no matching row, both lists stay null and are passed as null to removeIdFromList.
        if (cursor.moveToFirst()) {
            checkedUsers = cursor.getString(0);
            accepted = cursor.getString(1);
        }
        cursor.close();

        String userId = Storage.getUserIdFromPreference(context);

        JsonParserHelper.UserList checkedList = JsonParserHelper.removeIdFromList(checkedUsers,
            userId);
        JsonParserHelper.UserList acceptedList = JsonParserHelper.removeIdFromList(accepted, userId);

        // event status
        values.put("event_my_status", 2);

        // checked user count and checked user ids
        values.put("event_checked_user_count", checkedList.count);
        values.put("event_checked_user_ids", checkedList.ids);

        // accepted user count and accepted user ids
        values.put("accepted_user_count", acceptedList.count);
        values.put("event_accepted_user_ids", acceptedList.ids);

        values.put("is_event", 1);
        // timestamp is inherited from the base command.
        values.put("my_status_timestamp", timestamp);

        context.getContentResolver().update(GlomperStore.contentUri("stream/posts"), values,
            "post_id = " + postId, null);

    }

    @Override
    protected void executeOffline(Context context) {
        log.w("%s no offline support yet", getClass().getSimpleName());
        sendResult(result, RESULT_OK);
    }

    @Override
    protected String getApiPath() {
        return null;
    }
}
