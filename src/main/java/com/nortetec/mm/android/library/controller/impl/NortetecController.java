/*
 * Loads the fence list once, registers a proximity alert per fence, and posts fence events to a
 * fixed HTTPS endpoint. mGeoFences is filled only by the constructor and afterwards only read by
 * getGeoFences. sendEvent updates the inside set held by SharedPrefsManager on the caller's
 * thread, then runs HttpRequests.post on an AsyncTask and hands the result to the receiver on the
 * main thread. GeoFenceEvent.toJSON reads the brand code through getInstance, so events use this
 * same instance's Settings.
 */
package com.nortetec.mm.android.library.controller.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.nortetec.mm.android.library.controller.INortetecController;
import com.nortetec.mm.android.library.events.IEventResponseReceiver;
import com.nortetec.mm.android.library.events.impl.GeoFenceEntryEvent;
import com.nortetec.mm.android.library.events.impl.GeoFenceEvent;
import com.nortetec.mm.android.library.filter.IGeoFenceFilter;
import com.nortetec.mm.android.library.geofence.IGeoFence;
import com.nortetec.mm.android.library.geofence.IGeoFenceListReceiver;
import com.nortetec.mm.android.library.geofence.impl.GeoFence;
import com.nortetec.mm.android.library.receivers.ProximityAlertReceiver;
import com.nortetec.mm.android.library.utils.HttpRequests;
import com.nortetec.mm.android.library.utils.LocationHelper;
import com.nortetec.mm.android.library.utils.Logger;
import com.nortetec.mm.android.library.utils.Settings;
import com.nortetec.mm.android.library.utils.SharedPrefsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One per process. When made, it reads the known geofences from the geofences.json asset and
 * registers a proximity alert for each, which Android sends to ProximityAlertReceiver.
 */
public class NortetecController implements INortetecController {
    private static final String EVENTS_URL = "https://remoteinstaller.example/Scripts/GeoFenceEvents.php";

    /**
     * Set by the first getInstance and never cleared here; GeoFenceTest.start resets it by
     * reflection.
     */
    private static NortetecController sInstance;

    private Context mContext;
    private List<IGeoFence> mGeoFences = new ArrayList<IGeoFence>();
    private LocationHelper mLocationHelper;
    private SharedPrefsManager mSharedPrefsManager;
    private Settings mSettings;

    /**
     * synchronized, so concurrent first calls build one instance; the application context is kept
     * so no Activity or Service is held, and later calls ignore their argument.
     */
    public static synchronized NortetecController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NortetecController(context.getApplicationContext());
        }
        return sInstance;
    }

    private NortetecController(Context context) {
        mContext = context;
        mLocationHelper = new LocationHelper(context);
        mSharedPrefsManager = new SharedPrefsManager(context);
        mSettings = new Settings(context);
        // Any exception below, such as a missing asset, bad JSON or a fence without Latitude,
        // Longitude or Radius, is only logged: fences handled before it stay loaded and
        // registered, later ones are skipped.
        try (Scanner asset = new Scanner(context.getAssets().open("geofences.json"), "UTF-8")) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The \\A delimiter makes next() return the whole asset as one token; an empty asset
            // throws here, leaving no fences.
            JSONArray data = new JSONArray(asset.useDelimiter("\\A").next());
            for (int i = 0; i < data.length(); i++) {
                JSONObject geoFence = data.getJSONObject(i);
                IGeoFence gf = new GeoFence(geoFence);
                mGeoFences.add(gf);
                // FLAG_MUTABLE, so that Android can add the "entering" extra to the alert.
                Intent intent = new Intent(context, ProximityAlertReceiver.class).putExtra("GeoFenceID", gf.getID());
                // The fence ID, cast to int, is the request code, giving each fence its own
                // PendingIntent; FLAG_UPDATE_CURRENT replaces the extras when one is registered
                // again.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) gf.getID(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // Expiration -1 keeps the alert with no time limit.
                locationManager.addProximityAlert(geoFence.getDouble("Latitude"), geoFence.getDouble("Longitude"), (float) geoFence.getDouble("Radius"), -1, pendingIntent);
            }
        } catch (Exception error) {
            Logger.Error("NortetecController", error);
        }
    }

    @Override
    public void getGeoFences(IGeoFenceFilter filter, IGeoFenceListReceiver receiver) {
        List<IGeoFence> geoFences = new ArrayList<IGeoFence>();
        for (IGeoFence gf : mGeoFences) {
            if (filter.accept(gf)) {
                geoFences.add(gf);
            }
        }
        receiver.onReceive(geoFences);
    }

    @Override
    public LocationHelper getLocationHelper() {
        return mLocationHelper;
    }

    @Override
    public SharedPrefsManager getSharedPrefsManager() {
        return mSharedPrefsManager;
    }

    public Settings getSettings() {
        return mSettings;
    }

    /**
     * Records the event's fence as inside (entry) or no longer inside (exit), then POSTs the event
     * on a background task and hands the answer, or null when none came, to the receiver.
     */
    @Override
    public void sendEvent(final GeoFenceEvent event, final IEventResponseReceiver receiver) {
        try {
            // Recorded before the POST, so the set reflects the event even if the request fails;
            // any non-entry event removes the ID.
            mSharedPrefsManager.setGeoFenceInside(event.getGeoFence().getID(), event instanceof GeoFenceEntryEvent);
        } catch (Exception error) {
            Logger.Error("NortetecController_sendEvent", error);
        }
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                // Runs off the main thread; any exception, a failed connection included, becomes a
                // null answer.
                try {
                    return HttpRequests.post(EVENTS_URL, event.toJSON().toString(), mContext);
                } catch (Exception error) {
                    Logger.Error("NortetecController_sendEvent", error);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                if (receiver != null) {
                    receiver.onReceive(response);
                }
            }
        }.execute();
    }
}
