/*
 * Callback getGeoFences calls once with the fences that passed the filter.
 */
package com.nortetec.mm.android.library.geofence;

import java.util.List;

public interface IGeoFenceListReceiver {
    public void onReceive(List<IGeoFence> geoFences);
}
