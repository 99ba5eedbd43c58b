// Stand-in for Google Play services (base client): Api, the type of LocationServices.API that
// GoogleApiClient.Builder.addApi takes. It carries nothing. Written for this project because these
// machines lack Google Play services.
package com.google.android.gms.common.api;

public final class Api {
}
