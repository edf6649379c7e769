/*
 * Owns the single background thread that runs PublicAndMyPlacesTimerRunner. Starting creates and
 * starts the thread only when none is held. Stopping sets the runner's stopped flag, interrupts
 * the thread, drops both references and puts the ringer back to normal.
 */
package com.oblafen.sigismart;

import android.util.Log;

public class PublicAndMyPlacesTracker {
    private static final String TAG="PublicAndMyPlacesTrackr";
    Thread publicAndMyPlacesTrackerThread = null;

    Runnable runnable = null;
    public void StartPublicAndMyPlacesTracker() {

        // A start while a thread is held does nothing, so each tracker runs at most one runner
        // loop at a time.
        if (publicAndMyPlacesTrackerThread == null) {
            runnable =new PublicAndMyPlacesTimerRunner();
            publicAndMyPlacesTrackerThread = new Thread(runnable);
            publicAndMyPlacesTrackerThread.start();
        }
    }

    public void StopPublicAndMyPlacesTracker() {
        try {

            if (publicAndMyPlacesTrackerThread != null) {
                ((PublicAndMyPlacesTimerRunner) runnable).stopped = true;
                publicAndMyPlacesTrackerThread.interrupt();
                publicAndMyPlacesTrackerThread = null;
            }
            DeviceConfigManager.SetRingerModeNormal();

        } catch ( Exception ex ) {
            FirebaseManager.LogCrashEvent(TAG, "Exception occured in method maintainPlacesArrayList, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occured in method maintainPlacesArrayList, stack trace : " + ex.toString());
        }

    }
}
