package com.example.workflowsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.LocationResult;

public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = LocationUpdatesBroadcastReceiver.class.getName();

    /**
     * Must match the action set in AlarmReceiverLocationUpdates.getPendingIntent. Other intents
     * are ignored.
     */
    static final String ACTION_PROCESS_UPDATES = "com.google.android.gms.location.sample.backgroundlocationupdates.action.PROCESS_UPDATES";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: LocationUpdatesBroadcastReceiver");
        if (intent != null) {
            if (ACTION_PROCESS_UPDATES.equals(intent.getAction())) {
                // A batched delivery can hold several fixes, but only the last one is handled.
                LocationResult result = LocationResult.extractResult(intent);
                if (result != null && result.getLastLocation() != null) {
                    // Building the helper reverse-geocodes synchronously on the receiver's thread.
                    LocationResultHelper locationResultHelper = new LocationResultHelper(
                            context, result.getLastLocation());
                    // Notify, then save the location to SharedPreferences and upload it.
                    if (locationResultHelper.getLocation() != null) {
                        locationResultHelper.showNotification();
                        locationResultHelper.processResults();
                    }
                } else {
                    Log.d(TAG, "onReceive: LocationUpdatesBroadcastReceiver: no results");
                }

            }
        }
    }
}
