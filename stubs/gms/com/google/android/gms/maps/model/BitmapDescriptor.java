// Stand-in for Google Play services (maps): BitmapDescriptor, a marker icon. It only keeps the
// drawable resource id; the map view loads it. Written for this project because these machines
// lack Google Play services.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
