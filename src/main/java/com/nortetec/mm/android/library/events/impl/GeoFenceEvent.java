/*
 * Base for fence events, holding the fence and a context and building the JSON body that sendEvent
 * posts. EventType comes from the runtime class's simple name, so a subclass needs no code of its
 * own, and renaming one changes what the server receives. The brand code is read through
 * NortetecController.getInstance.
 */
package com.nortetec.mm.android.library.events.impl;

import android.content.Context;

import com.nortetec.localpoint.sdk.core.impl.LPDevice;
import com.nortetec.mm.android.library.controller.impl.NortetecController;
import com.nortetec.mm.android.library.geofence.IGeoFence;

import org.json.JSONObject;

public abstract class GeoFenceEvent {
    private Context mContext;
    private IGeoFence mGeoFence;

    protected GeoFenceEvent(Context context, IGeoFence gf) {
        mContext = context;
        mGeoFence = gf;
    }

    public IGeoFence getGeoFence() {
        return mGeoFence;
    }

    public JSONObject toJSON() throws Exception {
        JSONObject data = new JSONObject();
        data.put("DeviceID", LPDevice.getInstance(mContext).getID().getValue());
        data.put("BrandCode", NortetecController.getInstance(mContext).getSettings().getBrandCode());
        data.put("EventType", getClass().getSimpleName());
        data.put("GeoFenceID", mGeoFence.getID());
        return data;
    }
}
