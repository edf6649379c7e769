/*
 * Holds static on/off switches set by separate features (places, calendar appointments, contacts,
 * unknown callers, fast movement) plus call-state flags, and combines the switches into one device
 * ringer mode. Setters only record values; the device changes only when SetDeviceRingerMode runs,
 * which callers invoke after updating their switch. Because all state is static, every caller sees
 * the same values through whichever instance GetRingerModeManagerInstance returns.
 */
package com.oblafen.sigismart;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class RingerModeManager {
    private static final String TAG="RingerModeManager";
    private static boolean publicAndMyPlacesRingerModeSwitch = false;
    private static boolean calendarAppointmentsRingerModeSwitch = false;
    private static boolean peopleContactsRingerModeSwitch = false;
    private static boolean unknownContactsRingerModeSwitch = false;
    private static boolean fastMovingRingerModeSwitch = false;
    /**
     * The call-state flags are only stored and returned here; SetDeviceRingerMode does not read
     * them.
     */
    private static boolean outgoingCall = false;
    private static boolean incomingCall = false;
    private static boolean phoneIdleMode = true;
    private static RingerModeManager ringerModeManager = null;

    public static MainActivity context;

    /**
     * Creates the instance on first call and returns that same instance afterward.
     */
    public static RingerModeManager GetRingerModeManagerInstance() {

        if (ringerModeManager == null) {
            ringerModeManager = new RingerModeManager();
        }
        return ringerModeManager;
    }

    public void SetPublicAndMyPlacesRingerModeSwitch(boolean indicator) {
        publicAndMyPlacesRingerModeSwitch = indicator;
    }

    public void SetCalendarAppointmentsRingerModeSwitch(boolean indicator) {
        calendarAppointmentsRingerModeSwitch = indicator;
    }

    public void SetPeopleContactsRingerModeSwitch(boolean indicator) {
        peopleContactsRingerModeSwitch = indicator;
    }

    public void SetUnknownContactsRingerModeSwitch(boolean indicator) {
        unknownContactsRingerModeSwitch = indicator;
    }

    public void SetFastMovingRingerModeSwitch(boolean indicator) {
        fastMovingRingerModeSwitch = indicator;
    }

    public void SetOutgoingCall(boolean indicator) {
        outgoingCall = indicator;
    }
    public boolean GetOutgoingCallIndicator(){
        return outgoingCall;
    }

    public void SetIncomingCall(boolean indicator) {
        incomingCall = indicator;
    }
    public boolean GetIncomingCallIndicator() {
        return incomingCall;
    }

    public void SetPhoneIdleMode(boolean indicator) {
        phoneIdleMode = indicator;
    }
    public boolean GetPhoneIdleMode() {
        return phoneIdleMode;
    }

    /**
     * Does nothing while CommonUtility reports Do Not Disturb as enabled. Otherwise, if any switch
     * is on, it reads the user's chosen mode (vibrate by default) and applies it. The unknown
     * contacts and fast moving switches force silent whatever that choice is. Example: the places
     * switch on with a vibrate preference gives vibrate; adding the fast moving switch gives
     * silent.
     */
    public static void SetDeviceRingerMode(){

     try{
            CommonUtility commonUtility = CommonUtility.getCommonUtilityInstance();
            if(!commonUtility.isDoNotDisturbModeEnabled()){
                SigiSmartContextManager sigiSmartContextManager = SigiSmartContextManager.getSigiSmartContextManagerInstance();
                // Refreshes the cached activity whenever the context manager holds a different
                // one, so preference and resource reads use the current activity.
                if ((context == null) || (context != null && (context != sigiSmartContextManager.getMainActivityContext()))) {
                    context = sigiSmartContextManager.getMainActivityContext();
                }

                if (publicAndMyPlacesRingerModeSwitch || calendarAppointmentsRingerModeSwitch || peopleContactsRingerModeSwitch || unknownContactsRingerModeSwitch || fastMovingRingerModeSwitch) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    String ringerMode = sharedPreferences.getString(context.getString(R.string.sigismart_phone_ringer_mode_key),
                            context.getString(R.string.ringer_mode_vibrate));

                    // These flags are recorded in CommonUtility each time a switch is on, and the
                    // vibrate-changed flag is reset to false each time.
                    commonUtility.setUnknownContactSilentModeInd(unknownContactsRingerModeSwitch);
                    commonUtility.setRingerModeSettingChangedToVibrateInd(false);
                    commonUtility.setFastMovingSilentModeInd(fastMovingRingerModeSwitch);
                    if (ringerMode.equalsIgnoreCase(context.getString(R.string.ringer_mode_vibrate)) && !unknownContactsRingerModeSwitch && !fastMovingRingerModeSwitch) {
                        DeviceConfigManager.SetRingerModeVibrate();

                    } else if (ringerMode.equalsIgnoreCase(context.getString(R.string.ringer_mode_silent)) || unknownContactsRingerModeSwitch || fastMovingRingerModeSwitch) {
                        DeviceConfigManager.SetRingerModeSilent();

                    }
                } else if (!publicAndMyPlacesRingerModeSwitch && !calendarAppointmentsRingerModeSwitch && !peopleContactsRingerModeSwitch && !fastMovingRingerModeSwitch) {
                    DeviceConfigManager.SetRingerModeNormal();

                }
            }

        } catch(SecurityException ex) {
                // Only a SecurityException with exactly this message sets the flag asking for
                // notification policy access; every SecurityException is then logged. Other
                // exception types are not caught here.
                if("Not allowed to change Do Not Disturb state".equalsIgnoreCase(ex.getMessage())){
                    CommonUtility.getCommonUtilityInstance().setNotificationPolicyAccessPermissionRequiredInd(true);
                }
                FirebaseManager.LogCrashEvent(TAG, "SecurityException occured in method SetDeviceRingerMode, stack trace : " + ex.toString(), ex);
                Log.d(TAG, "SecurityException occurred in method SetDeviceRingerMode, stack trace : " + ex.toString());
        }
    }
}
