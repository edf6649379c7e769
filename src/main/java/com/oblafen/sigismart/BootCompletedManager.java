/*
 * Handles a broadcast whose action equals the boot_completed_event string, ignoring case, by
 * storing a boot completed indicator and starting the main activity in a new task. Any exception,
 * including one from an intent with no action, goes to FirebaseManager and Log and does not escape
 * onReceive.
 */
package com.oblafen.sigismart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompletedManager extends BroadcastReceiver
{
    //region Constants

    private static final String TAG = "BootCompletedManager";

    //endregion Constants

    //region Properties

    public static MainActivity mainActivityContext;

    //endregion Properties

    //region Public Methods

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction().equalsIgnoreCase(context.getString(R.string.boot_completed_event))) {
                Log.d(TAG, TAG + ":  setting boot completed indicator key to True ");
                // The indicator is stored before the launch request is made.
                CommonUtility.getCommonUtilityInstance().setBootCompletedInd(true);
                Log.d(TAG, TAG + ":  Set boot completed indicator key to True and starting MainActivity ");
                Log.d(TAG, TAG + "  Package Name : " + intent.getComponent().getPackageName());
                Intent launcherIntent = new Intent();
                // The target is named by string: the package comes from the incoming intent's
                // component, and the class name from sigismart_main_activity_name.
                launcherIntent.setClassName(intent.getComponent().getPackageName(), context.getString(R.string.sigismart_main_activity_name));
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
                // context, which is not an activity.
                launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launcherIntent);
                Log.d(TAG, TAG + ":  Started MainActivity");
            }
        } catch (Exception ex) {
            FirebaseManager.LogCrashEvent(TAG, TAG + " Exception : " + ex.toString(), ex);
            Log.d(TAG, TAG + " Exception : " + ex.toString());
        }
    }

    //endregion Public Methods

}
