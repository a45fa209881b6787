/*
 * Predicate getGeoFences applies to each loaded fence; true keeps it.
 */
package com.nortetec.mm.android.library.filter;

import com.nortetec.mm.android.library.geofence.IGeoFence;

public interface IGeoFenceFilter {
    public boolean accept(IGeoFence gf);
}
