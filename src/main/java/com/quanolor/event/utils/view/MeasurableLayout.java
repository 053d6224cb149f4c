package com.quanolor.event.utils.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Root layout that tells when the soft keyboard comes up or goes away. With adjustResize the
 * window shrinks by the keyboard's height, so a drop of the measured height below the tallest one
 * seen means the keyboard is shown, and a return means it is hidden.
 */
public class MeasurableLayout extends FrameLayout {

    /**
     * Smaller changes (a status bar, a notification line) are not taken for a keyboard.
     */
    private static final int KEYBOARD_MIN_HEIGHT_DP = 100;

    private final int keyboardMinHeight;
    private int maxHeight;
    private int lastWidth;
    private boolean keyboardShown;

    public MeasurableLayout(Context context) {
        super(context);
        keyboardMinHeight = (int) (KEYBOARD_MIN_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The keyboard never changes the width; a rotation does, and then the tallest height is
        // measured anew.
        if (width != lastWidth) {
            lastWidth = width;
            maxHeight = height;
        } else if (height > maxHeight) {
            maxHeight = height;
        }
        boolean shown = maxHeight - height > keyboardMinHeight;
        // Reported only on a change, before the children are measured, so visibility changes made
        // by the listener count in this pass.
        if (shown != keyboardShown) {
            keyboardShown = shown;
            onSoftKeyboardShown(shown);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Called when the soft keyboard is shown (true) or hidden (false).
     */
    public void onSoftKeyboardShown(boolean isShown) {
    }
}
