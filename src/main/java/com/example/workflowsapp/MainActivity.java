/*
 * Bridges a Flutter method channel to Android services: each Dart call is dispatched by name to
 * open a map, check the automatic time settings, start or stop background location tracking,
 * schedule day-start and day-end alarms, or fetch a single location as JSON. Tracking combines
 * three parts: a location service, a repeating 30-second broadcast alarm, and fused location
 * updates delivered to a broadcast receiver through a PendingIntent. Stopping rebuilds the same
 * PendingIntents (same receiver class, request code 0) so that cancel and removeLocationUpdates
 * match what starting registered. Location replies are sent later from fused location callbacks,
 * not inside the handler itself.
 */
package com.example.workflowsapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.example.workflowsapp.location.LocationService;
import com.example.workflowsapp.location.Util;
import com.example.workflowsapp.model.LocationModel;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnSuccessListener;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class MainActivity extends FlutterActivity {
    /**
     * The Dart side must open a channel with exactly this name, or its calls never reach the
     * handler below.
     */
    private static final String CHANNEL = "workflowapp.flutter.io/devicedetail";
    private static final String TAG = MainActivity.class.getName();
    /**
     * Holds the reply of the latest openMap call so openMap can answer it; each openMap call
     * overwrites it and nothing clears it.
     */
    private MethodChannel.Result mapResult;
    /**
     * Reassigned by startTracking and stopTracking; the day timers use their own local
     * AlarmManager instead.
     */
    private AlarmManager alarmMgr;

    /**
     * Fused request settings used by createLocationRequest: updates about every 10 minutes, never
     * faster than every 5, and batched so one delivery may hold up to 15 minutes of fixes.
     */
    public static final long UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(10); /* 10 minutes */
    public static final long FASTEST_UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(5); /* 5 minutes */
    public static final long MAX_WAIT_TIME = TimeUnit.MINUTES.toMillis(15); /* 15 minutes */

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler(
                (call, result) -> {
                    // Each branch replies once through result; the two location branches reply
                    // later from a callback, and unknown method names get notImplemented.
                    switch (call.method) {
                        case "automaticTime":
                            result.success(checkIfAutomaticTime());
                            break;
                        case "openMap":
                            mapResult = result;
                            String lat = call.argument("lat");
                            String lng = call.argument("long");
                            String address = call.argument("address");
                            Log.d(TAG, "onMethodCall: " + lat);
                            Log.d(TAG, "onMethodCall: " + lng);
                            Log.d(TAG, "onMethodCall: " + address);
                            // With no argument at all the plain maps page opens; otherwise openMap
                            // chooses between an address search and coordinates.
                            if(lat == null && lng == null && address == null) {
                                result.success("true");
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://maps.google.com/maps")));
                            } else
                                openMap(lat, lng, address);
                            break;
                        case "trackLocation":
                            startTracking();
                            result.success("OK");
                            break;
                        case "stopTrackLocation":
                            stopTracking();
                            result.success("OK");
                            break;
                        case "startDayTimer": {
                            // The argument is unboxed to int, so Dart must send an integer hour of
                            // the day.
                            int hrs = call.argument("hrs");
                            startStartDayTimer(hrs);
                            result.success("OK");
                            break;
                        }
                        case "endDayTimer": {
                            int hrs = call.argument("hrs");
                            startEndDayTimer(hrs);
                            result.success("OK");
                            break;
                        }
                        case "requestInstantCurrentLocation":
                            // The reply is sent from the success callback, so Dart waits until a
                            // fix arrives; the captured address is left empty. No fix replies an
                            // error.
                            requestInstantCurrentLocation((loc) -> {
                                if (loc == null) {
                                    result.error("UNAVAILABLE", "No location available", null);
                                    return;
                                }
                                // getTime is in milliseconds and is divided down to whole seconds,
                                // e.g. 5500 ms becomes 5.
                                String locationJson = LocationUtils.getJSONString(new LocationModel(loc.getLatitude(),
                                        loc.getLongitude(), loc.getAccuracy(), loc.getTime() / 1000L, ""));
                                Log.d(TAG, "requestInstantCurrentLocation - Address - " + locationJson);
                                result.success(locationJson);
                            });
                            break;
                        case "requestLastKnownLocation":
                            // Same reply shape as the current-location branch, but built from the
                            // cached fix, so it can be stale or null.
                            requestLastKnownLocation((loc) -> {
                                if (loc == null) {
                                    result.error("UNAVAILABLE", "No location available", null);
                                    return;
                                }
                                String locationJson = LocationUtils.getJSONString(new LocationModel(loc.getLatitude(),
                                        loc.getLongitude(), loc.getAccuracy(), loc.getTime() / 1000L, ""));
                                Log.d(TAG, "requestLastKnownLocation - Address - " + locationJson);
                                result.success(locationJson);
                            });
                            break;
                        default:
                            result.notImplemented();
                    }
                }
        );
    }

    private boolean checkIfAutomaticTime() {
        try {
            int autoTimeSetting = Settings.Global.getInt(this.getContentResolver(), Settings.Global.AUTO_TIME, 0); //Automatically synchronize time
            int autoTimeZoneSetting = Settings.Global.getInt(this.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0); //Automatically synchronize timezone
            // Both settings must be 1; a missing value defaults to 0, so an unset setting counts
            // as off.
            return autoTimeSetting == 1 && autoTimeZoneSetting == 1;
        } catch (Exception e) {
            Log.e(TAG, "checkIfAutomaticTime: ", e);
            // A failure while reading the settings reports true instead of failing the channel
            // call.
            return true;
        }
    }

    private void startTracking() {
        try {
            Intent serviceIntent = new Intent(this, LocationService.class);
            // The service is started only when it is not already running, so repeated
            // trackLocation calls do not start it again.
            if (!Util.INSTANCE.isMyServiceRunning(LocationService.class, this)) {
                startService(serviceIntent);
                Log.d(TAG, "startTracking: Location Foreground Service started running!!");
            } else {
                Log.d(TAG, "startTracking: Location Foreground Service already running!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The exception above is only logged, so fused updates and the alarm are set up even when
        // starting the service threw.
        createLocationRequest();
        alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiverLocationUpdates.class);
        // This intent and request code 0 must match the ones rebuilt in stopTracking, or cancel
        // there will not find the alarm; FLAG_UPDATE_CURRENT reuses the existing PendingIntent.
        PendingIntent alarmIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) :
                PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 30);
        long millis = calendar.getTimeInMillis();
        // RTC does not wake a sleeping device, and inexact repeating lets the system shift or
        // batch the ticks; the first one is due about 30 seconds from now.
        alarmMgr.setInexactRepeating(AlarmManager.RTC, millis, 30 * 1000, alarmIntent); // 30 seconds
    }

    private void stopTracking() {
        try {
            Intent serviceIntent = new Intent(this, LocationService.class);
            stopService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiverLocationUpdates.class);
        PendingIntent alarmIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) :
                PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Matches the alarm through the PendingIntent built the same way as in startTracking.
        alarmMgr.cancel(alarmIntent);
        // getPendingIntent recreates the PendingIntent that createLocationRequest registered,
        // which is what the removal matches on.
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(getPendingIntent());
    }

    private void openMap(String lat, String lng, String address) {
        String strUri;
        // The channel gets "true" before the map activity is started, so the reply does not depend
        // on a map app opening.
        if (mapResult != null) mapResult.success("true");
        // An address takes precedence over coordinates and is URL-encoded into the query, e.g. "12
        // Main St" becomes q=12%20Main%20St; coordinates are joined as q=loc:lat,lng.
        if (address != null) {
            strUri = "http://maps.google.co.in/maps?q=" + Uri.encode(address);
        } else {
            strUri = "http://maps.google.com/maps?q=loc:" + lat + "," + lng + " (Title)";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
        startActivity(intent);
    }

    private void createLocationRequest() {

        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // Balanced priority trades accuracy for battery; fixes go to
        // LocationUpdatesBroadcastReceiver through a PendingIntent rather than to a callback here,
        // so they keep arriving after the activity is gone.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setMaxWaitTime(MAX_WAIT_TIME);

        try {
            Log.i(TAG, "Starting continuous location updates...");
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, getPendingIntent());
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an equal PendingIntent on every call so removal matches registration; it is mutable
     * because the location provider adds the location results to the intent when it fires.
     */
    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(this, LocationUpdatesBroadcastReceiver.class);
        intent.setAction(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) :
                PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Schedules AlarmReceiverStartDay for tomorrow at hours; a new call replaces the previous
     * alarm.
     */
    private void startStartDayTimer(int hours) {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiverStartDay.class);
        // Request code 0 with this receiver's intent identifies the start-day alarm; the end-day
        // alarm targets a different receiver, so the two do not replace each other.
        PendingIntent alarmIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) :
                PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        // hours is an hour of the day (0-23): at 3 PM with hrs 8 this gives 8 AM tomorrow.
        calendar.add(Calendar.HOUR, 24);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long millis = calendar.getTimeInMillis();
        // Below API 23 nothing is scheduled; RTC_WAKEUP with allow-while-idle can fire even while
        // the device is in Doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, alarmIntent);
        }
    }

    /**
     * Like startStartDayTimer but on today's date: at 3 PM with hrs 18 this is 6 PM today.
     */
    private void startEndDayTimer(int hours) {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiverEndDay.class);
        PendingIntent alarmIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) :
                PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        // No day is added, so an hour already past today, e.g. hrs 9 at 3 PM, gives a time in the
        // past, which AlarmManager delivers right away.
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long millis = calendar.getTimeInMillis();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, alarmIntent);
        }
    }

    private void requestInstantCurrentLocation(Consumer<Location> consumer) {
        // A new token is made for each request and cancelled once the result has been handed on.
        CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // High accuracy asks for a fresh fix instead of the cached one; the success value can be
        // null when no fix is obtained, which the channel branch turns into an error.
        fusedLocationProviderClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.getToken())
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null)
                            Log.d(TAG, "requestInstantCurrentLocation - lat;lng - " + location.getLatitude() + ";" + location.getLongitude());
                        consumer.accept(location);
                        cancellationTokenSource.cancel();
                    }
                });
    }

    /**
     * Returns the cached fix, or null when none is cached; no new location is requested.
     */
    private void requestLastKnownLocation(Consumer<Location> consumer) {
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        fusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null)
                    Log.d(TAG, "requestLastKnownLocation - lat;lng - " + location.getLatitude() + ";" + location.getLongitude());
                // A null fix is passed on unchanged so the caller decides how to report it.
                consumer.accept(location);
            }
        });
    }

}
