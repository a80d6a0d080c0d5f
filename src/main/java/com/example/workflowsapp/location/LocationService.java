/*
 * Keeps location tracking running as a foreground service with an ongoing notification. On
 * creation it builds that notification and calls startForeground, creating the "default" channel
 * first on API 26 and later. Tapping the notification opens MainActivity. onStartCommand returns
 * START_STICKY, so the system recreates a killed service, and onBind returns null, so the service
 * can be started but not bound.
 */
package com.example.workflowsapp.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.example.workflowsapp.MainActivity;
import com.example.workflowsapp.R;

/**
 * Location Foreground Service: keeps location tracking alive with an ongoing notification. The
 * fused location requests themselves are made by MainActivity and AlarmReceiverLocationUpdates.
 */
public class LocationService extends Service {
    /**
     * The channel the day reminders post on as well; this service creates it.
     */
    private static final String PRIMARY_CHANNEL = "default";
    /**
     * Every startForeground call here passes this id, so a recreated service replaces its
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist only from API 26. Creating a channel that already exists
        // with the same values does nothing, so doing this on every onCreate is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(PRIMARY_CHANNEL,
                    "Location Tracking", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, PRIMARY_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        // FLAG_IMMUTABLE exists from API 23, and from API 31 a PendingIntent must state whether it
        // is mutable; older versions get flags 0.
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        Notification notification = builder.setContentTitle("Location Foreground Service")
                .setContentText("Tracking your location")
                .setSmallIcon(R.mipmap.ic_launcher_square)
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
        // startForeground is called in onCreate because RestartBackgroundService starts this
        // service with startForegroundService, which requires startForeground soon after. The form
        // taking a type exists from API 29 and marks the service as a location one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the process is killed, the system restarts the service, which runs onCreate and
        // goes to the foreground again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
