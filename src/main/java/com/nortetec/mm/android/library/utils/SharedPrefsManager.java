/*
 * Each getter parses the stored string afresh and each setter writes the whole array back, so
 * callers work on their own arrays and a change is seen only once saved.
 */
package com.nortetec.mm.android.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the buffered log messages and the IDs of the geofences the device is inside, each as a
 * JSON array.
 */
public class SharedPrefsManager {
    private static final String LOG_MESSAGES = "LogMessages";
    private static final String GEOFENCES_INSIDE = "GeoFencesInside";

    private SharedPreferences mPrefs;

    public SharedPrefsManager(Context context) {
        mPrefs = context.getSharedPreferences("NortetecPrefs", Context.MODE_PRIVATE);
    }

    public JSONArray getLogMessages() throws JSONException {
        // A missing key reads as "[]", an empty array.
        return new JSONArray(mPrefs.getString(LOG_MESSAGES, "[]"));
    }

    public void saveLogMessages(JSONArray messages) {
        // commit writes synchronously, so the value is stored before this returns; the whole array
        // is replaced.
        mPrefs.edit().putString(LOG_MESSAGES, messages.toString()).commit();
    }

    public JSONArray getGeoFencesInside() throws JSONException {
        return new JSONArray(mPrefs.getString(GEOFENCES_INSIDE, "[]"));
    }

    public void setGeoFenceInside(long geoFenceID, boolean inside) throws JSONException {
        // Rebuilds the list without the ID, then appends it if inside, so an ID appears at most
        // once and re-entry moves it to the end: [1,3] with 1 inside gives [3,1], then 3 outside
        // gives [1].
        JSONArray kept = new JSONArray();
        JSONArray geoFences = getGeoFencesInside();
        for (int i = 0; i < geoFences.length(); i++) {
            if (geoFences.getLong(i) != geoFenceID) {
                kept.put(geoFences.getLong(i));
            }
        }
        if (inside) {
            kept.put(geoFenceID);
        }
        mPrefs.edit().putString(GEOFENCES_INSIDE, kept.toString()).commit();
    }
}
