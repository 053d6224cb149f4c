/*
 * Handles image requests on the IntentService worker thread, one after another. Each request first
 * asks ImageDiskCache for the requested file; on a miss the URL without its fragment is downloaded
 * or copied into the cache, the cache is asked again so the variant gets made, and then the cache
 * trims itself. The outcome is broadcast on success and failure alike, so a view waiting on a tag
 * hears back either way.
 */
package com.quanolor.event;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images into the disk cache one at a time and makes the variant the URL fragment asks
 * for. Every request ends with a broadcast ACTION carrying "url" (as requested), "filePath" (the
 * unscaled file), "keyTag" and "resultStatus" (STATUS_LOADED or STATUS_FAILED). A request whose
 * image is already cached, e.g. a repeated one, is answered without downloading.
 */
public class ImageService extends IntentService {
    private static final GlomperLogger log = GlomperLogger.getLogger();

    public static final String ACTION = "com.glomper.android.ImageService";
    public static final int STATUS_LOADED = 2;
    public static final int STATUS_FAILED = 3;

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TAG = "keyTag";
    private static final String EXTRA_OPTIONS = "options";

    public ImageService() {
        super("ImageService");
    }

    public static void startLoadImage(Context context, long tag, String url, ImageCache.Options opts) {
        // A null or empty URL starts nothing and so gets no broadcast.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(context, ImageService.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TAG, tag);
        // Options travel as a Serializable extra and may be null, in which case a download is
        // stored at full size.
        intent.putExtra(EXTRA_OPTIONS, opts);
        context.startService(intent);
    }

    public static void startLoadStreamImage(Context context, long tag, String url) {
        startLoadImage(context, tag, url, ImageCache.OPTS_STREAM_IMG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String url = intent.getStringExtra(EXTRA_URL);
        // Long.MIN_VALUE when the intent carries no tag.
        final long tag = intent.getLongExtra(EXTRA_TAG, Long.MIN_VALUE);
        final ImageCache.Options opts = (ImageCache.Options) intent.getSerializableExtra(EXTRA_OPTIONS);
        // A fresh cache per request, without the media receiver; it resolves its folder on first
        // use.
        final ImageDiskCache cache = new ImageDiskCache(this);
        int status = STATUS_FAILED;
        try {
            File file = cache.getImage(Uri.parse(url));
            if (file == null) {
                // The download uses the URL without its fragment, so one original serves every
                // variant; the second getImage() makes the variant, and checkSpace() runs only
                // after such a miss.
                download(cache, ImageUtils.getRawUrl(url), opts);
                file = cache.getImage(Uri.parse(url));
                cache.checkSpace();
            }
            if (file != null) {
                status = STATUS_LOADED;
            }
        } catch (Exception e) {
            // Any failure, network or decode, is logged and leaves status at STATUS_FAILED; the
            // broadcast below still goes out.
            log.e(e, "ImageService: cannot load %s", url);
        }
        Intent result = new Intent(ACTION);
        result.putExtra(EXTRA_URL, url);
        // The unscaled path is sent even on failure, when that file may not exist.
        result.putExtra("filePath", cache.getUnscaledPath(url));
        result.putExtra(EXTRA_TAG, tag);
        result.putExtra("resultStatus", status);
        sendBroadcast(result);
    }

    /**
     * Web images are fetched; local files and content (e.g. queued uploads) are copied.
     */
    private void download(ImageDiskCache cache, String rawUrl, ImageCache.Options opts) throws IOException {
        final Uri raw = Uri.parse(rawUrl);
        final String scheme = raw.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            final HttpURLConnection conn = (HttpURLConnection) new URL(rawUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            try {
                // Any response other than 200 fails the request before anything is written.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + rawUrl);
                }
                // put() closes the response stream and scales the original down to opts.
                cache.put(conn.getInputStream(), raw, opts);
            } finally {
                conn.disconnect();
            }
        } else if ("file".equals(scheme) || "content".equals(scheme)) {
            // Local images are copied under their own Uri as key, replacing any earlier copy.
            cache.copyImage(raw, raw, true);
        } else {
            throw new IOException("Cannot load " + rawUrl);
        }
    }
}
