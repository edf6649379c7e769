// Stand-in for the InMobi ad SDK's telemetry component (com.inmobi.commons.core.d.c): error
// reports are written to android.util.Log instead of being sent to InMobi.
package com.inmobi.commons.core.d;

import android.util.Log;

public final class c {

    private static final String TAG = "InMobiTelemetry";
    private static final c INSTANCE = new c();

    private c() {
    }

    public static c a() {
        return INSTANCE;
    }

    public void a(b_2 report) {
        Log.w(TAG, "SDK error report", report.a);
    }
}
