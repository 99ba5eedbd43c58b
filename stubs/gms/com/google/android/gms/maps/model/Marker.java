// Stand-in for Google Play services (maps): Marker, a marker on the map. Its info window is
// shown by the map that made it (through Owner). Written for this project because these machines
// lack Google Play services.
package com.google.android.gms.maps.model;

public final class Marker {

    /** The map that made this marker; only GoogleMap implements it. */
    public interface Owner {
        void showInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);

        void remove(Marker marker);
    }

    private final Owner owner;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final int iconResourceId;

    /** Called by GoogleMap.addMarker; the options are copied. */
    public Marker(MarkerOptions options, Owner owner) {
        this.owner = owner;
        this.position = options.position != null ? options.position : new LatLng(0, 0);
        this.title = options.title;
        this.snippet = options.snippet;
        this.iconResourceId = options.icon != null ? options.icon.resourceId : 0;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** The drawable the map view draws for this marker, 0 for none. */
    public int getIconResourceId() {
        return iconResourceId;
    }

    public void showInfoWindow() {
        owner.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return owner.isInfoWindowShown(this);
    }

    /** Takes the marker, and its info window if shown, off the map. */
    public void remove() {
        owner.remove(this);
    }
}
