/*
 * Robolectric tests of fence entry and exit that play the device's part: they simulate fixes, wifi
 * scans and the proximity alerts the controller registered, run ProximityAlertService, then check
 * the events LogServer received and the inside set in preferences. The static helpers are also
 * used by DeviceLogsTest and Example. Worked fixes follow GeoCircle's rule: inside when distance
 * plus accuracy is at most the radius, outside when distance minus accuracy exceeds it.
 */
package com.nortetec.mm.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.nortetec.mm.android.library.controller.impl.NortetecController;
import com.nortetec.mm.android.library.receivers.ProximityAlertReceiver;
import com.nortetec.mm.android.library.services.impl.ProximityAlertService;
import com.nortetec.mm.android.library.utils.SharedPrefsManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class GeoFenceTest {
    // The fences in geofences.json: Office and Lab have wifi, Warehouse (radius 200 m) has none.
    private static final long OFFICE = 1, LAB = 2, WAREHOUSE = 3;

    private Application app = RuntimeEnvironment.getApplication();
    private WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private LogServer server;
    private SharedPrefsManager prefs;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        server = start(app);
        prefs = NortetecController.getInstance(app).getSharedPrefsManager();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the server stand-in, then the controller as an embedding app does. */
    static LogServer start(Application app) throws Exception {
        // Clearing sInstance makes getInstance build a new controller for this test's Application,
        // reloading geofences.json and registering alerts with this test's LocationManager instead
        // of reusing an earlier test's instance.
        Field instance = NortetecController.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // AsyncTask work then runs inline inside execute, so sendEvent's POST has reached the
        // server when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LogServer server = new LogServer();
        NortetecController.getInstance(app);
        return server;
    }

    /**
     * Plays Android's part: fires the proximity alert that the controller registered for a fence,
     * and returns the intent that ProximityAlertReceiver starts the service with.
     */
    static Intent fireAlert(Application app, long id, boolean entering) throws Exception {
        // Request code and component match the constructor's registration and extras play no part
        // in matching, so FLAG_NO_CREATE yields that PendingIntent, or null for an ID never
        // registered.
        PendingIntent alert = PendingIntent.getBroadcast(app, (int) id, new Intent(app, ProximityAlertReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // The fill-in intent adds KEY_PROXIMITY_ENTERING as Android does, which the registered
        // intent accepts because it is mutable.
        alert.send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));
        shadowOf(Looper.getMainLooper()).idle();
        return nextStarted(app, ProximityAlertService.class);
    }

    /** The next intent that started a service of this class, past the others started before it. */
    static Intent nextStarted(Application app, Class<?> service) {
        Intent started;
        // Pops recorded starts in order and drops those of other services, such as an
        // UploadLogsService start caused by logging; a matching start must have been recorded.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(service.getName()));
        return started;
    }

    /** Moves the simulated device, as a gps fix with an accuracy in metres. */
    static void moveTo(Application app, double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // simulateLocation sets the gps provider's last known fix, read by
        // getBestAccurateCachedLocation, and notifies listeners; idling delivers those updates.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceController<ProximityAlertService> alert(long id, boolean entering) throws Exception {
        return Robolectric.buildService(ProximityAlertService.class, fireAlert(app, id, entering)).create().startCommand(0, 1);
    }

    private void scan(String ssid, String bssid) {
        // One visible network; the broadcast tells scan listeners that results are ready.
        shadowOf(wifiManager).setScanResults(Arrays.asList(ShadowScanResult.newInstance(ssid, bssid, "", -50, 2412)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertEvent(String type, long id, JSONObject event) throws Exception {
        assertEquals(type, event.getString("EventType"));
        assertEquals(id, event.getLong("GeoFenceID"));
        assertEquals("NORTETEC", event.getString("BrandCode"));
        assertFalse(event.getString("DeviceID").isEmpty());
    }

    @Test
    public void entryConfirmedByCachedFixIsSentAndRecorded() throws Exception {
        // 41.1780 is the Warehouse centre, as 41.17845 lies 50 m from it: 0 + 10 ≤ 200, so the
        // last known fix confirms the entry at once and the set becomes [3].
        moveTo(app, 41.1780, -8.5980, 10);
        ServiceController<ProximityAlertService> service = alert(WAREHOUSE, true);

        List<JSONObject> events = server.received(LogServer.EVENTS);
        assertEquals(1, events.size());
        assertEvent("GeoFenceEntryEvent", WAREHOUSE, events.get(0));
        assertEquals("[3]", prefs.getGeoFencesInside().toString());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void exitConfirmedByCachedFixIsSentAndFenceForgotten() throws Exception {
        // Seeded as inside, since an exit for a fence not inside is ignored.
        prefs.setGeoFenceInside(WAREHOUSE, true);
        // 0.012° north, about 1330 m away: 1330 − 10 > 200, so outside.
        moveTo(app, 41.1900, -8.5980, 10);
        ServiceController<ProximityAlertService> service = alert(WAREHOUSE, false);

        List<JSONObject> events = server.received(LogServer.EVENTS);
        assertEquals(1, events.size());
        assertEvent("GeoFenceExitEvent", WAREHOUSE, events.get(0));
        assertEquals("[]", prefs.getGeoFencesInside().toString());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void entryUnsettledByCachedFixIsSettledByLiveUpdate() throws Exception {
        // 50 m from the centre, give or take 300 m: neither inside nor outside.
        moveTo(app, 41.17845, -8.5980, 300);
        // 50 + 300 = 350 > 200 is not inside and 50 − 300 = −250 ≤ 200 is not outside, so nothing
        // is sent and the service keeps running.
        ServiceController<ProximityAlertService> service = alert(WAREHOUSE, true);
        assertTrue(server.received(LogServer.EVENTS).isEmpty());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // The live 10 m fix at the centre gives 10 ≤ 200 and settles the entry.
        moveTo(app, 41.1780, -8.5980, 10);
        assertEvent("GeoFenceEntryEvent", WAREHOUSE, server.received(LogServer.EVENTS).get(0));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void entryConfirmedByWifiScanWhileScansAreWatched() throws Exception {
        // Scans are watched while the exit from the Office is pending; no fix settles either.
        prefs.setGeoFenceInside(OFFICE, true);
        // The Office exit stays pending while a Lab entry joins the same service as startId 2; no
        // fix is simulated here, so neither settles by location.
        ServiceController<ProximityAlertService> service = alert(OFFICE, false);
        service.withIntent(fireAlert(app, LAB, true)).startCommand(0, 2);

        // The Lab network confirms only the Lab entry; the unconfirmed Office exit leaves 1 in the
        // set and 2 is appended, giving [1,2].
        scan("NortetecLab", "00:11:22:33:44:66");
        List<JSONObject> events = server.received(LogServer.EVENTS);
        assertEquals(1, events.size());
        assertEvent("GeoFenceEntryEvent", LAB, events.get(0));
        assertEquals("[1,2]", prefs.getGeoFencesInside().toString());
    }

    @Test
    public void exitAlertForFenceNotInsideIsIgnored() throws Exception {
        // Clearly outside, but with an empty inside set the exit is dropped and the service stops.
        moveTo(app, 41.1900, -8.5980, 10);
        ServiceController<ProximityAlertService> service = alert(WAREHOUSE, false);

        assertTrue(server.received(LogServer.EVENTS).isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void visibleNetworkCancelsExitAndWifiIsSwitchedBackOff() throws Exception {
        // Wifi starts off so the test shows the pending exit switching it on to scan and
        // destroying the service switching it back off.
        wifiManager.setWifiEnabled(false);
        prefs.setGeoFenceInside(OFFICE, true);
        ServiceController<ProximityAlertService> service = alert(OFFICE, false);
        assertTrue(wifiManager.isWifiEnabled());

        // Seeing the Office network cancels the exit, so the fix that follows sends nothing and
        // the Office stays inside.
        scan("NortetecOffice", "00:11:22:33:44:55");
        moveTo(app, 41.1700, -8.6291, 10);
        assertTrue(server.received(LogServer.EVENTS).isEmpty());
        assertEquals("[1]", prefs.getGeoFencesInside().toString());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        service.destroy();
        assertFalse(wifiManager.isWifiEnabled());
    }

    @Test
    public void disablingOneProviderKeepsUpdatesFromTheOther() throws Exception {
        // Between the Office and the Lab, give or take 300 m: the Office takes gps, the Lab network.
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        moveTo(app, 41.1590, -8.6291, 300);
        ServiceController<ProximityAlertService> service = alert(OFFICE, true);
        service.withIntent(fireAlert(app, LAB, true)).startCommand(0, 2);

        // Dropping the network provider must not stop location updates: the next 10 m gps fix
        // still reaches the service, confirms the Lab entry as the only event and lets the service
        // stop.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        moveTo(app, 41.1600, -8.6291, 10);
        List<JSONObject> events = server.received(LogServer.EVENTS);
        assertEquals(1, events.size());
        assertEvent("GeoFenceEntryEvent", LAB, events.get(0));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
