// Stand-in for Google Play services (location): LocationAvailability. The app only keeps it, so
// it holds nothing. Written for this project because these machines lack Google Play services.
package com.google.android.gms.location;

public final class LocationAvailability {

    LocationAvailability() {
    }
}
