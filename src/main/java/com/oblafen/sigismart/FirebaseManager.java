/*
 * Holds a static FirebaseAnalytics instance and routes analytics events and Crashlytics messages
 * through it. Every logging method does nothing until SetFirebaseAnalyticsInstance has stored a
 * non-null instance, so that call must come first. Errors inside logging are caught and dropped,
 * so logging never throws to its caller.
 */
package com.oblafen.sigismart;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseManager {

    private static FirebaseAnalytics firebaseAnalytics;
    public static MainActivity context;

    public static void SetFirebaseAnalyticsInstance(FirebaseAnalytics firebaseAnalyticsInstance) {
        firebaseAnalytics = firebaseAnalyticsInstance;
    }

    public static FirebaseAnalytics GetFirebaseAnalyticsInstance() {
        return firebaseAnalytics;
    }

    public static void LogSelectContentAnalyticsEvent(String itemName, String contentType, String value) {

        try {

            if (firebaseAnalytics != null) {

                // Filled only once, the first time it is null; unlike the other managers it is not
                // refreshed later.
                if (context == null) {
                    context = SigiSmartContextManager.getSigiSmartContextManagerInstance().getMainActivityContext();
                }

                Bundle bundle = new Bundle();
                // The item id is always the app_name string resource; the caller's arguments fill
                // the name, content type and value.
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, context.getString(R.string.app_name));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
                bundle.putString(FirebaseAnalytics.Param.VALUE, value);
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            }

        } catch (Exception ex) {
            ex.toString();
        }

    }

    /**
     * Sends a Crashlytics log line formatted as "className : message", without attaching any
     * exception.
     */
    public static void LogCrashEvent(String className, String message) {

        try {

            if (firebaseAnalytics != null) {
                Crashlytics.log(className + " : " + message);
            }

        } catch (Exception ex) {
            ex.toString();
        }

    }

    public static void LogCrashEvent(String className, String message, Throwable throwable) {

        try {

            if (firebaseAnalytics != null) {

                Crashlytics.log(className + " : " + message);
                // Records the throwable as a non-fatal exception after the log line, so the
                // message appears alongside it.
                Crashlytics.logException(throwable);

            }

        } catch (Exception ex) {
            ex.toString();
        }

    }

}
