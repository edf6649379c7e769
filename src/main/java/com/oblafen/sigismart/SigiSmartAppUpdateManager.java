/*
 * Handles broadcasts, acting only when the intent's component belongs to this app's package and
 * its action matches the configured package-replaced action. In that case it records an
 * app-updated flag in CommonUtility and starts the main activity by class name. Any exception,
 * such as a missing component or action, is logged and the broadcast is otherwise ignored.
 */
package com.oblafen.sigismart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SigiSmartAppUpdateManager  extends BroadcastReceiver {
    private static final String TAG = "SigiSmartAppUpdtManager";
    public static MainActivity mainActivityContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            if (intent.getComponent().getPackageName().equals(context.getPackageName()) && (intent.getAction().equalsIgnoreCase(context.getString(R.string.package_replaced_through_app_update_event)))) {
                Log.d(TAG, "SigiSmartAppUpdateManager:  app updated indicator key to True ");
                CommonUtility.getCommonUtilityInstance().setAppUpdatedInd(true);

                Log.d(TAG, "SigiSmartAppUpdateManager:  Set app updated indicator key to True and starting MainActivity ");
                Log.d(TAG, "SigiSmartAppUpdateManager  Package Name : " + intent.getComponent().getPackageName());

                Intent launcherIntent = new Intent();
                launcherIntent.setClassName(intent.getComponent().getPackageName(), context.getString(R.string.sigismart_main_activity_name));
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // receiver's context rather than from an activity.
                launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launcherIntent);
                Log.d(TAG, "SigiSmartAppUpdateManager:  Started MainActivity");
            }

        } catch (Exception ex) {
            FirebaseManager.LogCrashEvent(TAG, "SigiSmartAppUpdateManager Exception : " + ex.toString(), ex);
            Log.d(TAG, "SigiSmartAppUpdateManager Exception : " + ex.toString());
        }
    }
}
