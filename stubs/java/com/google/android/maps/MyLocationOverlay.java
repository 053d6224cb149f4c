/*
 * Stand-in for com.google.android.maps.MyLocationOverlay (Google Maps v1 add-on, which can't be
 * had). While enabled it listens to every enabled LocationManager provider, keeps the newest fix
 * (null until there is one; the providers' last known fix to begin with) and draws it as a dot.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {

	private static final long UPDATE_INTERVAL_MS = 10000;

	private final LocationManager locationManager;
	private final MapView mapView;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean enabled;
	private Location lastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		paint.setColor(Color.BLUE);
	}

	/**
	 * Returns false when no provider is enabled; the overlay then stays disabled.
	 */
	public boolean enableMyLocation() {
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {
			Location known = locationManager.getLastKnownLocation(provider);
			if (known != null && (lastFix == null || known.getTime() > lastFix.getTime())) {
				lastFix = known;
			}
			locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0, this);
		}
		enabled = !providers.isEmpty();
		return enabled;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
		enabled = false;
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (lastFix != null) {
			Point at = mapView.getProjection().toPixels(
					new GeoPoint((int) (lastFix.getLatitude() * 1E6), (int) (lastFix.getLongitude() * 1E6)), null);
			canvas.drawCircle(at.x, at.y, 8 * mapView.getResources().getDisplayMetrics().density, paint);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		lastFix = location;
		mapView.postInvalidate();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
