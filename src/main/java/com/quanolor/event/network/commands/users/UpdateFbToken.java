/*
 * Sends a token to the server's users/update_fb_token endpoint as a GET query parameter and
 * reports success or failure to a ResultReceiver. The JSON response is fetched but not read. Any
 * exception turns the result into RESULT_EXCEPTION, and the result is always sent from the finally
 * block. Offline execution only logs a warning and sends no result.
 */
package com.quanolor.event.network.commands.users;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;

import org.apache.http.client.methods.HttpGet;

public class UpdateFbToken extends JsonServiceCommand {


    private final ResultReceiver result;
    /**
     * Token carried across the parcel and placed in the request query.
     */
    private String token;

    public UpdateFbToken(ResultReceiver result, String token) {
        this.result = result;
        this.token = token;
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
        builder.appendPath("update_fb_token");
        // appendQueryParameter URL-encodes the token value before it joins the request string.
        builder.appendQueryParameter("token", token);

        String request = builder.build().toString();

        // the query holds the token, so it is left out of the log
        log.d("UpdateFbToken %s", Uri.parse(request).buildUpon().clearQuery().build());
        try {
            getJsonObject(new HttpGet(request));
        } catch (Exception e) {
            log.e(e, "cannot load facebook users info");
            resultCode = RESULT_EXCEPTION;
        } finally {
            sendResult(result, resultCode);
        }
    }

    @Override
    protected void executeOffline(Context context) {
        log.w("%s no offline support yet", getClass().getSimpleName());
    }

    public static final Parcelable.Creator<UpdateFbToken> CREATOR = new Parcelable.Creator<UpdateFbToken>() {
        public UpdateFbToken[] newArray(int size) {
            return new UpdateFbToken[size];
        }

        public UpdateFbToken createFromParcel(Parcel source) {
            return new UpdateFbToken(
                    source.<ResultReceiver>readParcelable(
                            UpdateFbToken.class.getClassLoader()
                    ), source.readString());
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Result first, then token: createFromParcel reads them back in this same order, so the
        // two methods must change together.
        dest.writeParcelable(result, flags);
        dest.writeString(token);
    }
}
