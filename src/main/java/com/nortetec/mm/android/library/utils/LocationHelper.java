/*
 * Wraps the system LocationManager to pick among cached fixes without requesting new ones.
 */
package com.nortetec.mm.android.library.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationHelper {
    private LocationManager mLocationManager;

    public LocationHelper(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The most accurate of the providers' last known fixes, or null when there is none.
     */
    public Location getBestAccurateCachedLocation() {
        Location best = null;
        // Every provider is asked, enabled or not; a lower accuracy value is a tighter circle, and
        // the strict < keeps the first on a tie. Example: gps at 10 m and network at 300 m gives
        // the gps fix.
        for (String provider : mLocationManager.getAllProviders()) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getAccuracy() < best.getAccuracy())) {
                best = location;
            }
        }
        return best;
    }
}
