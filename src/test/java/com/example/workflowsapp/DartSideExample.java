/*
 * Acts as a command-line entry point rather than a check, since it asserts nothing. When
 * -Dlocation is set, it grants location permission and simulates a GPS fix, then launches
 * MainActivity with a launcher intent. It parses -Dcalls and, for each entry, passes the method
 * name and an optional argument map to DartSide.invoke, printing "method -> reply".
 */
package com.example.workflowsapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The start: launches MainActivity as Android does and plays the Dart side, sending the calls of
 * -Dcalls (a JSON array of [method, {arguments}]) on the channel and printing each reply. With
 * -Dlocation=lat,long the device has that fix and location permission.
 */
@RunWith(RobolectricTestRunner.class)
public class DartSideExample {
    @Test
    public void run() throws Exception {
        String location = System.getProperty("location");
        if (location != null) {
            // "12.97,77.59" gives latitude 12.97 and longitude 77.59. A value without a comma
            // fails at latLong[1].
            String[] latLong = location.split(",");
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(latLong[0]));
            fix.setLongitude(Double.parseDouble(latLong[1]));
            fix.setTime(System.currentTimeMillis());
            // Permissions and the fix are set before the activity is built, so whatever
            // MainActivity does while being set up already finds them.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // setup takes the activity through create, start and resume, as a real launch would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // By default a single automaticTime call is sent with no arguments.
        JSONArray calls = new JSONArray(System.getProperty("calls", "[[\"automaticTime\"]]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            Map<String, Object> arguments = null;
            // optJSONObject gives null when an entry has only a method name or its second element
            // is not an object. The call then goes out with null arguments.
            JSONObject named = call.optJSONObject(1);
            if (named != null) {
                arguments = new HashMap<>();
                for (Iterator<String> keys = named.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Values keep their org.json types, so {"hrs":8} puts hrs mapped to the
                    // Integer 8, and a nested object stays a JSONObject.
                    arguments.put(key, named.get(key));
                }
            }
            // Prints, for example, "automaticTime -> true".
            System.out.println(call.getString(0) + " -> " + DartSide.invoke(activity, call.getString(0), arguments));
        }
    }
}
