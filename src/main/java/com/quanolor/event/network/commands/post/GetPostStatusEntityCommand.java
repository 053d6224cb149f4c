/*
 * Asks the server's posts/suggest_action_object endpoint for objects matching a search pattern and
 * hands them back through a ResultReceiver. getRequestUrl turns the kind id into a numeric type
 * and adds the pattern, and executeOnline posts the request. parseResponse turns the JSON array
 * into an EntitiesData of three parallel arrays, which are copied into the result Bundle. The kind
 * id, search text and receiver are the only state, and they are carried across processes by the
 * Parcel methods.
 */
package com.quanolor.event.network.commands.post;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;

import java.util.Arrays;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPostStatusEntityCommand extends JsonServiceCommand {

    public static final String ENTITY_STRING_KEY = "entity_string_key";
    public static final String ENTITY_SUBTITLE_KEY = "entity_subtitle_key";
    public static final String ENTITY_ID_KEY = "entity_id_key";

    public static final int MIN_SEARCH_TEXT_LENGTH = 4;

    private static final String CMD = GetPostStatusEntityCommand.class.getSimpleName();

    private final int kindId;
    private final String entitySearchText;
    private final ResultReceiver receiver;


    public GetPostStatusEntityCommand(int kindId, String entitySearchText, ResultReceiver receiver) {
        this.receiver = receiver;
        this.kindId = kindId;
        this.entitySearchText = entitySearchText;
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    protected String getRequestUrl(Context context) {
        Uri.Builder builder = getUriBuilder(context);
        builder.appendPath("posts");
        builder.appendPath("suggest_action_object");
        // The type sent is the code from getEntityType; for example, kindId 18 is sent as type=2.
        builder.appendQueryParameter("type", String.valueOf(getEntityType(kindId)));
        builder.appendQueryParameter("pattern", entitySearchText);

        return builder.build().toString();
    }

    /**
     * Only kind ids 15, 18 and 13 map to 1, 2 and 4; any other kind, including negatives, falls to
     * 0.
     */
    private int getEntityType(int kindId) {
        int type;
        switch (kindId) {
        case 15:
            type = 1;
            break;
        case 18:
            type = 2;
            break;
        case 13:
            type = 4;
            break;
        default:
            type = 0;
            break;
        }
        return type;
    }

    @Override
    protected void executeOnline(Context context) {
        long s = System.currentTimeMillis();

        int resultCode = RESULT_OK;
        // Stays null unless parsing completes, so a failure anywhere sends RESULT_EXCEPTION with
        // an empty Bundle rather than partial arrays.
        EntitiesData entitiesData = null;
        try {
            String url = getRequestUrl(context);
            log.d("%s Request to %s", CMD, url);

            HttpPost post = new HttpPost(url);
            JSONArray response = getJsonArray(post);
            log.d("%s JSON response: %s", CMD, response);

            entitiesData = parseResponse(response);
            log.d("%s JSON parsed response: %s", CMD, entitiesData);
        } catch (Exception e) {
            resultCode = RESULT_EXCEPTION;
            log.e(e, "%s Cannot load data", CMD);
        } finally {
            Bundle container = new Bundle();

            // The three arrays share indexes: entry i of each describes the same returned object.
            if (entitiesData != null) {
                container.putLongArray(ENTITY_ID_KEY, entitiesData.entityIds);
                container.putStringArray(ENTITY_STRING_KEY, entitiesData.entityStrings);
                container.putStringArray(ENTITY_SUBTITLE_KEY, entitiesData.entitySubtitles);
            }
            sendResult(receiver, resultCode, container);
            log.d(String.format("%s - Elapsed: [%d]", CMD, System.currentTimeMillis() - s));
        }
    }

    /**
     * action_object_id and string are required, so one item missing either fails the whole
     * response. subtitle is optional and stays null when absent, and an empty array gives three
     * empty arrays.
     */
    private EntitiesData parseResponse(JSONArray array) throws JSONException {
        int size = array.length();
        EntitiesData data = new EntitiesData(size);

        for (int i = 0; i < size; i++) {
            JSONObject object = array.getJSONObject(i);

            data.entityIds[i] = object.getLong("action_object_id");
            data.entityStrings[i] = object.getString("string");
            data.entitySubtitles[i] = object.optString("subtitle", null);
        }
        return data;
    }

    /**
     * Holds the parsed result in arrays sized once to the response length and filled by index in
     * parseResponse.
     */
    private class EntitiesData {
        private long[] entityIds;
        private String[] entityStrings;
        private String[] entitySubtitles;


        public EntitiesData(int size) {
            super();
            entityIds = new long[size];
            entityStrings = new String[size];
            entitySubtitles = new String[size];
        }

        @Override
        public String toString() {
            return Arrays.toString(entityIds) + " " + Arrays.toString(entityStrings) + " "
                + Arrays.toString(entitySubtitles);
        }
    }

    @Override
    protected void executeOffline(Context context) {
        // No offline lookup; the receiver gets RESULT_OK with no Bundle of results.
        log.w("%s %s no offline support yet", CMD, getClass().getSimpleName());
        sendResult(receiver, RESULT_OK);
    }

    /*
     * Parcelling part
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the argument order read back in createFromParcel.
        dest.writeInt(kindId);
        dest.writeString(entitySearchText);
        dest.writeParcelable(receiver, flags);
    }

    public static final Parcelable.Creator<GetPostStatusEntityCommand> CREATOR = new Parcelable.Creator<GetPostStatusEntityCommand>() {
        public GetPostStatusEntityCommand createFromParcel(Parcel in) {
            return new GetPostStatusEntityCommand(in.readInt(), in.readString(),
                (ResultReceiver) in.readParcelable(GetPostStatusEntityCommand.class.getClassLoader()));
        }

        public GetPostStatusEntityCommand[] newArray(int size) {
            return new GetPostStatusEntityCommand[size];
        }
    };
}
