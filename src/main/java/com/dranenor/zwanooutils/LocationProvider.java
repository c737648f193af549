package com.dranenor.zwanooutils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dranenor.speedtestengine.LocationUtils;

/**
 * The device's own location from the enabled providers (the passive one aside).
 */
public class LocationProvider {

    /**
     * This is kept from the last requestLocationUpdates so that removeUpdates reaches the same
     * manager. It is null until then.
     */
    private LocationManager locationManager;

    /**
     * The best last known fix of the enabled providers; null when there is none or no permission.
     */
    public Location getLastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // Only enabled providers are listed. The running best starts as null, and a provider
            // may also have no fix.
            for (String provider : manager.getProviders(true)) {
                // The passive provider only relays fixes that other providers obtain.
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    best = LocationUtils.pickBetter(best, manager.getLastKnownLocation(provider));
                }
            }
        } catch (SecurityException e) {
            // Without location permission, any fix already picked is discarded.
            return null;
        }
        return best;
    }

    /**
     * Asks every enabled provider for updates on the main looper; true if one accepted.
     */
    public boolean requestLocationUpdates(Context context, LocationListener listener, int minTimeMs, int minDistanceM) {
        // Unlike getLastKnownLocation, this method does not catch SecurityException, so a missing
        // permission reaches the caller.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean requested = false;
        for (String provider : locationManager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // Each enabled provider gets the same time and distance limits. Updates arrive on
                // the main thread.
                locationManager.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener, Looper.getMainLooper());
                requested = true;
            }
        }
        return requested;
    }

    public void removeUpdates(LocationListener listener) {
        // This does nothing if updates were never requested.
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
