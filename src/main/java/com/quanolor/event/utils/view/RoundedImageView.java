/*
 * Clips the image view's drawing to a rounded rectangle: onSizeChanged rebuilds the clip path for
 * the new bounds, and onDraw applies it around the normal ImageView drawing, so the path must be
 * built before the first draw.
 */
package com.quanolor.event.utils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * ImageView whose content is cut to a rectangle with rounded corners of the given radius in
 * pixels.
 */
public class RoundedImageView extends ImageView {

    private final float corner;
    private final Path clip = new Path();
    private final RectF rect = new RectF();

    public RoundedImageView(Context context, int corner) {
        super(context);
        this.corner = corner;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rect.set(0, 0, w, h);
        // Reset first, otherwise each resize would add another rounded rectangle to the same path.
        clip.reset();
        clip.addRoundRect(rect, corner, corner, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(count);
    }
}
