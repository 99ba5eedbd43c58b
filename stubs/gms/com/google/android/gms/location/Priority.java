// Stand-in for Google Play services (location): Priority, the accuracy a location request asks for.
// Written for this project because these machines lack Google Play services.
package com.google.android.gms.location;

public final class Priority {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private Priority() {
    }
}
