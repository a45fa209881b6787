/*
 * Marks an entry: sendEvent adds the fence to the inside set, and EventType becomes
 * GeoFenceEntryEvent.
 */
package com.nortetec.mm.android.library.events.impl;

import android.content.Context;

import com.nortetec.mm.android.library.geofence.IGeoFence;

public class GeoFenceEntryEvent extends GeoFenceEvent {
    public GeoFenceEntryEvent(Context context, IGeoFence gf) {
        super(context, gf);
    }
}
