// Stand-in for Google Play services (location): FusedLocationProviderApi, the type of
// LocationServices.FusedLocationApi. It answers like FusedLocationProviderClient.
// Written for this project because these machines lack Google Play services.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /** The last known location, or null when there is none; the client must be connected. */
    public Location getLastLocation(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return FusedLocationProviderClient.lastKnownLocation(client.getContext());
    }
}
