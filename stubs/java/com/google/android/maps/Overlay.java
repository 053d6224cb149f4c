/*
 * Stand-in for com.google.android.maps.Overlay (Google Maps v1 add-on, which can't be had).
 * Something drawn on a MapView that may take taps; MapView calls draw and onTap.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Returns true when the tap was handled, so overlays below don't get it.
	 */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
