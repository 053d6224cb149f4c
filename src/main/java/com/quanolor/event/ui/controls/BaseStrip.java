/*
 * Builds a horizontal picker from a Gallery and a selector frame, and reports each settled
 * selection to a listener as the adapter's item id rather than its position. The inner layout is
 * inflated in init, which runs from onFinishInflate, so the gallery and selector fields stay null
 * until the XML children are inflated. After that a caller sets an adapter through setAdapter,
 * which also moves to the position from the overridable getInitSelection.
 */
package com.quanolor.event.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import com.quanolor.event.R;

public class BaseStrip extends RelativeLayout {

    protected Gallery mGallery;
    /**
     * Frame view shown or removed by setSelectorVisible.
     */
    protected View selector;
    protected BaseAdapter mAdapter;
    protected View mSelectorView;

    protected StripItemSelectedListener mListener;

    public BaseStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init(getContext());
    }

    protected void init(Context context) {
        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.timestrip, this);
        mGallery = (Gallery) findViewById(R.id.gallery);
        // Selection callbacks are held back during a fling and fire once it settles, so the
        // listener gets one id per fling instead of one for every item passed.
        mGallery.setCallbackDuringFling(false);
        selector = findViewById(R.id.frame_view);
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Selections made before an adapter or listener is set are dropped.
                if(mAdapter != null && mListener != null)
                    mListener.onItemSelected(mAdapter.getItemId(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void setAdapter(BaseAdapter adapter) {
        this.mAdapter = adapter;
        this.mGallery.setAdapter(mAdapter);
        // The selection is applied after the adapter is attached so that the position refers to
        // its items.
        mGallery.setSelection(getInitSelection());
    }
    
    /**
     * Hook for subclasses to choose the starting item; the base returns the first position.
     */
    protected int getInitSelection() {
        return 0;
    }

    public BaseAdapter getAdapter() {
        return this.mAdapter;
    }
    
    public void setSelection(int pos) {
        mGallery.setSelection(pos);
    }
    
    public int getSelectedItemPosition() {
        return mGallery.getSelectedItemPosition();
    }
    
    public void setStripItemSelectedListener(StripItemSelectedListener listener) {
        this.mListener = listener;
    }

    public interface StripItemSelectedListener {
        
        public void onItemSelected(long id);
    }

    public void setSelectorVisible(boolean isVisible) {
        // GONE rather than INVISIBLE, so the hidden selector takes no layout space.
        selector.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setItemsSpacing(float spacing) {
        // Fractional spacing is truncated, e.g. 12.7 becomes 12 pixels.
        mGallery.setSpacing((int) spacing);
    }

}
