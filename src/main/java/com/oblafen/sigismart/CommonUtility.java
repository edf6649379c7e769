/*
 * Keeps one lazily created shared instance that holds app-wide state flags and cached system
 * services, and offers helpers to draw initials and status bitmaps, show toasts, snackbars and a
 * progress dialog, and check network, Do Not Disturb and intent availability. Most helpers first
 * refresh the static context field from SigiSmartContextManager's main activity context, so they
 * act on whatever activity that manager reports at the moment of the call. When it reports none,
 * they skip their work or return false. isNetworkConnectionAvailable records whether a mobile link
 * is slow, and the snackbar code reads that flag through isSlowInternetConnectionAvailable to pick
 * its display time. The silent mode and vibrate flags set through the accessors feed
 * isDoNotDisturbModeEnabled, and the snackbar and progress dialog persist between calls, so later
 * calls reuse or replace them.
 */
package com.oblafen.sigismart;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Common utilities.
*/

public class CommonUtility {

    /**
     * Single shared instance, built on the first call to getCommonUtilityInstance and returned by
     * every later call.
     */
    private static CommonUtility commonUtility;

    /**
     * Static and public, so every caller shares it; the helpers overwrite it whenever it differs
     * from the main activity context that SigiSmartContextManager reports, which can also set it
     * to null.
     */
    public static MainActivity context;

    private boolean snackbarDisplayedInd = false;

    private boolean noInternetConnectionMessageDisplayedInd = false;

    private boolean doNotDisturbEnabledMessageDisplayedInd = false;

    private boolean bootCompletedInd = false;

    private boolean appUpdatedInd = false;

    /* The following flag indicates whether the application silenced (sound wise) a received call,
    from an unknown contact. */
    private boolean unknownContactSilentModeInd = false;

    /* The following flag indicates whether the application silenced (sound wise) a received call,
    from a fast moving contact (car, motorcycle, etc.). */
    private boolean fastMovingSilentModeInd = false;

    /* The following flag indicates whether the ringer mode setting has been changed to Vibrate
    automatically by the application. */
    private boolean ringerModeSettingChangedToVibrateInd = false;

    /* The following flag indicates whether the application does not have the necessary permission
    (Notification policy access) to access (read/write) Do Not Disturb Access settings. */
    private boolean notificationPolicyAccessPermissionRequiredInd = false;

    private boolean deviceOnLowMemoryInd = false;

    private boolean deviceOnLowMemoryMessageRequiredInd = false;

    private boolean sigiSmartForegroundInd = false;

    private boolean calendarAppOpenedInd = false;

    /**
     * Written only by isNetworkConnectionAvailable while the active network is mobile, so it keeps
     * its last value while on Wi-Fi or with no network.
     */
    private boolean slowInternetConnectionInd = false;

    /**
     * Log and crash-report tag, the simple class name "CommonUtility".
     */
    private final String TAG = CommonUtility.class.getSimpleName();

    /**
     * Fetched from the context on the first Do Not Disturb check and reused afterwards.
     */
    private NotificationManager notificationManager = null;

    /**
     * Created by DisplayProgressDialog and cleared by DismissProgressDialog once dismissed, so at
     * most one dialog is held at a time.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Kept between DisplaySnackbarMessage calls so a visible message can be kept and restyled
     * instead of stacked.
     */
    private Snackbar snackbar = null;

    /**
     * Fetched on the first network check from the context of that moment and not refreshed when
     * context later changes.
     */
    private ConnectivityManager connMgr = null;

    /**
     * Cached only while on Wi-Fi; the mobile branch of isNetworkConnectionAvailable sets it back
     * to null, so it is fetched again on the next Wi-Fi check.
     */
    private WifiManager wifiManager = null;

    private FragmentManager sigiSmartFragmentManager = null;

    private Intent timePickerActivityIntent = null;

    private boolean volumeButtonDownInd = false;

    private boolean notificationPolicyAccessPermissionRequested = false;

    /**
     * Stays -1 until setRingerVolume is called, a value no real volume level takes.
     */
    private int ringerVolume = -1;

    /**
     * Stays 0 until setCallEndTime stores a time.
     */
    private long callEndTime = 0;

    /**
     * Lazy creation with no locking; every caller gets the same object and so shares all flags and
     * cached services below.
     */
    public static CommonUtility getCommonUtilityInstance() {

        if(commonUtility == null) {

            commonUtility = new CommonUtility();

        }

        return commonUtility;

    }

    /**
     * The accessors from here to getCallEndTime only store or return a field. Of these fields,
     * only the three silent or vibrate flags are read elsewhere in this class, by
     * isDoNotDisturbModeEnabled.
     */
    public void setSnackbarDisplayedInd(boolean snackbarDisplayedInd) {

        this.snackbarDisplayedInd = snackbarDisplayedInd;

    }

    public boolean getSnackbarDisplayInd() {

        return this.snackbarDisplayedInd;

    }

    public void setNoInternetConnectionMessageDisplayedInd(boolean
                                                                   noInternetConnectionMessageDisplayedInd) {

        this.noInternetConnectionMessageDisplayedInd = noInternetConnectionMessageDisplayedInd;

    }

    public boolean getNoInternetConnectionMessageDisplayedInd() {

        return this.noInternetConnectionMessageDisplayedInd;

    }

    public void setDoNotDisturbEnabledMessageDisplayedInd(boolean doNotDisturbEnabledMessageDisplayedInd) {

        this.doNotDisturbEnabledMessageDisplayedInd = doNotDisturbEnabledMessageDisplayedInd;

    }

    public boolean getDoNotDisturbEnabledMessageDisplayedInd() {

        return this.doNotDisturbEnabledMessageDisplayedInd;

    }

    public void setBootCompletedInd(boolean bootCompletedInd) {

        this.bootCompletedInd = bootCompletedInd;

    }

    public boolean getBootCompletedInd() {

        return this.bootCompletedInd;

    }

    public void setAppUpdatedInd(boolean appUpdatedInd) {

        this.appUpdatedInd = appUpdatedInd;

    }

    public boolean getAppUpdatedInd() {

        return this.appUpdatedInd;

    }

    public void setUnknownContactSilentModeInd(boolean unknownContactSilentModeInd) {

        this.unknownContactSilentModeInd = unknownContactSilentModeInd;

    }

    public boolean getUnknownContactSilentModeInd() {

        return this.unknownContactSilentModeInd;

    }

    public void setFastMovingSilentModeInd(boolean fastMovingSilentModeInd) {

        this.fastMovingSilentModeInd = fastMovingSilentModeInd;

    }

    public boolean getFastMovingSilentModeInd() {

        return this.fastMovingSilentModeInd;

    }

    public void setRingerModeSettingChangedToVibrateInd(boolean
                                                                ringerModeSettingChangedToVibrateInd) {

        this.ringerModeSettingChangedToVibrateInd = ringerModeSettingChangedToVibrateInd;

    }

    public boolean getRingerModeSettingChangedToVibrateInd() {

        return this.ringerModeSettingChangedToVibrateInd;

    }

    public void setNotificationPolicyAccessPermissionRequiredInd(boolean
                                                                         notificationPolicyAccessPermissionRequiredInd) {

        this.notificationPolicyAccessPermissionRequiredInd =
                notificationPolicyAccessPermissionRequiredInd;

    }

    public boolean getNotificationPolicyAccessPermissionRequiredInd() {

        return this.notificationPolicyAccessPermissionRequiredInd;

    }

    public void setDeviceOnLowMemoryInd(boolean deviceOnLowMemoryInd) {

        this.deviceOnLowMemoryInd = deviceOnLowMemoryInd;

    }

    public boolean getDeviceOnLowMemoryInd() {

        return this.deviceOnLowMemoryInd;

    }

    public void setDeviceOnLowMemoryMessageRequiredInd(boolean deviceOnLowMemoryMessageRequiredInd) {

        this.deviceOnLowMemoryMessageRequiredInd = deviceOnLowMemoryMessageRequiredInd;

    }

    public boolean getDeviceOnLowMemoryMessageRequiredInd() {

        return this.deviceOnLowMemoryMessageRequiredInd;

    }

    public void setSigiSmartForegroundInd(boolean sigiSmartForegroundInd) {

        this.sigiSmartForegroundInd = sigiSmartForegroundInd;

    }

    public boolean getSigiSmartForegroundInd() {

        return this.sigiSmartForegroundInd;

    }

    public void setCalendarAppOpenedInd(boolean calendarAppOpenedInd) {

        this.calendarAppOpenedInd = calendarAppOpenedInd;

    }

    public boolean getCalendarAppOpenedInd() {

        return this.calendarAppOpenedInd;

    }

    public void setTimePickerActivityIntent(Intent timePickerActivityIntent) {

        this.timePickerActivityIntent = timePickerActivityIntent;

    }

    public Intent getTimePickerActivityIntent() {

        return this.timePickerActivityIntent;

    }

    public void setVolumeButtonDownInd(boolean volumeButtonDownInd) {

        this.volumeButtonDownInd = volumeButtonDownInd;

    }

    public boolean getVolumeButtonDownInd() {

        return this.volumeButtonDownInd;

    }

    public void setNotificationPolicyAccessPermissionRequested(boolean
                                                                       notificationPolicyAccessPermissionRequested) {

        this.notificationPolicyAccessPermissionRequested =
                notificationPolicyAccessPermissionRequested;

    }

    public boolean getNotificationPolicyAccessPermissionRequested() {

        return this.notificationPolicyAccessPermissionRequested;

    }

    public void setRingerVolume(int ringerVolume) {

        this.ringerVolume = ringerVolume;

    }

    public int getRingerVolume() {

        return this.ringerVolume;

    }

    public void setCallEndTime(long callEndTime) {

        this.callEndTime = callEndTime;

    }

    public long getCallEndTime() {

        return this.callEndTime;

    }

    /* Creates a square bitmap showing the initials of the given name on a letter based background
    colour. */

    public Bitmap createBitmap(String userName) {

        // RGB_565 has no alpha channel, so the 96 by 96 square is fully opaque and drawColor fills
        // every pixel.
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.RGB_565);

        String labelChars = GetLabelCharacters(userName);

        Canvas canvas = new Canvas(bitmap);

        canvas.drawColor(GetCanvasColor(labelChars));

        Paint paint = new Paint();

        paint.setColor(Color.WHITE);

        paint.setTextSize(40);

        paint.setTextAlign(Paint.Align.CENTER);

        // With Align.CENTER, x 48 is the horizontal middle of the 96 pixel square; y 60 is the
        // text baseline, which places 40 pixel text close to the vertical middle.
        canvas.drawText(labelChars, 48, 60, paint);

        return bitmap;

    }

    /* Creates a square bitmap filled with a colour that reflects the active status. */

    public Bitmap createActiveStatusBitmap(boolean SigiSmartActiveInd, boolean internetConnSlowInd) {

        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(bitmap);

        // Active with a slow link gives rgb(39, 177, 35), active without a slow link gives
        // rgb(228, 206, 85), and any inactive state gives red whatever the link speed.
        if(SigiSmartActiveInd && internetConnSlowInd) {

            canvas.drawColor(Color.rgb(39, 177, 35));

        }
        else if(SigiSmartActiveInd && !internetConnSlowInd) {

            canvas.drawColor(Color.rgb(228, 206, 85));

        }
        else {

            canvas.drawColor(Color.RED);

        }

        return bitmap;

    }

    /**
     * Builds a one or two letter label: the first character, plus the character after the first
     * space when the trimmed name contains a space, upper-cased.
     */
    private String GetLabelCharacters(String callerName) {

        String labelChars = "";

        // A null name or one made only of whitespace gives "?", which GetCanvasColor maps to
        // black.
        if(callerName == null || (callerName != null && callerName.trim().length() == 0)) {

            labelChars = "?";

        }
        else {

            int firstOccurencePosition = callerName.trim().indexOf(" ", 0);

            // lastIndexOf with a start index of 0 checks index 0 only, and a trimmed string never
            // starts with a space, so this is -1. The test below is therefore true exactly when
            // the name holds a space.
            int lastOccurencePosition = callerName.trim().lastIndexOf(" ", 0);

            if(firstOccurencePosition != lastOccurencePosition) {

                // For "john smith", indexOf(" ") is 4 and the positions differ, so the label is
                // "j" plus the character at index 5, "s", and the result is "JS".
                labelChars = callerName.trim().substring(0, 1) + callerName.trim().substring
                        (firstOccurencePosition + 1, firstOccurencePosition + 2);

            }
            else{

                // A name with no space, such as "anna", has both positions at -1 and gives "A".
                labelChars = callerName.trim().substring(0, 1);

            }

        }

        // Upper-casing lets the A to Z cases in GetCanvasColor match lower-case names too.
        return labelChars.toUpperCase();

    }

    /**
     * Maps the first letter of a label to a fixed background colour, defaulting to black.
     */
    private int GetCanvasColor(String letter) {

        int canvasColor = Color.BLACK;

        // Only the first character decides the colour, so "JS" and "J" get the same background.
        if(letter.length() > 1) {

            letter = letter.substring(0, 1);

        }

        switch(letter) {

            case "A": {

                canvasColor = Color.BLUE;

                break;

            }
            case "B": {

                canvasColor = Color.rgb(131, 114, 110);

                break;

            }
            case "C": {

                canvasColor = Color.rgb(190, 147, 147);

                break;

            }
            case "D": {

                canvasColor = Color.rgb(131, 92, 58);

                break;

            }
            case "E": {

                canvasColor = Color.rgb(209, 185, 32);

                break;

            }
            case "F": {

                canvasColor = Color.DKGRAY;

                break;

            }
            case "G": {

                canvasColor = Color.rgb(184, 196, 11);

                break;

            }
            case "H": {

                canvasColor = Color.rgb(168, 175, 132);

                break;

            }
            case "I": {

                canvasColor = Color.rgb(122, 196, 11);

                break;

            }
            case "J": {

                canvasColor = Color.rgb(13, 83, 10);

                break;

            }
            case "K": {

                canvasColor = Color.rgb(218, 136, 98);

                break;

            }
            case "L": {

                canvasColor = Color.rgb(11, 196, 54);

                break;

            }
            case "M": {

                canvasColor = Color.rgb(9, 179, 170);

                break;

            }
            case "N": {

                canvasColor = Color.rgb(69, 93, 155);

                break;

            }
            case "O": {

                canvasColor = Color.rgb(9, 119, 179);

                break;

            }
            case "P": {

                canvasColor = Color.RED;

                break;

            }
            // Same value as "K", so labels starting with K and Q share a background.
            case "Q": {

                canvasColor = Color.rgb(218, 136, 98);

                break;

            }
            case "R": {

                canvasColor = Color.rgb(125, 98, 150);

                break;

            }
            case "S": {

                canvasColor = Color.rgb(128, 9, 179);

                break;

            }
            case "T": {

                canvasColor = Color.rgb(143, 63, 151);

                break;

            }
            case "U": {

                canvasColor = Color.rgb(179, 9, 147);

                break;

            }
            case "V": {

                canvasColor = Color.rgb(151, 63, 85);

                break;

            }
            case "W": {

                canvasColor = Color.rgb(179, 9, 57);

                break;

            }
            case "X": {

                canvasColor = Color.rgb(159, 149, 56);

                break;

            }
            case "Y": {

                canvasColor = Color.rgb(150, 98, 101);

                break;

            }
            case "Z": {

                canvasColor = Color.rgb(53, 179, 135);

                break;

            }

        }

        // Any label whose first character is not A to Z, such as "?" or a digit, falls through
        // every case and stays black.
        return canvasColor;

    }

    /**
     * Shows a short toast centred on screen; nothing is shown while the main activity context is
     * null.
     */
    public void DisplayToastMessage(String toastMessage) {

        SigiSmartContextManager SigiSmartContextManagerInstance =
                SigiSmartContextManager.getSigiSmartContextManagerInstance();

        // Refresh the shared context from SigiSmartContextManager so the toast is attached to its
        // current main activity.
        if(context == null || (context != null &&
                context != SigiSmartContextManagerInstance.getMainActivityContext())) {

            context = SigiSmartContextManagerInstance.getMainActivityContext();

        }

        if(context != null) {

            Toast toast = Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT);

            toast.setGravity(Gravity.CENTER, 0, 0);

            toast.show();

        }

    }

    /**
     * Returns the flag last computed by isNetworkConnectionAvailable and does no checking of its
     * own, so it can be out of date until that method runs again.
     */
    public boolean isSlowInternetConnectionAvailable() {

        return slowInternetConnectionInd;

    }

    /**
     * Returns true only when an active network exists, reports connected or connecting, and, on
     * Wi-Fi, has a positive link speed. As a side effect, it updates slowInternetConnectionInd on
     * mobile networks.
     */
    public boolean isNetworkConnectionAvailable() {

        boolean networkConnectionAvailableInd = false;

        try {

            SigiSmartContextManager SigiSmartContextManagerInstance =
                    SigiSmartContextManager.getSigiSmartContextManagerInstance();

            if(context == null || (context != null &&
                    context != SigiSmartContextManagerInstance.getMainActivityContext())) {

                context = SigiSmartContextManagerInstance.getMainActivityContext();

            }

            if(context != null) {

                if(connMgr == null) {

                    // Cached on first use; later calls reuse this manager even after context
                    // changes.
                    connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

                }

                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                boolean wiFiConnectionAvailableInd = false;

                // On Wi-Fi, the link speed decides; on any other network type, or with no active
                // network, the Wi-Fi test counts as passed.
                if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

                    if(wifiManager == null) {

                        wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    }

                    if(wifiManager != null) {

                        WifiInfo wiFiInfo = wifiManager.getConnectionInfo();

                        // A positive link speed, for example 72, counts as usable; a speed of 0 or
                        // below fails the check, but a null connection info is treated as usable.
                        if(wiFiInfo == null || wiFiInfo.getLinkSpeed() > 0) {

                            wiFiConnectionAvailableInd = true;

                        }

                    }
                    else {

                        // When the Wi-Fi manager cannot be obtained, the Wi-Fi link is assumed
                        // usable.
                        wiFiConnectionAvailableInd = true;

                    }

                }
                else {

                    // Set to true so that on mobile or other networks only isConnectedOrConnecting
                    // decides the result.
                    wiFiConnectionAvailableInd = true;

                    if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

                        // Dropping the cached Wi-Fi manager makes the next Wi-Fi check fetch a
                        // fresh one.
                        wifiManager = null;

                        // 1xRTT, GPRS, CDMA and EDGE subtypes mark the link slow; any other mobile
                        // subtype clears the flag.
                        switch (networkInfo.getSubtype()) {

                            case TelephonyManager.NETWORK_TYPE_1xRTT: // ~ 50-100 kbps
                            case TelephonyManager.NETWORK_TYPE_GPRS: // ~ 100 kbps
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_EDGE: { // ~ 50-100 kbps

                                slowInternetConnectionInd = true;

                                break;

                            }
                            default: {

                                slowInternetConnectionInd = false;

                                break;

                            }

                        }

                    }

                }

                // With no active network, the result stays false.
                if(networkInfo != null) {

                    networkConnectionAvailableInd = networkInfo.isConnectedOrConnecting() &&
                            wiFiConnectionAvailableInd;

                }

            }

        }
        catch(Exception exception) {

            // Any exception is reported to FirebaseManager and logged, and the method returns
            // false.
            FirebaseManager.LogCrashEvent(TAG, "Exception occurred in method " +
                    "isNetworkConnectionAvailable, stack trace : " + exception.toString(),
                    exception);

            Log.d(TAG, "Exception occurred in method isNetworkConnectionAvailable, " +
                    "stack trace : " + exception.toString());

        }

        return networkConnectionAvailableInd;

    }

    /**
     * Reports whether Do Not Disturb is active with the saved ringer mode at Vibrate and no
     * silencing or vibrate change made by the application. Exceptions give false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean isDoNotDisturbModeEnabled() {

        boolean doNotDisturbModeEnabledInd = false;

        try {

            SigiSmartContextManager SigiSmartContextManagerInstance =
                    SigiSmartContextManager.getSigiSmartContextManagerInstance();

            if(context == null || (context != null && context !=
                    SigiSmartContextManagerInstance.getMainActivityContext())) {

                context = SigiSmartContextManagerInstance.getMainActivityContext();

            }

            /* Saved ringer mode setting, Vibrate by default. */
            String currentRingerModeSetting = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(context.getString(R.string.sigismart_phone_ringer_mode_key),
                            context.getString(R.string.ringer_mode_vibrate));

            if(context != null) {

                if(notificationManager == null) {

                    notificationManager = (NotificationManager)context.getSystemService
                            (Context.NOTIFICATION_SERVICE);

                }

                // On releases below M, the filter stays 0, which is none of the three restricting
                // filters, so the result there is always false.
                int currentInterruptionFilter = 0;

                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    currentInterruptionFilter = notificationManager.getCurrentInterruptionFilter();

                }

                /* Do Not Disturb counts as enabled when a restricting interruption filter is
                active, the saved ringer mode is Vibrate and the application has not silenced
                the phone itself. */
                if((currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY ||
                        currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALARMS ||
                                currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE) &&
                                currentRingerModeSetting.equalsIgnoreCase(context.getString(R.string.ringer_mode_vibrate)) &&
                                unknownContactSilentModeInd == false &&
                                fastMovingSilentModeInd == false &&
                                ringerModeSettingChangedToVibrateInd == false ) {

                    doNotDisturbModeEnabledInd = true;

                }

            }

        }
        catch(Exception exception) {

            // Errors, such as a failed preference or service lookup, are reported and the method
            // returns false.
            FirebaseManager.LogCrashEvent(TAG, "Exception occurred in method " +
                    "isDoNotDisturbModeEnabled, stack trace : " + exception.toString(), exception);

            Log.d(TAG, "Exception occurred in method isDoNotDisturbModeEnabled, " +
                    "stack trace : " + exception.toString());

        }

        return doNotDisturbModeEnabledInd;

    }

    /* Shows a styled Snackbar; snackbarType selects error, success or information styling. */

    public void DisplaySnackbarMessage(View view, String snackbarMessage, String snackbarType) {

        // A null view shows nothing; every failure inside is caught and ignored.
        if(view != null) {

            try {

                // An existing snackbar is dropped and rebuilt in four cases: a success message,
                // the tracking service not running, an information message while a network is
                // available, or an error message when isShown() is false. Otherwise the current one is
                // kept with its old text and only restyled below.
                if(snackbar != null && ((!snackbar.isShown() && snackbarType.equalsIgnoreCase
                        (context.getString(R.string.dashboard_snackbar_type_error))) ||
                        (snackbarType.equalsIgnoreCase(context.getString
                                (R.string.dashboard_snackbar_type_success))) ||
                        (!GpsLocationTrackerAndCallsService.IsGpsLocationTrackerAndCallsServiceRunning()) ||
                        (snackbarType.equalsIgnoreCase(context.getString
                                (R.string.dashboard_snackbar_type_information)) && isNetworkConnectionAvailable()))) {

                    // Dismiss first so the old snackbar does not stay on screen beside its
                    // replacement.
                    if(snackbar.isShown()) {

                        snackbar.dismiss();

                    }

                    snackbar = null;

                }

                if(snackbar == null) {

                    if(snackbarType.equalsIgnoreCase(context.getString(R.string.dashboard_snackbar_type_success)) ||
                            snackbarType.equalsIgnoreCase(context.getString(R.string.dashboard_snackbar_type_information)) ||
                            !GpsLocationTrackerAndCallsService.IsGpsLocationTrackerAndCallsServiceRunning()) {

                        // Success and information messages pass Snackbar.LENGTH_LONG as the third argument, and so
                        // does every type while the service is not running.
                        snackbar = Snackbar.make(view, snackbarMessage, Snackbar.LENGTH_LONG);

                    }
                    else if(snackbarType.equalsIgnoreCase(context.getString(R.string.dashboard_snackbar_type_error))) {

                        /* If the device has slow internet connection, 2 minutes Snackbar display
                        time is set. Otherwise, 5 minutes Snackbar display time is set. */
                        snackbar = Snackbar.make(view, snackbarMessage,
                                (GpsLocationTrackerAndCallsService.IsGpsLocationTrackerAndCallsServiceRunning())?
                                        ((isSlowInternetConnectionAvailable())? 120000 : 300000) : Snackbar.LENGTH_LONG);

                    }

                }

                // Styling is applied to every snackbar reaching this point, new or kept, so a kept
                // one takes the colours and icon of the newest type.
                if(snackbarType != null) {

                    View group = snackbar.getView();

                    // snackbar_text is the id of the message view inside the support library
                    // Snackbar layout.
                    TextView textView = (TextView)group.findViewById(R.id.snackbar_text);

                    textView.setTextSize(16);

                    textView.setGravity(Gravity.CENTER);

                    group.setBackgroundColor(Color.WHITE);

                    textView.setBackgroundColor(Color.WHITE);

                    textView.setMaxLines(5);

                    SigiSmartContextManager SigiSmartContextManagerInstance =
                            SigiSmartContextManager.getSigiSmartContextManagerInstance();

                    if(context == null || (context != null &&
                            context != SigiSmartContextManagerInstance.getMainActivityContext())) {

                        context = SigiSmartContextManagerInstance.getMainActivityContext();

                    }

                    // Error and information messages both show the error icon; only the text
                    // colour differs, red for errors and black for information.
                    if(snackbarType.equalsIgnoreCase(context.getString(R.string.dashboard_snackbar_type_error))) {

                        textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.sigi_error_icon_no_shape, 0, 0, 0);

                        textView.setTextColor(Color.RED);

                    }
                    else if(snackbarType.equalsIgnoreCase(context.getString(R.string.dashboard_snackbar_type_success))) {

                        textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.sigi_success_icon_no_shape, 0, 0, 0);

                        textView.setTextColor(Color.BLACK);

                    }
                    else if(snackbarType.equalsIgnoreCase(context.getString(R.string.dashboard_snackbar_type_information))) {

                        textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.sigi_error_icon_no_shape, 0, 0, 0);

                        textView.setTextColor(Color.BLACK);

                    }

                }

                // A kept snackbar that is already visible is not shown again, so its remaining
                // display time carries on.
                if(!snackbar.isShown()) {

                    snackbar.show();

                }

            } catch(Exception exception) {

                // The exception is only turned into a string; nothing is logged or reported.
                exception.toString();

            }

        }

    }

    /**
     * Shows a spinner that the user cannot cancel by back press or outside touch;
     * DismissProgressDialog must be called to remove it.
     */
    public void DisplayProgressDialog(Activity activity) {

        try {

            if(progressDialog == null) {

                // The activity is used only when the dialog is created; later calls reuse the same
                // dialog and ignore the activity passed.
                progressDialog = new ProgressDialog(activity, R.style.ProgressDialogTheme);

            }

            SigiSmartContextManager SigiSmartContextManagerInstance =
                    SigiSmartContextManager.getSigiSmartContextManagerInstance();

            if(context == null || (context != null &&
                    context != SigiSmartContextManagerInstance.getMainActivityContext())) {

                context = SigiSmartContextManagerInstance.getMainActivityContext();

            }

            // A dialog exists here but is not shown while the main activity context is null.
            if(progressDialog != null && context != null) {

                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                progressDialog.setCancelable(false);

                progressDialog.setIndeterminate(true);

                progressDialog.setCanceledOnTouchOutside(false);

                progressDialog.show();

            }

        } catch(Exception exception) {

            exception.toString();

        }

    }

    /**
     * Dismisses the dialog and drops it so the next DisplayProgressDialog builds a new one; a
     * dialog that is not showing is kept.
     */
    public void DismissProgressDialog() {

        try {

            if(progressDialog != null && progressDialog.isShowing()) {

                progressDialog.dismiss();

                progressDialog = null;

            }

        } catch(Exception exception) {

            exception.toString();

        }

    }

    /**
     * Returns true when at least one activity that accepts default-category intents can handle the
     * intent; a null context or any exception gives false.
     */
    public boolean isIntentAvailableOnDevice(Intent intent) {

        boolean intentAvailableOnDeviceInd = false;

        try {

            SigiSmartContextManager SigiSmartContextManagerInstance =
                    SigiSmartContextManager.getSigiSmartContextManagerInstance();

            if(context == null || (context != null &&
                    context != SigiSmartContextManagerInstance.getMainActivityContext())) {

                context = SigiSmartContextManagerInstance.getMainActivityContext();

            }

            if(context != null) {

                PackageManager packageManager = context.getPackageManager();

                List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);

                if(activities != null && activities.size() > 0) {

                    intentAvailableOnDeviceInd = true;

                }

            }

        }
        catch(Exception exception) {

            exception.toString();

        }

        return intentAvailableOnDeviceInd;

    }

    /**
     * Same query as isIntentAvailableOnDevice, but without a context null check: a null context
     * raises an exception that the catch turns into false.
     */
    public boolean isActivityAvailable(Intent intent) {

        boolean activityAvailable = false;

        try {

            SigiSmartContextManager SigiSmartContextManagerInstance =
                    SigiSmartContextManager.getSigiSmartContextManagerInstance();

            if(context == null || (context != null &&
                    context != SigiSmartContextManagerInstance.getMainActivityContext())) {

                context = SigiSmartContextManagerInstance.getMainActivityContext();

            }

            if((context.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY)).size() > 0) {

                activityAvailable = true;

            }

        } catch(Exception exception) {

            exception.toString();

        }

        return activityAvailable;

    }

    /**
     * Returns whatever FragmentManager was last stored through setSigiSmartFragmentManager, or
     * null before any call.
     */
    public FragmentManager getSigiSmartFragmentManager() {

        return sigiSmartFragmentManager;

    }

    public void setSigiSmartFragmentManager(FragmentManager sigiSmartFragmentManager) {

        this.sigiSmartFragmentManager = sigiSmartFragmentManager;

    }

}
