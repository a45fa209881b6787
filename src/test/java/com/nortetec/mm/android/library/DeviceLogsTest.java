/*
 * Robolectric tests of the device-log path: Logger.Debug with a context buffers messages until a
 * batch is handed to UploadLogsService, which posts it and retries after a failure. Each test
 * starts from a fresh controller and a new LogServer through GeoFenceTest.start, and stops the
 * server afterwards.
 */
package com.nortetec.mm.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.nortetec.mm.android.library.controller.impl.NortetecController;
import com.nortetec.mm.android.library.services.impl.UploadLogsService;
import com.nortetec.mm.android.library.utils.Logger;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DeviceLogsTest {
    private Application app = RuntimeEnvironment.getApplication();
    private LogServer server;

    @Before
    public void setUp() throws Exception {
        server = GeoFenceTest.start(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void the51stLoggedMessageUploadsTheBatch() throws Exception {
        for (int i = 1; i <= 50; i++) {
            Logger.Debug("message " + i, app);
        }
        // Idling delivers the 50 broadcasts; no service has started, so 50 messages stay below the
        // upload threshold.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        Logger.Debug("message 51", app);
        shadowOf(Looper.getMainLooper()).idle();
        // The 51st message triggers the start, and the Logs extra holds all 51 in logging order.
        Intent started = shadowOf(app).getNextStartedService();
        JSONArray logs = new JSONArray(started.getStringExtra("Logs"));
        assertEquals(51, logs.length());
        assertEquals("message 51", logs.getString(50));
        // Only the receiver's own note of the upload is buffered after the batch.
        JSONArray buffer = NortetecController.getInstance(app).getSharedPrefsManager().getLogMessages();
        assertEquals("[\"Starting Service to send device logs\"]", buffer.toString());

        // Robolectric only records startService calls, so the test runs the service itself; the
        // upload must carry the same array, the brand code and a device ID, after which the
        // service stops itself.
        ServiceController<UploadLogsService> service = Robolectric.buildService(UploadLogsService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> uploads = server.received(LogServer.UPLOAD_LOGS);
        assertEquals(1, uploads.size());
        assertEquals(logs.toString(), uploads.get(0).getString("LogMessages"));
        assertEquals("NORTETEC", uploads.get(0).getString("BrandCode"));
        assertFalse(uploads.get(0).getString("DeviceID").isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aFailedUploadIsSentAgainAfterADelay() throws Exception {
        // The first answer is an HTTP 500, so the service must keep running rather than stop.
        server.answerNext(500);
        Intent intent = new Intent(app, UploadLogsService.class).putExtra("Logs", "[\"one\",\"two\"]");
        ServiceController<UploadLogsService> service = Robolectric.buildService(UploadLogsService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> uploads = server.received(LogServer.UPLOAD_LOGS);
        assertEquals(1, uploads.size());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // The next try finds no server, and the one after that is answered.
        server.stop();
        // Each idleFor advances the looper clock one minute, so a retry must fall within each
        // minute; with the server stopped, the first retry cannot connect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Reassigning the field makes tearDown stop this server; its list starts empty, so its
        // single entry is the later retry.
        server = new LogServer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        List<JSONObject> resent = server.received(LogServer.UPLOAD_LOGS);
        assertEquals(1, resent.size());
        // The resent body must match the first attempt's exactly.
        assertEquals(uploads.get(0).toString(), resent.get(0).toString());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
