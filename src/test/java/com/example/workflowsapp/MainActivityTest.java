/*
 * Robolectric tests of MainActivity's channel methods, each called through DartSide. automaticTime
 * reads two global settings, and openMap opens a maps URL. The day timers set an exact RTC_WAKEUP
 * alarm whose receiver posts a reminder and opens MainActivity only in the matching
 * flutter.STARTED state. An unknown method is not implemented. The location calls answer with a
 * JSON fix or an error. The default time zone is moved so that local time is 2 PM, and it is
 * restored after each test.
 */
package com.example.workflowsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private MainActivity activity;
    private final TimeZone timeZone = TimeZone.getDefault();

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A zone where it is now 2 PM, so that the day timers run in the afternoon.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 14 - Instant.now().atZone(ZoneOffset.UTC).getHour())));
    }

    @After
    public void restoreTimeZone() {
        // The default zone is shared by the whole JVM, so it is put back for the following tests.
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void automaticTimeNeedsBothSettings() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        assertEquals(true, DartSide.invoke(activity, "automaticTime", null));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
        // Turning off automatic time zone alone is enough to get false.
        assertEquals(false, DartSide.invoke(activity, "automaticTime", null));
    }

    @Test
    public void openMapOpensAddressCoordinatesOrPlainPage() {
        // The reply is the string "true", not a Boolean. Coordinates without an address open a
        // loc: query with the label "(Title)".
        assertEquals("true", DartSide.invoke(activity, "openMap", Map.of("lat", "12.97", "long", "77.59")));
        assertEquals("http://maps.google.com/maps?q=loc:12.97,77.59 (Title)", openedUrl());
        assertEquals("true", DartSide.invoke(activity, "openMap",
                Map.of("lat", "12.97", "long", "77.59", "address", "MG Road")));
        // An address wins over coordinates, switches the host and is URL-encoded, so the space
        // becomes %20.
        assertEquals("http://maps.google.co.in/maps?q=MG%20Road", openedUrl());
        DartSide.invoke(activity, "openMap", Map.of());
        // With no arguments only the bare maps page opens.
        assertEquals("http://maps.google.com/maps", openedUrl());
    }

    private String openedUrl() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next opened
        // page.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData().toString();
    }

    @Test
    public void startDayReminderOnlyWhileDayNotStarted() {
        // 8 AM is already past at 2 PM, so the alarm falls one day later.
        assertEquals("Day not started", fireDayTimer("startDayTimer", 8, 1, AlarmReceiverStartDay.class, false));
        assertNull(fireDayTimer("startDayTimer", 8, 1, AlarmReceiverStartDay.class, true));
    }

    @Test
    public void endDayReminderOnlyWhileDayStarted() {
        // 18:00 is still ahead at 2 PM, so the alarm falls today, 0 days on.
        assertEquals("Day not ended", fireDayTimer("endDayTimer", 18, 0, AlarmReceiverEndDay.class, true));
        assertNull(fireDayTimer("endDayTimer", 18, 0, AlarmReceiverEndDay.class, false));
    }

    /**
     * Sets the day timer for hrs, checks its exact alarm at that hour in days and fires it in the
     * given flutter.STARTED state; returns the title of the reminder posted, null when it opened
     * nothing.
     */
    private String fireDayTimer(String method, int hrs, int days, Class<?> receiver, boolean started) {
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("flutter.STARTED", started).commit();
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // Clearing notifications first means notification 0 and the count checked below come only
        // from this firing.
        notificationManager.cancelAll();
        assertEquals("OK", DartSide.invoke(activity, method, Map.of("hrs", hrs)));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, days);
        at.set(Calendar.HOUR_OF_DAY, hrs);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        // Expected trigger: today plus days, at hrs:00:00.000 local time. For hrs 8 and days 1
        // that is tomorrow at 08:00.
        at.set(Calendar.MILLISECOND, 0);
        assertEquals(at.getTime(), new Date(alarm.getTriggerAtMs()));
        assertEquals(receiver.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // When no activity was opened, no reminder may have been posted either.
        if (opened == null) {
            assertEquals(0, shadowOf(notificationManager).size());
            return null;
        }
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The reminder is posted with id 0, and its title tells which reminder fired.
        return shadowOf(notificationManager).getNotification(0).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertEquals(DartSide.NOT_IMPLEMENTED, DartSide.invoke(activity, "flyToMoon", null));
    }

    @Test
    public void locationCallsReplyTheDevicesFixOrAnErrorWithout() {
        String none = "error UNAVAILABLE: No location available";
        // Before any fix exists, both calls give the same UNAVAILABLE error.
        assertEquals(none, DartSide.invoke(activity, "requestLastKnownLocation", null));
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, the instant request fails the same way.
        assertEquals(none, DartSide.invoke(activity, "requestInstantCurrentLocation", null));
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        fix.setAccuracy(12.8f);
        // 1700000000123 ms becomes captureTime 1700000000 s, and accuracy 12.8 becomes 12. Both
        // the milliseconds and the fraction are dropped.
        fix.setTime(1700000000123L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        String json = "{\"source\":\"location 1.3.4\",\"latitude\":12.97,\"longitude\":77.59,\"accuracy\":12,"
                + "\"captureTime\":1700000000,\"capturedAddress\":\"\"}";
        // No geocoding is done here, so capturedAddress is empty. Both calls return identical
        // JSON.
        assertEquals(json, DartSide.invoke(activity, "requestInstantCurrentLocation", null));
        assertEquals(json, DartSide.invoke(activity, "requestLastKnownLocation", null));
    }
}
