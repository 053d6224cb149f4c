/*
 * Pushes the og_flags setting to the server and, once the server confirms it, stores it locally.
 * executeOnline POSTs a JSON body to users/mobile_settings and saves the flags through Storage
 * only when the response body is exactly "ok". Any other body leaves local settings untouched but
 * still reports RESULT_OK. Exceptions report RESULT_EXCEPTION, and the finally block logs the
 * elapsed time and always sends the result. Offline execution sends RESULT_OK without contacting
 * the server.
 */
package com.quanolor.event.network.commands.users;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.store.Storage;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserMobileSettingsCommand extends JsonServiceCommand {

    private final ResultReceiver result;
    /**
     * Flag bits sent to the server and saved locally; also the first value written to the parcel.
     */
    private int ogFlags;

    /**
     * Passes null as the receiver, for callers that do not need the outcome.
     */
    public UpdateUserMobileSettingsCommand(int ogFlags) {
        this(ogFlags, null);
    }

    public UpdateUserMobileSettingsCommand(int ogFlags, ResultReceiver result) {
        this.ogFlags = ogFlags;
        this.result = result;
    }

    @Override
    protected void executeOffline(Context context) {
        log.w("%s no offline support yet", getClass().getSimpleName());
        // Offline still reports RESULT_OK, so the receiver hears back even though nothing was
        // sent.
        sendResult(result, RESULT_OK);
    }

    @Override
    protected void executeOnline(Context context) {
        long stime = System.currentTimeMillis();   // для дебага
        int resultCode = RESULT_OK;

        // executing web service request
        final Uri.Builder builder = getUriBuilder(context);
        builder.appendPath("users")
                .appendPath("mobile_settings");
        String request = builder.build().toString();
        log.d("UpdateUserMobileSettingsCommand: request: %s", request);


        JSONObject jsonParams = new JSONObject();

        try {
            jsonParams.put("og_flags", ogFlags);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            log.d("UpdateUserMobileSettingsCommand: req %s", jsonParams);
            final HttpPost post = new HttpPost(request);
            // The body is sent as UTF-8 with a JSON content type, e.g. ogFlags 5 gives
            // {"og_flags":5}.
            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            entity.setContentType("application/json");
            post.setEntity(entity);
            String response = getResponseAsString(post);
            log.d("UpdateUserMobileSettingsCommand: response %s", response);

            // The comparison is exact and case-sensitive, so a body such as "OK" or "ok\n" leaves
            // the local flags unsaved.
            if ("ok".equals(response)) {
                saveSettings(context, ogFlags);
            }
        } catch (Exception e) {

            log.e(e, "UpdateUserMobileSettingsCommand: cannot load mobile settings");
            resultCode = RESULT_EXCEPTION;
        } finally {
            log.d("UpdateUserMobileSettingsCommand - Elapsed %s millis [%d]",
                    (System.currentTimeMillis() - stime),
                    Thread.currentThread().getId());
            sendResult(result, resultCode);
        }
    }

    private void saveSettings(Context context, int ogFlags) throws JSONException {
        Storage.saveOgFlags(context, ogFlags);
    }

    @Override
    protected String getApiPath() {
        return null;
    }



    public static final Parcelable.Creator<UpdateUserMobileSettingsCommand> CREATOR = new Parcelable.Creator<UpdateUserMobileSettingsCommand>() {
        public UpdateUserMobileSettingsCommand[] newArray(int size) {
            return new UpdateUserMobileSettingsCommand[size];
        }

        public UpdateUserMobileSettingsCommand createFromParcel(Parcel source) {
            return new UpdateUserMobileSettingsCommand(source.readInt(), source.<ResultReceiver>readParcelable(UpdateUserMobileSettingsCommand.class.getClassLoader()));
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The int is written first, then the receiver; createFromParcel calls readInt before
        // readParcelable, so this order must not change.
        dest.writeInt(ogFlags);
        dest.writeParcelable(result, flags);
    }
}
