package com.oblafen.sigismart;

import android.content.Intent;
import android.util.Log;

/**
 * Holds app-wide static state for the GPS tracking service. All fields are static, so the single
 * instance carries no state of its own.
 */
public class SigiSmartManager {
    private static final String TAG = "SigiSmartManager"; /* TAG values representing the class */
  private static Intent gpsLocationTrackerIntent;
    private static Intent gpsLocationTrackerServiceIntent;
    public static GpsLocationTracker gpsLocationTracker; /* Publicly scoped instance variables */
    public static GpsLocationTrackerAndCallsService gpsLocationTrackerAndCallsService;
    public static Thread gpsLocationTrackerThread;
    private static SigiSmartManager sigiSmartManager; /* Single instance of this class */

    public static SigiSmartManager getSigiSmartManagerInstance() { /* Returns the single instance of this class, creating it on first use, */
        if (sigiSmartManager == null)                     /* so that one only has one instance of this class in the application. */
        {
            sigiSmartManager = new SigiSmartManager();
        }
        return sigiSmartManager;
    }

    public static GpsLocationTracker getGpsLocationTrackerInstance() { /* Returns the single GpsLocationTracker instance, creating it on first use */
        if (gpsLocationTracker == null)
        {
            gpsLocationTracker = new GpsLocationTracker();
        }
        return gpsLocationTracker;
    }

    /**
     * True starts GpsLocationTrackerAndCallsService through its static context. False stops it
     * only if an earlier start in this process stored the intent. Any exception, such as a context
     * not yet set, is logged to Firebase and Log and not rethrown.
     */
    public void ManageSilencerActivites(boolean silenceAppModeActiveInd)
    {
        try {
            gpsLocationTracker = SigiSmartManager.getGpsLocationTrackerInstance();
            if (silenceAppModeActiveInd) {
                 /* Start the service that will handle the listening of the GPS location for this application */
                gpsLocationTrackerServiceIntent = new Intent(GpsLocationTrackerAndCallsService.context,GpsLocationTrackerAndCallsService.class);
                GpsLocationTrackerAndCallsService.context.startService(gpsLocationTrackerServiceIntent);
            } else {
                // The stored intent is static. After the process is recreated it is null again, so
                // a stop with no earlier start in this process does nothing.
                if (gpsLocationTrackerServiceIntent != null)
                {

                    GpsLocationTracker.context.stopService(gpsLocationTrackerServiceIntent);

                }
            }
        }
        catch(Exception e)
        {
            String errorMessage = "Exception occured in method ManageSilencerActivites, stack trace : " + e.toString();
            FirebaseManager.LogCrashEvent(TAG,errorMessage,e);
            Log.d(TAG,errorMessage);
        }
    }
}
