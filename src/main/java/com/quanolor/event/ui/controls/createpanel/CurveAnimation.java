package com.quanolor.event.ui.controls.createpanel;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view that is already laid out at its final place along a quadratic curve: from the
 * offset (startX, startY) through the pull of the control point (toX, toY) to offset (0, 0).
 * Reversed, it runs the same path backwards, from the view's place out to (startX, startY).
 */
public class CurveAnimation extends Animation {

    private final int startX;
    private final int startY;
    private final int controlX;
    private final int controlY;
    private final boolean reverse;

    public CurveAnimation(int startX, int startY, int toX, int toY, int duration) {
        this(startX, startY, toX, toY, duration, false);
    }

    public CurveAnimation(int startX, int startY, int toX, int toY, int duration, boolean reverse) {
        this.startX = startX;
        this.startY = startY;
        this.controlX = toX;
        this.controlY = toY;
        this.reverse = reverse;
        setDuration(duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float time = reverse ? 1f - interpolatedTime : interpolatedTime;
        float rest = 1f - time;
        // B(t) = (1-t)^2 * start + 2(1-t)t * control + t^2 * (0, 0)
        float x = rest * rest * startX + 2 * rest * time * controlX;
        float y = rest * rest * startY + 2 * rest * time * controlY;
        t.getMatrix().setTranslate(x, y);
    }
}
