/*
 * Fetches the images for one event id and bulk-inserts them through the URI from
 * GlomperStore.noNotifyUriTryToUpdate("items/images"). Offline it only logs a warning and reports
 * RESULT_OK without fetching anything.
 */
package com.quanolor.event.network.commands.events;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;

import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;

/**
 * Sends a GET to events/<id>/images, stores the images in items/images and passes only a result
 * code to the receiver.
 */
public class GetEventImagesCommand extends JsonServiceCommand {
    /**
     * Placed into the URL as given, with no local-to-server id lookup before the request.
     */
    private final long id;
    private final ResultReceiver result;

    public GetEventImagesCommand(long id, ResultReceiver result) {
        this.id = id;
        this.result = result;
    }

    @Override
    protected void executeOffline(Context context) {

        log.w("%s no offline support yet", this.getClass().getSimpleName());

        sendResult(result, RESULT_OK);
    }

    @Override
    protected void executeOnline(Context context) {
        long stime = System.currentTimeMillis();
        // Changed only in the catch, so any reply that parses as an array counts as success, even
        // an empty one.
        int resultCode = RESULT_OK;
        try {

            final Uri.Builder uriBuilder = getUriBuilder(context);
            uriBuilder.appendPath("events");
            uriBuilder.appendPath(java.lang.Long.toString(id));
            uriBuilder.appendPath("images");
            final String url = uriBuilder.build().toString();

            log.d("Request to %s", url);

            final HttpGet request = new HttpGet(url);
            final JSONArray jsonArray = getJsonArray(request);

            log.d("JSON response: %s", jsonArray);
            // Each array element becomes one ContentValues, so an empty array gives a zero-length
            // bulk insert.
            List<ContentValues> images = JsonParserHelper.buildItemsContentValues(jsonArray);
            context.getContentResolver().bulkInsert(GlomperStore.noNotifyUriTryToUpdate("items/images"),
                    images.toArray(new ContentValues[images.size()]));

        } catch (Exception e) {
            resultCode = RESULT_EXCEPTION;
            log.e(e, "Cannot load data");
            e.printStackTrace();
            log.e("trace: ", Log.getStackTraceString(e));
        } finally {
            // Logs the elapsed milliseconds and the id of the thread that ran the fetch, before
            // the result goes out.
            log.d("Get place info - Elapsed %s millis [%d]", System.currentTimeMillis() - stime,
                    Thread.currentThread().getId());
            // In finally, so exactly one result code reaches the receiver on success or failure.
            sendResult(result, resultCode);
        }
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as createFromParcel reads them: id first, then the receiver.
        dest.writeLong(id);
        dest.writeParcelable(result, flags);
    }

    public static final Parcelable.Creator<GetEventImagesCommand> CREATOR = new Parcelable.Creator<GetEventImagesCommand>() {
        @Override
        public GetEventImagesCommand createFromParcel(Parcel in) {
            return new GetEventImagesCommand(in.readLong(), (ResultReceiver) in
                    .readParcelable(GetEventImagesCommand.class.getClassLoader()));
        }

        @Override
        public GetEventImagesCommand[] newArray(int size) {
            return new GetEventImagesCommand[size];
        }
    };
}
