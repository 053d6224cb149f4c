package com.quanolor.event.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.quanolor.event.ui.adapters.StripAdapter;

/**
 * Date strip over a StripAdapter (days, or months with CalendarStripAdapter). It opens on today
 * rather than on position 0, which lies a billion steps in the past.
 */
public class TimeStrip extends BaseStrip {

    public TimeStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getInitSelection() {
        return getAdapter().getToday();
    }

    @Override
    public StripAdapter getAdapter() {
        return (StripAdapter) mAdapter;
    }
}
