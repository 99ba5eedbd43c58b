// Stand-in for Google Play services (location): FusedLocationProviderClient. It answers from
// Android's own LocationManager: the newest last-known fix of the enabled providers.
// Written for this project because these machines lack Google Play services.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** A completed task holding the last known location, or null when there is none. */
    public Task<Location> getLastLocation() {
        return Tasks.forResult(lastKnownLocation(context));
    }

    /** The same answer as getLastLocation: no fresh fix is requested. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        return Tasks.forResult(lastKnownLocation(context));
    }

    public LocationAvailability getLocationAvailability() {
        return new LocationAvailability();
    }

    static Location lastKnownLocation(Context context) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        if (manager == null) return null;
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
