package com.example.workflowsapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.example.workflowsapp.model.LocationModel;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Helpers for the stored location list format and for the location notification.
 */
class LocationUtils {

    static String getJSONString(LocationModel locationModel) {
        Gson gson = new Gson();
        return gson.toJson(locationModel);
    }

    @SuppressWarnings("unchecked")
    static List<String> decodeList(String encodedString) throws IOException {
        ClassNotFoundException exc = null;
        List<String> locationJSONArray;
        ObjectInputStream objIn = null;
        try {
            objIn = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encodedString,0)));
            locationJSONArray = (List<String>)objIn.readObject();
        }catch (ClassNotFoundException e){
           exc = e;
           locationJSONArray = null;
        }finally {
            if (objIn != null) {
                objIn.close();
            }
            if (exc != null) {
                throw new IOException(exc);
            }
        }
        return locationJSONArray;
    }

    static String encodeList(List<String> locationJSONArray) throws IOException {
        String base64String;
        ObjectOutputStream objOut = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            objOut = new ObjectOutputStream(bos);
            objOut.writeObject(locationJSONArray);
            objOut.flush();
            byte[] bytes = bos.toByteArray();
            // DEFAULT inserts line breaks in the output, and decodeList reads them back without
            // trouble.
            base64String = Base64.encodeToString(bytes, Base64.DEFAULT);
        } finally {
            if (objOut != null) {
                objOut.close();
            }
        }
        return base64String;
    }

    static void sendNotification(String title, String content, Context context, boolean playSound) {
        final NotificationManager notificationManager = (NotificationManager)
                context.getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        // "defaults" is a different channel from the "default" channel used by the day reminders.
        final String NOTIFICATION_CHANNEL_ID = "defaults";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the channel decides the sound. Creating an existing channel again does
            // not change its sound, so the playSound of the first call stays in effect.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    "Location Tracking",
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (!playSound) {
                notificationChannel.setSound(null, null);
            }
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = PendingIntent.getActivity(context, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            intent = PendingIntent.getActivity(context, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context
                .getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_launcher_square)
                .setAutoCancel(true)
                .setContentIntent(intent);
        if (!playSound) {
            // Only affects devices below API 26. On newer devices the channel setting wins.
            builder.setSound(null);
        }
        // Fixed id 10232, so each location notification replaces the previous one but leaves the
        // day reminders (id 0) alone.
        notificationManager.notify(10232, builder.build());
    }
}
