// Stand-in for Google Play services (maps): OnMapReadyCallback.
// Written for this project because these machines lack Google Play services.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
