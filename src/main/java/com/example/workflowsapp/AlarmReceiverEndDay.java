package com.example.workflowsapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

/**
 * End-of-day reminder. It acts only while "flutter.STARTED" is true, so it fires only after the
 * day was started and before it was ended.
 */
public class AlarmReceiverEndDay extends BroadcastReceiver {

    private NotificationManager mNotificationManager;

    private static final String PRIMARY_CHANNEL = "default";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Alarm Start Day", "onReceive: ");
        // Flutter's shared_preferences plugin keeps its values in this file and adds a "flutter."
        // prefix to each key, so the Dart key "STARTED" is read here as "flutter.STARTED".
        SharedPreferences sharedPref = context.getSharedPreferences(
                "FlutterSharedPreferences", Context.MODE_PRIVATE);
        boolean started = sharedPref.getBoolean("flutter.STARTED",false);

        if(started) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock screenOn = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Power: Wakelock");
            // The 2000 ms timeout limits how long the screen is held on.
            screenOn.acquire(2000L);
            Intent activityIntent = new Intent();
            activityIntent.setClass(context, MainActivity.class);
            // NEW_TASK is required because a receiver's context has no task of its own to start
            // the activity in.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);
            showNotification(context);
            screenOn.release();
        }
    }

    private void showNotification(Context context) {
        Intent contentIntent = new Intent(context, MainActivity.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pi = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else {
            pi = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification.Builder builder;
        // From API 26 a notification must name a channel. This class does not create "default", so
        // that channel has to exist already.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            builder = new Notification.Builder(context, PRIMARY_CHANNEL);
        }else {
            builder = new Notification.Builder(context);
        }
        builder.setContentTitle("Day not ended")
                .setContentText("Please end your day")
                .setSmallIcon(R.mipmap.ic_launcher_square)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(pi);
        // Id 0 is also used by AlarmReceiverStartDay, so a start-day reminder and an end-day
        // reminder replace each other instead of stacking.
        getNotificationManager(context).notify(0, builder.build());
    }

    /**
     * Fetched on first use and then reused for the life of this receiver instance.
     */
    private NotificationManager getNotificationManager(Context context) {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }
}
