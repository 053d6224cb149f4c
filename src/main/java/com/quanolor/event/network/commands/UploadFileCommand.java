package com.quanolor.event.network.commands;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolor.event.ImageDiskCache;
import com.quanolor.event.network.JsonServiceCommand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one image as multipart/form-data to items/upload and hands the returned item (id, url)
 * to {@link #handleResponse}. Runs synchronously inside the post commands; a failed upload only
 * logs, callers notice it by the missing response.
 */
public class UploadFileCommand extends JsonServiceCommand {

    /**
     * Upload-queue copies are named IUQ plus the local (negative) item id.
     */
    private static final Pattern QUEUE_ITEM = Pattern.compile("IUQ(-\\d+)");

    protected final Uri uri;
    /**
     * The local item id the file stands for, or 0 when the file is not an upload-queue copy.
     */
    protected final long oldId;

    public UploadFileCommand(Uri file) {
        this.uri = file;
        final Matcher m = QUEUE_ITEM.matcher(new File(file.getSchemeSpecificPart()).getName());
        this.oldId = m.matches() ? Long.parseLong(m.group(1)) : 0;
    }

    protected Uri getFile() {
        return uri;
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    @Override
    protected void executeOffline(Context context) {
        log.w("%s cannot upload %s offline", getClass().getSimpleName(), uri);
    }

    @Override
    protected void executeOnline(Context context) {
        final ContentResolver resolver = context.getContentResolver();
        try {
            final String boundary = "----EventsBoundary" + System.currentTimeMillis();
            final String type = "content".equals(uri.getScheme()) ? resolver.getType(uri) : null;
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\""
                    + new File(uri.getSchemeSpecificPart()).getName() + "\"\r\n"
                    + "Content-Type: " + (type != null ? type : "image/jpeg") + "\r\n\r\n").getBytes("UTF-8"));
            ImageDiskCache.copy(ImageDiskCache.open(resolver, uri), body);
            body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));

            Uri.Builder builder = getUriBuilder(context);
            builder.appendPath("items").appendPath("upload");
            final HttpPost request = new HttpPost(builder.build().toString());
            final ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
            entity.setContentType("multipart/form-data; boundary=" + boundary);
            request.setEntity(entity);
            // keeps the multipart Content-Type instead of the JSON one
            setJsonRequest(false);

            final JSONObject json = getJsonObject(request);
            if (json.has("id")) {
                handleResponse(context, resolver, json);
            } else {
                log.e("%s no item for %s: %s", getClass().getSimpleName(), uri, json);
            }
        } catch (Exception e) {
            log.e(e, "%s cannot upload %s", getClass().getSimpleName(), uri);
        }
    }

    /**
     * Receives the server item of the uploaded file.
     */
    protected void handleResponse(Context context, ContentResolver resolver, JSONObject json) throws JSONException {
        log.d("%s uploaded %s as item %s: %s", getClass().getSimpleName(), uri, json.getString("id"), json.optString("url"));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri.toString());
    }

    public static final Parcelable.Creator<UploadFileCommand> CREATOR = new Parcelable.Creator<UploadFileCommand>() {
        @Override
        public UploadFileCommand createFromParcel(Parcel in) {
            return new UploadFileCommand(Uri.parse(in.readString()));
        }

        @Override
        public UploadFileCommand[] newArray(int size) {
            return new UploadFileCommand[size];
        }
    };
}
