// Stand-in for Google Play services (maps): UiSettings. The setters only store the values.
// Written for this project because these machines lack Google Play services.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean compassEnabled;
    private boolean zoomControlsEnabled;
    private boolean zoomGesturesEnabled;
    private boolean mapToolbarEnabled;
    private boolean myLocationButtonEnabled;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
