/*
 * Previews a gallery photo passed as the intent data and reports whether the user accepts it. The
 * result is set to cancelled before anything else, so leaving by any path except the use button
 * reports cancellation. The photo is decoded sampled down by powers of two until its longer side
 * fits the screen's longer side.
 */
package com.quanolor.event;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.quanolor.event.ui.activities.TaskManagerActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a photo picked from the gallery before it is attached. "Use" returns the photo's Uri as
 * the result data; cancel or back return RESULT_CANCELED. Callers wait for request code 0.
 */
public class SuperGalleryPreviewActivity extends TaskManagerActivity implements View.OnClickListener {

    private static final GlomperLogger log = GlomperLogger.getLogger();

    public static void start(Activity activity, Uri image) {
        activity.startActivityForResult(new Intent(activity, SuperGalleryPreviewActivity.class).setData(image), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_gallery_preview_activity);
        // Set first so that retake, back or a failed decode all leave this result in place.
        setResult(RESULT_CANCELED);
        findViewById(R.id.use_it).setOnClickListener(this);
        findViewById(R.id.retake).setOnClickListener(this);
        Bitmap bitmap = decode(getIntent().getData());
        if (bitmap != null) {
            ((ImageView) findViewById(R.id.scale_view)).setImageBitmap(bitmap);
        } else {
            // With no bitmap the use button is disabled, so an unreadable photo cannot be
            // returned.
            findViewById(R.id.use_it).setEnabled(false);
        }
    }

    /**
     * Decodes the photo halved as often as needed to fit the longer side of the screen.
     */
    private Bitmap decode(Uri image) {
        if (image == null) {
            return null;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int max = Math.max(dm.widthPixels, dm.heightPixels);
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            decode(image, options);
            options.inSampleSize = 1;
            // Doubles the sample until the longer side fits: a 4000 x 3000 photo on a screen whose
            // longer side is 1920 goes 4000, 2000, 1000, so the sample is 4; if the bounds cannot
            // be read the sizes are -1 and the sample stays 1.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > max) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return decode(image, options);
        } catch (IOException e) {
            log.e(e, "SuperGalleryPreviewActivity: cannot read %s", image);
            return null;
        }
    }

    private Bitmap decode(Uri image, BitmapFactory.Options options) throws IOException {
        // Each call opens its own stream, as the bounds pass uses up the first; the stream is
        // closed even if decoding throws.
        InputStream in = getContentResolver().openInputStream(image);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.use_it) {
            setResult(RESULT_OK, new Intent().setData(getIntent().getData()));
        }
        // Retake finishes with the cancelled result set in onCreate().
        finish();
    }
}
