package com.quanolor.event.utils.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Reserves a w x h slot for an image that is still loading and draws the placeholder in its
 * middle at the placeholder's own size. A placeholder without an own size fills the slot.
 */
public class PlaceholderDrawable extends Drawable {

    private final Drawable placeholder;
    private final int width;
    private final int height;

    public PlaceholderDrawable(Drawable placeholder, int w, int h) {
        this.placeholder = placeholder;
        this.width = w;
        this.height = h;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
        if (placeholder == null) {
            return;
        }
        Rect bounds = getBounds();
        int w = placeholder.getIntrinsicWidth();
        int h = placeholder.getIntrinsicHeight();
        if (w < 0) {
            w = bounds.width();
        }
        if (h < 0) {
            h = bounds.height();
        }
        // The placeholder may be shared (EventsApplication.placeholder), so its bounds are set on
        // each draw.
        int left = bounds.left + (bounds.width() - w) / 2;
        int top = bounds.top + (bounds.height() - h) / 2;
        placeholder.setBounds(left, top, left + w, top + h);
        placeholder.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        if (placeholder != null) {
            placeholder.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (placeholder != null) {
            placeholder.setColorFilter(cf);
        }
    }

    @Override
    public int getOpacity() {
        // Only the middle is covered, so the slot as a whole is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
