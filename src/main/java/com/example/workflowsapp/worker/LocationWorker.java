package com.example.workflowsapp.worker;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Posts a JSON array of locations to KEY_URL plus FieldActivitySync/SyncLocations with a bearer
 * token.
 */
public class LocationWorker extends Worker {

    public static final String KEY_URL = "url";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_LOCATION_JSON_ARRAY = "locationjson";
    private static final String TAG = LocationWorker.class.getName();

    public LocationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        try {
            String url = getInputData().getString(KEY_URL);
            String token = getInputData().getString(KEY_TOKEN);
            String locationJson = getInputData().getString(KEY_LOCATION_JSON_ARRAY);
            JSONArray jsonArray = new JSONArray(locationJson);
            // KEY_URL must end with a slash, because the path is appended directly; the POST runs
            // asynchronously and its outcome is only logged.
            AndroidNetworking.post(url + "FieldActivitySync/SyncLocations")
                    .addHeaders("Authorization", "Bearer " + token)
                    .addJSONArrayBody(jsonArray)
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, "onResponse: continuos location updated successfully");
                        }

                        @Override
                        public void onError(ANError anError) {
                            Log.e(TAG, "Continuous Location onError: " + anError.getErrorCode());
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Success is returned once the request is queued, even after a JSON error, so WorkManager
        // never retries this work.
        return Result.success();
    }
}
