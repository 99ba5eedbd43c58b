// Stand-in for Google Play services (maps): BitmapDescriptorFactory.
// Written for this project because these machines lack Google Play services.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
