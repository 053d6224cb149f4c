package com.quanolor.event.utils.view;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations. Each call returns a new 300 ms animation, so callers may change it freely.
 */
public class AnimUtils {

    public static final long DURATION = 300;

    /**
     * Rises from one own height below to the view's place.
     */
    public static Animation popFromBottomAnimation() {
        return create(Animation.RELATIVE_TO_SELF, 0f, 0f, 1f, 0f);
    }

    public static Animation inFromRightAnimation() {
        return create(Animation.RELATIVE_TO_PARENT, 1f, 0f, 0f, 0f);
    }

    public static Animation inFromLeftAnimation() {
        return create(Animation.RELATIVE_TO_PARENT, -1f, 0f, 0f, 0f);
    }

    public static Animation outToLeftAnimation() {
        return create(Animation.RELATIVE_TO_PARENT, 0f, -1f, 0f, 0f);
    }

    public static Animation outToRightAnimation() {
        return create(Animation.RELATIVE_TO_PARENT, 0f, 1f, 0f, 0f);
    }

    private static Animation create(int type, float fromX, float toX, float fromY, float toY) {
        Animation animation = new TranslateAnimation(type, fromX, type, toX, type, fromY, type, toY);
        animation.setDuration(DURATION);
        return animation;
    }
}
