package com.nortetec.mm.android.library;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.nortetec.mm.android.library.services.impl.ProximityAlertService;
import com.nortetec.mm.android.library.services.impl.UploadLogsService;
import com.nortetec.mm.android.library.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the library in its host, Robolectric, playing the app's and the device's part, and prints
 * what the log server stand-in received. Not a test: `mvn -q test -Dtest=Example` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The server stand-in, then NortetecController.getInstance(app) as an embedding app does.
        LogServer server = GeoFenceTest.start(app);
        try {
            // Into the Warehouse fence (ID 3) and out of it again, with the alert Android fires.
            GeoFenceTest.moveTo(app, 41.1780, -8.5980, 10);
            Robolectric.buildService(ProximityAlertService.class, GeoFenceTest.fireAlert(app, 3, true)).create().startCommand(0, 1);
            GeoFenceTest.moveTo(app, 41.1900, -8.5980, 10);
            Robolectric.buildService(ProximityAlertService.class, GeoFenceTest.fireAlert(app, 3, false)).create().startCommand(0, 1);

            for (int i = 1; i <= 51; i++) {
                Logger.Debug("Example message " + i, app);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Robolectric.buildService(UploadLogsService.class, GeoFenceTest.nextStarted(app, UploadLogsService.class)).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("== What the log server stand-in received ==");
            for (JSONObject event : server.received(LogServer.EVENTS)) {
                System.out.println("event: " + event);
            }
            for (JSONObject logs : server.received(LogServer.UPLOAD_LOGS)) {
                JSONArray messages = new JSONArray(logs.getString("LogMessages"));
                System.out.println("logs: " + messages.length() + " messages from device " + logs.getString("DeviceID")
                        + " of brand " + logs.getString("BrandCode") + ", the last: " + messages.getString(messages.length() - 1));
            }
        } finally {
            server.stop();
        }
    }
}
