package com.oblafen.sigismart;

import android.util.Log;

public class AppointmentsTracker
{
    //region Constants

    private static final String TAG = "AppointmentsTracker";

    //endregion Constants

    //region Member Variables

    Thread appointmentThread = null;
    Runnable runnable = null;

    //endregion Member Variables

    //region Public Methods

    public void StartAppointmentTracker()
    {
        // Does nothing while a thread reference is held, so repeated starts never create a second
        // runner.
        if (this.appointmentThread == null)
        {
            this.runnable = new AppointmentsTimerRunner();
            this.appointmentThread = new Thread(runnable);
            this.appointmentThread.start();
        }
    }

    public void StopAppointmentTracker()
    {
        try
        {
            if (appointmentThread != null)
            {
                // Neither waits for the thread. The old runner ends at its next check, and
                // clearing the reference lets start create a new one.
                ((AppointmentsTimerRunner) runnable).stopped = true;
                appointmentThread.interrupt();
                appointmentThread = null;
            }
            // Runs even when no tracker thread exists.
            DeviceConfigManager.SetRingerModeNormal();
        } catch (Exception ex) {
            FirebaseManager.LogCrashEvent(TAG ,  "Exception occured in method StopAppointmentTracker" + ", stack trace : "
                    + ex.toString(), ex);
            Log.d(TAG,  "Exception occured in method StopAppointmentTracker" + ", stack trace : "
                    + ex.toString());
        }
    }

    //endregion Public Methods

}
