/*
 * Read-only view of one fence: its ID, name, wifi SSID and BSSID, and its circle.
 */
package com.nortetec.mm.android.library.geofence;

import com.nortetec.mm.android.library.geofence.impl.GeoCircle;

public interface IGeoFence {
    public long getID();
    public String getName();
    public String getSSID();
    public String getBSSID();
    public GeoCircle getGeoShape();
}
