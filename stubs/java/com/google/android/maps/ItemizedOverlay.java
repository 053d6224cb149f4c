/*
 * Stand-in for com.google.android.maps.ItemizedOverlay (Google Maps v1 add-on, which can't be had).
 * Keeps the items the subclass gives through size()/createItem(i) at each populate(), draws their
 * markers (bounds relative to the item's point, see boundCenterBottom) and turns a tap on a marker
 * into a focus change and onTap(index). A tap beside every marker clears the focus.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	public interface OnFocusChangeListener {
		void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
	}

	private final Drawable defaultMarker;
	private List<Item> items = new ArrayList<Item>();
	private int lastFocusedIndex = -1;
	private OnFocusChangeListener onFocusChangeListener;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		drawable.setBounds(-width / 2, -height, width - width / 2, 0);
		return drawable;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		int size = size();
		List<Item> read = new ArrayList<Item>(size);
		for (int i = 0; i < size; i++) {
			read.add(createItem(i));
		}
		items = read;
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		this.lastFocusedIndex = lastFocusedIndex;
	}

	public int getLastFocusedIndex() {
		return lastFocusedIndex;
	}

	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		onFocusChangeListener = listener;
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		List<Item> current = items;
		Point tap = mapView.getProjection().toPixels(point, null);
		Point at = new Point();
		// the last item is drawn on top, so it is hit first
		for (int i = current.size() - 1; i >= 0; i--) {
			Item item = current.get(i);
			Drawable marker = markerOf(item);
			mapView.getProjection().toPixels(item.getPoint(), at);
			if (marker != null && marker.getBounds().contains(tap.x - at.x, tap.y - at.y)) {
				setFocus(i, item);
				return onTap(i);
			}
		}
		if (lastFocusedIndex != -1) {
			setFocus(-1, null);
		}
		return false;
	}

	private void setFocus(int index, Item item) {
		lastFocusedIndex = index;
		if (onFocusChangeListener != null) {
			onFocusChangeListener.onFocusChanged(this, item);
		}
	}

	private Drawable markerOf(Item item) {
		return item.marker != null ? item.marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point at = new Point();
		for (Item item : items) {
			Drawable marker = markerOf(item);
			if (marker != null) {
				mapView.getProjection().toPixels(item.getPoint(), at);
				canvas.save();
				canvas.translate(at.x, at.y);
				marker.draw(canvas);
				canvas.restore();
			}
		}
	}
}
