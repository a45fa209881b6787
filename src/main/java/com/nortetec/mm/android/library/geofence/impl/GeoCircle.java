package com.nortetec.mm.android.library.geofence.impl;

import android.location.Location;

/**
 * A fix is inside when its whole accuracy circle lies within the fence, outside when it lies
 * wholly beyond it, and neither otherwise. No fix (null) is neither.
 */
public class GeoCircle {
    private Location mCentre;
    private float mRadius;

    public GeoCircle(double latitude, double longitude, float radius) {
        mCentre = new Location("");
        mCentre.setLatitude(latitude);
        mCentre.setLongitude(longitude);
        mRadius = radius;
    }

    public boolean isLocationInside(Location location) {
        return location != null && location.distanceTo(mCentre) + location.getAccuracy() <= mRadius;
    }

    public boolean isLocationOutside(Location location) {
        return location != null && location.distanceTo(mCentre) - location.getAccuracy() > mRadius;
    }
}
