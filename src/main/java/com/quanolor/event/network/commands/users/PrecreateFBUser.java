/*
 * Fetches the server's list of pre-created users and mirrors it into the local users table.
 * executeOnline sends a GET to users/precreate_fb_users and upserts every entry of the returned
 * "users" array through the no-notify URI. It then deletes unregistered rows whose ids are not in
 * that array, and notifies USERS only after both writes. splitIds and placeholders turn the server
 * id list into bound arguments for that delete. The outcome is always reported to the
 * ResultReceiver from the finally block, as RESULT_EXCEPTION if any step throws.
 */
package com.quanolor.event.network.commands.users;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;

import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;

public class PrecreateFBUser extends JsonServiceCommand {


    private static final Uri USERS_NO_NOTIFY_TRY_TO_UPDATE = GlomperStore.noNotifyUriTryToUpdate("users/user");
    private static final Uri USERS = GlomperStore.contentUri("users/user");

    /**
     * Receiver told of the outcome; it is the only state written to the parcel.
     */
    private final ResultReceiver result;

    public PrecreateFBUser(ResultReceiver result) {
        this.result = result;
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    @Override
    protected void executeOnline(Context context) {
        int resultCode = RESULT_OK;

        // executing web service request
        final Uri.Builder builder = getUriBuilder(context);

        builder.appendPath("users");
        builder.appendPath("precreate_fb_users");

        String request = builder.build().toString();

        log.d("load user info from %s", request);
        try {
            final JSONArray usersJson = getJsonObject(new HttpGet(request)).getJSONArray("users");

            // timestamp is inherited state passed into every row built from the JSON array.
            List<ContentValues> users = JsonParserHelper.buildUserContentValues(usersJson, timestamp);
            ContentResolver contentResolver = context.getContentResolver();

            contentResolver.bulkInsert(USERS_NO_NOTIFY_TRY_TO_UPDATE, users.toArray(new ContentValues[users.size()]));

            // The id list is taken from the same JSON array that was just inserted, so every row
            // written above survives the delete below.
            final String ids = JsonParserHelper.toIdsString(usersJson, null).ids;
            final String[] idArgs = splitIds(ids);

            // drop unregistered users that are no longer in the server list
            contentResolver.delete(USERS_NO_NOTIFY_TRY_TO_UPDATE,
                    "register = 0 and _id not in(" + placeholders(idArgs.length) + ")", idArgs);

            // Both writes used the no-notify URI, so observers hear of the change once, here,
            // after insert and delete have finished; an exception skips this call.
            contentResolver.notifyChange(USERS, null);
        } catch (Exception e) {
            log.e(e, "cannot execute PrecreateFBUser");
            resultCode = RESULT_EXCEPTION;
        } finally {
            sendResult(result, resultCode);
        }
    }

    /**
     * Turns a comma-separated id string into trimmed arguments, e.g. "12, 34" gives ["12","34"];
     * null or blank input gives an empty array.
     */
    private static String[] splitIds(String ids) {
        if (ids == null || ids.trim().length() == 0) {
            return new String[0];
        }
        String[] parts = ids.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    /**
     * Builds one bound placeholder per id, e.g. count 3 gives "?,?,?" and count 0 gives an empty
     * string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    @Override
    protected void executeOffline(Context context) {
        log.w("%s no offline support yet", getClass().getSimpleName());
    }

    public static final Parcelable.Creator<PrecreateFBUser> CREATOR = new Parcelable.Creator<PrecreateFBUser>() {
        public PrecreateFBUser[] newArray(int size) {
            return new PrecreateFBUser[size];
        }

        public PrecreateFBUser createFromParcel(Parcel source) {
            return new PrecreateFBUser(
                    source.<ResultReceiver>readParcelable(
                            PrecreateFBUser.class.getClassLoader()
                    ));
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(result, flags);
    }
}
