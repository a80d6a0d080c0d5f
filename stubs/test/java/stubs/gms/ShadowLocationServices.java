/*
 * Stand-in for Google Play services, which is absent under Robolectric: a shadow of
 * LocationServices whose fused client answers from Android's own LocationManager (Robolectric's
 * shadow, where a test or the example sets the device's location) and keeps the PendingIntents
 * given for location updates, so that fixes are delivered through them as Play services does.
 */
package stubs.gms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(LocationServices.class)
public class ShadowLocationServices {
    /**
     * The PendingIntents that location updates are requested on, until they are removed.
     */
    public static final List<PendingIntent> updates = new ArrayList<>();

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return getFusedLocationProviderClient((Context) activity);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getLastLocation":
                            return Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                        case "getCurrentLocation":
                            TaskCompletionSource<Location> fix = new TaskCompletionSource<>();
                            locationManager.getCurrentLocation(LocationManager.GPS_PROVIDER, null,
                                    context.getMainExecutor(), fix::setResult);
                            return fix.getTask();
                        case "requestLocationUpdates":
                            updates.remove(args[1]);
                            updates.add((PendingIntent) args[1]);
                            return Tasks.forResult(null);
                        case "removeLocationUpdates":
                            updates.remove(args[0]);
                            return Tasks.forResult(null);
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /**
     * Play services' delivery: the fixes go as one LocationResult to every kept PendingIntent.
     */
    public static void deliver(Context context, Location... fixes) throws PendingIntent.CanceledException {
        for (PendingIntent pendingIntent : updates) {
            pendingIntent.send(context, 0, new Intent().putExtra(
                    "com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Arrays.asList(fixes))));
        }
    }

    @Resetter
    public static void reset() {
        updates.clear();
    }
}
