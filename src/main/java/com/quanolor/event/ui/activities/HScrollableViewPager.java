/*
 * A ViewPager that stops intercepting touches landing on registered child views, so those views
 * get the drag instead of the pager changing pages. setScrollableView replaces the registered set,
 * and removeScrollableArea drops entries from it. onInterceptTouchEvent checks each shown view and
 * otherwise falls back to the normal ViewPager behaviour.
 */
package com.quanolor.event.ui.activities;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.android.maps.MapView;

import java.util.Vector;

public class HScrollableViewPager extends ViewPager {

    private Vector<View> scrollableViews = new Vector<View>();
    

    public HScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	// Touches inside a visible scrollable view are left to that view
    	for(View v:scrollableViews){
    		if (!v.isShown()) {
    			continue;
    		}
    		if (v instanceof WebView || (v instanceof MapView)) {
    			Rect r = new Rect();
    			v.getGlobalVisibleRect(r);
    			// For web and map views, the area runs from the view's global left edge to the
    			// pager's right edge, and vertically over the bottom strip of the pager as tall as
    			// the view. A view 300 tall in a pager 1000 tall covers y 700 to 1000.
    			r.set(r.left, getMeasuredHeight() - v.getMeasuredHeight(), getWidth(), getHeight());
    			try {
    				if (r.contains((int) ev.getX(), (int) ev.getY())) {
    					return false;
    				}
    			} catch (Exception e) {

    			}
    		}
    		else{
    			Rect r = new Rect();
    			// getHitRect gives the view's bounds in its parent's coordinates, and these are
    			// compared directly with the event's coordinates within the pager.
    			v.getHitRect(r);
    			try {
    				if (r.contains((int) ev.getX(), (int) ev.getY())) {
    					return false;
    				}
    			} catch (Exception e) {

    			}
    		}
    	}
       return super.onInterceptTouchEvent(ev);
    }
    
    /**
     * Passing null or no views clears the set.
     */
    public void setScrollableView(View... views){
    	scrollableViews.clear();
    	if(views!=null)
    		for(View v:views){
    			scrollableViews.add(v);
    		}
    }
    
    public void removeScrollableArea(View[] views){
    	if(views!=null)
    		for(View v:views){
    			scrollableViews.remove(v);
    		}
    }
}
