package com.quanolor.event.ui.activities.posts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Dims an action row of the create screens in edit mode, where its values can't be changed.
 */
public class AlphaUtils {

    /**
     * The same alpha the share buttons get in edit mode.
     */
    public static final int EDIT_MODE_ALPHA = 132;

    /**
     * The background is dimmed without mutate(), so its state is shared with other users of the
     * same drawable; normal mode sets it back to 255. The label may be null.
     */
    @SuppressWarnings("deprecation")
    public static void setAlpha(View action, ImageView icon, TextView label, TextView text) {
        action.getBackground().setAlpha(EDIT_MODE_ALPHA);
        icon.setAlpha(EDIT_MODE_ALPHA);
        if (label != null) {
            label.setTextColor(label.getTextColors().withAlpha(EDIT_MODE_ALPHA));
        }
        text.setTextColor(text.getTextColors().withAlpha(EDIT_MODE_ALPHA));
    }
}
