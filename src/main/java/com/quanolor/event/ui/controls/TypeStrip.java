package com.quanolor.event.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.quanolor.event.ui.adapters.EventTypeStripAdapter;

/**
 * Strip of event kinds over an EventTypeStripAdapter; the listener gets the picked kind. It opens
 * on position 0, the item of all kinds, and keeps the adapter's highlighted item in step with the
 * selection.
 */
public class TypeStrip extends BaseStrip {

    public TypeStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        final AdapterView.OnItemSelectedListener stripListener = mGallery.getOnItemSelectedListener();
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mAdapter instanceof EventTypeStripAdapter) {
                    ((EventTypeStripAdapter) mAdapter).setSelected(position);
                }
                stripListener.onItemSelected(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                stripListener.onNothingSelected(parent);
            }
        });
    }
}
