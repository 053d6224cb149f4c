/*
 * Reports a post for abuse. execute maps the local row id to the server post id. executeOnline
 * then sends a GET to posts/<remoteId>/report_abuse and treats only a plain-text body of "ok" as
 * success. Offline nothing is sent: a warning is logged and RESULT_OK is returned.
 */
package com.quanolor.event.network.commands.events;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.store.LocalProviderManager;

import org.apache.http.client.methods.HttpGet;

public class ReportAbuseCommand extends JsonServiceCommand {
    private static final String CMD = ReportAbuseCommand.class.getSimpleName();

    private final ResultReceiver receiver;

    /**
     * localId is what gets parcelled; remoteId is worked out from it each time execute runs.
     */
    private long localId;
    private long remoteId;

    public ReportAbuseCommand(long localId, ResultReceiver reciever) {

        this.localId = localId;
        this.receiver = reciever;
    }

    @Override
    protected void execute(Context context) {

        // Needed before super.execute because getRequestUrl reads remoteId.
        remoteId = LocalProviderManager.getPostIdById(context, localId);

        super.execute(context);
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    @Override
    protected void executeOffline(Context context) {
        log.w("%s no offline support yet", CMD);
        sendResult(receiver, RESULT_OK);
    }

    protected String getRequestUrl(Context context) {
        Uri.Builder uriBuilder = getUriBuilder(context);
        uriBuilder.appendPath("posts");

        uriBuilder.appendPath(String.valueOf(remoteId));
        uriBuilder.appendPath("report_abuse");

        return uriBuilder.build().toString();
    }

    @Override
    protected void executeOnline(Context context) {

        long stime = System.currentTimeMillis();
        int resultCode = RESULT_EXCEPTION;
        try {

            String url = getRequestUrl(context);
            log.d("%s Request to %s", CMD, url);

            final HttpGet request = new HttpGet(url);
            // Read as a raw string, not JSON; the equals check below is exact and case-sensitive,
            // so a body such as "OK" or "ok\n" leaves RESULT_EXCEPTION.
            String response = getResponseAsString(request);

            log.d("%s response: %s", CMD, response);

            if ("ok".equals(response)) {
                resultCode = RESULT_OK;
            }

        } catch (Exception e) {
            resultCode = RESULT_EXCEPTION;
            log.e(e, "%s Cannot load data", CMD);
        } finally {
            // In finally, so the receiver always gets one result, including when the request
            // throws.
            sendResult(receiver, resultCode);
            log.d(String.format("%s - Elapsed: [%d]", CMD, System.currentTimeMillis() - stime));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeLong(localId);
        dest.writeParcelable(receiver, flags);
    }

    public static final Parcelable.Creator<ReportAbuseCommand> CREATOR = new Parcelable.Creator<ReportAbuseCommand>() {
        @Override
        public ReportAbuseCommand createFromParcel(Parcel in) {
            return new ReportAbuseCommand(in.readLong(),
                    (ResultReceiver) in.readParcelable(ReportAbuseCommand.class.getClassLoader()));
        }

        @Override
        public ReportAbuseCommand[] newArray(int size) {
            return new ReportAbuseCommand[size];
        }
    };
}
