/*
 * Fence backed by one JSON object, in the controller an entry of geofences.json: the circle is
 * built once here, while the other getters read the object on every call.
 */
package com.nortetec.mm.android.library.geofence.impl;

import com.nortetec.mm.android.library.geofence.IGeoFence;

import org.json.JSONObject;

public class GeoFence implements IGeoFence {
    private JSONObject mData;
    private GeoCircle mGeoShape;

    public GeoFence(JSONObject data) throws Exception {
        mData = data;
        // Latitude, Longitude and Radius are required; a missing or non-numeric one throws
        // JSONException.
        mGeoShape = new GeoCircle(data.getDouble("Latitude"), data.getDouble("Longitude"), (float) data.getDouble("Radius"));
    }

    @Override
    public long getID() {
        // optLong yields 0 when ID is absent.
        return mData.optLong("ID");
    }

    @Override
    public String getName() {
        return mData.optString("Name");
    }

    @Override
    public String getSSID() {
        return mData.optString("SSID");
    }

    @Override
    public String getBSSID() {
        return mData.optString("BSSID");
    }

    @Override
    public GeoCircle getGeoShape() {
        return mGeoShape;
    }
}
