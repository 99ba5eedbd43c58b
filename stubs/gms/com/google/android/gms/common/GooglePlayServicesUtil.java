// Stand-in for Google Play services (base client): GooglePlayServicesUtil.getErrorDialog, a plain
// dialog naming the error code. Written for this project because these machines lack Google Play
// services.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services error, code " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
