/*
 * Settings screen fragment that loads the app's preference layout and reacts to ringer-mode,
 * call-silencing and quick-silence changes. Choosing silent ringer mode, or turning on people-call
 * or fast-moving silencing, calls GetAccessNotificationPolicyPermission. On Android M and later
 * that method checks Do Not Disturb policy access and, when access is missing, shows a dialog
 * whose OK button either opens the system access screen or reverts those choices to vibrate and
 * unchecked. ResetRingerModeAndUnknownCallsSettings runs the same check later and shows a denial
 * dialog at most once until its flag is cleared. The public-places list is filled from a string
 * array, with default selections applied when a stored flag asks for it. State is shared through
 * static fields and CommonUtility's pending-request flag.
 */
package com.oblafen.sigismart;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class MaintainSigiSmartSettings extends PreferenceFragment {

    /**
     * Instance handed out by GetMaintainSilencerSettingsInstance, created on the first request and
     * reused after that.
     */
    private static MaintainSigiSmartSettings maintainSigiSmartSettings;
    private ListPreference ringerModeList = null;
    private CheckBoxPreference cbPeopleCallSilent = null;
    private CheckBoxPreference cbFastMovingSilentMode = null;
    private CheckBoxPreference cbQuickSilenceMode = null;
    private MultiSelectListPreference multiSelectPublicPlaces = null;
    /**
     * Static main-activity context used for system services, preferences and resources; onCreate
     * refreshes it from SigiSmartContextManager.
     */
    public static MainActivity context = null;
    /**
     * Host for the permission dialogs shown by GetAccessNotificationPolicyPermission, which passes
     * it straight to showDialog.
     */
    public static SigiSmartSettingsActivity sigiSmartSettingsActivity = null;
    private static final String TAG = "MaintainSigiSmartStngs";
    /**
     * Static, so every instance of this fragment reads and writes the same account value.
     */
    private static String selectedCalendarAccount;
    private boolean notificationPolicyAccessPermissionRequested = false;
    /**
     * Set by GetAccessNotificationPolicyPermission; it decides whether the dialog's OK button
     * opens the system access screen or reverts the settings.
     */
    private boolean notificationPolicyAccessPermissionActivityAvailable = false;
    /**
     * Stops ResetRingerModeAndUnknownCallsSettings from showing its denial dialog again until
     * GetAccessNotificationPolicyPermission finds access granted or ShowDoNotDisturbSettings runs.
     */
    private boolean policyAccessPermissionDeniedMessageDisplayed = false;

    public static MaintainSigiSmartSettings GetMaintainSilencerSettingsInstance(){

        if(maintainSigiSmartSettings == null)
            maintainSigiSmartSettings = new MaintainSigiSmartSettings();

        return maintainSigiSmartSettings;

    }

    public void SetSelectedCalendarAccount(String selectedCalendarAccountArg){

        selectedCalendarAccount = selectedCalendarAccountArg;

    }

    public String GetSelectedCalendarAccount(){

        return selectedCalendarAccount;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be loaded before the findPreference calls below, because those lookups
        // return null for keys that are not yet in the hierarchy.
        addPreferencesFromResource(R.xml.sigismartsettings);
        SigiSmartContextManager sigiSmartContextManager = SigiSmartContextManager.getSigiSmartContextManagerInstance();

        // Either branch leaves context equal to the manager's main activity; the public-places
        // block below is skipped if that value is null.
        if(context == null || ((context != null) && (context != sigiSmartContextManager.getMainActivityContext())))
            context = sigiSmartContextManager.getMainActivityContext();

        ringerModeList = (ListPreference)findPreference(getString(R.string.sigismart_phone_ringer_mode_key));
        ringerModeList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference pref, Object newRinerModeVal) {

                    // Silent mode needs Do Not Disturb policy access on newer Android versions, so
                    // picking it starts the permission check and its dialog.
                    if (newRinerModeVal.toString().equalsIgnoreCase(getString(R.string.ringer_mode_silent))) {

                        GetAccessNotificationPolicyPermission();

                    }

                    if (newRinerModeVal.toString().equalsIgnoreCase(getString(R.string.ringer_mode_vibrate))) {

                        // Records in CommonUtility that the user switched the ringer to vibrate.
                        CommonUtility.getCommonUtilityInstance().setRingerModeSettingChangedToVibrateInd(true);

                    }

                    // Shows the chosen value as the summary; returning true lets the preference
                    // store the new value, even for silent while access is still pending.
                    pref.setSummary(newRinerModeVal.toString());
                    return true;

            }
        });

        cbPeopleCallSilent = (CheckBoxPreference)findPreference(getString(R.string.sigismart_people_setting_checkbox_key));
        cbPeopleCallSilent.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference pref, Object newCBValue) {

                // The new value arrives as a Boolean, so its text is "true" or "false"; only
                // turning the option on triggers the permission check.
                if (newCBValue.toString().equalsIgnoreCase("true")){

                    GetAccessNotificationPolicyPermission();

                }

                return true;

            }
        });

        cbFastMovingSilentMode = (CheckBoxPreference)findPreference(getString(R.string.fast_moving_silence_mode_checkbox_key));
        cbFastMovingSilentMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference pref, Object newCBValue) {

                // Same rule as the people-call checkbox: switching fast-moving silencing on asks
                // for policy access.
                if (newCBValue.toString().equalsIgnoreCase("true")){

                   GetAccessNotificationPolicyPermission();

                }

                return true;

            }
        });

        cbQuickSilenceMode = (CheckBoxPreference)findPreference(getString(R.string.sigismart_quick_silence_mode_checkbox_key));
        cbQuickSilenceMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference pref, Object newCBValue) {

                // Unchecking quick silence deletes the stored quick-silence event data. The
                // settings screen's own activity reaches that file, also when no main activity
                // exists.
                if (newCBValue.toString().equalsIgnoreCase("false")){

                    // commit writes synchronously, so the data is gone before the change is
                    // accepted.
                    getActivity().getSharedPreferences(getString(R.string.quick_silence_event_file_key), Context.MODE_PRIVATE).edit().remove(getString(R.string.quick_silence_event_class)).commit();

                }

                return true;

            }
        });

        if(context != null){

            PreferenceManager.getDefaultSharedPreferences(context).getStringSet(context.getString(R.string.sigismart_public_places_key),null);
            // One-shot flag, kept in a preferences file named by its own key.
            // When it is true, the default places are applied once. The flag is then stored as
            // false so later openings keep the user's choices.
            boolean publicPlacesDefaultDataLoadInd = context.getSharedPreferences(getString(R.string.public_places_default_data_load), Context.MODE_PRIVATE)
                    .getBoolean(getString(R.string.public_places_default_data_load), false);
            // Entries and values are rebuilt from the resource array on every creation, so the
            // choices shown always match the current array.
            multiSelectPublicPlaces = (MultiSelectListPreference)findPreference(getString(R.string.sigismart_public_places_key));
            PublicPlacesSettings publicPlacesSettings = GetPublicPlacesNamesAndValues();
            multiSelectPublicPlaces.setEntries(publicPlacesSettings.GetPublicPlacesNames());
            multiSelectPublicPlaces.setEntryValues(publicPlacesSettings.GetPublicPlacesValues());

            if(publicPlacesDefaultDataLoadInd) {

                // Overwrites any stored selection with the default-flagged values produced by
                // GetPublicPlacesNamesAndValues.
                multiSelectPublicPlaces.setValues(publicPlacesSettings.GetDefaultPublicPlacesValues());
                DataManager.GetDataManagerInstance().SetCommonSharedPreferrencesData(context, context.getString(R.string.public_places_default_data_load), false);

            }
        }

        Preference myPref = findPreference(getString(R.string.action_about));
        // The summary reads as the app name, " v" and the build's version name.
        myPref.setSummary(getString(R.string.app_name)+ " v" + BuildConfig.VERSION_NAME);

    }

    /**
     * Parses each entry of the public_places array on "~": field 0 becomes the displayed name,
     * field 2 the stored value, and field 3 equal to 1 marks that value as a default; field 1 is
     * not read here. For example "Name~x~val~1" yields name "Name" and value "val", and adds "val"
     * to the defaults. An entry with fewer than four fields throws ArrayIndexOutOfBoundsException,
     * and a non-numeric field 3 throws NumberFormatException; neither is caught here. Results go
     * into the shared PublicPlacesSettings instance, replacing earlier arrays.
     */
    public PublicPlacesSettings GetPublicPlacesNamesAndValues(){

        PublicPlacesSettings publicPlacesSettings = PublicPlacesSettings.GetPublicPlacesSettingsInstance();
        String publicPlaces[] = getResources().getStringArray(R.array.public_places);
        CharSequence[] publicPlacesNames = new CharSequence[publicPlaces.length];
        CharSequence[] publicPlacesValues = new CharSequence[publicPlaces.length];
        Set<String> defaultPublicPlacesValues = new HashSet<String>();

            // With an empty array both arrays stay zero-length and the default set stays empty,
            // and these are still stored below.
            if (publicPlaces.length > 0) {

                for (int j = 0; j <= publicPlaces.length - 1; j++) {

                    publicPlacesNames[j] = publicPlaces[j].split("~")[0].toString();
                    publicPlacesValues[j] = publicPlaces[j].split("~")[2].toString();

                    if (Integer.parseInt(publicPlaces[j].split("~")[3].toString()) == 1)
                        defaultPublicPlacesValues.add(publicPlaces[j].split("~")[2].toString());

                }

            }

            publicPlacesSettings.SetPublicPlacesNames(publicPlacesNames);
            publicPlacesSettings.SetPublicPlacesValues(publicPlacesValues);
            publicPlacesSettings.SetDefalutPublicPlacesValues(defaultPublicPlacesValues);

        return publicPlacesSettings;
    }

    /**
     * Shared holder for the parsed public-place names, values and defaults: one lazily created
     * static instance, overwritten by each GetPublicPlacesNamesAndValues call. The setters store
     * the given array and set references as they are.
     */
    public static class PublicPlacesSettings {

        static PublicPlacesSettings publicPlacesSettings;
        CharSequence[] publicPlacesNames;
        CharSequence[] publicPlacesValues;
        Set<String> defaultPublicPlacesValues;

        public static PublicPlacesSettings GetPublicPlacesSettingsInstance(){

            if(publicPlacesSettings == null)
                publicPlacesSettings = new PublicPlacesSettings();

            return publicPlacesSettings;

        }

        public void SetPublicPlacesNames(CharSequence[] publicPlacesNames){

            this.publicPlacesNames = publicPlacesNames;

        }

        public CharSequence[] GetPublicPlacesNames(){

            return publicPlacesNames;

        }

        public void SetPublicPlacesValues(CharSequence[] publicPlacesValues){

            this.publicPlacesValues = publicPlacesValues;

        }

        public CharSequence[] GetPublicPlacesValues(){

            return publicPlacesValues;

        }

        public void SetDefalutPublicPlacesValues(Set<String> defaultPublicPlacesValues){

            this.defaultPublicPlacesValues = defaultPublicPlacesValues;

        }

        public Set<String> GetDefaultPublicPlacesValues(){

            return defaultPublicPlacesValues;

        }
    }

    /**
     * Shows the access-denied dialog only when policy access is still missing, onCreate has bound
     * the ringer and people-call preferences, and CommonUtility reports no pending request. It
     * also needs a stored setting that depends on access: fast-moving or people-call silencing on,
     * or ringer mode silent. Because the pending flag must be false here, the dialog's OK button
     * takes the revert branch, setting vibrate and unchecking both boxes.
     */
    public void ResetRingerModeAndUnknownCallsSettings(Context context){

        if(!(CheckAccessNotificationPolicyPermission()) && (ringerModeList != null && cbPeopleCallSilent!= null) &&
                CommonUtility.getCommonUtilityInstance().getNotificationPolicyAccessPermissionRequested() == false){

            try{
                // Stored values come from the static main-activity context, not from the
                // parameter; the parameter only chooses the dialog host.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MaintainSigiSmartSettings.context);
                Boolean blnUnknownCallsSilenceSwitch = sharedPreferences.getBoolean(getString(R.string.sigismart_people_setting_checkbox_key), false);
                Boolean blnFastMovingSilenceSwitch = sharedPreferences.getBoolean(getString(R.string.fast_moving_silence_mode_checkbox_key), false);
                String strRingerModeSetting = sharedPreferences.getString(getString(R.string.sigismart_phone_ringer_mode_key), "");

                if(!policyAccessPermissionDeniedMessageDisplayed && (blnFastMovingSilenceSwitch || blnUnknownCallsSilenceSwitch ||
                        strRingerModeSetting.equalsIgnoreCase(getString(R.string.ringer_mode_silent)))) {

                        // Set before showing, so a repeated call during the same denial shows
                        // nothing.
                        policyAccessPermissionDeniedMessageDisplayed = true;
                        showDialog(getResources().getString(R.string.do_not_disturb_access_permission_denied_dialog_title),
                                getResources().getString(R.string.do_not_disturb_access_permission_denied_dialog_message), getResources().getString(R.string.positive_button_ok),
                                null, (context == null) ? MaintainSigiSmartSettings.context : context);

                }

            }catch (Exception ex){

                ex.toString();

            }
        }

    }


    /**
     * Does nothing below Android M. On M and later it marks a request as pending, then clears that
     * mark when both the permission named by access_notification_policy_permission and policy
     * access are granted. Otherwise it shows a dialog on sigiSmartSettingsActivity: if the system
     * access screen can be opened, OK opens it; if not, OK reverts the settings. Exceptions,
     * including one from a null context, are logged to FirebaseManager and Log and are not
     * rethrown.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void GetAccessNotificationPolicyPermission(){

        try{

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Set before any dialog is built, because the OK button reads this flag to choose
                // the settings branch.
                CommonUtility.getCommonUtilityInstance().setNotificationPolicyAccessPermissionRequested(true);

                //Check if access permission is granted and if the SigiSmart app can enable the silent mode
                boolean isAllowed = notificationManager.isNotificationPolicyAccessGranted();

                if ((context.checkCallingOrSelfPermission(getString(R.string.access_notification_policy_permission)) == PackageManager.PERMISSION_GRANTED) &&
                        isAllowed) { //Check notification policy permission and notification manager permission

                    CommonUtility.getCommonUtilityInstance().setNotificationPolicyAccessPermissionRequested(false);
                    policyAccessPermissionDeniedMessageDisplayed = false;

                } else {

                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    CommonUtility commonUtility = CommonUtility.getCommonUtilityInstance();

                    if(commonUtility != null && commonUtility.isActivityAvailable(intent)){

                        // Together with the pending flag, this true value makes OK call
                        // ShowDoNotDisturbSettings.
                        notificationPolicyAccessPermissionActivityAvailable = true;
                        showDialog(getResources().getString(R.string.do_not_disturb_access_permission_dialog_title),
                                getResources().getString(R.string.do_not_disturb_access_permission_dialog_message), getResources().getString(R.string.positive_button_ok),
                                null, sigiSmartSettingsActivity);

                    }else{

                        // With no screen to open, false routes OK to the revert branch.
                        notificationPolicyAccessPermissionActivityAvailable = false;
                        showDialog(getResources().getString(R.string.do_not_disturb_access_permission_activity_not_available_title),
                                getResources().getString(R.string.do_not_disturb_activity_not_available_message), getResources().getString(R.string.positive_button_ok),
                                null, sigiSmartSettingsActivity);

                    }
                }
            }
        }catch (SecurityException se){

            FirebaseManager.LogCrashEvent(TAG, "SecurityException occured in method GetAccessNotificationPolicyPermission, stack trace : " + se.toString(), se);
            Log.d(TAG, "SecurityException occured in method GetAccessNotificationPolicyPermission, stack trace : " + se.toString());

        }
        catch (Exception ex) {

            FirebaseManager.LogCrashEvent(TAG, "Exception occured in method GetAccessNotificationPolicyPermission, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occured in method GetAccessNotificationPolicyPermission, stack trace : " + ex.toString());

        }
    }

    /**
     * Reports whether policy access is granted on Android M and later. The result starts at true
     * and only a completed check overwrites it, so below M, or when an exception such as one from
     * a null context is caught, the result is true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean CheckAccessNotificationPolicyPermission(){

        boolean isAllowed = true;

        try{

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                isAllowed = notificationManager.isNotificationPolicyAccessGranted();
            }

        }catch (SecurityException se){

            FirebaseManager.LogCrashEvent(TAG, "SecurityException occured in method CheckAccessNotificationPolicyPermission, stack trace : " + se.toString(), se);
            Log.d(TAG, "SecurityException occured in method CheckAccessNotificationPolicyPermission, stack trace : " + se.toString());

        }catch (Exception ex){

            FirebaseManager.LogCrashEvent(TAG, "Exception occured in method CheckAccessNotificationPolicyPermission, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occured in method CheckAccessNotificationPolicyPermission, stack trace : " + ex.toString());

        }

        return isAllowed;
    }

    /**
     * Opens the system Do Not Disturb access screen, then clears the pending flag and the
     * shown-once flag so that a later ResetRingerModeAndUnknownCallsSettings call can report
     * denial again if access is still missing.
     */
    public void ShowDoNotDisturbSettings(){

        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        startActivity(intent);
        CommonUtility.getCommonUtilityInstance().setNotificationPolicyAccessPermissionRequested(false);
        policyAccessPermissionDeniedMessageDisplayed = false;

    }

    /**
     * Builds a dialog on ctx that cannot be cancelled; a null label leaves that button out.
     */
    public void showDialog(String title, String msg,String positiveButton,String negativeButton, Context ctx) {

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setCancelable(false);

            if(positiveButton != null){

                builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Example: after GetAccessNotificationPolicyPermission found the settings
                        // screen, the pending flag and the field are both true, so OK opens
                        // settings. From the denial dialog the pending flag is false, so OK
                        // reverts.
                        if(CommonUtility.getCommonUtilityInstance().getNotificationPolicyAccessPermissionRequested() && notificationPolicyAccessPermissionActivityAvailable){

                            ShowDoNotDisturbSettings();

                        }else {

                            // Reverting sets ringer mode to vibrate and switches off the
                            // people-call and fast-moving options; quick silence is left as it is.
                            ringerModeList.setSummary(getString(R.string.ringer_mode_vibrate));
                            ringerModeList.setValue(getString(R.string.ringer_mode_vibrate));
                            cbPeopleCallSilent.setChecked(false);
                            cbFastMovingSilentMode.setChecked(false);

                        }

                        dialog.dismiss();
                    }
                });
            }

            if(negativeButton != null){

                // The negative button only closes the dialog.
                builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                });

            }

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

    }

}
