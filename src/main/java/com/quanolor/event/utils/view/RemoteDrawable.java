package com.quanolor.event.utils.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

/**
 * A downloaded image. Its owner may recycle mBitmap and set it to null
 * (RemoteImageView.recycle); from then on nothing is drawn.
 */
public class RemoteDrawable extends BitmapDrawable {

    Bitmap mBitmap;

    public RemoteDrawable(Bitmap bitmap, String url) {
        // The system resources carry the device density, so the image keeps its pixel size.
        super(Resources.getSystem(), bitmap);
        this.mBitmap = bitmap;
    }

    public boolean isRecycled() {
        return mBitmap == null || mBitmap.isRecycled();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!isRecycled()) {
            super.draw(canvas);
        }
    }
}
