/*
 * Confirms geofence entry and exit alerts before reporting them, using the cached location, live
 * location updates and wifi scans. Each start intent's geofence ID is looked up through the
 * controller, and the "entering" extra routes the result to handleEntry or handleExit. Unresolved
 * geofences wait in the entry or exit list while an inside or outside location listener watches
 * for a definite answer; for exits, a wifi scan receiver may watch too. An entry or exit event is
 * sent once a geofence is confirmed. The service stops itself when both lists are empty, and
 * onDestroy releases whatever the registration flags record.
 */
package com.nortetec.mm.android.library.services.impl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;

import com.nortetec.mm.android.library.controller.INortetecController;
import com.nortetec.mm.android.library.controller.impl.NortetecController;
import com.nortetec.mm.android.library.events.impl.GeoFenceEntryEvent;
import com.nortetec.mm.android.library.events.impl.GeoFenceExitEvent;
import com.nortetec.mm.android.library.filter.impl.GeoFenceIDFilter;
import com.nortetec.mm.android.library.geofence.IGeoFence;
import com.nortetec.mm.android.library.geofence.IGeoFenceListReceiver;
import com.nortetec.mm.android.library.services.IProximityAlertService;
import com.nortetec.mm.android.library.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class ProximityAlertService extends Service implements IProximityAlertService {

    private static final String MSG_RM_LOC_UPDATES = "removing location updates";

    /**
     * This is set in onStartCommand, and every handler below uses it, so they all rely on a start
     * command having run first.
     */
    private INortetecController mController;

    /**
     * Entry alerts awaiting confirmation. A geofence leaves this list when it is confirmed inside
     * (an event is sent) or outside (it is dropped silently). handleEntry, checkScanResults and
     * InsideLocationListener all read and change it.
     */
    private List<IGeoFence> mEntryGeoFenceList = new ArrayList<IGeoFence>();
    /**
     * Exit alerts awaiting confirmation, filled by handleExit and drained by
     * OutsideLocationListener.
     */
    private List<IGeoFence> mExitGeoFenceList = new ArrayList<IGeoFence>();
    /**
     * Networks from the latest wifi scan, replaced wholesale by checkScanResults. An empty list
     * means no scan has arrived yet, and the exit logic treats that as unknown rather than as not
     * visible.
     */
    private List<String> mLastSSIDs = new ArrayList<String>();
    private List<String> mLastBSSIDs = new ArrayList<String>();

    private WifiManager mWifiManager;
    private LocationManager mLocationManager;
    private InsideLocationListener mInsideLocationListener;
    private OutsideLocationListener mOutsideLocationListener;
    /**
     * These flags mirror what is actually registered. They stop handlers from requesting the same
     * provider twice, and onDestroy only releases what they mark.
     */
    private boolean mWifiScanReceiverRegistered = false;
    private boolean mInsideNetworkListenerRegistered = false;
    private boolean mInsideGPSListenerRegistered = false;
    private boolean mOutsideNetworkListenerRegistered = false;
    private boolean mOutsideGPSListenerRegistered = false;
    /**
     * Whether wifi was on when the service started with nothing pending. onDestroy turns wifi off
     * only when this is false.
     */
    private boolean mWifiOnWhenStarted = false;

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.Debug("ProximityAlertService_onStartCommand. Service instance: " + this.toString());
        try {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

            // Record Wifi state if there was nothing on the List before by chance.
            if (mEntryGeoFenceList.isEmpty() && mExitGeoFenceList.isEmpty()) {
                // This is sampled only when both lists are empty. A later start while wifi is on
                // because handleExit enabled it therefore does not count as wifi having been on
                // already.
                mWifiOnWhenStarted = mWifiManager.isWifiEnabled();
            }
            mController = NortetecController.getInstance(getApplicationContext());
            // The ID defaults to -1 when the extra is missing. The answer arrives in
            // ProximityAlertGeoFenceListReceiver, which keeps this intent so it can read the
            // entering flag.
            mController.getGeoFences(new GeoFenceIDFilter(intent.getLongExtra("GeoFenceID", -1)), new ProximityAlertGeoFenceListReceiver(intent));
        } catch (Exception error) {
            Logger.Error("ProximityAlertService_onStartCommand", error);
        }

        // With START_REDELIVER_INTENT the system restarts a killed service with the alerts that
        // it was still handling.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        String methodName = "ProximityAlertService_onDestroy";
        try {
            // Stop looking for wifi networks
            Logger.Debug(methodName, this);
            // Android's unregisterReceiver throws for a receiver that was never registered, so the
            // flag gates the call.
            if (this.mWifiScanReceiverRegistered) {
                unregisterReceiver(mWifiScanReceiver);
            }

            // Stop listening for location changes
            if (this.mInsideNetworkListenerRegistered || this.mInsideGPSListenerRegistered) {
                Logger.Debug(methodName + ": " + MSG_RM_LOC_UPDATES);
                mLocationManager.removeUpdates(mInsideLocationListener);
            }
            if (this.mOutsideNetworkListenerRegistered || this.mOutsideGPSListenerRegistered) {
                Logger.Debug(methodName + ": " + MSG_RM_LOC_UPDATES);
                mLocationManager.removeUpdates(mOutsideLocationListener);
            }

            // Turn off Wifi if it wasn't on when we started
            if (!mWifiOnWhenStarted) {
                mWifiManager.setWifiEnabled(false);
            }
        } catch (Exception error) {
            Logger.Error("ProximityAlertService_onDestroy", error);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; start intents alone drive the service.
        return null;
    }

    /**
     * Callback for the geofence lookup. It branches on the entering extra of the intent that
     * started this lookup.
     */
    private class ProximityAlertGeoFenceListReceiver implements IGeoFenceListReceiver {
        private Intent mIntent;

        public ProximityAlertGeoFenceListReceiver(Intent i) {
            mIntent = i;
        }

        @Override
        public void onReceive(List<IGeoFence> geoFences) {
            Logger.Debug("Received proximity alert", getApplicationContext());

            if (mIntent.getBooleanExtra("entering", false)) {
                // Only the first geofence of the result is used, because the lookup filters on the
                // single ID taken from the intent.
                handleEntry(geoFences.get(0));
            } else {
                handleExit(geoFences.get(0));
            }
        }
    }

    /**
     * Handles an entry alert in stages. Duplicates are ignored, meaning geofences already stored
     * as inside or already pending. Next, the best cached location is tested. Only when that test
     * gives no answer are location updates started. Inside and outside are tested separately, so a
     * location in neither state is the case that starts the listener.
     */
    @Override
    public void handleEntry(IGeoFence gf) {
        try {
            boolean previouslyInsideGeoFence = alreadyInGeoFence(gf);
            if (!(this.mEntryGeoFenceList.contains(gf)) && !previouslyInsideGeoFence) {
                Logger.Debug("HandleEntry - " + gf.getName() + ": didn't find GeoFence in list, so let's start monitoring", this);
                this.mEntryGeoFenceList.add(gf);

                // A cached location clearly outside means the alert came early, so the pending
                // entry is dropped without an event, which may stop the service.
                if (gf.getGeoShape().isLocationOutside(mController.getLocationHelper().getBestAccurateCachedLocation())) {
                    Logger.Debug("Is Outside " + gf.getName() + "! Escaped!! NOT Start GPS yet", this);
                    removeGeoFenceFromEntryList(gf);
                } else if (gf.getGeoShape().isLocationInside(mController.getLocationHelper().getBestAccurateCachedLocation())) {
                    // Confirmed inside, so the event is sent at once and no location updates are
                    // needed.
                    mController.sendEvent(new GeoFenceEntryEvent(getApplicationContext(), gf), null);
                    removeGeoFenceFromEntryList(gf);
                } else {
                    if (this.mInsideLocationListener == null) {
                        mInsideLocationListener = new InsideLocationListener();
                    }
                    // GPS is tried first. Network is requested when GPS is disabled or the GPS
                    // listener is already registered. Updates arrive at most every 10000 ms and
                    // after 10 m of movement. If neither branch applies, the geofence stays
                    // pending with no new listener.
                    if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !this.mInsideGPSListenerRegistered) {
                        this.mInsideGPSListenerRegistered = true;
                        Logger.Debug("ProximityAlertService_handleEntry: requesting location updates (gps) since gps is enabled.", this);
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, mInsideLocationListener);
                    } else if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !this.mInsideNetworkListenerRegistered) {
                        this.mInsideNetworkListenerRegistered = true;
                        Logger.Debug("ProximityAlertService_handleEntry: requesting location updates (network) since gps is not enabled.", this);
                        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, mInsideLocationListener);
                    }
                }
            } else if (previouslyInsideGeoFence){
                Logger.Debug("Already inside geoFence " + gf.getName() + " so ignore this proximityAlert", this);
                removeGeoFenceFromEntryList(gf);
            } else {
                Logger.Debug("HandleEntry: GeoFence " + gf.getName() + " already in list, so ignore", this);
            }
        } catch (Exception error) {
            Logger.Error("handleEntry", error);
        }
    }

    /**
     * Only geofences stored as inside can be exited. For any other geofence, the else branch
     * removes it from the entry list, not the exit list, and that removal may stop the service.
     */
    @Override
    public void handleExit(IGeoFence gf) {
        try {
            boolean previouslyInsideGeoFence = alreadyInGeoFence(gf);
            if (previouslyInsideGeoFence) {
                if (!mExitGeoFenceList.contains(gf)) {
                    Logger.Debug("handleExit - " + gf.getName() + ": Was inside GeoFence confirmed. Proceed with exit.", this);
                    mExitGeoFenceList.add(gf);

                    // For a geofence with an SSID or BSSID, wifi is switched on (unless it was on
                    // at start) and the scan receiver is registered, so network visibility can
                    // confirm or veto the exit.
                    if (geoFenceHasWifiInfo(gf)) {
                        if (!mWifiOnWhenStarted) {
                            mWifiManager.setWifiEnabled(true);
                        }
                        if (!this.mWifiScanReceiverRegistered) {
                            registerWifiScanReceiver();
                        }
                    }

                    if (gf.getGeoShape().isLocationInside(mController.getLocationHelper().getBestAccurateCachedLocation())) {
                        Logger.Debug("Is Inside " + gf.getName() + "! Turned around! NOT Start GPS yet.", this);
                        removeGeoFenceFromExitList(gf);
                    } else if ((gf.getGeoShape().isLocationOutside(mController.getLocationHelper().getBestAccurateCachedLocation())) &&
                        ((!geoFenceHasWifiInfo(gf)) || (!mLastSSIDs.isEmpty() && !geoFenceWifiInfoVisible(gf)))) {
                        Logger.Debug("Is fully outside on first attempt! mLastSSIDs.size=" + mLastSSIDs.size(), this);
                        mController.sendEvent(new GeoFenceExitEvent(getApplicationContext(), gf), null);
                        removeGeoFenceFromExitList(gf);
                    } else {
                        Logger.Debug("Not fully outside " + gf.getName() + ", so subscribe to location updates", this);

                        // Same provider choice, interval and distance as the inside listener, but
                        // with a separate listener and separate flags, so entry and exit
                        // monitoring start and stop independently.
                        if (this.mOutsideLocationListener == null) {
                            this.mOutsideLocationListener = new OutsideLocationListener();
                        }
                        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !this.mOutsideGPSListenerRegistered) {
                            this.mOutsideGPSListenerRegistered = true;
                            Logger.Debug("ProximityAlertService_handleExit: requesting location updates (gps) for OUTSIDE", this);
                            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, mOutsideLocationListener);
                        } else if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !this.mOutsideNetworkListenerRegistered) {
                            this.mOutsideNetworkListenerRegistered = true;
                            Logger.Debug("ProximityAlertService_handleExit: requesting location updates (network) for OUTSIDE", this);
                            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, mOutsideLocationListener);
                        }
                    }
                } else {
                    Logger.Debug("GeoFence already in Exit list. Ignore this proximity Alert", this);
                }
            } else {
                Logger.Debug("Not previously inside GeoFence " + gf.getName() + " so remove it from list", this);
                removeGeoFenceFromEntryList(gf);
            }
        } catch (Exception error) {
            Logger.Error("handleExit", error);
        }
    }

    /**
     * Scans the stored inside-geofence IDs linearly for gf's ID. Any error reading the preferences
     * is logged and yields false, so a failure counts as not inside.
     */
    private boolean alreadyInGeoFence(IGeoFence gf) {
        boolean result = false;
        try {
            JSONArray geoFencePrefs = mController.getSharedPrefsManager().getGeoFencesInside();
            for (int i = 0; i < geoFencePrefs.length(); i++) {
                if (geoFencePrefs.getLong(i) == gf.getID()) {
                    result = true;
                    break;
                }
            }
        } catch (Exception error) {
            Logger.Error("", error);
        }
        return result;
    }

    /**
     * Both remove helpers stop the service as soon as neither list has pending geofences. The
     * check runs even when the geofence was not in the list.
     */
    private void removeGeoFenceFromEntryList (IGeoFence geoFenceToRemove) {
        try {
            this.mEntryGeoFenceList.remove(geoFenceToRemove);
            if ((this.mEntryGeoFenceList.isEmpty()) && (this.mExitGeoFenceList.isEmpty())) {
                stopSelf();
            }
        } catch (Exception error) {
            Logger.Error("removeGeoFenceFromList", error);
        }
    }

    private void removeGeoFenceFromExitList (IGeoFence geoFenceToRemove) {
        try {
            this.mExitGeoFenceList.remove(geoFenceToRemove);
            if ((this.mEntryGeoFenceList.isEmpty()) && (this.mExitGeoFenceList.isEmpty())) {
                stopSelf();
            }
        } catch (Exception error) {
            Logger.Error("removeGeoFenceFromList", error);
        }
    }

    /**
     * The flag is set only after registerReceiver returns, so a failed registration leaves
     * onDestroy from unregistering.
     */
    @Override
    public void registerWifiScanReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            registerReceiver(this.mWifiScanReceiver, intentFilter);
            this.mWifiScanReceiverRegistered = true;
        } catch (Exception error) {
            Logger.Error("registerWifiScanReceiver", error);
        }
    }

    /**
     * Rebuilds the visible SSID and BSSID lists from a scan. It then sends an entry event for each
     * pending entry geofence whose SSID or BSSID appears. Exits are not resolved here; handleExit
     * and OutsideLocationListener read the refreshed lists later.
     */
    private void checkScanResults(Iterator<ScanResult> results, Context context) {
        try {
            //clear our ssid list
            mLastSSIDs = new ArrayList<String>();
            mLastBSSIDs = new ArrayList<String>();

            //Cycle thru. Get list of visible networks
            while (results.hasNext()) {
                ScanResult result = results.next();
                mLastSSIDs.add(result.SSID);
                mLastBSSIDs.add(result.BSSID);
            }
            // Use that list to see if any entry geoFences are visible
            for (int i = 0; i < mEntryGeoFenceList.size(); i++) {
                IGeoFence gf = mEntryGeoFenceList.get(i);
                if (mLastSSIDs.contains(gf.getSSID()) || mLastBSSIDs.contains(gf.getBSSID())) {
                    Logger.Debug("Found SSID or BSSID!!", this);
                    mController.sendEvent(new GeoFenceEntryEvent(context.getApplicationContext(), gf), null);
                    removeGeoFenceFromEntryList(gf);
                    i--; // Decrement counter since it's removed so we don't skip the next record.
                }
            }

            // This covers a scan that matched nothing while both lists were already empty, a case
            // where no remove helper ran.
            if ((this.mEntryGeoFenceList.isEmpty()) && (this.mExitGeoFenceList.isEmpty())) {
                Logger.Debug("Both Lists are empty so stopping service", getApplicationContext());
                stopSelf();
            }
        } catch (Exception error) {
            Logger.Error("checkScanResults", error);
        }
    }

    /**
     * A geofence has wifi info when its SSID or BSSID is non-empty. A null value throws inside the
     * try, and the result stays false.
     */
    private boolean geoFenceHasWifiInfo (IGeoFence gf) {
        boolean result = false;
        try {
            Logger.Debug("SSID: " + gf.getSSID() + " BSSID: " + gf.getBSSID() + " Name: " + gf.getName(), this);
            result = ((gf.getSSID().length() != 0) || (gf.getBSSID().length() != 0));
            Logger.Debug("geoFenceHasWifiInfo: " + result, this);
        } catch (Exception error) {
            Logger.Error("geoFenceHasWifiInfo", error);
        }
        return result;
    }

    /**
     * True when the last scan contained the SSID or the BSSID. Before any scan both lists are
     * empty, so the result is false.
     */
    private boolean geoFenceWifiInfoVisible (IGeoFence gf) {
        boolean result = false;
        try {
            result = ((mLastSSIDs.contains(gf.getSSID())) || (mLastBSSIDs.contains(gf.getBSSID())));
            Logger.Debug("geoFenceWifiInfoVisible: " + result, this);
        } catch (Exception error) {
            Logger.Error("geoFenceWifiInfoVisible", error);
        }
        return result;
    }

    /**
     * Receives scan-completion broadcasts once registerWifiScanReceiver runs. It reads results
     * from WifiManager, not from the intent, and skips the check when getScanResults returns null.
     */
    private BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent intent) {
            try {
                Logger.Debug("Got wifi scan results", ProximityAlertService.this);
                List<ScanResult> scanResults = mWifiManager.getScanResults();
                if (scanResults != null) {
                    Iterator<ScanResult> results = scanResults.iterator();
                    checkScanResults(results, c);
                }
            } catch (Exception error) {
                Logger.Error("wifiScanReceiver_onReceive", error);
            }
        }
    };

    /**
     * Resolves pending entries on each fix: inside sends an event, outside drops the geofence
     * silently, and neither keeps it waiting. When the list empties, the listener unregisters
     * itself, clears both inside flags, and stops the service only if no exits are pending.
     */
    private class InsideLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            Logger.Debug("InsideLocationListener.onLocationChanged: " + loc.getLatitude() + ", " + loc.getLongitude() + ", " + loc.getAccuracy());
            String methodName = "InsideLocationListener_onLocationChanged";
            try {
                Logger.Debug(methodName, ProximityAlertService.this);
                for (int i = 0; i < mEntryGeoFenceList.size(); i++) {
                    IGeoFence gf = mEntryGeoFenceList.get(i);
                    if (gf.getGeoShape().isLocationInside(loc)) {
                        Logger.Debug("Is Inside " + gf.getName() + "!", ProximityAlertService.this);
                        mController.sendEvent(new GeoFenceEntryEvent(getApplicationContext(), gf), null);
                        // The geofence is removed directly rather than through
                        // removeGeoFenceFromEntryList, so unregistering and stopping are decided
                        // once, after the loop. The i-- keeps the next geofence from being
                        // skipped.
                        mEntryGeoFenceList.remove(i);
                        i--;
                    } else if (gf.getGeoShape().isLocationOutside(loc)) {
                        Logger.Debug("Is Outside " + gf.getName() + "! Escaped!!", ProximityAlertService.this);
                        mEntryGeoFenceList.remove(i);
                        i--;
                    }
                }
                if (mEntryGeoFenceList.isEmpty()) {
                    Logger.Debug("InsideLocationListener - List is empty so removing updates and stopping service", ProximityAlertService.this);
                    Logger.Debug(methodName + ": " + MSG_RM_LOC_UPDATES);
                    mLocationManager.removeUpdates(this);
                    mInsideNetworkListenerRegistered = false;
                    mInsideGPSListenerRegistered = false;

                    if (mExitGeoFenceList.isEmpty()) {
                        stopSelf();
                    }
                } else {
                    Logger.Debug("InsideLocationListener - List isn't empty so keep checking location updates", ProximityAlertService.this);
                }
            } catch (Exception error) {
                Logger.Error("InsideLocationListener", error);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            String methodName = "InsideLocationListener_onProviderDisabled";
            Logger.Debug(methodName + ": " + MSG_RM_LOC_UPDATES);
            // This removes this listener from every provider, so the one still registered, if any,
            // is requested again.
            mLocationManager.removeUpdates(this);
            // Only the disabled provider's flag is cleared. Example: with both flags true and
            // "gps" disabled, only the network flag stays true, so only network updates are
            // requested again.
            mInsideGPSListenerRegistered &= !LocationManager.GPS_PROVIDER.equals(provider);
            mInsideNetworkListenerRegistered &= !LocationManager.NETWORK_PROVIDER.equals(provider);
            if (mInsideGPSListenerRegistered) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
            }
            if (mInsideNetworkListenerRegistered) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, this);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }

    /**
     * Resolves pending exits on each fix. For geofences with wifi info, wifi visibility takes
     * precedence over location.
     */
    private class OutsideLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            Logger.Debug("OutsideLocationListener.onLocationChanged: " + loc.getLatitude() + ", " + loc.getLongitude() + ", " + loc.getAccuracy());
            String methodName = "OutsideLocationListener_onLocationChanged";
            try {
                Logger.Debug(methodName, getApplicationContext());

                for (int i = 0; i < mExitGeoFenceList.size(); i++) {
                    IGeoFence gf = mExitGeoFenceList.get(i);

                    // A geofence with wifi info skips the location test while no scan has arrived
                    // or its network is still visible. If the network is visible, it leaves the
                    // exit list without an event, since it is treated as still inside. Example:
                    // wifi geofence with no scan yet stays pending; after a scan without its
                    // network, it falls through to the outside test.
                    if ((geoFenceHasWifiInfo(gf)) &&
                            ((mLastSSIDs.isEmpty()) || (geoFenceWifiInfoVisible(gf)))) {

                        if ((geoFenceHasWifiInfo(gf)) && (geoFenceWifiInfoVisible(gf))) {
                            Logger.Debug("GeoFence Wifi Info still visible, so removing it from the Exit list.", ProximityAlertService.this);
                            mExitGeoFenceList.remove(i);
                            i--;
                        }
                    } else if (gf.getGeoShape().isLocationOutside(loc)) {
                        Logger.Debug("Is Outside " + gf.getName() + "!", ProximityAlertService.this);
                        mController.sendEvent(new GeoFenceExitEvent(getApplicationContext(), gf), null);
                        mExitGeoFenceList.remove(i);
                        i--;
                    } else if (gf.getGeoShape().isLocationInside(loc)) {
                        Logger.Debug("Is Inside " + gf.getName() + "! Turned around!", ProximityAlertService.this);
                        mExitGeoFenceList.remove(i);
                        i--;
                    }
                }

                // Mirrors the inside listener: both outside flags are cleared, and the service
                // stops only if no entry is pending either.
                if (mExitGeoFenceList.isEmpty()) {
                    Logger.Debug("OutsideLocationListener - List is empty so removing updates and stopping service", ProximityAlertService.this);
                    Logger.Debug(methodName + ": " + MSG_RM_LOC_UPDATES);
                    mLocationManager.removeUpdates(this);
                    mOutsideNetworkListenerRegistered = false;
                    mOutsideGPSListenerRegistered = false;
                    if (mEntryGeoFenceList.isEmpty()) {
                        stopSelf();
                    }
                } else {
                    Logger.Debug("OutsideLocationListener - List isn't empty so keep checking location updates", ProximityAlertService.this);
                }
            } catch (Exception error) {
                Logger.Error("OutsideLocationListener", error);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            String methodName = "OutsideLocationListener_onProviderDisabled";
            Logger.Debug(methodName + ": " + MSG_RM_LOC_UPDATES);
            // This removes this listener from every provider, so the one still registered, if any,
            // is requested again.
            mLocationManager.removeUpdates(this);
            mOutsideGPSListenerRegistered &= !LocationManager.GPS_PROVIDER.equals(provider);
            mOutsideNetworkListenerRegistered &= !LocationManager.NETWORK_PROVIDER.equals(provider);
            if (mOutsideGPSListenerRegistered) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
            }
            if (mOutsideNetworkListenerRegistered) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, this);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
