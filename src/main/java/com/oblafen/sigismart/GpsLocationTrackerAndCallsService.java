package com.oblafen.sigismart;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class GpsLocationTrackerAndCallsService extends Service implements ComponentCallbacks2 {

    private static final String TAG = "GpsLocationService";
    private final static int NOTIFICATION_ID = 2;

    public static MainActivity context = null;

    public static AppointmentsTracker appointmentsTracker;
    public static PublicAndMyPlacesTracker publicAndMyPlacesTracker;
    private static boolean gpsLocationTrackerAndCallsServiceRunning = false;

    private Looper gpsLocationTrackerServiceLooper;
    private GpsLocationTrackerServiceHandler gpsLocationTrackerServiceHandler;
    private NotificationCompat.Builder builder = null;
    private HandlerThread thread;
    // The start id that the stop message hands to stopSelf: that of the start running the
    // trackers, or of a start refused for missing permissions.
    private int serviceStartId = 0;


    private static final String PREF_SIGI_SMART_RECENT_APPS_CLEARED_IND = "SigiSmartRecentAppsClearedInd";
    private static final String PREF_SIGI_SMART_SWITCH_PRESSED_BY_USER_IND = "SigiSmartSwitchPressedByUserInd";
    private static final String PREF_SILENCER_SERVICE_RUNNING_IND = "SilenceServiceRunningInd";

    //Broadcast Receiver to receive incoming and outgoing call information
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try
            {
                String action = intent.getAction();
                RingerModeManager ringerModeManager = RingerModeManager.GetRingerModeManagerInstance();
                CommonUtility commonUtility = CommonUtility.getCommonUtilityInstance();
                String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE); // Get call state from intent received

                // A ringing state sets the incoming flag first. That flag keeps the outgoing-call
                // branch below from running for this and later broadcasts until it is reset.
                if(state != null && (state.equals(TelephonyManager.EXTRA_STATE_RINGING)))
                {
                    ringerModeManager.SetIncomingCall(true);
                }
                // Validate call failure and call end scenarios here.
                // Note : We set the incoming/outgoing call flag to true only if we haven't set them already.
                else if(!ringerModeManager.GetIncomingCallIndicator() && !action.equals("android.media.VOLUME_CHANGED_ACTION"))
                {
                    // The outgoing flag is set only once per call; later broadcasts go straight to
                    // the idle check.
                    if(!ringerModeManager.GetOutgoingCallIndicator())
                    {
                        // Outgoing call or call failure.
                        ringerModeManager.SetOutgoingCall(true);
                        ringerModeManager.SetIncomingCall(false);
                        ringerModeManager.SetPhoneIdleMode(false);
                    }

                    // Check for certain states
                    if(state != null && state.equals(TelephonyManager.EXTRA_STATE_IDLE))
                    {
                        // No call is there either Completed or failed.
                        // Set the call end time and phone idle mode.
                        ringerModeManager.SetPhoneIdleMode(true);
                        ringerModeManager.SetIncomingCall(false);
                        commonUtility.setCallEndTime((new Date()).getTime());
                    }
                }

                if(action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
                {

                    // Incoming-call handling runs only when no outgoing call is flagged, so an
                    // outgoing call's own state changes skip the contact lookup.
                    if(!ringerModeManager.GetOutgoingCallIndicator())
                    {
                        ringerModeManager.SetIncomingCall(true);
                        ringerModeManager.SetPhoneIdleMode(false);

                        // Get the number
                        Bundle extra = intent.getExtras();
                        String number = extra.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

                        // Get contact id from phone number
                        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                        String contactId = null;
                        String [] projection = new String[] {ContactsContract.PhoneLookup._ID};
                        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

                        // If several contacts match the number, the id from the last row is kept.
                        while (cursor.moveToNext()) {
                            contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                        }
                        cursor.close();

                        // If contact id is not null
                        if(contactId != null && !contactId.isEmpty())
                        {
                            // This number exists in Device's Contacts section.
                            if(state.equals(TelephonyManager.EXTRA_STATE_IDLE) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
                            {
                                PeopleContactsTracker.SetDeviceRingingMode(false, false);
                                if(state.equals(TelephonyManager.EXTRA_STATE_IDLE))
                                {
                                    ringerModeManager.SetPhoneIdleMode(true);
                                    commonUtility.setCallEndTime((new Date()).getTime());
                                }
                            }
                            else if(state.equals(TelephonyManager.EXTRA_STATE_RINGING))
                            {
                                PeopleContactsTracker.CheckCallerInSelectedPeople(contactId);
                            }
                        }
                        else
                        {
                            // This number doesn't exist in Device's Contacts section - Unknown Number
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                            String peopleCheckboxKey = context.getString(R.string.sigismart_people_setting_checkbox_key);
                            Boolean checkPeopleEvent = sharedPreferences.getBoolean(peopleCheckboxKey, false);
                            // Unknown callers are handled only when the people setting is on;
                            // otherwise nothing changes for them.
                            if(checkPeopleEvent)
                            {
                                if(state.equals(TelephonyManager.EXTRA_STATE_IDLE) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
                                {
                                    PeopleContactsTracker.SetDeviceRingingMode(false, false);
                                    if(state.equals(TelephonyManager.EXTRA_STATE_IDLE))
                                    {
                                        ringerModeManager.SetPhoneIdleMode(true);
                                        commonUtility.setCallEndTime((new Date()).getTime());
                                    }
                                }
                                else if(state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                    PeopleContactsTracker.SetDeviceRingingMode(true, true);
                                }
                            }
                        }
                    }
                }
                else if(!ringerModeManager.GetIncomingCallIndicator() && !ringerModeManager.GetOutgoingCallIndicator() && ringerModeManager.GetPhoneIdleMode() && action.equals("android.media.VOLUME_CHANGED_ACTION"))
                {
                    // Check if quick silence mode is enabled in SigiSmart or not.
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    String quickSilenceCheckboxKey = getString(R.string.sigismart_quick_silence_mode_checkbox_key);

                    Boolean checkQuickSilenceMode = sharedPreferences.getBoolean(quickSilenceCheckboxKey, false);

                    // Quick Silence Mode checkbox is checked by the user.
                    if(checkQuickSilenceMode)
                    {
                        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        int currentRingerMode = mAudioManager.getRingerMode();
                        // Only normal ringer mode continues; silent and vibrate leave the switch
                        // with no action.
                        switch (currentRingerMode) {
                            case AudioManager.RINGER_MODE_SILENT:
                                break;

                            case AudioManager.RINGER_MODE_VIBRATE:
                                break;

                            // When the user presses the Volume down key, this is the acceptable ringer mode
                            case AudioManager.RINGER_MODE_NORMAL:
                                // We need to make sure that the current volume value is
                                // strictly less than the previous volume value and call end time should
                                // be greater than 5 seconds.
                                Date d = new Date();
                                // Seconds since the last recorded call end, truncated toward zero.
                                // Example: a call that ended 7,400 ms ago gives 7 and passes the
                                // check below. One that ended 5,900 ms ago gives 5 and fails,
                                // because the test is strictly greater than 5.
                                long callDuration = d.getTime() - commonUtility.getCallEndTime();
                                long seconds = TimeUnit.MILLISECONDS.toSeconds(callDuration);

                                int currentVolumeValue = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
                                int previousRingerVolume = commonUtility.getRingerVolume();
                                int newVolumeValue = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                                int oldVolumeValue = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);
                                boolean volumeDownKeyPressed = false;

                                // All three must hold for the press to count as volume down.
                                // Example: stored volume 5, stream now 4, extras new 4 and old 5,
                                // last call ended 8 s ago, so the flag is set. When the extras are
                                // missing, both default to 0, and new less than old can then never
                                // hold.
                                if (currentVolumeValue < previousRingerVolume && newVolumeValue < oldVolumeValue && seconds > 5)
                                {
                                    // This means that the volume down (Minus key) was pressed.
                                    volumeDownKeyPressed = true;
                                }
                                // The stored volume is updated on every volume change in normal
                                // mode, whether or not a dialog is launched, so the next
                                // comparison is against this value.
                                commonUtility.setRingerVolume(currentVolumeValue);
                                // Start TimePickerFragment dialog only if the activity is not opened.
                                if(commonUtility.getTimePickerActivityIntent() == null)
                                {
                                    // Launch activity
                                    // Create intent
                                    Intent timePickerActivityIntent = new Intent(getApplicationContext(), TimeDialogActivity.class);
                                    // Required because the activity is started from the
                                    // application context rather than from an activity.
                                    timePickerActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    // Put intent in the TimePickerFragment Singleton Object
                                    commonUtility.setTimePickerActivityIntent(timePickerActivityIntent);

                                    // Set the volume down key pressed value
                                    commonUtility.setVolumeButtonDownInd(volumeDownKeyPressed);


                                    // Launch TimePickerFragment
                                    getApplicationContext().startActivity(timePickerActivityIntent);
                                }
                                break;
                        }
                    }
                }
                else
                {
                    // If we have both incoming and outgoing as true
                    // Reset both these indicators when phone is idle

                    if(ringerModeManager.GetIncomingCallIndicator() && ringerModeManager.GetPhoneIdleMode())
                    {
                        ringerModeManager.SetIncomingCall(false);
                    }
                    if(ringerModeManager.GetOutgoingCallIndicator() && ringerModeManager.GetPhoneIdleMode())
                    {
                        ringerModeManager.SetOutgoingCall(false);
                    }
                }
            }
            catch (Exception exception)
            {
                // Any exception from the steps above, including a failed contact query, ends
                // handling of this broadcast after logging. Flags already set in this pass stay
                // set.
                FirebaseManager.LogCrashEvent(TAG, "Exception occurred in method onReceive of BroadcastReceiver, stack trace : " + exception.toString(),exception);
                Log.e(TAG, "Exception occured in method onReceive of BroadcastReceiver, stack trace : " + exception.toString());
            }
        }
    };
    /**
     * Created on first call and reused after that. onStartCommand starts it; stopSigiSmartService
     * stops it but keeps the instance.
     */
    public static AppointmentsTracker getAppointmentsTrackerInstance() {
        if(appointmentsTracker == null) {
            appointmentsTracker = new AppointmentsTracker();
        }
        return appointmentsTracker;
     }

    /**
     * Same lazy single instance as getAppointmentsTrackerInstance.
     */
    public static PublicAndMyPlacesTracker getPublicAndMyPlacesTrackerInstance() {
        if(publicAndMyPlacesTracker == null) {
            publicAndMyPlacesTracker = new PublicAndMyPlacesTracker();
        }
        return publicAndMyPlacesTracker;
    }

    @Override
    public IBinder onBind(Intent intent) {
       return null;
    }

    @Override
    public void onCreate() {

        try
        {
            // One HandlerThread per service instance. stopSigiSmartService sets thread to null, so
            // a later onCreate builds a new one.
            if(thread == null) {
                thread = new HandlerThread("ServiceStartArguments");
                thread.start();

                gpsLocationTrackerServiceLooper = thread.getLooper();
                gpsLocationTrackerServiceHandler = new GpsLocationTrackerServiceHandler(gpsLocationTrackerServiceLooper);
            }
            // Get context
            SigiSmartContextManager contextManager = SigiSmartContextManager.getSigiSmartContextManagerInstance();
            // context is refreshed to the activity currently held by SigiSmartContextManager and
            // may stay null.
            if(context == null)
            {
                context = contextManager.getMainActivityContext();
            }
            else
            {
                if (context != null && context != contextManager.getMainActivityContext())
                {
                    context = contextManager.getMainActivityContext();
                }
            }
            //Register BroadcastReceiver
            IntentFilter intentFilter = new IntentFilter();
            // Phone-state, outgoing-call and volume-change broadcasts all go to the one receiver
            // above, which tells them apart by action.
            intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
            intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
            registerReceiver(receiver, intentFilter);
        }
        catch(Exception exception)
        {
            FirebaseManager.LogCrashEvent(TAG, "Exception occurred in method onCreate, stack trace : " + exception.toString(),exception);
            Log.e(TAG, "Exception occured in method onCreate, stack trace : " + exception.toString());
        }
    }

    // For each start request, send a message to start a job and deliver the
    // start ID so we know which request we're stopping when we finish the job
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try
        {
            int hasAccessFineLocationPermission = -1;
            int hasAccessPhoneStatePermission = -1;
            Intent mainActivityIntent;
            PendingIntent resultPendingIntent;
            if(context != null) {
                hasAccessFineLocationPermission = context.CheckAccessFineLocationPermission();
                hasAccessPhoneStatePermission = context.CheckAccessPhoneStatePermission();
            }

            // Both permission values stay -1 when context is null. So with no MainActivity this
            // block always calls stopSigiSmartService, and the start block below is skipped.
            if((builder != null && gpsLocationTrackerServiceHandler != null) || hasAccessFineLocationPermission == -1 || hasAccessPhoneStatePermission == -1)
            {
                Message message = null;
                if(gpsLocationTrackerServiceHandler != null) {
                    message = gpsLocationTrackerServiceHandler.obtainMessage();
                }
                // If we receive a different startId while the service is already running, then the service
                // is already running with a different startId and we need to destroy this service which has a different startId, else ignore.
                // hasAccessFineLocationPermission value will be -1 if user denies location permission.
                // hasAccessPhoneStatePermission value will be -1 if user denies phone state permission.
                if((message != null && message.arg1 != startId) || hasAccessFineLocationPermission == -1 || hasAccessPhoneStatePermission == -1)
                {
                    Log.d(TAG,"Stopping Sigi Smart Service as start Id has changed or location and phone state access permission denied, New start Id : " + startId);
                    // A refused start stops the service. A new start while it runs stops only the
                    // earlier start, and the block below starts again under the new id.
                    if(hasAccessFineLocationPermission == -1 || hasAccessPhoneStatePermission == -1)
                        serviceStartId = startId;
                    // Passing false suppresses the stop toast and keeps the receiver for stops
                    // triggered here rather than by onDestroy.
                    stopSigiSmartService(false);
                }
            }

            // builder doubles as the started flag. It is non-null only between a start here and
            // stopSigiSmartService, so repeated start commands do not start the trackers twice.
            // Both permission checks must return exactly 0.
            if(builder == null && hasAccessFineLocationPermission == 0 && hasAccessPhoneStatePermission == 0)
            {
                // For each start request, send a message to start a job and deliver the
                // start ID so we know which request we're stopping when we finish the job
                Log.d(TAG,"Starting Sigi Smart Service as location and phone state access permission granted, New start Id : " + startId);
                Message msg = gpsLocationTrackerServiceHandler.obtainMessage();
                CommonUtility commonUtility = CommonUtility.getCommonUtilityInstance();
                // If boot completed receiver or app updated or low on memory receiver didn't start this service and SigiSmart app
                // is in foreground and sigismart switch is turned ON by the user, then display message as this start command
                // is being executed due to user action. Thus we notify the user about this service starting if the user pressed
                // the sigismart switch.
                if(msg.arg1 == 0 && !commonUtility.getBootCompletedInd() && !commonUtility.getAppUpdatedInd() && !commonUtility.getDeviceOnLowMemoryInd() &&
                    commonUtility.getSigiSmartForegroundInd() && IsSigiSmartSwitchPressedByUser()) {
                commonUtility.DisplayToastMessage(getString(R.string.app_name) + " service starting");
                }
                Log.d(TAG, "Calling sendMessage for Start Id : " + startId);
                // arg1 carries the start id and arg2 selects the action in handleMessage: 1 starts
                // location tracking, 0 stops it.
                msg.arg1 = startId;
                msg.arg2 = 1;
                serviceStartId = startId;
                gpsLocationTrackerServiceHandler.sendMessage(msg);

                builder = new NotificationCompat.Builder(this);
                builder.setSmallIcon(R.drawable.sigi_notification_icon);
                builder.setContentTitle(getString(R.string.app_name));
                builder.setTicker(getString(R.string.app_name));
                builder.setContentText(getString(R.string.app_name) + " service is running");

                // Creates an intent that will open the main MainActivity
                mainActivityIntent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                resultPendingIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, 0);
                builder.setContentIntent(resultPendingIntent);

                Notification notification = builder.build();
                // The field is set before the preferences write because
                // SetServiceRunningIndicatorToSharedPreferences reads it; both come before the
                // trackers start, as their runners rewrite the stored dashboard they read.
                gpsLocationTrackerAndCallsServiceRunning = true;
                SetServiceRunningIndicatorToSharedPreferences();
                appointmentsTracker = getAppointmentsTrackerInstance();
                publicAndMyPlacesTracker = getPublicAndMyPlacesTrackerInstance();
                appointmentsTracker.StartAppointmentTracker();
                publicAndMyPlacesTracker.StartPublicAndMyPlacesTracker();
                startService(mainActivityIntent);
                startForeground(NOTIFICATION_ID, notification);
            }
        }
        catch (Exception exception)
        {
            FirebaseManager.LogCrashEvent(TAG, "Exception occurred in method onStartCommand, stack trace : " + exception.toString(),exception);
            Log.e(TAG, "Exception occured in method onStartCommand, stack trace : " + exception.toString());

        }
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopSigiSmartService(true);
        // The handler thread ends once the stop message queued above is handled.
        gpsLocationTrackerServiceLooper.quitSafely();
    }

    /**
     * toast is true only when called from onDestroy, and the same user-action conditions as the
     * start toast still apply.
     */
    private void stopSigiSmartService(boolean toast)
    {
        try
        {
            // The stop message is queued to the handler thread and handled there after this method
            // returns. handleMessage then disconnects the tracker and calls stopSelf with the
            // start id the message carries.
            Message msg = gpsLocationTrackerServiceHandler.obtainMessage();
            msg.arg1 = serviceStartId;
            msg.arg2 = 0;
            gpsLocationTrackerServiceHandler.sendMessage(msg);
            CommonUtility commonUtility = CommonUtility.getCommonUtilityInstance();
            // If boot completed receiver or app updated or low on memory receiver didn't start this service and SigiSmart app
            // is in foreground and sigismart switch is turned ON by the user, then display message as this stop command is
            // being executed due to user action. Thus we notify the user about this service being shutdown if the user pressed
            // the sigismart switch.
            if(toast && !commonUtility.getBootCompletedInd() && !commonUtility.getAppUpdatedInd() && !commonUtility.getDeviceOnLowMemoryInd() &&
                commonUtility.getSigiSmartForegroundInd() && IsSigiSmartSwitchPressedByUser()) {
                commonUtility.DisplayToastMessage(getString(R.string.app_name) + " service is now stopped");
            }
            stopForeground(true);

            // Clearing these lets the next onCreate create a new HandlerThread and the next
            // onStartCommand pass the builder == null start check again.
            thread = null;
            builder = null;

            if(appointmentsTracker != null) {
                appointmentsTracker.StopAppointmentTracker();
            }
            if(publicAndMyPlacesTracker != null) {
                publicAndMyPlacesTracker.StopPublicAndMyPlacesTracker();
            }
            // Set to false before persisting so that MaintainDashboardSharedPreferences clears the
            // dashboard entries.
            gpsLocationTrackerAndCallsServiceRunning = false;
            SetServiceRunningIndicatorToSharedPreferences();
            // Unregister the broadcast receiver
            if(receiver != null && toast) {
                // The receiver registered in onCreate is unregistered only from onDestroy. After a
                // stop from onStartCommand this service may start again, and onCreate does not
                // run again to register it.
                unregisterReceiver(receiver);
            }
        }
        catch(Exception exception)
        {
            FirebaseManager.LogCrashEvent(TAG, "Exception occurred in method onDestroy, stack trace : " + exception.toString(),exception);
            Log.e(TAG, "Exception occured in method onDestroy, stack trace : " + exception.toString());
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        try
        {
            // Put a SharedPreferences data to indicate that user cleared recent list of applications
            DataManager.GetDataManagerInstance().SetCommonSharedPreferrencesData(null, PREF_SIGI_SMART_RECENT_APPS_CLEARED_IND, true);
        }
        catch(Exception exception)
        {
            FirebaseManager.LogCrashEvent(TAG, "Exception occurred in method onTaskRemoved, stack trace : " + exception.toString(),exception);
            Log.e(TAG, "Exception occured in method onTaskRemoved, stack trace : " + exception.toString());
        }
    }

    @Override
    public void onTrimMemory(int level) {

        try
        {
            switch (level)
            {
                case TRIM_MEMORY_RUNNING_MODERATE:
                    Log.d(TAG, "In method onTrimMemory of GpsLocationTrakerAndCallsService, TRIM_MEMORY_RUNNING_LOW");
                    break;

                case TRIM_MEMORY_RUNNING_LOW:
                    Log.d(TAG, "In method onTrimMemory of GpsLocationTrakerAndCallsService, TRIM_MEMORY_RUNNING_LOW");
                    break;

                case TRIM_MEMORY_RUNNING_CRITICAL:
                    System.gc();
                    Log.d(TAG, "In method onTrimMemory of GpsLocationTrakerAndCallsService, TRIM_MEMORY_RUNNING_CRITICAL");
                    break;

                case TRIM_MEMORY_UI_HIDDEN:
                    // Clearing this flag suppresses the start and stop toasts while the UI is
                    // hidden.
                    CommonUtility.getCommonUtilityInstance().setSigiSmartForegroundInd(false);
                    Log.d(TAG, "In method onTrimMemory of GpsLocationTrakerAndCallsService, TRIM_MEMORY_UI_HIDDEN");
                    break;

                // These levels refresh context and ask MainActivity to restart the app. Nothing
                // happens when no activity is available.
                case TRIM_MEMORY_BACKGROUND:
                case TRIM_MEMORY_MODERATE:
                case TRIM_MEMORY_COMPLETE:

                    SigiSmartContextManager contextManager = SigiSmartContextManager.getSigiSmartContextManagerInstance();
                    if (context == null) {
                        context = contextManager.getMainActivityContext();
                    } else {
                        if (context != null && context != contextManager.getMainActivityContext()) {
                            context = contextManager.getMainActivityContext();
                        }
                    }
                    if(context != null)
                    {
                        context.RestartSigiSmart();
                        System.gc();
                    }

                    Log.d(TAG, "In method onTrimMemory of GpsLocationTrakerAndCallsService, TRIM_MEMORY_COMPLETE");

                    break;

                default:
                    Log.d(TAG, "In method onTrimMemory of GpsLocationTrakerAndCallsService, Default");
                    break;
            }
        }
        catch (Exception exception)
        {
            // The crash log is labelled by trim level; the three highest levels share one label.
            switch (level)
            {
                case TRIM_MEMORY_RUNNING_CRITICAL:
                    FirebaseManager.LogCrashEvent(TAG, "Exception occured in method onTrimMemory, TRIM_MEMORY_RUNNING_CRITICAL, stack trace : " + exception.toString(),exception);
                    Log.e(TAG, "Exception occured in method onTrimMemory, TRIM_MEMORY_RUNNING_CRITICAL, stack trace : " + exception.toString());
                    break;

                case TRIM_MEMORY_UI_HIDDEN:
                    FirebaseManager.LogCrashEvent(TAG, "Exception occured in method onTrimMemory, TRIM_MEMORY_UI_HIDDEN, stack trace : " + exception.toString(),exception);
                    Log.e(TAG, "Exception occured in method onTrimMemory, TRIM_MEMORY_UI_HIDDEN, stack trace : " + exception.toString());
                    break;

                case TRIM_MEMORY_BACKGROUND:
                case TRIM_MEMORY_MODERATE:
                case TRIM_MEMORY_COMPLETE:

                    FirebaseManager.LogCrashEvent(TAG, "Exception occured in method onTrimMemory, TRIM_MEMORY_COMPLETE, stack trace : " + exception.toString(),exception);
                    Log.e(TAG, "Exception occured in method onTrimMemory, TRIM_MEMORY_COMPLETE, stack trace : " + exception.toString());
                    break;

                default:
                    FirebaseManager.LogCrashEvent(TAG, "Exception occured in method onTrimMemory, stack trace : " + exception.toString(),exception);
                    Log.e(TAG, "Exception occured in method onTrimMemory, stack trace : " + exception.toString());
                    break;
            }
        }
    }

    /**
     * True only when the tracker and its thread exist and the thread is alive; any exception
     * yields false.
     */
    public static boolean isAppointmentsTrackerRunning()
    {
        boolean isAppointmentsTrackerServiceRunning = false;
        try {
            if(appointmentsTracker != null) {
                if (appointmentsTracker.appointmentThread != null) {
                    if(appointmentsTracker.appointmentThread.isAlive())
                    {
                        isAppointmentsTrackerServiceRunning= true;
                    }
                }
            }
        }
        catch (Exception exception)
        {
            FirebaseManager.LogCrashEvent(TAG, "Exception occured in method isAppointmentsTrackerRunning, stack trace : " + exception.toString(),exception);
            Log.d(TAG, "Exception occured in method isAppointmentsTrackerRunning, stack trace : " + exception.toString());
        }
        return isAppointmentsTrackerServiceRunning;
    }

    public static boolean isPublicAndMyPlacesTrackerRunning() {
        boolean isPublicAndMyPlacesTrackerServiceRunning = false;
        try {
            if (publicAndMyPlacesTracker != null) {
                if (publicAndMyPlacesTracker.publicAndMyPlacesTrackerThread != null) {
                    if (publicAndMyPlacesTracker.publicAndMyPlacesTrackerThread.isAlive()) {
                        isPublicAndMyPlacesTrackerServiceRunning = true;
                    }
                }
            }
        }
        catch (Exception exception)
        {
            FirebaseManager.LogCrashEvent(TAG, "Exception occured in method isPublicAndMyPlacesTrackerRunning, stack trace : " + exception.toString(),exception);
            Log.d(TAG, "Exception occured in method isPublicAndMyPlacesTrackerRunning, stack trace : " + exception.toString());
        }
        return isPublicAndMyPlacesTrackerServiceRunning;
    }

    /**
     * Requires the static context to be non-null. The flag is read from that activity's private
     * preferences.
     */
    public static boolean IsGpsLocationTrackerAndCallsServiceRunning()
    {
        SharedPreferences preferences = GpsLocationTrackerAndCallsService.context.getPreferences(Context.MODE_PRIVATE);
        return preferences.getBoolean(PREF_SILENCER_SERVICE_RUNNING_IND, false);
    }

    /**
     * Same precondition on context; called from the start and stop toast checks.
     */
    public static boolean IsSigiSmartSwitchPressedByUser() {
        SharedPreferences preferences = GpsLocationTrackerAndCallsService.context.getPreferences(Context.MODE_PRIVATE);
        return preferences.getBoolean(PREF_SIGI_SMART_SWITCH_PRESSED_BY_USER_IND, false);
    }

    public boolean IsGpsLocationTrackerAndCallsServiceThreadRunning()
    {
        return thread != null && thread.isAlive();
    }

    /**
     * Persists the current value of gpsLocationTrackerAndCallsServiceRunning, so callers set that
     * field first.
     */
    public void SetServiceRunningIndicatorToSharedPreferences()
    {
        DataManager.GetDataManagerInstance().SetCommonSharedPreferrencesData(null, PREF_SILENCER_SERVICE_RUNNING_IND, gpsLocationTrackerAndCallsServiceRunning);
        MaintainDashboardSharedPreferences();
    }

    private void MaintainDashboardSharedPreferences()
    {
        MaintainDashboard.SigiSmartDashboard dashboard;
        // Without a MainActivity context the dashboard is left unchanged.
        if(context != null){
        dashboard = (MaintainDashboard.SigiSmartDashboard) DataManager.GetDataManagerInstance().getSharedPreferencesData(context.getString(R.string.dashboard_data_file_key), context.getString(R.string.dashboard_class), new TypeToken<MaintainDashboard.SigiSmartDashboard>() {
        }.getType(), false);

        if (dashboard == null) {
            dashboard = new MaintainDashboard.SigiSmartDashboard();
        }
        dashboard.SetSigiSmartServiceRunningInd(gpsLocationTrackerAndCallsServiceRunning);
        // When the service stops, the current calendar event, contact and places are cleared so
        // the dashboard shows none of them.
        if (!gpsLocationTrackerAndCallsServiceRunning) {
            dashboard.SetCalendarEvent(null);
            dashboard.SetPeopleContact(null);
            dashboard.SetMyPlace(null);
            dashboard.SetPublicPlace(null);
        }
        // The stored dashboard is removed and then saved again, replacing it entirely.
        DataManager.GetDataManagerInstance().removeSharedPreferencesData(context.getString(R.string.dashboard_data_file_key), context.getString(R.string.dashboard_class));
        DataManager.GetDataManagerInstance().saveSharedPreferencesData(context.getString(R.string.dashboard_data_file_key), context.getString(R.string.dashboard_class), dashboard);
        }
    }
    // Handler that receives messages from the thread
    public final class GpsLocationTrackerServiceHandler extends Handler
    {
        public GpsLocationTracker gpsLocationTracker = null;
        public GpsLocationTracker getGpsLocationTrackerInstance() {
            // One tracker per handler, created on the first message and reused for both start and
            // stop.
            if(gpsLocationTracker == null) {
                gpsLocationTracker = new GpsLocationTracker();
            }
            return gpsLocationTracker;
        }
        public GpsLocationTrackerServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // This sets the process-wide default handler, not one for this thread, and does so on
            // every message. Each new handler wraps whichever handler was the default at that
            // moment.
            final Thread.UncaughtExceptionHandler initialHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() { // Handle all unhandled exceptions which might cause crash!!
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    if(initialHandler != null)
                    {
                        // The crash is logged before the earlier handler runs, as that one may end
                        // the process. With no earlier handler the process exits with status 2 and
                        // nothing is logged.
                        FirebaseManager.LogCrashEvent(TAG, "Unhandled Exception occurred in method handleMessage of GpsLocationTrackerAndCallsService, stack trace : " + Log.getStackTraceString(e),e);
                        Log.d(TAG, "Unhandled Exception occurred in method handleMessage of GpsLocationTrackerAndCallsService, stack trace : " + Log.getStackTraceString(e));
                        initialHandler.uncaughtException(t, e);
                    }
                    else
                    {
                        System.exit(2);
                    }
                }
            });

            try
            {
                gpsLocationTracker = getGpsLocationTrackerInstance();
                // Only 1 and 0 are acted on; any other arg2 value only creates the tracker.
                if(msg.arg2 == 1)
                {
                    try
                    {
                        Log.d(TAG, "GpsLocationTrackerAndCallsService id (handleMessage) part msg.arg2 == 1 , msg.arg1 : " + msg.arg1 + ", Thread Id : " + Thread.currentThread().getId());
                        // Order: the API client is created with this service's handler, the
                        // tracker switch is turned on, then the client is connected.
                        gpsLocationTracker.CreateGoogleApiClient(gpsLocationTrackerServiceHandler);
                        gpsLocationTracker.setLocationTrackerSwitch( true);
                        gpsLocationTracker.ConnectGoogleApiClient();
                        SigiSmartContextManager contextManager = SigiSmartContextManager.getSigiSmartContextManagerInstance();
                        if (gpsLocationTracker.context == null) {
                            gpsLocationTracker.context = contextManager.getMainActivityContext();
                        } else {
                            if (gpsLocationTracker.context != null && gpsLocationTracker.context != contextManager.getMainActivityContext()) {
                                gpsLocationTracker.context = contextManager.getMainActivityContext();
                            }
                        }
                    }
                    catch(Exception exception)
                    {
                        // Sets the interrupted status of the handler thread; the failure is logged
                        // and this message is otherwise dropped.
                        Thread.currentThread().interrupt();
                        FirebaseManager.LogCrashEvent(TAG, "Exception occured in method handleMessage part msg.arg2 == 1, stack trace : " + exception.toString(),exception);
                        Log.d(TAG, "Exception occured in method handleMessage part msg.arg2 == 1, stack trace : " + exception.toString());
                    }
                }
                else if(msg.arg2 == 0)
                {
                    Log.d(TAG,"GpsLocationTrackerAndCallsService stopped..., part msg.arg2 == 0 " + msg.arg1 + ", Thread Id : " + Thread.currentThread().getId());
                    gpsLocationTracker.setLocationTrackerSwitch( false);
                    gpsLocationTracker.DisconnectGoogleApiClient();
                    Thread.currentThread().interrupt();
                    // stopSelf(int) stops the service only if arg1 equals the most recent start id
                    // given to onStartCommand. Otherwise the service keeps running.
                    stopSelf(msg.arg1);
                }
            }
            catch (Exception exception)
            {
                FirebaseManager.LogCrashEvent(TAG, "Exception occurred in method handleMessage, stack trace : " + exception.toString(),exception);
                Log.e(TAG, "Exception occured in method handleMessage, stack trace : " + exception.toString());
            }
        }
    }
}
