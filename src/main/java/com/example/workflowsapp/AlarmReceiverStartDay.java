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
 * Start-of-day reminder. It acts only while "flutter.STARTED" is false.
 */
public class AlarmReceiverStartDay extends BroadcastReceiver {
    private static final String TAG = "AlaramReceiverStartDay";

    private NotificationManager mNotificationManager;

    private static final String PRIMARY_CHANNEL = "default";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Alarm Start Day", "onReceive: ");
        SharedPreferences sharedPref = context.getSharedPreferences(
                "FlutterSharedPreferences", Context.MODE_PRIVATE);
        // A missing key reads as false, so the reminder also fires before the day has ever been
        // started.
        boolean started = sharedPref.getBoolean("flutter.STARTED",false);

        if(!started) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock screenOn = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Power: Wakelock");
            // The 2000 ms timeout limits how long the screen is held on.
            screenOn.acquire(2000L);
            Intent activityIntent = new Intent();
            activityIntent.setClass(context, MainActivity.class);
            // NEW_TASK is required because a receiver's context has no task to start the activity
            // in.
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
        // From API 26 the "default" channel must already exist, because this class does not create
        // it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            builder = new Notification.Builder(context, PRIMARY_CHANNEL);
        }else {
            builder = new Notification.Builder(context);
        }
        builder.setContentTitle("Day not started")
                .setContentText("Please start your day")
                .setSmallIcon(R.mipmap.ic_launcher_square)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(pi);
        // Id 0 is shared with AlarmReceiverEndDay, so the two reminders replace each other.
        getNotificationManager(context).notify(0, builder.build());
    }

    private NotificationManager getNotificationManager(Context context) {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }
}
