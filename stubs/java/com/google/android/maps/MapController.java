/*
 * Stand-in for com.google.android.maps.MapController (Google Maps v1 add-on, which can't be had).
 * Keeps the center and zoom level on its MapView; animateTo moves at once.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setZoom(int zoomLevel) {
		mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		mapView.onPositionChanged();
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.onPositionChanged();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}
}
