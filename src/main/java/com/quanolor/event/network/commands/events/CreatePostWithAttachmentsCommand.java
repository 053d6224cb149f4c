/*
 * Uploads a local cover image and a set of image URIs, then sends a post that carries the server
 * ids of the uploaded images, and reports one result code to the receiver. executeOnline runs each
 * UploadImage in turn. The handleResponse of each upload appends the returned id to the shared
 * photoIds list and stores the returned URL in coverUrl, and executeOnline reads both after the
 * uploads finish. Local files and cached image rows are re-keyed to the server id and URL. The
 * parcel form carries the event JSON, the URI strings and the receiver.
 */
package com.quanolor.event.network.commands.events;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.quanolor.event.ImageDiskCache;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.commands.UploadFileCommand;
import com.quanolor.event.store.GlomperProvider;
import com.quanolor.event.store.GlomperStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatePostWithAttachmentsCommand extends JsonServiceCommand {
    /**
     * Image cache table that updateCacheColumn rewrites when a local image id is replaced by a
     * server id.
     */
    private static final Uri URI_IMGCACHE = GlomperStore.noNotifyUri("cache/stream/img");

    /**
     * Stream post rows that updateCoverInDb rewrites.
     */
    protected static final Uri URI_STREAMS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/posts").buildUpon().fragment("skipnotify").build();

    private final JSONObject event;
    private final Uri[] uris;
    /**
     * Filled only by UploadImage.handleResponse, in upload order, and turned into the pics array
     * handed to Post.
     */
    private final List<String> photoIds = new ArrayList<String>();
    private final ResultReceiver receiver;
    /**
     * Assigned at the start of executeOnline, and both updateCoverInDb and updateCacheColumn
     * dereference it, so neither may run before that.
     */
    private ContentResolver resolver;
    /**
     * Overwritten by every successful upload, so it holds the cover's URL only right after the
     * cover upload and before the image loop starts.
     */
    private String coverUrl;

    public CreatePostWithAttachmentsCommand(JSONObject event, Uri[] images, ResultReceiver reciever) {
        this.uris = images;
        this.event = event;
        this.receiver = reciever;
    }

    @Override
    protected void executeOffline(Context context) {
        throw new UnsupportedOperationException("need use CreatePostWithAttachmentsCommand2");
    }

    @Override
    protected void executeOnline(Context context) {
        // Any exception from an upload, the JSON edits, the size check or the post turns this into
        // RESULT_EXCEPTION, and the finally block sends exactly one result either way.
        int resultCode = RESULT_OK;
        resolver = context.getContentResolver();
        log.d("CreatePostWithAttachmentsCommand: %s", Arrays.toString(uris));
        try {
            // isNull is true both for a missing key and for a JSON null, so only a present,
            // non-null def_icon is inspected.
            if (!event.isNull("def_icon")) {
                String defIcon = event.getString("def_icon");
                if (!TextUtils.isEmpty(defIcon) && defIcon.startsWith("file")) {
                    new UploadImage(Uri.parse(defIcon)).execute(context);
                    // The event must carry the server URL before Post runs, and updateCoverInDb
                    // reads the same coverUrl to re-point any rows that still hold the old local
                    // path.
                    event.put("def_icon", coverUrl);
                    updateCoverInDb(defIcon);
                    photoIds.clear();
                }
            }
            // The cover id is removed from photoIds after the cover upload, so the list holds
            // only the image ids.
            for (Uri uri : uris) {
                new UploadImage(uri).execute(context);
            }
            // Fewer ids than URIs means some handleResponse never ran, and this becomes a failure
            // result. More ids than URIs clears the list, so the post goes out with no photo ids.
            if (uris.length > photoIds.size()) {
                throw new IOException("Cannot upload images, uploaded " + photoIds.size() + " of " + uris.length);
            } else if (uris.length < photoIds.size()) {
                photoIds.clear();
            }
            new Post(event, photoIds.toArray(new String[photoIds.size()])).execute(context);
            // Notifies observers after the post is sent.
            resolver.notifyChange(Uri.withAppendedPath(GlomperProvider.CONTENT_URI, "stream/view"), null);
        } catch (Exception e) {
            resultCode = RESULT_EXCEPTION;
            log.e(e, "CreatePostWithAttachmentsCommand: cannot upload comment");
        } finally {
            sendResult(receiver, resultCode, null);
        }
    }

    /**
     * Replaces event_cover on every stream post row whose current value equals the old local path,
     * using a bound selection argument.
     */
    private void updateCoverInDb(String oldCoverUrl) {
        ContentValues values = new ContentValues();
        values.put("event_cover", coverUrl);
        Log.d("OLD_COVER", "update: " + oldCoverUrl + " to " + coverUrl);
        resolver.update(URI_STREAMS, values, "event_cover = ?", new String[]{oldCoverUrl});
    }

    /**
     * Adapter that feeds the collected photo ids into CreatePostCommand with the fixed arguments
     * 0L and null. Its execute override only delegates.
     */
    private class Post extends CreatePostCommand {
        public Post(JSONObject event, String[] pics) {
            super(event, pics, 0L, null);
        }

        @Override
        protected void execute(Context context) {
            super.execute(context);
        }
    }

    /**
     * Inner class so that handleResponse can write the outer command's photoIds, coverUrl and
     * resolver.
     */
    private class UploadImage extends UploadFileCommand {
        public UploadImage(Uri file) {
            super(file);
        }

        @Override
        protected void execute(Context context) {
            super.execute(context);
        }

        @Override
        protected void handleResponse(Context context, ContentResolver resolver, JSONObject json) throws JSONException {
            log.d("CreatePostWithAttachmentsCommand: uploaded picture %s: %s", uri, json);
            // getString throws JSONException when "id" is absent, so a reply without an id adds
            // nothing and stops the rest of this method.
            CreatePostWithAttachmentsCommand.this.photoIds.add(json.getString("id"));
            // optString yields an empty string, not null, when "url" is missing.
            String url = json.optString("url");
            CreatePostWithAttachmentsCommand.this.coverUrl = url;
            final Uri file = getFile();
            boolean renamed = false;
            // Files inside an "upload-queue" directory are renamed in the disk cache. When that is
            // not the case, or the rename returns false, the file is copied instead.
            if (file.getPathSegments().contains("upload-queue")) {
                renamed = renameLocalCopy(context, file, url);
            }
            if (!renamed) {
                copyLocalImageToCache(context, getFile(), url);
            }
            updateCache(json.getLong("id"), url);
        }

        private void updateCache(long newId, String newUrl) {
            // Nothing changes when the inherited oldId is 0. Otherwise all 14 id/url column pairs
            // (5 + 5 + 4) in the image cache are checked, and each row whose id column equals
            // oldId gets the new id and URL.
            if (0 != oldId) {
                Log.d("OLD_IMG", " old = " + oldId + "; new = " + newId + "; url " + newUrl);
                updateCacheColumn("c1_img_1_id", "c1_img_1_url", oldId, newId, newUrl);
                updateCacheColumn("c1_img_2_id", "c1_img_2_url", oldId, newId, newUrl);
                updateCacheColumn("c1_img_3_id", "c1_img_3_url", oldId, newId, newUrl);
                updateCacheColumn("c1_img_4_id", "c1_img_4_url", oldId, newId, newUrl);
                updateCacheColumn("c1_img_5_id", "c1_img_5_url", oldId, newId, newUrl);

                updateCacheColumn("c2_img_1_id", "c2_img_1_url", oldId, newId, newUrl);
                updateCacheColumn("c2_img_2_id", "c2_img_2_url", oldId, newId, newUrl);
                updateCacheColumn("c2_img_3_id", "c2_img_3_url", oldId, newId, newUrl);
                updateCacheColumn("c2_img_4_id", "c2_img_4_url", oldId, newId, newUrl);
                updateCacheColumn("c2_img_5_id", "c2_img_5_url", oldId, newId, newUrl);

                updateCacheColumn("post_img_1_id", "post_img_1_url", oldId, newId, newUrl);
                updateCacheColumn("post_img_2_id", "post_img_2_url", oldId, newId, newUrl);
                updateCacheColumn("post_img_3_id", "post_img_3_url", oldId, newId, newUrl);
                updateCacheColumn("post_img_4_id", "post_img_4_url", oldId, newId, newUrl);
            }
        }

        private void updateCacheColumn(String idColumn, String urlColumn, long oldImageId, long newImageId, String newUrl) {
            ContentValues tempValues = new ContentValues();
            tempValues.put(idColumn, newImageId);
            tempValues.put(urlColumn, newUrl);
            // The selection is built by concatenating a long, so no selection arguments are
            // needed.
            CreatePostWithAttachmentsCommand.this.resolver.update(URI_IMGCACHE, tempValues, idColumn + " = " + oldImageId, null);
        }

        private void copyLocalImageToCache(Context context, Uri file, String url) {
            // Only file-scheme URIs are copied, and an IOException is printed and swallowed so a
            // cache failure does not fail the upload.
            if ("file".equals(file.getScheme())) {
                final ImageDiskCache diskCache = new ImageDiskCache(context);
                try {
                    diskCache.copyImage(file, Uri.parse(url), true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        private boolean renameLocalCopy(Context context, Uri file, String url) {
            final ImageDiskCache diskCache = new ImageDiskCache(context);
            return diskCache.renameLocalCopy(file, url);
        }
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Must stay in step with createFromParcel: event string, URI count, each URI string, then
        // the receiver. A null uris array is written as count 0 and comes back as an empty array.
        parcel.writeString(event.toString());
        if (uris != null) {
            final int size = uris.length;
            parcel.writeInt(size);
            for (Uri uri : uris) {
                parcel.writeString(uri.toString());
            }
        } else {
            parcel.writeInt(0);
        }
        parcel.writeParcelable(receiver, flags);
    }

    public static final Parcelable.Creator<CreatePostWithAttachmentsCommand> CREATOR = new Parcelable.Creator<CreatePostWithAttachmentsCommand>() {
        @Override
        public CreatePostWithAttachmentsCommand[] newArray(int size) {
            return new CreatePostWithAttachmentsCommand[size];
        }

        @Override
        public CreatePostWithAttachmentsCommand createFromParcel(android.os.Parcel in) {
            JSONObject event = parseJsonObject(in.readString());
            int sizeUris = in.readInt();
            Uri[] uris = new Uri[sizeUris];
            for (int i = 0; i < sizeUris; i++) {
                uris[i] = Uri.parse(in.readString());
            }
            return new CreatePostWithAttachmentsCommand(event, uris, in.<ResultReceiver>readParcelable(CreatePostWithAttachmentsCommand.class.getClassLoader()));
        }
    };
}
