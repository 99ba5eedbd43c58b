// Stand-in for Google Play services (maps): CameraUpdate, a change GoogleMap applies to its camera.
// Written for this project because these machines lack Google Play services.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;  // null: keep the target
    final float zoom;     // NaN: keep the zoom
    final float zoomBy;   // added after zoom

    CameraUpdate(LatLng target, float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }
}
