/*
 * Uploads a batch of locations as a WorkManager job: the URL, bearer token and a JSON array string
 * are read from the input data under the three KEY_ constants, and the array is POSTed to the sync
 * path. doWork runs on a background thread and blocks on a latch until the networking callback
 * fires, then turns the outcome into a success or retry result.
 */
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

import java.util.concurrent.CountDownLatch;

public class LocationWorker extends Worker {

    /**
     * Callers building the input data must use these keys; doWork reads all three.
     */
    public static final String KEY_URL = "url";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_LOCATION_JSON_ARRAY = "locationjson";
    private static final String TAG = LocationWorker.class.getName();

    public LocationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // One-element array so the anonymous listener can change the outcome; it starts true and
        // only onError sets it false.
        final boolean[] sent = {true};
        // Counted down once by either callback; awaiting it keeps doWork from returning before the
        // request finishes.
        CountDownLatch done = new CountDownLatch(1);
        try {
            String url = getInputData().getString(KEY_URL);
            String token = getInputData().getString(KEY_TOKEN);
            String locationJson = getInputData().getString(KEY_LOCATION_JSON_ARRAY);
            // A malformed array string throws JSONException here, so no request is sent.
            JSONArray jsonArray = new JSONArray(locationJson);
            // KEY_URL must end with a slash, because the path is appended directly; the work waits
            // for the POST, and a failed one is retried with the same locations.
            AndroidNetworking.post(url + "FieldActivitySync/SyncLocations")
                    .addHeaders("Authorization", "Bearer " + token)
                    .addJSONArrayBody(jsonArray)
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, "onResponse: continuos location updated successfully");
                            done.countDown();
                        }

                        @Override
                        public void onError(ANError anError) {
                            Log.e(TAG, "Continuous Location onError: " + anError.getErrorCode());
                            sent[0] = false;
                            done.countDown();
                        }
                    });
            done.await();
        } catch (JSONException | InterruptedException e) {
            e.printStackTrace();
        }
        // A JSON error still returns success, so WorkManager never retries that input.
        return sent[0] ? Result.success() : Result.retry();
    }
}
