/*
 * Picks the best cached fix from the enabled providers and, when there is none or while the screen
 * is resumed, registers one internal listener with every enabled provider. That listener stores
 * each new fix as the user's location before forwarding it, and passes provider events through to
 * the caller's listener. The listening flag keeps to one registration at a time, and onPause()
 * removes it.
 */
package com.quanolor.event.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.store.Storage;

/**
 * Gives the best recent location the device knows, and while resumed (or after a lookup found
 * nothing fresh) listens for new fixes and passes them to the listener. Every location found is
 * also stored as "my location".
 */
public class LocationFinder {
    private static final GlomperLogger log = GlomperLogger.getLogger();

    /**
     * Minimum time between updates asked of each provider: one minute.
     */
    private static final long MIN_UPDATE_TIME = 60 * 1000;

    private final Context context;
    private final LocationListener listener;
    private final LocationManager manager;
    /**
     * Distance in metres between updates; set by getLastKnownLocation() and used by later
     * registrations, not by one already active.
     */
    private float minDistance = 50;
    /**
     * True once at least one provider accepted the listener; it stops a second registration and
     * tells onPause() there is something to remove.
     */
    private boolean listening;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            save(location);
            listener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            listener.onStatusChanged(provider, status, extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            listener.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            listener.onProviderDisabled(provider);
        }
    };

    public LocationFinder(Context context, LocationListener listener) {
        this.context = context;
        this.listener = listener;
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The most accurate fix of the enabled providers not older than maxAge, the newest on a tie;
     * null when there is none, and then updates (minDistance metres apart) are requested.
     */
    public Location getLastKnownLocation(int minDistance, long maxAge) {
        this.minDistance = minDistance;
        final long now = System.currentTimeMillis();
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                log.w(e, "LocationFinder: no permission for %s", provider);
                continue;
            }
            // Fixes older than maxAge milliseconds are skipped, e.g. with 5 minutes a
            // 10-minute-old fix is ignored.
            if (location == null || now - location.getTime() > maxAge) {
                continue;
            }
            // A lower accuracy value is a tighter circle: a fix of 20 m beats one of 500 m
            // whatever their ages within maxAge, and equal accuracy goes to the later fix.
            if (best == null || location.getAccuracy() < best.getAccuracy()
                    || (location.getAccuracy() == best.getAccuracy() && location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best != null) {
            save(best);
        } else {
            // Nothing fresh: listen for new fixes, which reach the listener as they arrive.
            requestUpdates();
        }
        return best;
    }

    public void onResume() {
        requestUpdates();
    }

    public void onPause() {
        if (listening) {
            manager.removeUpdates(updates);
            listening = false;
        }
    }

    private void requestUpdates() {
        if (listening) {
            return;
        }
        // A provider refusing for lack of permission is skipped; if none is enabled or all refuse,
        // listening stays false and the next call tries again.
        for (String provider : manager.getProviders(true)) {
            try {
                manager.requestLocationUpdates(provider, MIN_UPDATE_TIME, minDistance, updates);
                listening = true;
            } catch (SecurityException e) {
                log.w(e, "LocationFinder: no permission for %s", provider);
            }
        }
    }

    private void save(Location location) {
        // Stored as floats, which keep about seven significant digits of each coordinate.
        Storage.saveMyLocation(context, (float) location.getLatitude(), (float) location.getLongitude());
    }
}
