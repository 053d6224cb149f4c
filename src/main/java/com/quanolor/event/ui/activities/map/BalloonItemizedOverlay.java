package com.quanolor.event.ui.activities.map;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.quanolor.event.R;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Itemized overlay that opens a balloon (BalloonOverlayView) over a tapped item, pinned to the
 * item's point, and centres the map on it. One balloon is shown at a time. A tap on the balloon's
 * inner layout goes to onBalloonTap; its close button hides it.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	protected MapView mapView;
	private final int balloonBottomOffset;
	private BalloonOverlayView<Item> balloonView;
	private Item currentItem;
	private int currentIndex = -1;

	public BalloonItemizedOverlay(MapView mapView) {
		// Items set their own markers; the generic event marker is the default.
		this(mapView, boundCenterBottom(MarkerEventType.getMarkerType(1000)));
	}

	private BalloonItemizedOverlay(MapView mapView, Drawable defaultMarker) {
		super(defaultMarker);
		this.mapView = mapView;
		this.balloonBottomOffset = defaultMarker.getIntrinsicHeight();
	}

	/**
	 * Shows the balloon of the item at index and moves the map to it.
	 */
	@Override
	protected boolean onTap(int index) {
		currentIndex = index;
		currentItem = createItem(index);
		setLastFocusedIndex(index);
		showBalloon(currentItem);
		mapView.getController().animateTo(currentItem.getPoint());
		return true;
	}

	/**
	 * Called when the balloon of the item at index is tapped. Returns true when handled.
	 */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	/**
	 * Hides the balloon if it shows item; null hides whatever balloon is shown.
	 */
	protected void disableCurrentPopup(Item item) {
		if (balloonView != null && (item == null || item == currentItem)) {
			balloonView.setVisibility(View.GONE);
			currentItem = null;
			currentIndex = -1;
		}
	}

	private void showBalloon(Item item) {
		if (balloonView == null) {
			balloonView = new BalloonOverlayView<Item>(mapView.getContext(), balloonBottomOffset);
			balloonView.findViewById(R.id.popup_inner_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (currentItem != null) {
						onBalloonTap(currentIndex, currentItem);
					}
				}
			});
			balloonView.findViewById(R.id.popup_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					disableCurrentPopup(null);
				}
			});
		}
		balloonView.setData(item);
		MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER);
		if (balloonView.getParent() == null) {
			mapView.addView(balloonView, params);
		} else {
			balloonView.setLayoutParams(params);
		}
		balloonView.setVisibility(View.VISIBLE);
	}
}
