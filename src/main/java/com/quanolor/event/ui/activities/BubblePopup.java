/*
 * Shows a small floating bubble with the total of new friends and new posts, placed near the
 * bottom-left of the screen. The constructor reads the bubble size, margins and animation once,
 * and showPopup uses them each time it builds a window. The popup field is the state shared by
 * every method and listener: it is cleared whenever the window is dismissed, so the next showPopup
 * builds a new window instead of updating text. Tapping the bubble dismisses it and hands control
 * to the delegate's openMenu, while closePopup dismisses whatever bubble is showing.
 */
package com.quanolor.event.ui.activities;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.R;

public class BubblePopup {
    private PopupWindow popup;
    private BubbleDelegate bubbleDelegate;
    private int popupSize;
    private int popupLeftMargin;
    private int popupBottomMargin;
    private Animation popupAnimation;

    public BubblePopup(Activity context, BubbleDelegate bubbleDelegate) {
        this.bubbleDelegate = bubbleDelegate;
        popupSize = (int) context.getResources().getDimension(R.dimen.popup_size);
        popupLeftMargin = (int) context.getResources().getDimension(R.dimen.popup_margin_left);
        // The popup size is added so that the y offset, measured from the top, puts the bubble's
        // bottom edge at the margin; with a display height of 800, size 60 and margin 20, y is 800
        // - 80 = 720 and the bubble spans 720 to 780.
        popupBottomMargin = (int) context.getResources().getDimension(R.dimen.popup_margin_bottom) + popupSize;
        popupAnimation = AnimationUtils.loadAnimation(context, R.anim.popup);
    }

    public void showPopup(Activity context, View anchor, int friendsCountNew, int postsCountNew) {
        // Counts of zero or less add nothing, and when neither count is positive an existing
        // bubble keeps its old number; friends 3 and posts -1 gives 3.
        if (friendsCountNew > 0 || postsCountNew > 0) {
            int count = 0;
            if (friendsCountNew > 0) {
                count += friendsCountNew;
            }
            if (postsCountNew > 0) {
                count += postsCountNew;
            }
            // An existing bubble only gets new text and is not moved or animated again.
            if (popup != null) {
                TextView counter = (TextView) popup.getContentView().findViewById(R.id.text);
                counter.setText(String.valueOf(count));
            }
            else {
                View counterView = View.inflate(context, R.layout.counter_popup, null);
                TextView counter = (TextView) counterView.findViewById(R.id.text);
                counter.setText(String.valueOf(count));
                popup = new PopupWindow(counterView, popupSize, popupSize);
                counterView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        popup = null;
                        bubbleDelegate.openMenu();
                    }
                });

                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        popup = null;

                    }
                });
                // Top-left gravity makes both offsets absolute screen coordinates from the
                // top-left corner.
                popup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, popupLeftMargin,
                        EventsApplication.getDisplayHeight() - popupBottomMargin);

                // The animation runs only when a new bubble is created.
                counter.startAnimation(popupAnimation);
            }
        }
    }

    public void closePopup() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    public interface BubbleDelegate {

        void openMenu();
    }
}
