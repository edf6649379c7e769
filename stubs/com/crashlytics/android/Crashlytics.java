// Stand-in for Crashlytics: log lines and non-fatal exceptions are written to android.util.Log
// (tag "Crashlytics") instead of going to the crash reporting service.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
