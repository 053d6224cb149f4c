package com.quanolor.event.ui.controls.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.quanolor.event.ui.activities.HScrollableViewPager;

/**
 * Pager of full-screen photos (ScaleImageView pages). A drag is taken for paging only where the
 * photo under it can't pan any further (ViewPager asks the page's canScrollHorizontally), and a
 * touch of two or more fingers is never taken, so a pinch zooms the photo instead of turning the
 * page.
 */
public class CustomImageGallery extends HScrollableViewPager {

    public CustomImageGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() > 1) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
