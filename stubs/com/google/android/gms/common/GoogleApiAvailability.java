// Stand-in for Google Play services' GoogleApiAvailability: the stand-ins in stubs/ are always on
// the class path, so Play services always count as available (SUCCESS).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Any code other than SUCCESS (for example one carried by a
     * GooglePlayServicesAvailabilityException) can be shown to the user in getErrorDialog.
     */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode != ConnectionResult.SUCCESS;
    }

    /**
     * A plain alert naming the error, or null for SUCCESS. There is nothing to install or update,
     * so the dialog only informs and requestCode is not used.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services reported error " + errorCode + ".")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
