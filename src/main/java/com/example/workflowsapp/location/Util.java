package com.example.workflowsapp.location;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Service helpers, reached through the single INSTANCE.
 */
public final class Util {
    public static final Util INSTANCE = new Util();

    private Util() {
    }

    /**
     * True when a service of serviceClass is running in this app.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
