/*
 * Keeps only fences whose ID equals the given one; since GeoFence reads a missing ID as 0, a
 * filter for 0 matches those.
 */
package com.nortetec.mm.android.library.filter.impl;

import com.nortetec.mm.android.library.filter.IGeoFenceFilter;
import com.nortetec.mm.android.library.geofence.IGeoFence;

public class GeoFenceIDFilter implements IGeoFenceFilter {
    private long mGeoFenceID;

    public GeoFenceIDFilter(long geoFenceID) {
        mGeoFenceID = geoFenceID;
    }

    @Override
    public boolean accept(IGeoFence gf) {
        return gf.getID() == mGeoFenceID;
    }
}
