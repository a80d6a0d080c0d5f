package com.example.workflowsapp;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.example.workflowsapp.location.RestartBackgroundService;
import com.example.workflowsapp.model.LocationModel;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Periodic check. If location is unavailable, it warns the user and stores a placeholder entry.
 * Otherwise it restarts the background service and registers fused location updates again.
 */
public class AlarmReceiverLocationUpdates extends BroadcastReceiver {
    private static final String TAG = AlarmReceiverLocationUpdates.class.getName();
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: ");

        // Below API 23 this always goes to the warning path, so updates are never requested from
        // here on those devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both fine and coarse permission must be granted.
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager lm = (LocationManager)
                        context.getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = false;
                boolean networkEnabled = false;
                // Each provider is queried on its own, so a failure on one still lets the other
                // count. A query that throws counts as disabled.
                try {
                    gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Having either provider on is enough to continue.
                if(!gpsEnabled && !networkEnabled) {
                    // notify user
                    Log.d(TAG, "Location is disabled ");
                    showNotification(context);
                } else {
                    // If the restart broadcast fails, the failure is only logged and the location
                    // request below still runs.
                    try {
                        Intent serviceRestartIntent = new Intent();
                        serviceRestartIntent.setAction("restartservice");
                        serviceRestartIntent.setClass(context, RestartBackgroundService.class);
                        context.sendBroadcast(serviceRestartIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    createLocationRequest(context);
                }
            } else {
                showNotification(context);
            }
        } else {
            showNotification(context);
        }
    }

    /**
     * Every warning also adds a placeholder entry, so the stored track shows the gap.
     */
    private void showNotification(Context context) {
        LocationUtils.sendNotification("Location not enabled!", "Please enable location", context, true);
        saveNullLocation(context);
    }

    private void saveNullLocation(Context context) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "FlutterSharedPreferences", Context.MODE_PRIVATE);
            Gson gson = new Gson();
            // The placeholder has latitude, longitude and accuracy of 0.0 and address "NA". The
            // time is in seconds, e.g. 1700000000123 ms becomes 1700000000.
            LocationModel locationModel = new LocationModel(0.0, 0.0, 0.0,
                    (Calendar.getInstance().getTimeInMillis() / 1000L),
                    "NA");
            String jsonString = gson.toJson(locationModel);

            // The stored value is LIST_IDENTIFIER followed by Base64 of a serialized List<String>
            // of JSON entries. This must match the format used in
            // LocationResultHelper.saveLocation.
            String savedLocation = sharedPref.getString("flutter.trackLocationList", null);
            if (savedLocation != null) {
                savedLocation = savedLocation.substring(LocationResultHelper.LIST_IDENTIFIER.length());
                List<String> decodedList = LocationUtils.decodeList(savedLocation);
                decodedList.add(jsonString);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("flutter.trackLocationList", LocationResultHelper.LIST_IDENTIFIER +
                        LocationUtils.encodeList(decodedList)).apply();
            } else {
                List<String> decodedList = new ArrayList<>();
                decodedList.add(jsonString);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("flutter.trackLocationList", LocationResultHelper.LIST_IDENTIFIER +
                        LocationUtils.encodeList(decodedList)).apply();
            }
        } catch (Exception e) {
            // On any failure the placeholder is dropped and the stored list stays unchanged.
            Log.e(TAG, "processResults: Exception in location list code: " + e.getMessage());
        }
    }

    private void createLocationRequest(Context context) {
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);

        // Times are in ms: 10 min preferred interval, 5 min fastest, and batches held for up to 15
        // min.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(MainActivity.UPDATE_INTERVAL);
        locationRequest.setFastestInterval(MainActivity.FASTEST_UPDATE_INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setMaxWaitTime(MainActivity.MAX_WAIT_TIME);
        try {
            Log.i(TAG, "Starting location updates...");
            // Every alarm passes an equal PendingIntent (request code 0, same action). Fused
            // location replaces the earlier request made on it instead of adding another.
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, getPendingIntent(context));
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, LocationUpdatesBroadcastReceiver.class);
        // LocationUpdatesBroadcastReceiver ignores any intent without this action.
        intent.setAction(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            return PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
}
