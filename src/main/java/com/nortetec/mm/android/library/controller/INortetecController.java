/*
 * Contract the embedding app uses to reach the library: filtered geofence lookup with a callback,
 * the shared location and preferences helpers, and sending a fence event whose answer comes back
 * through a receiver.
 */
package com.nortetec.mm.android.library.controller;

import com.nortetec.mm.android.library.events.IEventResponseReceiver;
import com.nortetec.mm.android.library.events.impl.GeoFenceEvent;
import com.nortetec.mm.android.library.filter.IGeoFenceFilter;
import com.nortetec.mm.android.library.geofence.IGeoFenceListReceiver;
import com.nortetec.mm.android.library.utils.LocationHelper;
import com.nortetec.mm.android.library.utils.SharedPrefsManager;

public interface INortetecController {
    public void getGeoFences(IGeoFenceFilter filter, IGeoFenceListReceiver receiver);
    public LocationHelper getLocationHelper();
    public SharedPrefsManager getSharedPrefsManager();
    public void sendEvent(GeoFenceEvent event, IEventResponseReceiver receiver);
}
