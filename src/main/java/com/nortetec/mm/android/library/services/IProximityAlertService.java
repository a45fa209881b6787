/*
 * Contract for the proximity alert service: wifi scan registration and geofence entry and exit
 * handling.
 */
package com.nortetec.mm.android.library.services;

import com.nortetec.mm.android.library.geofence.IGeoFence;

public interface IProximityAlertService {
    public void registerWifiScanReceiver();
    public void handleEntry(IGeoFence gf);
    public void handleExit(IGeoFence gf);
}
