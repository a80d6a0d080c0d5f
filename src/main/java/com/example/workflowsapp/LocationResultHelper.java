package com.example.workflowsapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.example.workflowsapp.model.LocationModel;
import com.example.workflowsapp.worker.LocationWorker;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles one location fix. It reverse-geocodes the fix, appends it to the Flutter-side stored
 * list, queues an upload, and may show a notification.
 */
public class LocationResultHelper {
    private static final String TAG = LocationResultHelper.class.getName();
    /**
     * Prefix written before the Base64 list in "flutter.trackLocationList". Readers strip exactly
     * this many characters before decoding, so changing it breaks reading lists that are already
     * stored.
     */
    static final String LIST_IDENTIFIER = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu";

    private Context mContext;
    private Location mLocation;
    /**
     * Stays "NA" when the location is null, when geocoding throws, or when geocoding returns no
     * result (get(0) on an empty list throws, and that is caught).
     */
    private String mAddress = "NA";


    /**
     * With a null location, mLocation stays null. Callers check getLocation() before calling
     * processResults.
     */
    public LocationResultHelper(Context context, Location location) {
        mContext = context;
        if (location != null) {
            mLocation = location;
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            try {
                // Blocks the calling thread. Only the first result's first address line is kept.
                mAddress = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1).get(0).getAddressLine(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "LocationResultHelper: location is null");
        }

    }

    private String getLocationResultTitle() {
        return "Location captured! "
                + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date());
    }

    /**
     * Save and upload share one try, so an exception while saving skips the upload. A null token
     * is passed through unchanged.
     */
    public void processResults() {
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                "FlutterSharedPreferences", Context.MODE_PRIVATE);
        String token = sharedPref.getString("flutter.TOKEN", null);
        try {
            saveLocation(sharedPref);
            uploadLocation(sharedPref, token);
        } catch (Exception e) {
            Log.e(TAG, "processResults: Exception in location list code: " + e.getMessage());
        }
    }

    private void saveLocation(SharedPreferences sharedPref) {
        try {
            // Accuracy is cut to whole metres (12.8 becomes 12). The time is in seconds.
            LocationModel locationModel = new LocationModel(mLocation.getLatitude(),
                    mLocation.getLongitude(),
                    mLocation.getAccuracy(),
                    (Calendar.getInstance().getTimeInMillis() / 1000L),
                    mAddress);
            String jsonString = LocationUtils.getJSONString(locationModel);

            String savedLocation = sharedPref.getString("flutter.trackLocationList", null);
            if (savedLocation != null) {
                // The prefix is removed before decoding and added back on write.
                savedLocation = savedLocation.substring(LIST_IDENTIFIER.length());
                List<String> decodedList = LocationUtils.decodeList(savedLocation);
                decodedList.add(jsonString);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("flutter.trackLocationList", LIST_IDENTIFIER +
                        LocationUtils.encodeList(decodedList)).apply();
            } else {
                List<String> decodedList = new ArrayList<>();
                decodedList.add(jsonString);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("flutter.trackLocationList", LIST_IDENTIFIER +
                        LocationUtils.encodeList(decodedList)).apply();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The company config is a JSON string. If it or "prodBaseUrl" is missing, an exception stops
     * the upload, but the entry saved before remains.
     */
    private void uploadLocation(SharedPreferences sharedPref, String token) {
        try {
            String selectedCompany = sharedPref.getString("flutter.selectedcompany", null);
            JSONObject companyJSON = new JSONObject(selectedCompany);
            String prodBaseUrl = companyJSON.getString("prodBaseUrl");
            JSONObject locationJson = new JSONObject();
            locationJson.put("latitude", mLocation.getLatitude());
            locationJson.put("longitude", mLocation.getLongitude());
            locationJson.put("accuracy", (int) mLocation.getAccuracy());
            locationJson.put("source", "location 1.3.4");
            // The capture time is read again here, so it can differ by a second from the stored
            // entry.
            locationJson.put("captureTime", (Calendar.getInstance().getTimeInMillis() / 1000L));
            locationJson.put("capturedAddress", mAddress);
            // The payload is always an array, even for a single fix.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(locationJson);

            makeRequest(token, jsonArray, prodBaseUrl, mContext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The upload runs later in LocationWorker. Each fix enqueues its own request, with no
     * constraints and no uniqueness.
     */
    private void makeRequest(String token, JSONArray jsonArray, String baseUrl, Context context) {
        Data data = new Data.Builder()
                .putString("token",token)
                .putString("url", baseUrl)
                .putString("locationjson", jsonArray.toString())
                .build();
        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(LocationWorker.class)
                        .setInputData(data)
                        .build();
        WorkManager
                .getInstance(context)
                .enqueue(workRequest);
    }

    /**
     * The notification is off unless the company config sets showContinuousLocationNotification to
     * true. Sound is on by default. Errors are only logged.
     */
    public void showNotification() {
        try {
            SharedPreferences sharedPref = mContext.getSharedPreferences(
                    "FlutterSharedPreferences", Context.MODE_PRIVATE);
            String selectedCompany = sharedPref.getString("flutter.selectedcompany", null);
            JSONObject companyJSON = new JSONObject(selectedCompany);
            boolean showNotification = false;
            if (companyJSON.has("showContinuousLocationNotification"))
                showNotification = companyJSON.getBoolean("showContinuousLocationNotification");
            boolean shouldPlaySound = true;
            if (companyJSON.has("continuousLocationSound"))
                shouldPlaySound = companyJSON.getBoolean("continuousLocationSound");
            if (showNotification)
                LocationUtils.sendNotification(getLocationResultTitle(), mAddress, mContext, shouldPlaySound);
        } catch (Exception e) {
            Log.e(TAG, "showNotification: " + e.getMessage());
        }
    }

    public Location getLocation() {
        return mLocation;
    }
}
