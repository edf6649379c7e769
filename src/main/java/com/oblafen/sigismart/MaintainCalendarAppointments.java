/*
 * Shows today's appointments from the chosen Google account's primary calendar in a
 * swipe-to-refresh list, lets the user tick which ones stay selected, and opens the device
 * calendar app at today's date. Lifecycle callbacks and swipes lead into getResultsFromApi, which
 * restores the saved account, checks Play services and connectivity, then runs MakeRequestTask.
 * The task's background step hands the fetched events to maintainCalendarEventArrayList, which
 * merges them with the stored list, saves it and rebinds the adapter on the UI thread. Permission
 * and account-picker answers come back through onRequestPermissionsResult and onActivityResult and
 * re-enter the same flow. Most state lives in static fields shared with the static helpers, so the
 * static context must be set before any method runs, and onDestroy nulls those fields.
 */
package com.oblafen.sigismart;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;
import com.google.gson.reflect.TypeToken;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

//Manages Calendar appointments
public class MaintainCalendarAppointments extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "MaintainCalendarAptmnts";
    /**
     * Shared OAuth2 credential built in onCreateView. Its selected account name decides whether
     * appointments are fetched, which account each list entry records, and which account the
     * calendar-app URI names. It is static so the static list helpers can read it, and it is null
     * after onDestroy.
     */
    public static GoogleAccountCredential mCredential;
    private Button mCallApiButton;
    ProgressDialog mProgress;

    private static final String BUTTON_TEXT = "Call Google Calendar API";
    /**
     * Key for the chosen account name. GetAccountFromSharedPreferences and the offline path of
     * MakeRequestTask read it back from the activity's private preferences.
     */
    private static final String PREF_ACCOUNT_NAME = "accountName";

    /**
     * Read-only calendar scope requested for the credential. The fetch only lists events, so no
     * write access is asked for.
     */
    private static final String[] SCOPES = { "https://www.googleapis.com/auth/calendar.readonly" };
    /**
     * Hosting activity, used for resources, preferences, dialogs and starting activities by nearly
     * every method, including the static ones. It must be assigned before onCreateView runs, and
     * onDestroy sets it to null.
     */
    public static MainActivity context;
    private View rootView = null;

    private TextView txtCalendarDate;
    private TextView txtCalendarRefreshTime;
    private TextView txtCalendarMessage;
    private TextView txtCalendarAccount;
    /**
     * Message shown in place of the list when there are no appointments or no account. It is
     * static because MaintainListViewVisibility is static.
     */
    public static TextView txtAppointmentsDefaultMessage;

    /**
     * Key of a flag set to true whenever maintainCalendarEventArrayList saves a changed
     * appointment list.
     */
    private static final String PREF_CALENDAR_APPOINTMENTS_CHANGED_IND = "CalendarAptmtsChngdInd";
    /* Default preference naming the Calendar server; the Google API root when not set */
    public static final String PREF_CALENDAR_ROOT_URL = "CalendarRootUrl";

    /**
     * ListView for the appointments. The local list inside maintainCalendarEventArrayList reuses
     * this name, so the UI-thread code there qualifies this field with the class name.
     */
    public static ListView calendarEventsList;
    /**
     * Pull-to-refresh container. onRefresh re-runs the fetch, and the task's pre-execute,
     * post-execute and cancel steps switch its spinner on and off.
     */
    public static SwipeRefreshLayout calendarEventSwipeRefresh;
    /**
     * Button that opens the calendar app, going through DisplayCalendarAlert first. It is hidden
     * while no account is selected.
     */
    public static ImageButton imgBtnGoogleCalendar;

    /**
     * Checkbox inside the calendar-alert dialog. It is reassigned each time showDialog builds that
     * dialog and is read by the dialog's OK handler.
     */
    public static CheckBox cbDoNotShowAgain;

    private static MaintainCalendarAppointments maintainCalendarAppointments;

    /**
     * Request codes that tell apart results arriving in onActivityResult. The account picker, the
     * authorization consent and the Play services error dialog each use their own code.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1005;
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    /**
     * Permission request codes matched in onRequestPermissionsResult. The read and write calendar
     * requests share this code, so both answers take the calendar branch.
     */
    static final int CALENDAR_PERMISSION_REQUEST_CODE = 2;
    static final int GET_ACCOUNTS_PERMISSION_REQUEST_CODE = 1;
    /**
     * Sentinel returned by the Check...Permission methods when checkSelfPermission gives neither
     * GRANTED (0) nor DENIED (-1). Its value lies outside both, so callers can tell the three
     * cases apart.
     */
    static final int DEFAULT_PERMISSION_ACCESS_CODE = 999;

    //Maintain Calendar Appointments instance
    public static MaintainCalendarAppointments GetMaintainCalendarAppointmentsInstance()
    {
        // Lazily creates the single shared fragment. onDestroy clears this field, so the next call
        // after a destroy builds a fresh instance rather than returning the destroyed one.
        if(maintainCalendarAppointments == null) {

            maintainCalendarAppointments = new MaintainCalendarAppointments();
        }

        return maintainCalendarAppointments;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

         super.onCreateView(inflater, container, savedInstanceState);

         // The view is inflated only once per instance. If the fragment's view is requested again,
         // the same root and the listeners wired below are reused rather than rebuilt.
         if(rootView == null) {

             rootView = inflater.inflate(R.layout.fragment_calendar, container, false);

             txtCalendarRefreshTime = (TextView) rootView.findViewById(R.id.txtCalendarRefreshTime);
             txtCalendarDate = (TextView) rootView.findViewById(R.id.txtCalendarDate);
             txtCalendarAccount = (TextView) rootView.findViewById(R.id.txtCalendarAccount);
             txtCalendarMessage = (TextView) rootView.findViewById(R.id.txtCalendarMessage);
             txtAppointmentsDefaultMessage = (TextView) rootView.findViewById(R.id.txtAppointmentsDefaultMessage);

             calendarEventsList = (ListView) rootView.findViewById(R.id.lvSilencerCalendarList);
             imgBtnGoogleCalendar = (ImageButton) rootView.findViewById(R.id.imgBtnGoogleCalendar);

             calendarEventSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.calendarEventSwipeRefresh);
             // A pull-to-refresh gesture calls onRefresh on this fragment, which re-runs
             // getResultsFromApi.
             calendarEventSwipeRefresh.setOnRefreshListener(this);

             try {

                 // The credential carries the read-only scope and retries token requests with
                 // exponential backoff. SetSelectedGoogleAccount sets an account on it later, from
                 // preferences or from the account picker.
                 mCredential = GoogleAccountCredential.usingOAuth2(
                         context, Arrays.asList(SCOPES))
                         .setBackOff(new ExponentialBackOff());

                 Log.d(TAG, "onCreateView Thread Id : " + Thread.currentThread().getId());

                 //Set the selected calendar account in shared preferences
                 MaintainSigiSmartSettings.GetMaintainSilencerSettingsInstance()
                         .SetSelectedCalendarAccount(mCredential.getSelectedAccountName());

                 // Tapping the calendar button may first show the calendar alert dialog, whose OK
                 // button opens the calendar app. Otherwise the app opens directly.
                 imgBtnGoogleCalendar.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {

                         //Show the Calendar Alert dialog box if its configured for display
                         DisplayCalendarAlert();
                     }
                 });

             } catch (Exception ex) {

                 // Any failure while building the credential or wiring the button is logged, and
                 // the view is still returned.
                 FirebaseManager.LogCrashEvent(TAG,"Exception occured in method onCreateView, stack trace : " + ex.toString(), ex);
                 Log.d(TAG, "Exception occured in method onCreateView, stack trace : " + ex.toString());
             }

             // Logs one analytics select-content event, only when the view is first inflated.
             FirebaseManager.LogSelectContentAnalyticsEvent(context.getString(R.string.calendar_appointments_tab),
                     context.getString(R.string.calendar_appointments_loaded),
                     context.getString(R.string.selected_value));
         }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Shows at most one status snackbar, by precedence: no connection, then do-not-disturb,
        // then low memory (only while the app is in the foreground), then a slow connection. When
        // none of these apply and an earlier error snackbar is marked as displayed, success
        // messages report the restored connection or the ended do-not-disturb mode.
        try {

            super.onActivityCreated(savedInstanceState);

            CommonUtility commonUtility =  CommonUtility.getCommonUtilityInstance();

            if (!commonUtility.isNetworkConnectionAvailable()) {

                commonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_no_internet_connection_available_message),
                        getString(R.string.dashboard_snackbar_type_error));
                // These indicators record which error snackbar is showing, so a later call can
                // post the matching all-clear message.
                commonUtility.setSnackbarDisplayedInd(true);
                commonUtility.setNoInternetConnectionMessageDisplayedInd(true);
            }
            else {

                //Check if do not disturb mode is set to enable. If set to enable then display the message.
                if (commonUtility.isDoNotDisturbModeEnabled()) {

                    commonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_do_not_disturb_mode_enabled_message),
                            getString(R.string.dashboard_snackbar_type_error));

                    commonUtility.setSnackbarDisplayedInd(true);
                    commonUtility.setDoNotDisturbEnabledMessageDisplayedInd(true);
                }
                else {

                    if (commonUtility.getDeviceOnLowMemoryMessageRequiredInd() && commonUtility.getSigiSmartForegroundInd()) {

                        // The low-memory request flag is cleared before the message is shown, so
                        // each request produces the message once.
                        commonUtility.setDeviceOnLowMemoryMessageRequiredInd(false);

                        //Unable to load calendar appointments because the Android app is running low on memory
                        commonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_low_memory_available_on_device_message),
                                getString(R.string.dashboard_snackbar_type_error));
                    } else {

                        // The slow-connection case sets only the general displayed indicator and
                        // no message-specific one, so no all-clear message follows it later.
                        if (commonUtility.isNetworkConnectionAvailable() && commonUtility.isSlowInternetConnectionAvailable()) {

                            commonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_slow_internet_connection_message),
                                    getString(R.string.dashboard_snackbar_type_error));

                            commonUtility.setSnackbarDisplayedInd(true);
                        }
                        else {

                            // Both all-clear messages can post in one pass if both indicators were
                            // set. Each indicator is cleared after its message, and the displayed
                            // indicator is reset afterwards.
                            if (commonUtility.getSnackbarDisplayInd()) {
                                //If a snackbar is currently displayed, then display the
                                //Internet has been restored message.
                                if (commonUtility.getNoInternetConnectionMessageDisplayedInd()) {

                                    commonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_internet_connection_available_message),
                                            getString(R.string.dashboard_snackbar_type_success));

                                    commonUtility.setNoInternetConnectionMessageDisplayedInd(false);
                                }

                                if (commonUtility.getDoNotDisturbEnabledMessageDisplayedInd()) {

                                    commonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_do_not_disturb_mode_disabled_message),
                                            getString(R.string.dashboard_snackbar_type_success));

                                    commonUtility.setDoNotDisturbEnabledMessageDisplayedInd(false);
                                }

                                commonUtility.setSnackbarDisplayedInd(false);
                            }
                        }
                    }
                }
            }

            // With a connection, the full checks in getResultsFromApi run. Without one, the task
            // is started directly, and its offline path redisplays the stored appointments with
            // the cached account name. isAdded keeps the task from starting while the fragment is
            // detached.
            if (commonUtility.isNetworkConnectionAvailable()) {
                getResultsFromApi();
            } else if (isAdded()) {
                new MakeRequestTask(mCredential).execute();
            }
        }
        catch(Exception ex)
        {
            // Any exception in the checks or in starting the fetch is logged and swallowed.
            FirebaseManager.LogCrashEvent(TAG,"Exception occured in method onActivityCreated, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occured in method onActivityCreated, stack trace : " + ex.toString());
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRefresh() {
        // The swipe gesture goes through the same checks as the initial load.
        getResultsFromApi();
    }

    @Override
    public void onDestroy() {

        try {

            // After the framework teardown, the static references to the activity, views, adapter
            // and data are nulled. The singleton field is cleared too, so
            // GetMaintainCalendarAppointmentsInstance builds a new fragment next time.
            super.onDestroy();

            mCredential = null;
            mCallApiButton = null;
            mProgress = null;
            context = null;

            calendarEventsList = null;
            calendarEventSwipeRefresh = null;
            imgBtnGoogleCalendar = null;

            cbDoNotShowAgain = null;

            maintainCalendarAppointments = null;

            txtAppointmentsDefaultMessage = null;

            calendarEvents = null;
            calendarEventArrayAdapter = null;

            calendarAppAlert = null;

            rootView = null;

        } catch (Exception ex) {

            FirebaseManager.LogCrashEvent(TAG,"Exception occurred in method onDestroy, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occurred in method onDestroy, stack trace : " + ex.toString());
        }
    }

    /**
     * Loads the saved alert choice. The explanatory dialog appears only when the user has not
     * ticked do-not-show and read-calendar permission is already granted. Otherwise
     * ShowGoogleCalendarApp runs at once, and it asks for the permission itself when needed.
     */
    private void DisplayCalendarAlert()
    {
        try {

            //Retrieve the Calendar app alert data from shared preferences
            calendarAppAlert = (CalendarAppAlert) DataManager.GetDataManagerInstance().getSharedPreferencesData(context.getString(R.string.calendar_app_alert_data_file_key),
                    context.getString(R.string.calendar_app_alert_class),
                    new TypeToken<CalendarAppAlert>() {}.getType(),
                    false);

            // A null result is replaced by a default object whose do-not-show flag is false. The
            // dialog's OK handler later saves that object.
            if (calendarAppAlert == null) {

                calendarAppAlert = new CalendarAppAlert();
            }

            if (!calendarAppAlert.isdoNotShowSelected() &&
                    (CheckUserReadCalendarPermission() == PackageManager.PERMISSION_GRANTED)) {

                // Passing this title makes showDialog use the checkbox layout and the
                // save-then-open OK handler. The message argument is not displayed for this title.
                showDialog(null, getContext().getResources().getString(R.string.calendar_alert_dialog_title),
                        getContext().getResources().getString(R.string.calendar_alert_dialog_message),
                        getContext().getResources().getString(R.string.positive_button_ok),
                        getContext().getResources().getString(R.string.negative_button_cancel), null);
            } else {

                //Open Google Calendar
                ShowGoogleCalendarApp();
            }
        }
        catch (Exception ex) {

            FirebaseManager.LogCrashEvent(TAG,"Exception occured in method onCreateView, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occured in method onCreateView, stack trace : " + ex.toString());
        }
    }

    //Maintain the list state
    private static void MaintainListViewVisibility(int listState)
    {
       //Populate the list view
       if(listState == 0)
       {
           //No calendar appointments available

           //Hide the list view
           calendarEventSwipeRefresh.setVisibility(View.GONE);

           //Set the display message
           calendarEventsList.setVisibility(View.GONE);

           //Set the display message
           txtAppointmentsDefaultMessage.setVisibility(View.VISIBLE);

           //No calendar account selected
           if(mCredential.getSelectedAccountName() == null) {

               //Disable the refresh button image button
               txtAppointmentsDefaultMessage.setText(context.getString(R.string.no_calendar_account_selected_default_message));
               // listState is the adapter's item count, so 0 means an empty list. The message then
               // depends on whether the credential has an account, and without one the calendar
               // button is hidden. mCredential must be non-null here.
               imgBtnGoogleCalendar.setVisibility(View.GONE);
           }
           else {

               //Enable the refresh button image button
               txtAppointmentsDefaultMessage.setText(context.getString(R.string.no_appointments_available_default_message));
               imgBtnGoogleCalendar.setVisibility(View.VISIBLE);
           }
       }
       else {

           // Any positive count shows the list and hides the default message.
           calendarEventSwipeRefresh.setVisibility(View.VISIBLE);
           calendarEventsList.setVisibility(View.VISIBLE);
           txtAppointmentsDefaultMessage.setVisibility(View.GONE);

           //Enable the refresh button image button
           imgBtnGoogleCalendar.setVisibility(View.VISIBLE);
       }
    }

    //Show the Google calendar app
    public void ShowGoogleCalendarApp() {

        // Permission is requested when it is missing, but the answer arrives asynchronously, so
        // the grant check below fails on that first pass and nothing opens. A later grant reaches
        // onRequestPermissionsResult, which calls DisplayCalendarAlert and leads back here. A
        // DEFAULT_PERMISSION_ACCESS_CODE status sends no request.
        try {

            if (CheckUserReadCalendarPermission() == DEFAULT_PERMISSION_ACCESS_CODE ||
                    CheckUserReadCalendarPermission() == PackageManager.PERMISSION_DENIED) {

                RequestUserReadCalendarAccessPermission();
            }

            if (CheckUserReadCalendarPermission() == PackageManager.PERMISSION_GRANTED) {

                selectCalendarId();

                Calendar calendar = Calendar.getInstance();

                // Start of today at 00:00:01 local time; a call at 14:30 gives 00:00:01 of the
                // same day. Calendar.set leaves the milliseconds at their current value.
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                        0, 0, 1);
                long startMillis = calendar.getTimeInMillis();

                //Build a URI that points to the day of interest
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                // Appends the time path and, through appendId, the start millis, with the selected
                // account as a query parameter. ACTION_VIEW on this URI asks a calendar app to
                // show that instant.
                builder.appendPath("time");
                builder.appendQueryParameter("account_name", mCredential.getSelectedAccountName());
                ContentUris.appendId(builder, startMillis);

                //Check if the Google calendar app is available on the device
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());

                // The activity is started only when some installed app resolves the intent.
                // Otherwise an OK-only dialog reports that no calendar app is available.
                if (CommonUtility.getCommonUtilityInstance().isIntentAvailableOnDevice(intent)) {

                    // Started through the activity with request code 4, which matches none of the
                    // cases in this fragment's onActivityResult.
                    context.startActivityForResult(intent, 4);
                    // Records that the calendar app was opened. The next getResultsFromApi shows a
                    // reminder snackbar and clears the flag.
                    CommonUtility.getCommonUtilityInstance().setCalendarAppOpenedInd(true);

                } else {

                    showDialog(null, context.getResources().getString(R.string.calendar_app_not_available_dialog_title),
                            context.getResources().getString(R.string.calendar_app_not_available_dialog_message),
                            context.getResources().getString(R.string.positive_button_ok), null, null);
                }
            }
        }
        catch (Exception ex) {

            FirebaseManager.LogCrashEvent(TAG,"Exception occured in method ShowGoogleCalendarApp, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occured in method ShowGoogleCalendarApp, stack trace : " + ex.toString());
        }
    }

    //Get the calendar id for the selected google calendar account
    public static long selectCalendarId() {

        // Scans every calendar row from the provider and returns the _ID of the first row whose
        // account name equals the selected account, ignoring case. It returns 0 when no row
        // matches, when read permission is missing (SecurityException) or on any other failure.
        long calendarId = 0;

        try {

            //Retrieve a list of calendars
            Cursor cursor = null;

            Uri uri = CalendarContract.Calendars.CONTENT_URI;

            //Projection array. Creating the  indices for this array as we don't need to specify all the proeprties
            String[] calendarColumnProjection = new String[] {
                Calendars._ID,
                Calendars.VISIBLE,
                Calendars.CALENDAR_ACCESS_LEVEL,
                Calendars.CALENDAR_DISPLAY_NAME,
                Calendars.ACCOUNT_NAME
            };

            // The projection's column order fixes the indexes read below: 0 id, 1 visible, 2
            // access level, 3 display name, 4 account name. No selection is passed, so every
            // calendar on the device is returned.
            cursor = context.getContentResolver().query(uri, calendarColumnProjection,
                    null, null, null);

            while (cursor.moveToNext()) {

                long currentCalendarId = cursor.getLong(0);

                int isVisible = cursor.getInt(1);
                int accessLevel = cursor.getInt(2);
                String displayName = cursor.getString(3);
                String accountName = cursor.getString(4);

                // The first matching row wins, so when one account has several calendars the
                // result depends on the provider's row order.
                if(accountName.equalsIgnoreCase(mCredential.getSelectedAccountName()))
                {
                  //Get the selected calendar id
                  calendarId = currentCalendarId;
                  break;
                }
            }

            cursor.close();
        }
        catch (SecurityException ex) {

            FirebaseManager.LogCrashEvent(TAG,"SecurityException occured in method selectCalendarId, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "SecurityException occured in method selectCalendarId, stack trace : " + ex.toString());
        }
        catch(Exception ex){

            FirebaseManager.LogCrashEvent(TAG,"Exception occured in method selectCalendarId, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occured in method selectCalendarId, stack trace : " + ex.toString());
        }

        return calendarId;
    }

    //Get data from the API
    public void getResultsFromApi() {

        // Runs a fixed chain of checks and stops at the first that fails: restore the saved
        // account, Play services available, account selected, device online. MakeRequestTask
        // starts only when all of them pass. The calendar-app reminder at the end runs whichever
        // branch was taken.
        try {

            if (mCredential != null) {
                // Copies the saved account name into the credential before the account test below,
                // so a previously chosen account is used without showing the picker.
                GetAccountFromSharedPreferences();
            }

            if (!isGooglePlayServicesAvailable()) {
                // Play services missing or out of date. Only a problem the user can resolve shows
                // the Play services dialog, whose result returns under
                // REQUEST_GOOGLE_PLAY_SERVICES.
                acquireGooglePlayServices();
            } else if ((mCredential != null) && (mCredential.getSelectedAccountName() == null)) {
                // No account yet: the list is replaced by the no-account message, the calendar
                // button is hidden and nothing is fetched.
                MaintainListViewVisibility(0);
            } else if (!isDeviceOnline()) {

                // Offline: the spinner started by a swipe is stopped and the refresh line turns
                // red. The list already shown stays as it is.
                calendarEventSwipeRefresh.setRefreshing(false);

                if (txtCalendarRefreshTime != null) {

                    txtCalendarRefreshTime.setText("No internet connection available.");
                    txtCalendarRefreshTime.setTextColor(Color.RED);
                }

            } else if ((mCredential != null) && (mCredential.getSelectedAccountName() != null)) {

                // The refresh-time view must exist because the task's onPreExecute writes to it.
                // It is null until onCreateView has run.
                if (txtCalendarRefreshTime != null) {

                    // Re-saves the account before fetching, so preferences and settings agree with
                    // the credential. The task is created only while the fragment is attached,
                    // because its callbacks update this fragment's views.
                    SetSelectedGoogleAccount(mCredential.getSelectedAccountName());

                    if (isAdded()) {
                        new MakeRequestTask(mCredential).execute();
                    }
                }
            }

            //If the calendar app is currently open and then relaunch Sigi Smart, then display a
            //message to the user to manually update the calendar settings when the calendar app
            //is closed.
            CommonUtility commonUtility = CommonUtility.getCommonUtilityInstance();

            // A true flag means the calendar app was opened from here since the last load. The
            // reminder shows once and the flag is cleared.
            if (commonUtility.getCalendarAppOpenedInd()) {

                commonUtility.setCalendarAppOpenedInd(false);
                commonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_calendar_update_reminder_message),
                        getString(R.string.dashboard_snackbar_type_information));
            }
        } catch (Exception ex) {

            FirebaseManager.LogCrashEvent(TAG,"Exception occured in method getResultsFromApi, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occured in method getResultsFromApi, stack trace : " + ex.toString());
        }
    }

    private void GetAccountFromSharedPreferences()
    {
        // Get the previously used account name selected by the user from shared preferences
        SharedPreferences settings = context.getPreferences(Context.MODE_PRIVATE);

        // Reads from the activity's private preferences. A missing or empty name leaves the
        // credential's current account unchanged.
        String accountName = settings.getString(PREF_ACCOUNT_NAME, null);

        if(accountName != null && !accountName.isEmpty())
        {
            SetSelectedGoogleAccount(accountName);
        }
    }

    //Choose a Google calendar account
    public void chooseGoogleCalendarAccount() {

        // GET_ACCOUNTS must be granted first. When it is not, the permission is requested, and a
        // later grant calls this method again from onRequestPermissionsResult.
        try {

            if (CheckUserAccountsAccessPermission() == PackageManager.PERMISSION_GRANTED) {

                //Check if the choose an account intent is available on the  device
                if (CommonUtility.getCommonUtilityInstance().isIntentAvailableOnDevice(mCredential.newChooseAccountIntent())) {

                    // The picker's answer returns under REQUEST_ACCOUNT_PICKER. A fresh chooser
                    // intent is built for the launch, separate from the one tested above.
                    context.startActivityForResult(
                            mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
                } else {

                    // No app can show the account chooser, so only an explanatory OK dialog
                    // appears.
                    showDialog(null, context.getResources().getString(R.string.google_accounts_not_available_dialog_title),
                            context.getResources().getString(R.string.google_accounts_not_available_dialog_message),
                            context.getResources().getString(R.string.positive_button_ok), null, null);
                }
            } else {

                RequestUserAccountsAccessPermission();
            }
        } catch (Exception ex) {

            FirebaseManager.LogCrashEvent(TAG,"Exception occured in method chooseGoogleCalendarAccount, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occurred in method chooseGoogleCalendarAccount, stack trace : " + ex.toString());
        }
    }

    //Check get account permission status
    public static int CheckUserAccountsAccessPermission() {

        // Maps the checkSelfPermission result onto GRANTED, DENIED, or
        // DEFAULT_PERMISSION_ACCESS_CODE for any other value. Callers compare the result against
        // all three.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.GET_ACCOUNTS);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

            return PackageManager.PERMISSION_GRANTED;
        } else {

            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                return PackageManager.PERMISSION_DENIED;
            }
        }

        return DEFAULT_PERMISSION_ACCESS_CODE;
    }

    //Check read calendar permission status
    public static int CheckUserReadCalendarPermission() {

        // Same mapping as CheckUserAccountsAccessPermission, for READ_CALENDAR. It gates the alert
        // dialog, opening the calendar app and the permission request.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_CALENDAR);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return PackageManager.PERMISSION_GRANTED;
        } else {

            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                return PackageManager.PERMISSION_DENIED;
            }
        }

        return DEFAULT_PERMISSION_ACCESS_CODE;
    }

    //Check write calendar permission status
    public static int CheckUserWriteCalendarPermission() {

        // Same mapping, for WRITE_CALENDAR. In this class only
        // RequestUserWriteCalendarAccessPermission consults it.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_CALENDAR);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return PackageManager.PERMISSION_GRANTED;
        } else {

            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                return PackageManager.PERMISSION_DENIED;
            }
        }

        return DEFAULT_PERMISSION_ACCESS_CODE;
    }

    //Callback for with the results of the permission request
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        try {

            // Each branch reads only the first grant result, since each request asks for one
            // permission. An empty result array, as when the request is interrupted, passes
            // neither test, so nothing happens.
            switch (requestCode) {

                case (GET_ACCOUNTS_PERMISSION_REQUEST_CODE): {

                    if ((grantResults != null) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_DENIED)) {

                        // Denied: an OK-only dialog is shown and the account picker is not opened.
                        showDialog(null, context.getResources().getString(R.string.contact_access_permission_denied_dialog_title),
                                context.getResources().getString(R.string.contacts_access_permission_denied_dialog_message),
                                context.getResources().getString(R.string.positive_button_ok), null, null);


                    } else if ((grantResults != null) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                        // Granted: the picker flow restarts and now passes its permission check.
                        chooseGoogleCalendarAccount();
                    }

                    break;
                }

                // Shared by the read and write calendar requests. A grant goes back through
                // DisplayCalendarAlert, so the alert can show before the calendar app opens. A
                // denial shows a dialog about the missing calendar access.
                case (CALENDAR_PERMISSION_REQUEST_CODE): {

                    if ((grantResults != null) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_DENIED)) {

                        //Calendar permission denied, display an alert dialog box
                        showDialog(null, context.getResources().getString(R.string.calendar_app_alert_dialog_title),
                                context.getResources().getString(R.string.no_read_write_calendar_permission_alert_dialog_message),
                                context.getResources().getString(R.string.positive_button_ok), null, null);

                    } else if ((grantResults != null) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                        //Check if the Calendar alert is defined to be displayed
                        DisplayCalendarAlert();
                    }

                    break;
                }

                default: {

                    // Other request codes are left to the base class.
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
                }
            }
        }
        catch(Exception ex)
        {
            FirebaseManager.LogCrashEvent(TAG,"Exception occured in method onRequestPermissionsResult, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occured in method onRequestPermissionsResult, stack trace : " + ex.toString());
        }
    }

    //Request access permission for get accounts
    public void RequestUserAccountsAccessPermission() {

        // Asks only when the status is GRANTED or DENIED, so a DEFAULT_PERMISSION_ACCESS_CODE
        // status makes this a no-op. The request goes through the fragment, so the answer arrives
        // at this fragment's onRequestPermissionsResult.
        if (CheckUserAccountsAccessPermission() != DEFAULT_PERMISSION_ACCESS_CODE) {

            requestPermissions(new String[]{android.Manifest.permission.GET_ACCOUNTS},
                    GET_ACCOUNTS_PERMISSION_REQUEST_CODE);
        }
    }

    //Request access permission for read calendar
    public void RequestUserReadCalendarAccessPermission() {

        // Same rule for READ_CALENDAR, answered under CALENDAR_PERMISSION_REQUEST_CODE.
        if (CheckUserReadCalendarPermission() != DEFAULT_PERMISSION_ACCESS_CODE) {

            requestPermissions(new String[]{android.Manifest.permission.READ_CALENDAR},
                    CALENDAR_PERMISSION_REQUEST_CODE);
        }
    }

    //Request access permission for write calendar
    public void RequestUserWriteCalendarAccessPermission() {

        // Same rule for WRITE_CALENDAR. Because the request code is shared, its answer goes to the
        // read-calendar branch.
        if (CheckUserWriteCalendarPermission() != DEFAULT_PERMISSION_ACCESS_CODE) {

            requestPermissions(new String[]{android.Manifest.permission.WRITE_CALENDAR},
                    CALENDAR_PERMISSION_REQUEST_CODE);
        }
    }

    //Callback for when a activity as been completed
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Handles the request codes for Play services, the account picker and authorization. Any
        // other code, such as the 4 used to open the calendar app, does nothing here.
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                // If the Play services fix is declined or fails, an install message is shown and
                // nothing is fetched. Success retries the whole chain of checks.
                if (resultCode != context.RESULT_OK) {

                    txtCalendarMessage.setText(
                            "This app requires Google Play Services. Please install " +
                                    "Google Play Services on your device and relaunch this app.");

                } else {

                    getResultsFromApi();
                }
                break;

            case REQUEST_ACCOUNT_PICKER:
                // Needs an OK result with extras. The account name is read from the standard
                // AccountManager key, and a null name is ignored.
                if (resultCode == context.RESULT_OK && data != null &&
                        data.getExtras() != null) {

                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                    if (accountName != null) {

                        // The picked account is stored and its appointments are fetched.
                        SetSelectedGoogleAccount(accountName);
                        getResultsFromApi();
                    }
                }

                break;

            case REQUEST_AUTHORIZATION:
                // After the user accepts the OAuth consent raised from onCancelled, the fetch is
                // retried. A cancelled consent leaves the screen as it is.
                if (resultCode == context.RESULT_OK) {

                    getResultsFromApi();
                }
                break;
        }
    }

    //Set the selected Google calendar account
    //This function updates shared preferences and credentials with the account passed in the
    //accountName parameter
    private void SetSelectedGoogleAccount(String accountName)
    {
        //Get the currently selected calendar name
        String currentCalendarName = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.sigismart_calendar_key),"");

        // The configured calendar name is read with an empty default. Empty names and the default
        // calendar name are excluded from the comparison.
        if(accountName != null && !accountName.isEmpty()) {

            if(currentCalendarName != null && !currentCalendarName.isEmpty() &&
               !currentCalendarName.equalsIgnoreCase(getString(R.string.default_calendar))){

                if (!accountName.equalsIgnoreCase(currentCalendarName)) {

                    //The account name differs from the configured calendar name; nothing is done here
                }
            }
        }

        //Store the selected account name in shared preferences
        DataManager.GetDataManagerInstance().SetCommonSharedPreferrencesData(null, PREF_ACCOUNT_NAME,
                accountName);

        //Set the selected calendar account in shared preferences
        MaintainSigiSmartSettings.GetMaintainSilencerSettingsInstance().SetSelectedCalendarAccount(accountName);

        // The credential is updated last, after both stored copies. getResultsFromApi and the task
        // read the account from the credential, so this line makes the next fetch use the new
        // account. A null or empty name skips only the comparison above and is still passed to
        // both stores and to the credential.
        mCredential.setSelectedAccountName(accountName);
    }

    //Check whether the device is online
    private boolean isDeviceOnline() {
        // Delegates to the shared connectivity check that onActivityCreated and the task also use.
        return CommonUtility.getCommonUtilityInstance().isNetworkConnectionAvailable();
    }

    //Check whether Google play services is available on the device
    private boolean isGooglePlayServicesAvailable() {

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

        // Only SUCCESS counts as available. Every other status, such as an out-of-date or disabled
        // install, returns false.
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(context);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    //Atempt to resolve a missing, out-of-date, invalid version, or disabled Google play service on the device
    private void acquireGooglePlayServices() {

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(context);

        // An error the user cannot resolve shows nothing, and getResultsFromApi then ends without
        // fetching.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }

    //Display an error dialog showing that Google play services is missing or out-of-date
    //Connection status code indicating an error
    void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

        // The dialog is built on the activity. If the user acts on it, the result returns under
        // REQUEST_GOOGLE_PLAY_SERVICES. The status comes either from the availability check or
        // from a GooglePlayServicesAvailabilityIOException caught in onCancelled.
        Dialog dialog = apiAvailability.getErrorDialog(
                context,
                connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);

        dialog.show();
    }

    //Maintain the calendar event array list
    public static ArrayList<CalendarEvent> maintainCalendarEventArrayList(CalendarEvent calendarEvent,
                                                                          Event dayEvent,
                                                                          List<Event> retrievedItems,
                                                                          boolean isAdd,
                                                                          boolean isDelete)
    {
        // The arguments choose what this call does. isAdd with non-null retrievedItems replaces
        // the whole stored list with the fetched events. isAdd with null items (the offline path)
        // keeps the stored list. A non-null calendarEvent with isAdd false updates the entry with
        // the same id, or removes it when isDelete is set. Adds and deletes then rebuild the
        // adapter and rebind the ListView on the UI thread. The list that was read or built is
        // returned, or null when loading it fails.
        ArrayList<CalendarEvent> calendarEventsList = null;

        try
        {
            // Loads the previously saved appointments. They supply the selection flags carried
            // over to re-fetched events.
            calendarEventsList = (ArrayList<CalendarEvent>) DataManager.GetDataManagerInstance().getSharedPreferencesData(context.getString(R.string.calendarappointment_data_file_key),
                                                                                                                          context.getString(R.string.calendarappointment_class),
                                                                                                                          new TypeToken<CalendarEvent>(){}.getType(),
                                                                                                                          true);

            int i = 0;

            int items = 0;

            // items becomes the number of fetched events. It sizes the new array and decides
            // between the replace and clear branches below.
            if(retrievedItems != null && isAdd) {

                items = retrievedItems.size();
            }

            else if(calendarEventsList != null && dayEvent == null && !isAdd) {

                items = calendarEventsList.size();
            }

            // A null stored list is replaced by an empty one, so on a first run every fetched
            // event starts selected.
            if(calendarEventsList == null)
            {
                calendarEventsList = new ArrayList<CalendarEvent>();
            }

            //Replace the stored appointments with the retrieved items
            if(isAdd && retrievedItems != null)
            {
                // The static calendarEvents array gets one slot per fetched event. i runs from 1
                // to items, and the slot written is i - 1.
                calendarEvents = new CalendarEvent[items];

                // Recorded before the new entries are added, so the removal loops delete exactly
                // the old entries.
                int previousItems = calendarEventsList.size();

                if(items > 0) {

                    // Example: three events are fetched, and the stored list held the second one
                    // unticked. The new entries come out selected true, false, true, and an id
                    // seen for the first time is selected by default.
                    for (Event event : retrievedItems) {

                        i++;

                        //Iderntify if the event is selected or not
                        //If the event id available in the Sigi Smart calendar appointment preferred list and the event is selected
                        boolean isEventSelected = MaintainEventSelected(calendarEventsList, event);

                        // Each fetched event becomes a CalendarEvent. Its date and start and end
                        // times are reformatted from the start and end dateTime, the summary is
                        // passed as both name and details, and the account comes from the
                        // credential. Events without a dateTime, such as all-day ones, pass an
                        // empty string, get null times, and the constructor turns these into the
                        // all-day text.
                        calendarEvents[i - 1] = new CalendarEvent(ExtractDateAndTime((event.getStart().getDateTime() != null) ? event.getStart().getDateTime().toString() : "",
                                                                  context.getString(R.string.date_format)),
                                                        (event.getSummary() != null) ? event.getSummary().toString() : "",
                                                        event.getId(),
                                                        (event.getSummary() != null) ? event.getSummary().toString() : "",
                                                                  isEventSelected,
                                                                  event.getRecurringEventId(),
                                                                  ExtractDateAndTime((event.getStart().getDateTime() != null) ? event.getStart().getDateTime().toString() : "",
                                                                  context.getString(R.string.time_format)),
                                                                  ExtractDateAndTime((event.getEnd().getDateTime() != null) ? event.getEnd().getDateTime().toString() : "",
                                                                  context.getString(R.string.time_format)),
                                                                  mCredential.getSelectedAccountName());
                    }

                    //Delete the previous items
                    for(int k = previousItems - 1; k >= 0; k--)
                    {
                        // Old entries are removed from the end, so no index shifts during the
                        // loop. The list object itself is kept and refilled.
                        calendarEventsList.remove(k);
                    }

                    // Arrays.asList wraps the array in a fixed-size view, and addAll copies its
                    // elements into the stored list.
                    List<CalendarEvent> aptmtsList = Arrays.asList(calendarEvents);

                    //Add all the newly retrieved items to the list
                    calendarEventsList.addAll(aptmtsList);
                }
                else if(items == 0)
                {
                    //Delete the previous items
                    for(int k = previousItems - 1; k >= 0; k--)
                    {
                        // Zero fetched events clear the stored list, so a day without appointments
                        // shows the empty state.
                        calendarEventsList.remove(k);
                    }
                }

                //Maintain the calendar appointments in shared preferences
                DataManager.GetDataManagerInstance().removeSharedPreferencesData(context.getString(R.string.calendarappointment_data_file_key),
                                                                                 context.getString(R.string.calendarappointment_class));

                // The old entry is removed first, then the rewritten list is saved under the same
                // file key and class key.
                DataManager.GetDataManagerInstance().saveSharedPreferencesData(context.getString(R.string.calendarappointment_data_file_key),
                                                                               context.getString(R.string.calendarappointment_class),
                                                                               calendarEventsList);
            }

            //Else update or delete the given event in the stored appointments list
            else if(calendarEvent != null)
            {
                //Update Calendar events
                //Update an existing appointment in the Sigi Smart Appointments list
                for(i = 0; i <= calendarEventsList.size() - 1; i++)
                {
                    // Matching is by event id, ignoring case, and only the first match changes. An
                    // id that is not in the list leaves the list unchanged, but the list is still
                    // saved and the changed flag still set.
                    if(calendarEventsList.get(i).getEventId().equalsIgnoreCase(calendarEvent.getEventId()))
                    {
                        if(isDelete)
                        {
                            // Delete path, reached from the confirm dialog's OK button with
                            // isDelete true.
                            calendarEventsList.remove(i);
                        }
                        else {

                            //Already existing event - updating it
                            calendarEventsList.set(i, calendarEvent);
                        }

                        break;
                    }
                }

                //Maintain the calendar appointments in shared preferences
                DataManager.GetDataManagerInstance().saveSharedPreferencesData(context.getString(R.string.calendarappointment_data_file_key),
                        context.getString(R.string.calendarappointment_class),
                        calendarEventsList);

                //To indicate that the calendar has been changed
                DataManager.GetDataManagerInstance().SetCommonSharedPreferrencesData(null, PREF_CALENDAR_APPOINTMENTS_CHANGED_IND,
                        true);
            }

            // Updates (isAdd and isDelete both false) skip the rebind. The row already shows the
            // new checkbox state, and the adapter's item is the same object that was stored.
            if(isDelete || isAdd)
            {
                Log.d(TAG, "maintainCalendarEventArrayList Thread Id : " + Thread.currentThread().getId());

                //Refresh calendar and show the appointment in the list
                calendarEventArrayAdapter = new CalendarEventArrayAdapter(context,
                        calendarEventsList);
            }

            // Views may only be touched on the main thread, and this method also runs on
            // MakeRequestTask's background thread. So the adapter is bound inside runOnUiThread.
            if(isDelete || isAdd) {

                context.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        //Populate the list view
                        MaintainCalendarAppointments.calendarEventsList.setAdapter(calendarEventArrayAdapter);

                        // The count decides the empty state: 0 shows the default message in place
                        // of the list.
                        MaintainListViewVisibility(calendarEventArrayAdapter.getCount());
                    }
                });

                //To indicate that the calendar has been changed
                DataManager.GetDataManagerInstance().SetCommonSharedPreferrencesData(null, PREF_CALENDAR_APPOINTMENTS_CHANGED_IND,
                        true);
            }
        }
        catch(Exception ex)
        {
            // Any failure is logged, and the list as far as it was built is returned.
            FirebaseManager.LogCrashEvent(TAG,"Exception occured in method maintainCalendarEventArrayList, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occured in method maintainCalendarEventArrayList, stack trace : " + ex.toString());
        }

        return calendarEventsList;
    }

    //Extract the date from the calendar event datetime property
    public static String ExtractDateAndTime(String datetime, String returnType)
    {
        // Parses datetime with the calendar_event_date_format pattern in the device time zone,
        // then formats it with returnType, which callers pass as the date or time pattern from
        // resources. It returns null for null, blank or unparsable input. For example, an event
        // with no dateTime arrives as an empty string and yields null.
        String datetimeValue = null;
        try {

            if (datetime == null || datetime.trim().isEmpty()) {

                return datetimeValue;
            }

            //Parse the event date value using the calendar event date format
            DateFormat dateFormatter = new SimpleDateFormat(context.getString(R.string.calendar_event_date_format));
            dateFormatter.setTimeZone(TimeZone.getDefault());

            // The output formatter also uses the default zone, so the result is in the device's
            // local time.
            datetimeValue = new SimpleDateFormat(returnType).format(dateFormatter.parse(datetime));
        }
        catch(Exception ex)
        {
            FirebaseManager.LogCrashEvent(TAG,"Exception occured in method ExtractDateAndTime, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occured in method ExtractDateAndTime, stack trace : " + ex.toString());
        }
        return datetimeValue;
    }

    //Maintain the event selected indicator.
    //If the current event is available in the Sigi Smart list, then get the selected indicator value,
    //otherwise make the new event as selected.
    public static boolean MaintainEventSelected(ArrayList<CalendarEvent> sigiSmartlist, Event newEvent)
    {
        // New events default to selected. The stored list is searched by event id, ignoring case,
        // and the first match supplies the flag. For example, an id stored with selected false
        // stays false after a refresh.
        boolean isEventSelected = true;

        for(int i = 0;i <= sigiSmartlist.size() - 1; i++)
        {
            if(sigiSmartlist.get(i).getEventId().equalsIgnoreCase(newEvent.getId()))
            {
                isEventSelected = sigiSmartlist.get(i).isEventSelected();
                break;
            }
        }

        return isEventSelected;
    }

    //Display message in an alert dialog for various events
    public void showDialog(final CalendarEvent calendarEvent, final String dialogTitle, final String dialogMessage,
                           final String positiveButtonTitle, final String negativeButtonTitle, final TextView textview) {

        // Builds a dialog whose behaviour depends on the arguments. A title equal to the
        // calendar-alert title swaps the message for a layout with the do-not-show checkbox. A
        // non-null calendarEvent makes OK delete that appointment. A null button title leaves out
        // that button.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(dialogTitle);
        // Back presses and outside taps do not dismiss the dialog, so the user must press a
        // button.
        builder.setCancelable(false);

        if(dialogTitle.equalsIgnoreCase(context.getResources().getString(R.string.calendar_alert_dialog_title)))
        {
              //Get the layout inflater
              LayoutInflater inflater = context.getLayoutInflater();

              //Inflate and set the layout for the dialog
              //Pass null as the parent view because its going in the dialog layout
              View dialogView = inflater.inflate(R.layout.calendar_alert_dialog_content, null);

              // The static checkbox field is replaced each time this dialog is built, so the OK
              // handler reads the checkbox of its own dialog.
              cbDoNotShowAgain = (CheckBox)dialogView.findViewById(R.id.cbDoNotShowAgain);

              builder.setView(dialogView);
        }
        else {

            // Add the dialog message
            builder.setMessage(dialogMessage);
        }

        if (positiveButtonTitle != null) {
            builder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    // Deleting takes priority over the alert-title check.
                    // maintainCalendarEventArrayList then rebuilds and rebinds the list.
                    if (calendarEvent != null) { //Delete the appointment

                        maintainCalendarEventArrayList(calendarEvent, null, null, false, true);
                    }
                    else if(dialogTitle.equalsIgnoreCase(context.getResources().getString(R.string.calendar_alert_dialog_title)))
                    {
                        // Copies the checkbox state into the calendarAppAlert loaded by
                        // DisplayCalendarAlert and replaces the saved copy before opening the
                        // calendar app. A ticked box therefore skips the dialog on later taps.
                        calendarAppAlert.SetDoNotShowSelected(cbDoNotShowAgain.isChecked());

                        //Store the calendar alert info in shared preferences
                        DataManager.GetDataManagerInstance().removeSharedPreferencesData(context.getString(R.string.calendar_app_alert_data_file_key),
                                context.getString(R.string.calendar_app_alert_class));

                        DataManager.GetDataManagerInstance().saveSharedPreferencesData(context.getString(R.string.calendar_app_alert_data_file_key),
                                context.getString(R.string.calendar_app_alert_class),
                                calendarAppAlert);

                        //Open Google Calendar
                        ShowGoogleCalendarApp();
                    }

                    dialog.dismiss();
                }
            });
        }

        if (negativeButtonTitle != null) {
            builder.setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Cancel restores a row's background only when a view was passed in.
                    if (textview != null) {
                        textview.setBackgroundColor(Color.TRANSPARENT);
                    }

                    dialog.dismiss();
                }
            });
        }

        // Create the AlertDialog object and show it
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Alert setting that DisplayCalendarAlert loads and the dialog's OK handler saves; both reach
     * it through this static.
     */
    public static CalendarAppAlert calendarAppAlert;

    /**
     * Persisted holder for the calendar alert's do-not-show choice. The no-argument constructor
     * leaves the flag false, so the dialog keeps showing until the user ticks the box.
     */
    public static class CalendarAppAlert
    {
        private boolean doNotShowSelected = false;

        public CalendarAppAlert() { }

        public CalendarAppAlert(boolean doNotShowSelected)
        {
            this.doNotShowSelected = doNotShowSelected;
        }

        public boolean isdoNotShowSelected()
        {
            return this.doNotShowSelected;
        }

        public void SetDoNotShowSelected(boolean doNotShowSelected)
        {
            this.doNotShowSelected = doNotShowSelected;
        }
    }

    /**
     * Adapter rebuilt on every add or delete in maintainCalendarEventArrayList and bound by the
     * Runnable posted there.
     */
    public static ArrayAdapter<CalendarEvent> calendarEventArrayAdapter;

    /**
     * Array of the latest fetched events, sized to the fetched count and replaced on each refresh.
     */
    public static CalendarEvent[] calendarEvents;

    /**
     * Keeps a row's child views in the row's tag, so recycled rows skip findViewById. getView is
     * its only user.
     */
    private static class CalendarEventViewHolder {

        private TextView eventName;
        private TextView eventDetails;
        private CheckBox eventSelected;
        private CircleImageView calendarEventInitial;

        public CalendarEventViewHolder() { }

        public CalendarEventViewHolder(TextView eventName, TextView eventDetails, CheckBox eventSelected, CircleImageView calendarEventInitial)
        {
            this.eventName = eventName;
            this.eventSelected = eventSelected;
            this.eventDetails = eventDetails;
            this.calendarEventInitial = calendarEventInitial;
        }

        public void setEventNameTextView(TextView eventName) {
            this.eventName = eventName;
        }

        public TextView getEventNameTextView()
        {
            return this.eventName;
        }

        public void setEventDetailsTextView(TextView eventDetails) {
            this.eventDetails = eventDetails;
        }

        public TextView getEventDetailsTextView()
        {
            return this.eventDetails;
        }

        public void setCheckBox(CheckBox eventSelected) {
            this.eventSelected = eventSelected;
        }

        public CheckBox getCheckBox()
        {
            return this.eventSelected;
        }

        public void setCircleImageView(CircleImageView calendarEventInitial) {
            this.calendarEventInitial = calendarEventInitial;
        }

        public CircleImageView getCircleImageView()
        {
            return this.calendarEventInitial;
        }
    }

    /**
     * One appointment as stored in preferences and shown in a row. The nine-argument constructor
     * fills it from a fetched event. The two-argument one sets only name and selection, leaving
     * id, times and account null.
     */
    public static class CalendarEvent {

        private String eventDate;
        private String eventName;
        /**
         * Defaults to true, so an object built by the no-argument constructor counts as selected.
         */
        private boolean eventSelected = true;
        private String eventId;
        private String eventDetails;
        private String recurringEventId;
        private String eventStartTime;
        private String eventEndTime;
        private String accountName;
        /**
         * Changed only through SetEventRecurring; no constructor sets it.
         */
        private boolean eventRecurring = false;

        public CalendarEvent() { }

        public CalendarEvent(String eventDate, String eventName, String eventId, String eventDetails, boolean eventSelected,
                             String recurringEventId,  String eventStartTime,  String eventEndTime, String accountName)
        {
            this.eventDate = eventDate;
            this.eventName = eventName;
            this.eventId = eventId;
            this.eventSelected = eventSelected;
            this.recurringEventId = recurringEventId;
            this.eventStartTime = eventStartTime;
            this.eventEndTime = eventEndTime;
            // Details are derived from the times, not taken from the eventDetails argument. When
            // both times are null they become the all-day text; otherwise start and end are joined
            // with ' --- ', so start A and end B give 'A --- B'.
            this.eventDetails = (eventStartTime == null && eventEndTime == null) ? context.getString(R.string.all_day_event_appointment) : eventStartTime + " --- " + eventEndTime;
            this.accountName = accountName;
        }

        public CalendarEvent(String eventName, boolean eventSelected)
        {
            this.eventName = eventName;
            this.eventSelected = eventSelected;
        }

        public void SetEventDate(String eventDate)
        {
            this.eventDate = eventDate;
        }

        public String getEventDate() {
            return this.eventDate;
        }

        public void SetEventName(String eventName) {
            this.eventName = eventName;
        }

        public String getEventName() {
            return this.eventName;
        }

        public void SetEventStartTime(String eventStartTime)
        {
            this.eventStartTime = eventStartTime;
        }

        public String getEventStartTime() {
            return this.eventStartTime;
        }

        public void SetEventEndTime(String eventEndTime)
        {
            this.eventEndTime = eventEndTime;
        }

        public String getEventEndTime() {
            return this.eventEndTime;
        }

        public void SetRecurringEventId(String recurringEventId) {
            this.recurringEventId = recurringEventId;
        }

        public String getRecurringEventId() {
            return this.recurringEventId;
        }

        public void SetEventId(String eventId)
        {
            this.eventId = eventId;
        }

        public String getEventId() {
            return this.eventId;
        }

        public void SetEventDtails(String eventDetails)
        {
            this.eventDetails = eventDetails;
        }

        public String getEventDtails() {
            return this.eventDetails;
        }

        public void SetEventSelected(boolean eventSelected) {
            this.eventSelected = eventSelected;
        }

        public boolean isEventSelected()
        {
            return this.eventSelected;
        }

        public void SetEventRecurring(boolean eventRecurring)
        {
            this.eventRecurring = eventRecurring;
        }

        public void SetAccountName(String accountName)
        {
            this.accountName = accountName;
        }

        public String getAccountName() {
            return this.accountName;
        }

        public boolean isEventRecurring()
        {
            return this.eventRecurring;
        }

        /**
         * ArrayAdapter's own text binding and filtering use toString, so they see the event name.
         */
        @Override
        public String toString() {
            return eventName;
        }

        /**
         * Flips the selection flag. Row clicks set the flag through SetEventSelected instead.
         */
        public void ToggleEventSelected()
        {
            this.eventSelected = !this.eventSelected;
        }
    }

    /**
     * Binds CalendarEvent items to rows. A click on the row or on its checkbox updates the event's
     * selection and saves it through maintainCalendarEventArrayList.
     */
    private static class CalendarEventArrayAdapter extends ArrayAdapter<CalendarEvent> {

        private LayoutInflater layoutInflater;

        public CalendarEventArrayAdapter(Context context, List<CalendarEvent> calendarEvent) {
            // The row layout and its name TextView go to the base class, whose view binding
            // getView overrides.
            super(context, R.layout.calendarappointments_row, R.id.txtEventName, calendarEvent);
            layoutInflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The item for this position is fetched first, then attached to whichever row view is
            // used.
            CalendarEvent eventItem = getItem(position);

            CheckBox eventSelected;
            TextView eventName;
            TextView eventDetails;
            CircleImageView appointmentImage;

            // A new row gets its listeners and view holder once. A recycled row reuses them, and
            // only its tags and contents are rebound below.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.calendarappointments_row, parent, false);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The row click depends on the layout's structure: a LinearLayout whose
                        // first child is a RelativeLayout holding the checkbox as its fourth
                        // child. Reordering the row layout makes these casts fail.
                        LinearLayout calendarEventLayout = (LinearLayout)view;

                        RelativeLayout eventItemLayout = (RelativeLayout)calendarEventLayout.getChildAt(0);

                        //Retrieve the edit text view controls
                        TextView eventNameControl = (TextView)eventItemLayout.getChildAt(1);
                        CheckBox eventSelectedControl = (CheckBox)eventItemLayout.getChildAt(3);

                        //Tag which holds the current event
                        CalendarEvent eventItem = (CalendarEvent)view.getTag(R.string.calendar_event_view_tag_key);

                        //Invert the event selected flag
                        boolean isEventSelected = !eventItem.isEventSelected();
                        // The event comes from the row tag set at bind time, so a recycled row
                        // acts on its current item. Flipping and saving makes a row tap behave
                        // like a checkbox tap.
                        eventItem.SetEventSelected(isEventSelected);

                        //Update the checkbox to the new selected state
                        eventSelectedControl.setChecked(isEventSelected);

                        //Log analytics selection data
                        FirebaseManager.LogSelectContentAnalyticsEvent(context.getString(R.string.calendar_appointments_tab),
                                                                       context.getString(R.string.calendar_appointment_selected),
                                (eventItem.isEventSelected()) ? context.getString(R.string.selected_value) : context.getString(R.string.unselected_value));

                        //Update the stored list with the changed event
                        maintainCalendarEventArrayList(eventItem, null, null, false, false);
                    }
                });

                eventSelected = (CheckBox)convertView.findViewById(R.id.cbEventSelected);
                eventName = (TextView)convertView.findViewById(R.id.txtEventName);
                eventDetails = (TextView)convertView.findViewById(R.id.txtEventDetails);

                appointmentImage = (CircleImageView)convertView.findViewById(R.id.imgCalendarEventInitial);

                //Instantiate a new "holder" object
                CalendarEventViewHolder calendarEventViewHolder = new CalendarEventViewHolder(eventName, eventDetails,
                                                                                               eventSelected, appointmentImage);

                // Stored under a resource key so it does not clash with the row's other tag, which
                // holds the current event.
                convertView.setTag(R.string.calendar_event_view_holder_tag_key, calendarEventViewHolder);

                // The checkbox has already toggled by the time this runs, so the event copies its
                // state rather than flipping it. The event is read from the checkbox's plain tag.
                eventSelected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //We know the view is a checkbox
                        CheckBox cbEventSelected = (CheckBox)view;

                        //Tag which holds the current event
                        CalendarEvent eventItem = (CalendarEvent)cbEventSelected.getTag();

                        //Set the event selected indicator from the checkbox
                        eventItem.SetEventSelected(cbEventSelected.isChecked());

                        //Log analytics selection data
                        FirebaseManager.LogSelectContentAnalyticsEvent(context.getString(R.string.calendar_appointments_tab),
                                context.getString(R.string.calendar_appointment_selected),
                                (eventItem.isEventSelected()) ? context.getString(R.string.selected_value) : context.getString(R.string.unselected_value));

                        //Update the stored list with the changed event
                        maintainCalendarEventArrayList(eventItem, null, null, false, false);
                    }
                });
            }
            else {

                // Recycled row: the holder stored when the row was created supplies its views.
                CalendarEventViewHolder calendarEventViewHolder = (CalendarEventViewHolder)convertView.getTag(R.string.calendar_event_view_holder_tag_key);
                eventSelected = calendarEventViewHolder.getCheckBox();
                eventName = calendarEventViewHolder.getEventNameTextView();
                eventDetails = calendarEventViewHolder.getEventDetailsTextView();
                appointmentImage = calendarEventViewHolder.getCircleImageView();
            }

            // Set the event into the checkbox and the row using the tag
            eventSelected.setTag(eventItem);
            // Both tags are reset on every bind, so listeners created with a recycled row act on
            // the item it now shows.
            convertView.setTag(R.string.calendar_event_view_tag_key, eventItem);

            //Set the checkbox to the event selected indicator
            eventSelected.setChecked(eventItem.isEventSelected());
            eventName.setText(eventItem.getEventName());
            // The details text is the derived 'start --- end' string or the all-day text.
            eventDetails.setText(eventItem.getEventDtails());

            //Set the Calendar event image
            appointmentImage.setImageBitmap(CommonUtility.getCommonUtilityInstance().createBitmap(eventItem.getEventName()));

            return convertView;
        }
    }

    /**
     * Fetches today's events off the main thread and returns display lines for the header: the
     * date, the refresh time, the account, and optionally a no-appointments message. The
     * appointment list itself is updated as a side effect of the background step. A failure
     * cancels the task, so onCancelled reports it instead of onPostExecute.
     */
    public class MakeRequestTask extends AsyncTask<Void, Void, List<String>> {
        private com.google.api.services.calendar.Calendar mService = null;
        /**
         * Holds the exception from the background step for onCancelled to sort by type.
         */
        private Exception mLastError = null;

        MakeRequestTask(GoogleAccountCredential credential) {

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The root URL comes from the PREF_CALENDAR_ROOT_URL default preference and falls back
            // to the library's standard root when that key is absent.
            mService = new com.google.api.services.calendar.Calendar
                    .Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("Sigi Smart Calendar Appointments")
                    .setRootUrl(PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_CALENDAR_ROOT_URL,
                            com.google.api.services.calendar.Calendar.DEFAULT_ROOT_URL))
                    .build();
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            try {
                // Any exception, including authorization and Play services errors raised as
                // IOException subclasses, is kept and the task is cancelled. AsyncTask then calls
                // onCancelled instead of onPostExecute, so the null return is never shown.
                return getDataFromApi();
            } catch (Exception e) {
                mLastError = e;
                cancel(true);
                return null;
            }
        }

        public List<String> getDataFromApi() throws IOException {

            // The query window is today from 00:00:01 to 23:59:59 local time. A call at 14:30
            // therefore covers the whole current day, not only the hours left.
            Calendar todayStartTime = Calendar.getInstance();
            todayStartTime.set(todayStartTime.get(Calendar.YEAR), todayStartTime.get(Calendar.MONTH), todayStartTime.get(Calendar.DAY_OF_MONTH),
                                0, 0, 1);

            //Get end of today
            Calendar today = Calendar.getInstance();
            today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH),
                    23, 59, 59);

            // List today's events from the primary calendar.
            DateTime todaysStart = new DateTime(todayStartTime.getTimeInMillis());
            DateTime todaysEnd = new DateTime(today.getTimeInMillis());

            List<String> eventStrings = new ArrayList<String>();
            List<Event> items = null;
            Events events = null;
            String account = null;

            //Check if the internet is available. If not then get the calendar settings from the cached settings
            if (CommonUtility.getCommonUtilityInstance().isNetworkConnectionAvailable()) {

                // Online: lists the primary calendar's events in the window, with recurring events
                // expanded into single instances and ordered by start time. Offline: no request is
                // made and items stays null, so the stored list is redisplayed and only the cached
                // account name is read.
                events = mService.events().list("primary")
                        .setTimeMin(todaysStart)
                        .setTimeMax(todaysEnd)
                        .setOrderBy("startTime")
                        .setSingleEvents(true)
                        .execute();

                items = events.getItems();
            }
            else
            {
                // Get the previously used account name selected by the user from shared preferences
                SharedPreferences settings = context.getPreferences(Context.MODE_PRIVATE);

                account = settings.getString(PREF_ACCOUNT_NAME, null);
            }

            //Refresh and maintain the list of items
            maintainCalendarEventArrayList(null, null, items, true,false);

            // Result index 0: today's date in the MMM dd, yyyy pattern, which onPostExecute puts
            // in the date view.
            eventStrings.add(
                    String.format("%s", new SimpleDateFormat("MMM dd, yyyy")
                            .format(todayStartTime.getTime())));

            // Index 1: the current HH:mm, except '--:--' when the offline path found a saved
            // account name. Offline without a saved name, it still shows the current time.
            String timeStamp = (account == null) ? new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime()) : "--:--";

            eventStrings.add(
                    String.format("(Refreshed - %s)", timeStamp));

            if(events != null) {

                // Index 2: online, the summary of the listed calendar; offline, the saved account
                // or an empty name.
                eventStrings.add(String.format("Calendar Account: %s", events.getSummary()));
            }
            else {

                eventStrings.add(String.format("Calendar Account: %s", (account != null) ? account : ""));
            }

              // Index 3 is added only for a successful fetch with zero events, so onPostExecute
              // uses a list size of 4 to choose the message.
              if (items != null && items.size() == 0) {

                eventStrings.add(getString(R.string.no_calendar_appointment_available));
              }

            return eventStrings;
        }

        @Override
        protected void onPreExecute() {

            // Runs on the main thread before the background step, so these views must already
            // exist; getResultsFromApi checks the refresh view before starting the task.
            txtCalendarRefreshTime.setText("Updating...");
            calendarEventSwipeRefresh.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(List<String> output) {

            calendarEventSwipeRefresh.setRefreshing(false);

            if (output == null || output.size() == 0) {

                txtCalendarMessage.setText("No appointments set up in Google Calendar.");
            } else {

                txtCalendarDate.setText(output.get(0));
                txtCalendarRefreshTime.setText(output.get(1));

                txtCalendarRefreshTime.setTextColor(Color.GRAY);
                txtCalendarAccount.setText(output.get(2));

                // Four lines mean a successful fetch with no events. Otherwise the message line is
                // cleared, because the list shows the appointments.
                if(output.size() == 4) {

                    txtCalendarMessage.setText(output.get(3));
                }
                else
                {
                    //Calendar appointments are available for today
                    txtCalendarMessage.setText("");
                }
            }
        }

        @Override
        protected void onCancelled() {

            // The spinner view may already be null after onDestroy, hence the check.
            if (calendarEventSwipeRefresh != null) {

                calendarEventSwipeRefresh.setRefreshing(false);
            }

            if (mLastError != null) {
                // Play services errors reopen the resolution dialog. Authorization errors launch
                // the consent screen through the fragment under REQUEST_AUTHORIZATION, and an OK
                // result retries the fetch in onActivityResult.
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {

                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError)
                                    .getConnectionStatusCode());

                } else if (mLastError instanceof UserRecoverableAuthIOException) {

                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            MaintainCalendarAppointments.REQUEST_AUTHORIZATION);

                } else {

                    // Other errors are told apart only by a 'timeout' substring in the message,
                    // which shows a slow-connection text; anything else shows a generic retry
                    // text. Both cases clear the refresh line and are logged.
                    if(mLastError.getMessage() != null && mLastError.getMessage().contains("timeout")) {

                        txtCalendarMessage.setText("Slow internet connection, unable to get appointments");
                    }
                    else {

                        txtCalendarMessage.setText("Error occurred: please try again later");
                    }

                    txtCalendarRefreshTime.setText("");

                    FirebaseManager.LogCrashEvent(TAG,"Exception occurred in method onCancelled, stack trace : " + mLastError.getStackTrace().toString(), mLastError);
                    Log.d(TAG, "Exception occurred in method onCancelled, stack trace : " + mLastError.getStackTrace().toString());
                }

            } else {

                // No stored error means the task was cancelled from outside, not by a failed
                // fetch.
                txtCalendarMessage.setText("Request cancelled.");
            }
        }
    }

}
