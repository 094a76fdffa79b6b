// Stand-in for play-services-location's fused provider client (see LocationServices): location
// updates, the last known location and a current fix come from the platform's LocationManager.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        listeners.put(callback, listener);
        for (String provider : locationManager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
            locationManager.requestLocationUpdates(provider, request.getMinUpdateIntervalMillis(),
                    request.getMinUpdateDistanceMeters(), listener, looper != null ? looper : Looper.getMainLooper());
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }

    public Task<Location> getLastLocation() {
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return Tasks.forResult(best);
    }

    /** The newest known fix, or the next one the platform reports. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        // Unlike Play services, this stub never reads the priority or the cancellation token, so
        // cancelling does not end a pending request. It also returns a last known fix however old
        // it is, where Play services gives only a fresh or recent fix.
        Location last = getLastLocation().getResult();
        if (last != null) return Tasks.forResult(last);
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        LocationCallback once = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                removeLocationUpdates(this);
                source.trySetResult(result.getLastLocation());
            }
        };
        requestLocationUpdates(new LocationRequest.Builder(priority, 0L).build(), once, Looper.getMainLooper());
        return source.getTask();
    }
}
