/*
 * Shows either a count badge or a loading block in the same frame. The constructor reads a
 * background resource from the CounterView attributes, and onFinishInflate inflates both inner
 * layouts, hides the count block and applies that background. setCount and showLoading then switch
 * between the two blocks, and click listeners attach only to the count block.
 */
package com.quanolor.event.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quanolor.event.R;

public class CounterControl extends FrameLayout {

    private int counterBg;
    private View loadingBlock;
    private TextView countTextView;
    private View counterBlock;

    public CounterControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray listStyle = context.obtainStyledAttributes(attrs, R.styleable.CounterView);
        // Reads the first attribute of the styleable; it is 0 when the attribute is absent, and
        // applying 0 later clears the block's background.
        counterBg = listStyle.getResourceId(0, 0);
        // The TypedArray must be recycled after its values are read.
        listStyle.recycle();
    }
    
    @Override
    protected void onFinishInflate() {
        View rootView = View.inflate(getContext(), R.layout.counter_component, this);
        counterBlock = rootView.findViewById(R.id.count_block_view);
        countTextView = (TextView) rootView.findViewById(R.id.count_view);
        // The count stays hidden until setCount supplies a value.
        counterBlock.setVisibility(View.GONE);
        
        View loadingView = View.inflate(getContext(), R.layout.counter_loading, this);
        loadingBlock = loadingView.findViewById(R.id.count_loading_block_view);
        
        
        counterBlock.setBackgroundResource(counterBg);
        super.onFinishInflate();
    }

    public void setCount(String count) {
        countTextView.setText(count);
        counterBlock.setVisibility(View.VISIBLE);
        loadingBlock.setVisibility(GONE);
    }

    public void showLoading() {
        counterBlock.setVisibility(View.GONE);
        loadingBlock.setVisibility(VISIBLE);
    }
    
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // Clicks go to the count block, not the whole frame, so while it is GONE during loading,
        // taps do not reach the listener.
        counterBlock.setOnClickListener(onClickListener);
    }

}
