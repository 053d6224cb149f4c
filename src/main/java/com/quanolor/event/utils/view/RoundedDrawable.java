/*
 * Draws the tiled background clipped to a rounded rectangle and the border unclipped over it.
 * onBoundsChange sizes both parts and rebuilds the clip path, so draw depends on bounds having
 * been set first. Alpha and colour filter go to both parts, padding comes from the border alone.
 */
package com.quanolor.event.utils.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.quanolor.event.R;

/**
 * Background of a post's action object: the repeated action_text_bg_part inside rounded corners,
 * with action_text_border drawn over it. The border's padding becomes the text's padding.
 */
public class RoundedDrawable extends Drawable {

    private final Drawable background;
    private final Drawable border;
    private final float radius;
    private final Path clip = new Path();
    private final RectF rect = new RectF();

    @SuppressWarnings("deprecation")
    public RoundedDrawable(Context context) {
        Resources res = context.getResources();
        // Fresh instances, so the bounds and alpha set here stay with this drawable.
        background = res.getDrawable(R.drawable.action_text_bg_part).mutate();
        border = res.getDrawable(R.drawable.action_text_border).mutate();
        radius = res.getDimension(R.dimen.raund_5px);
        // Tiling applies only to a bitmap resource; any other drawable simply draws into its
        // bounds.
        if (background instanceof BitmapDrawable) {
            ((BitmapDrawable) background).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        background.setBounds(bounds);
        border.setBounds(bounds);
        rect.set(bounds);
        // Cleared first, or the rectangle of earlier bounds would stay in the path.
        clip.reset();
        clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        // The save and restore limit the clip to the background, so the border is drawn over the
        // whole bounds.
        int count = canvas.save();
        canvas.clipPath(clip);
        background.draw(canvas);
        canvas.restoreToCount(count);
        border.draw(canvas);
    }

    @Override
    public boolean getPadding(Rect padding) {
        // Also returns whether the border has any padding.
        return border.getPadding(padding);
    }

    @Override
    public void setAlpha(int alpha) {
        background.setAlpha(alpha);
        border.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        background.setColorFilter(cf);
        border.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // The corners outside the clip stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
