/*
 * Robolectric tests of location tracking as driven through the channel. trackLocation should start
 * LocationService, schedule a repeating AlarmReceiverLocationUpdates alarm every 30 seconds and
 * register fused updates, and each delivered fix is appended to flutter.trackLocationList.
 * stopTrackLocation should undo all three. The other tests fire the periodic alarm and check that
 * it restarts tracking when location is available, or saves placeholders and warns when it is not.
 * @Before builds a fresh activity for each test.
 */
package com.example.workflowsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.example.workflowsapp.location.LocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.List;

import stubs.gms.ShadowLocationServices;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
    private Application app;
    private MainActivity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        // Built before every test, so each channel call reaches a resumed MainActivity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Picks, from all scheduled alarms, the one whose PendingIntent targets
     * AlarmReceiverLocationUpdates, so day-timer alarms are skipped. It returns null once that
     * alarm is cancelled.
     */
    private ShadowAlarmManager.ScheduledAlarm periodicCheck() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                    .equals(AlarmReceiverLocationUpdates.class.getName())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void trackLocationStartsServiceAlarmAndUpdatesUntilStopped() throws Exception {
        assertEquals("OK", DartSide.invoke(activity, "trackLocation", null));
        // getNextStartedService takes the intent off Robolectric's queue, so a later call sees
        // only later starts.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Starting a service in Robolectric only records the intent. The test creates one itself
        // to run onCreate and read its foreground notification.
        ShadowService service = shadowOf(Robolectric.buildService(LocationService.class).create().get());
        Notification ongoing = service.getLastForegroundNotification();
        assertEquals("default", ongoing.getChannelId());
        assertEquals("default", app.getSystemService(NotificationManager.class).getNotificationChannel("default").getId());
        // The periodic check repeats every 30 × 1000 = 30,000 ms.
        assertEquals(30 * 1000, periodicCheck().getIntervalMs());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        ShadowLocationServices.deliver(app, fix);
        // Idling runs the handling queued by the delivery before the saved list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing was saved before, so the new fix is entry 0.
        assertTrue(DartSide.trackLocationList(app).get(0).contains("\"latitude\":12.97,\"longitude\":77.59"));

        assertEquals("OK", DartSide.invoke(activity, "stopTrackLocation", null));
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The periodic alarm must be cancelled, so periodicCheck finds none.
        assertEquals(null, periodicCheck());
        assertTrue(ShadowLocationServices.updates.isEmpty());
    }

    @Test
    public void periodicCheckRestartsServiceWhenLocationIsOn() {
        DartSide.invoke(activity, "trackLocation", null);
        // Both queues are cleared after trackLocation, so the assertions below see only what the
        // alarm does.
        shadowOf(app).clearStartedServices();
        ShadowLocationServices.reset();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only the network provider is switched on here, which is enough for the check to count
        // location as available.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        alarms.fireAlarm(periodicCheck());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The count is exactly 1 because reset emptied the requests made by trackLocation.
        assertEquals(1, ShadowLocationServices.updates.size());
    }

    @Test
    public void periodicCheckWarnsAndSavesPlaceholderWhenLocationIsUnavailable() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // One entry, "earlier", is stored first to show that later entries are appended after it.
        prefs.edit().putString("flutter.trackLocationList",
                LocationResultHelper.LIST_IDENTIFIER + LocationUtils.encodeList(new ArrayList<>(List.of("earlier")))).commit();
        DartSide.invoke(activity, "trackLocation", null);
        // Without permission, then with permission but both providers off.
        alarms.fireAlarm(periodicCheck());
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The second firing has permission but both providers off, so each firing adds one
        // placeholder and the list grows from 1 to 3.
        alarms.fireAlarm(periodicCheck());
        shadowOf(Looper.getMainLooper()).idle();

        List<String> list = DartSide.trackLocationList(app);
        assertEquals(3, list.size());
        assertEquals("earlier", list.get(0));
        assertTrue(list.get(1).contains("\"capturedAddress\":\"NA\""));
        assertTrue(list.get(2).contains("\"capturedAddress\":\"NA\""));
        // 10232 is the id of the location notification. Its title shows the warning was posted.
        Notification warning = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10232);
        assertEquals("Location not enabled!", warning.extras.getString(Notification.EXTRA_TITLE));
        // Unlike the location-on case, no "restartservice" broadcast is sent, so LocationService
        // is not restarted.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> "restartservice".equals(i.getAction())));
    }
}
