/*
 * Robolectric tests of what follows a fix that reaches LocationUpdatesBroadcastReceiver. The fix
 * is saved with a geocoded address and is optionally shown in a notification. When a company is
 * set, LocationWorker posts it through WorkManager to the company's prodBaseUrl with the saved
 * bearer token. A JDK HttpServer on a free local port acts as that backend and records each
 * request, and a Geocoder shadow gives every fix one fixed address. Each test gets fresh
 * WorkManager singletons and the seeded preferences.
 */
package com.example.workflowsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.example.workflowsapp.worker.LocationWorker;
import com.google.android.gms.location.LocationResult;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationUploadTest.ShadowGeocoderWithAddress.class)
public class LocationUploadTest {
    /**
     * Robolectric's Geocoder with an address for every fix.
     */
    @Implements(Geocoder.class)
    public static class ShadowGeocoderWithAddress {
        /**
         * Ignores the coordinates and maxResults and always returns one address with one line.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "MG Road, Bengaluru");
            return List.of(address);
        }
    }

    private Application app;
    private SharedPreferences prefs;
    private HttpServer server;
    /**
     * Reaches zero once the server has answered a request, so await waits for the upload itself
     * and not just the work state.
     */
    private final CountDownLatch posted = new CountDownLatch(1);
    /**
     * The status the server answers with. The retry test sets 500 before any fix is delivered.
     */
    private int status = 200;
    private String request;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which setCompany then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Recorded as "METHOD URI AUTHORIZATION BODY", for example "POST
            // /FieldActivitySync/SyncLocations Bearer tok123 [...]".
            request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // 2 is the byte length of "ok", which is sent even with a 500.
            exchange.sendResponseHeaders(status, 2);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write("ok".getBytes(StandardCharsets.UTF_8));
            }
            posted.countDown();
        });
        server.start();

        // The OS's part: WorkManager starts from the manifest's provider in the app's own process,
        // a new one for each test, where the sandbox keeps the last test's singletons.
        for (Field instance : new Field[]{WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"), AppInitializer.class.getDeclaredField("sInstance")}) {
            // The static singletons are cleared so that WorkManager and the startup initializer
            // set up again against this test's application instead of keeping the last test's.
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        // The authority is the package name plus ".androidx-startup", the form the startup
        // library's provider registers under.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.example.workflowsapp.androidx-startup");

        prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // Seeds the token sent as the bearer and one earlier saved entry, so the new fix becomes
        // entry 1.
        prefs.edit().putString("flutter.TOKEN", "tok123")
                .putString("flutter.trackLocationList", LocationResultHelper.LIST_IDENTIFIER
                        + LocationUtils.encodeList(new ArrayList<>(List.of("earlier")))).commit();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void setCompany(boolean showNotification) {
        prefs.edit().putString("flutter.selectedcompany", "{\"prodBaseUrl\":\"http://127.0.0.1:"
                + server.getAddress().getPort() + "/\",\"showContinuousLocationNotification\":" + showNotification + "}").commit();
    }

    private void deliverFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        // 8.6 is saved as "accuracy":8, so the fraction is dropped.
        fix.setAccuracy(8.6f);
        // The extra key is the one under which the fused location API carries a LocationResult, so
        // the receiver reads it as a real update.
        app.sendBroadcast(new Intent(app, LocationUpdatesBroadcastReceiver.class)
                .setAction(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(List.of(fix))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 seconds. Each round idles the main looper
     * and reads the work tagged with LocationWorker's class name. allMatch is true for an empty
     * list, so the check passes at once when nothing was enqueued.
     */
    private List<WorkInfo> uploadsOnceAll(Predicate<WorkInfo> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> uploads = WorkManager.getInstance(app).getWorkInfosByTag(LocationWorker.class.getName()).get();
            if (uploads.stream().allMatch(done)) {
                return uploads;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("upload work did not get there");
    }

    private Notification locationNotification() {
        // Returns null when no notification with id 10232 has been posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10232);
    }

    @Test
    public void deliveredFixIsSavedNotifiedAndPosted() throws Exception {
        setCompany(true);
        deliverFix();
        List<String> list = DartSide.trackLocationList(app);
        assertEquals("earlier", list.get(0));
        assertTrue(list.get(1).contains("\"accuracy\":8,") && list.get(1).contains("\"capturedAddress\":\"MG Road, Bengaluru\""));
        assertEquals("MG Road, Bengaluru", locationNotification().extras.getString(Notification.EXTRA_TEXT));

        // The work reaches SUCCEEDED only after the 200 answer, and the latch confirms the server
        // saw the POST.
        assertEquals(WorkInfo.State.SUCCEEDED, uploadsOnceAll(w -> w.getState().isFinished()).get(0).getState());
        assertTrue(posted.await(10, TimeUnit.SECONDS));
        String prefix = "POST /FieldActivitySync/SyncLocations Bearer tok123 ";
        assertTrue(request, request.startsWith(prefix));
        // The body is a JSON array holding only the new fix, not the earlier entry.
        JSONArray body = new JSONArray(request.substring(prefix.length()));
        assertEquals(1, body.length());
        assertEquals(12.97, body.getJSONObject(0).getDouble("latitude"), 0);
        assertEquals("MG Road, Bengaluru", body.getJSONObject(0).getString("capturedAddress"));
    }

    @Test
    public void serverErrorRetriesUploadAndNoNotificationUnlessAsked() throws Exception {
        // A 500 answer makes the worker ask for a retry.
        status = 500;
        setCompany(false);
        deliverFix();
        assertNull(locationNotification());
        // The failed POST's work is enqueued again, to run with the same locations.
        assertEquals(1, uploadsOnceAll(w -> w.getState() == WorkInfo.State.ENQUEUED && w.getRunAttemptCount() == 1).size());
        assertTrue(posted.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void withoutCompanyTheFixIsSavedAndNotPosted() throws Exception {
        deliverFix();
        // Two entries means "earlier" plus the new fix: the fix is still saved without a company.
        assertEquals(2, DartSide.trackLocationList(app).size());
        assertTrue(uploadsOnceAll(w -> w.getState().isFinished()).isEmpty());
        // The latch was never counted down, so no request reached the server.
        assertEquals(1, posted.getCount());
    }
}
