/*
 * Fetches a user's settings from users/{self|id}/settings, saves the account connection flags,
 * name and avatar through Storage, and updates that user's row in the provider. When the target is
 * the authenticated user, it then runs GetUserMobileSettingsCommand inline on the same thread,
 * before this command sends its result. A failure at any step becomes RESULT_EXCEPTION, reported
 * once from finally.
 */
package com.quanolor.event.network.commands.users;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.ImageUtils;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load user settings by userId
 */
public class GetUserSettingsCommand extends JsonServiceCommand {
    private final long userId;
    private final ResultReceiver result;

    /**
     * Default constructor.
     * Will load settings of the authenticated user.
     */
    public GetUserSettingsCommand() {
        // Targets the authenticated user and sends results to no receiver.
        this(GetUserInfoCommand.USER_ID_SELF, null);
    }

    /**
     * 
     * @param userId - user id or {@link GetUserInfoCommand#USER_ID_SELF}
     * @param result
     */
    public GetUserSettingsCommand(long userId, ResultReceiver result) {
        this.userId = userId;
        this.result = result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the id, then the receiver; CREATOR reads them back in this order.
        dest.writeLong(userId);
        dest.writeParcelable(result, flags);
    }

    @Override
    protected void executeOffline(Context context) {
        log.w("%s no offline support yet", getClass().getSimpleName());
        // Replies RESULT_OK offline without loading anything.
        sendResult(result, RESULT_OK);
    }

    @Override
    protected void executeOnline(Context context) {
        long stime = System.currentTimeMillis();
        int resultCode = RESULT_OK;

        Uri.Builder builder = getUriBuilder(context);

        builder.appendPath("users");
        // Example: -1 requests .../users/self/settings, while 42 requests .../users/42/settings.
        builder.appendPath(GetUserInfoCommand.USER_ID_SELF == userId ? GetUserInfoCommand.PARAM_USER_ID_SELF : Long.toString(userId));
        builder.appendPath("settings");

        String uri = builder.build().toString();
        log.d("GetUserSettingsCommand: request: %s", uri);

        try {
            JSONObject respond = getJsonObject(new HttpGet(uri));

            log.d("GetUserSettingsCommand: response %s", respond);

            // Everything below reads from the nested "settings" object; if it is missing,
            // getJSONObject throws and nothing is saved.
            JSONObject user = respond.getJSONObject("settings");
            log.d("GetUserSettingsCommand: user %d settings: %s", userId, user);

            // save settings and update the stored user
            saveSettings(context, user);
            // Storage is written before this row update, so if building or updating the row
            // throws, Storage already holds the new name and avatar.
            ContentValues userValues = JsonParserHelper.buildUserContentValues(user, timestamp);
            // The row is addressed by the _id parsed from the response, not by this.userId, so a
            // self request (-1) still updates the real row.
            context.getContentResolver().update(GlomperStore.contentUri("users/user", userValues.getAsLong("_id").longValue()), userValues, null, null);

            if (GetUserInfoCommand.USER_ID_SELF == userId){
                // The chained command has no receiver and catches its own exceptions, so its
                // failure does not change this command's resultCode; setExecutorId passes this
                // command's executor id on to it.
                GetUserMobileSettingsCommand cmd = new GetUserMobileSettingsCommand();
                cmd.setExecutorId(getExecutorId());
                cmd.executeOnline(context);
            }
        }
        catch (Exception e) {
            log.e(e, "GetUserSettingsCommand: cannot load user %d info", userId);
            resultCode = RESULT_EXCEPTION;
        }
        finally {
            log.d("GetUserSettingsCommand - Elapsed %s millis [%d]", (System.currentTimeMillis() - stime),
                  Thread.currentThread().getId());
            sendResult(result, resultCode);
        }
    }


    private void saveSettings(Context context, JSONObject settings) throws JSONException {
        // Both flags are read before any write, so a missing facebook or twitter object throws
        // before Storage is touched.
        boolean fb = settings.getJSONObject("facebook").getBoolean("connected");
        boolean twitter = settings.getJSONObject("twitter").getBoolean("connected");
        Storage.saveAccountsSettings(context, fb, twitter);

        Storage.saveUserName(context, settings.getString("full_name"));
        // The avatar goes through ImageUtils.normalizeFbAvatar before storing, whereas
        // GetUserInfoCommand stores the avatar value as received.
        Storage.saveMyAvatarUrl(context, ImageUtils.normalizeFbAvatar(settings.getString("avatar")));
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    public static final Parcelable.Creator<GetUserSettingsCommand> CREATOR = new Parcelable.Creator<GetUserSettingsCommand>() {

        public GetUserSettingsCommand[] newArray(int size) {
            return new GetUserSettingsCommand[size];
        }

        public GetUserSettingsCommand createFromParcel(Parcel source) {
            return new GetUserSettingsCommand(source.readLong(), (ResultReceiver) source.readParcelable(GetUserSettingsCommand.class.getClassLoader()));
        }
    };
}
