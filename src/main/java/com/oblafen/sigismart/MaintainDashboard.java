/*
 * Runs the app's home dashboard: a map marker for the place or event that is silencing the phone,
 * an active-status badge, a quick-silence banner, and a four-cell grid (public places, calendar
 * appointments, my places, people) that switches the activity's pager to the matching tab.
 * onCreateView builds the view once, loads the map asynchronously and registers a listener on the
 * dashboard preferences file. Each write to that file re-reads the saved SigiSmartDashboard
 * snapshot through MaintainDashboardStatus, which hands the marker update to
 * SigiSmartLocationMarkerTask and rewrites the persisted status list. State is mostly held in
 * static fields shared by the fragment, its listener, the adapter and the task, and onDestroy sets
 * each of them to null. Each method catches its own exceptions and reports them to FirebaseManager
 * and the log rather than passing them on.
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
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Fragment used through GetMaintainDashboardInstance as one shared instance; its static fields let
 * the static nested adapter and helper methods reach the activity, grid and map without a fragment
 * reference.
 */
public class MaintainDashboard extends Fragment {

    private final static String TAG = "MaintainDashboard";
    /**
     * Key in the activity's private preferences; when it reads true at view creation, the whole
     * dashboard view is rebuilt and the key is reset to false through DataManager, so the forced
     * rebuild happens once per time the key is set.
     */
    private static final String PREF_SIGI_SMART_RECENT_APPS_CLEARED_IND = "SigiSmartRecentAppsClearedInd";
    /**
     * Activity taken from SigiSmartContextManager; used for strings, permission checks, system
     * services, the pager lookup and runOnUiThread, and refreshed whenever the manager reports a
     * different activity.
     */
    public static MainActivity context = null;
    public static GridView dashboardStatusGridView = null;
    public static MapView dashboardMapView = null;
    /**
     * Exactly four entries in fixed order: index 0 public places, 1 calendar appointments, 2 my
     * places, 3 people; the listener's staleness check depends on the length being 4 and on entry
     * 0's timestamp.
     */
    public static DashboardStatus[] dashboardStatuses = null;
    /**
     * Backing field for GetMaintainDashboardInstance; onDestroy sets it to null so the next call
     * creates a new fragment.
     */
    private static MaintainDashboard maintainDashboard = null;
    /**
     * Replaced by a new adapter on every maintainDashboardStatusArrayList call rather than updated
     * in place.
     */
    public static ArrayAdapter<DashboardStatus> dashboardStatusArrayAdapter = null;
    public static GoogleMap dashboardGoogleMap = null;
    public static SharedPreferences sigiSmartSharedPreferences = null;
    /**
     * Built from the date_format string resource; the listener formats and re-parses the current
     * time with it so that only the fields the format keeps are compared.
     */
    private static SimpleDateFormat dateMonitorFormat = null;
    /**
     * Last period in which the listener ran its calendar reload; set on the listener's first run
     * and moved forward only when a later period is seen.
     */
    private static Date previousDate = null;
    private static Date currentDate = null;
    public SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = null;
    /**
     * The single map marker; null means none is on the map. SetGoogleMapProperties or the marker
     * task adds it, the task moves it, and the task removes it when the tracking service is not
     * running.
     */
    public Marker marker = null;
    public View rootView = null;
    public TextView txtActiveStatus = null;
    public CircleImageView imgSigiSmartActiveStatus = null;
    public RelativeLayout rlQuickSilenceModeLayout = null;
    public TextView txtQuickSilenceModeStatus = null;
    /**
     * Request code passed to MainActivity when this fragment asks for fine location permission.
     */
    public static final int DASHBOARD_PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 10;
    /**
     * Last dialog built by showDialog; kept so a second dialog is not opened while this one is
     * still showing.
     */
    private AlertDialog alertDialog = null;
    /**
     * Set true whenever the view is rebuilt; the next SetGoogleMapProperties call consumes it to
     * move the camera once to the last known location.
     */
    private boolean freshDashboardInstanceCreatedInd = false;

    /**
     * Creates the fragment on the first call and returns that same object afterwards until
     * onDestroy clears the field.
     */
    public static MaintainDashboard GetMaintainDashboardInstance() {
        if (maintainDashboard == null)
            maintainDashboard = new MaintainDashboard();
        return maintainDashboard;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {

            SigiSmartContextManager sigiSmartContextManager = SigiSmartContextManager.getSigiSmartContextManagerInstance();

            // Replaces the static activity reference when it is null or differs from the one the
            // manager holds, so later strings and permission checks go to the live activity.
            if (context == null || (context != null && context != sigiSmartContextManager.getMainActivityContext()))
                context = sigiSmartContextManager.getMainActivityContext();

            boolean isRecentAppsCleared = false;

            if (context != null) {
                // A missing key defaults to false, so a fresh install takes the ordinary path
                // below.
                isRecentAppsCleared = context.getPreferences(Context.MODE_PRIVATE).getBoolean(PREF_SIGI_SMART_RECENT_APPS_CLEARED_IND, false);
                if (isRecentAppsCleared) {
                    DataManager.GetDataManagerInstance().SetCommonSharedPreferrencesData(null, PREF_SIGI_SMART_RECENT_APPS_CLEARED_IND, false);
                }
            }

            // The inflated view is reused across calls; it is rebuilt only when none exists yet,
            // the recent-apps flag was set, or the low-memory message is pending. Otherwise the
            // earlier view is returned and only the tracker-restart branch below can run.
            if (rootView == null || isRecentAppsCleared || CommonUtility.getCommonUtilityInstance().getDeviceOnLowMemoryMessageRequiredInd()) {
                rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
                dashboardMapView = (MapView) rootView.findViewById(R.id.mvCurrentPlace);
                dashboardStatusGridView = (GridView) rootView.findViewById(R.id.gvDashboardTabsStatus);
                txtActiveStatus = (TextView) rootView.findViewById(R.id.txtActiveStatus);
                imgSigiSmartActiveStatus = (CircleImageView) rootView.findViewById(R.id.imgSigiSmartActiveStatus);
                // Built here so the listener compares dates using the same resource format without
                // recreating it on each change.
                dateMonitorFormat = new SimpleDateFormat(context.getString(R.string.date_format));
                rlQuickSilenceModeLayout = (RelativeLayout) rootView.findViewById(R.id.rlSigiSmartQuickSilenceStatus);
                txtQuickSilenceModeStatus = (TextView) rootView.findViewById(R.id.txtQuickSilenceModeStatus);
                // Consumed by SetGoogleMapProperties to centre the camera once for this new view.
                freshDashboardInstanceCreatedInd = true;

                // Permission is requested but not waited for; the map still loads, and
                // SetGoogleMapProperties checks the permission again before touching location
                // features.
                if (context != null && context.CheckAccessFineLocationPermission() != PackageManager.PERMISSION_GRANTED) {
                    context.RequestAccessFineLocationPermission(DASHBOARD_PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
                }

                // Any earlier marker belonged to the previous map; dropping it lets the new map
                // receive its own marker.
                marker = null;

                // The preferences file whose writes drive every dashboard refresh through the
                // listener registered below.
                sigiSmartSharedPreferences = DataManager.GetDataManagerInstance().getSharedPreference(getString(R.string.dashboard_data_file_key));

                // A MapView needs its lifecycle forwarded, starting with onCreate, before
                // getMapAsync; passing null restores no saved map state.
                dashboardMapView.onCreate(null);

                // The dialog stays up until the map-ready callback or the marker task dismisses
                // it.
                CommonUtility.getCommonUtilityInstance().DisplayProgressDialog(context);

                // The map arrives later through the callback; until then dashboardGoogleMap stays
                // null, and the listener skips all map work.
                dashboardMapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // Styling the map and dismissing the dialog happen only for a non-null
                        // map, so the dialog stays up if no map is delivered.
                        dashboardGoogleMap = googleMap;
                        if (dashboardGoogleMap != null) {
                            SetGoogleMapProperties();
                            CommonUtility.getCommonUtilityInstance().DismissProgressDialog();
                        }
                    }
                });

                // The listener ignores which key changed: any write to the dashboard file runs the
                // period check, the map and grid refresh, and the snackbar selection.
                sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

                    public void onSharedPreferenceChanged(SharedPreferences prefs,
                                                          String key) {
                        try {
                            if (context != null) {
                                CommonUtility commonUtility = CommonUtility.getCommonUtilityInstance();

                                // Recreated here because the static format may have been set to
                                // null by onDestroy.
                                if (dateMonitorFormat == null)
                                    dateMonitorFormat = new SimpleDateFormat(context.getString(R.string.date_format));

                                // The first change only seeds the stored period with now, so it
                                // never counts as a new period.
                                if (previousDate == null)
                                    previousDate = dateMonitorFormat.parse(dateMonitorFormat.format(new Date()));

                                // Formatting then parsing drops whatever the format leaves out.
                                // Example: if the format kept only the calendar day, 09:00 and
                                // 17:00 on the same day both parse to midnight of that day, and
                                // after() is false.
                                currentDate = dateMonitorFormat.parse(dateMonitorFormat.format(new Date()));

                                // Only a move to a later period reloads calendar data; the same or
                                // an earlier value skips this block.
                                if (currentDate.after(previousDate)) {
                                    Type calendarEventlist = new com.google.gson.reflect.TypeToken<MaintainCalendarAppointments.CalendarEvent>() {
                                    }.getType();

                                    // get the Java list of Calendar events
                                    ArrayList<MaintainCalendarAppointments.CalendarEvent> calendarEvents = (ArrayList<MaintainCalendarAppointments.CalendarEvent>) DataManager.GetDataManagerInstance().
                                            getSharedPreferencesData(
                                                    context.getString(R.string.calendarappointment_data_file_key),
                                                    context.getString(R.string.calendarappointment_class),
                                                    calendarEventlist,
                                                    true
                                            );

                                    // Stored before the reload, so further writes in the same
                                    // period do not trigger it again.
                                    previousDate = currentDate;

                                    // Fetches fresh calendar results only when some events are
                                    // already saved; an empty or missing list skips the fetch.
                                    if (calendarEvents != null && calendarEvents.size() > 0)
                                        MaintainCalendarAppointments.GetMaintainCalendarAppointmentsInstance().getResultsFromApi();

                                    // restart sigi smart manager when the day has changed, for the calendar appointments
                                    if (GpsLocationTrackerAndCallsService.IsGpsLocationTrackerAndCallsServiceRunning()) {
                                        SigiSmartManager sigiSmartManager = SigiSmartManager.getSigiSmartManagerInstance();
                                        boolean isSigiSmartInBackGround = false;
                                        // The foreground indicator is set to false, then
                                        // ManageSilencerActivites is called with false and then
                                        // with true; the existing note describes this pair as the
                                        // restart for the new day's appointments.
                                        commonUtility.setSigiSmartForegroundInd(isSigiSmartInBackGround);
                                        sigiSmartManager.ManageSilencerActivites(isSigiSmartInBackGround);
                                        isSigiSmartInBackGround = true;
                                        sigiSmartManager.ManageSilencerActivites(isSigiSmartInBackGround);
                                    }

                                }

                                // All UI work below needs the fragment attached, because getString
                                // and the snackbars use its resources and root view, and runs only
                                // while the app is flagged as foreground.
                                if (isAdded() && commonUtility.getSigiSmartForegroundInd()) {
                                    // show the progress dialog when the dashboard was last updated 10 or more minutes ago
                                    boolean dashboardInSlowNetworkInd = false;

                                    // Staleness is read from the public-places entry, which
                                    // maintainDashboardStatusArrayList re-stamps on every rebuild.
                                    if (dashboardStatuses != null && dashboardStatuses.length == 4) {
                                        long currentDateTime = (new Date()).getTime();
                                        long dateToCompare = dashboardStatuses[0].getLastUpdatedDateTime().getTime();
                                        long differenceInSeconds = (currentDateTime - dateToCompare) / 1000;
                                        // Example: an entry stamped 750 seconds ago gives 750 / 60
                                        // = 12 minutes, which reaches 10 and shows the dialog; a
                                        // negative difference, such as after the clock moves back,
                                        // is treated as 0.
                                        long differenceInMinutes = differenceInSeconds > 0 ? differenceInSeconds / 60 : 0;

                                        if (differenceInMinutes >= 10)
                                            dashboardInSlowNetworkInd = true;
                                    }

                                    if (dashboardInSlowNetworkInd)
                                        commonUtility.DisplayProgressDialog(context);

                                    // Map styling and the snapshot reload wait until the map is
                                    // ready; before then a change only affects the snackbars.
                                    if (dashboardGoogleMap != null) {
                                        SetGoogleMapProperties();
                                        MaintainDashboardStatus();
                                    }

                                    // Only the first matching case shows a message, in this order:
                                    // no network, do-not-disturb, notification policy access, low
                                    // memory, slow network, then recovery messages. The displayed
                                    // flags record which error was announced, so the last branch
                                    // can report the matching recovery.
                                    if (!commonUtility.isNetworkConnectionAvailable()) {
                                        commonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_no_internet_connection_available_message),
                                                getString(R.string.dashboard_snackbar_type_error));
                                        commonUtility.setSnackbarDisplayedInd(true);
                                        commonUtility.setNoInternetConnectionMessageDisplayedInd(true);
                                    } else if (commonUtility.isDoNotDisturbModeEnabled()) {
                                        commonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_do_not_disturb_mode_enabled_message),
                                                getString(R.string.dashboard_snackbar_type_error));
                                        commonUtility.setSnackbarDisplayedInd(true);
                                        commonUtility.setDoNotDisturbEnabledMessageDisplayedInd(true);
                                    } else if (commonUtility.getNotificationPolicyAccessPermissionRequiredInd()) {
                                        // The flag is cleared before anything else, so this path
                                        // runs once per time it is raised. Silencing is stopped
                                        // and the app switch turned off before the permission
                                        // dialog is offered.
                                        commonUtility.setNotificationPolicyAccessPermissionRequiredInd(false);
                                        SigiSmartManager sigiSmartManager = SigiSmartManager.getSigiSmartManagerInstance();
                                        sigiSmartManager.ManageSilencerActivites(false);
                                        context.SetApplicationSwitch(false);
                                        GetAccessNotificationPolicyPermission();
                                    } else if (commonUtility.getDeviceOnLowMemoryMessageRequiredInd() && commonUtility.getSigiSmartForegroundInd()) {
                                        // Cleared before showing, so the low-memory message
                                        // appears once per time it is requested.
                                        commonUtility.setDeviceOnLowMemoryMessageRequiredInd(false);
                                        commonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_low_memory_available_on_device_message),
                                                getString(R.string.dashboard_snackbar_type_error));
                                    } else if (commonUtility.isNetworkConnectionAvailable() && commonUtility.isSlowInternetConnectionAvailable()) {
                                        commonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_slow_internet_connection_message),
                                                getString(R.string.dashboard_snackbar_type_error));
                                        commonUtility.setSnackbarDisplayedInd(true);
                                    } else if (commonUtility.getSnackbarDisplayInd()) {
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
                        } catch (Exception ex) {
                            // Errors are logged rather than thrown, so one failed refresh leaves
                            // the listener registered for the next change.
                            FirebaseManager.LogCrashEvent(TAG, "Exception occurred in method " +
                                    "onSharedPreferenceChanged, stack trace : " + ex.toString(), ex);
                            Log.d(TAG, "Exception occurred in method " +
                                    "onSharedPreferenceChanged, stack trace : " + ex.toString());
                        }
                    }
                };


                // SharedPreferences does not keep a strong reference to its listeners, so the
                // sharedPreferenceChangeListener field is what keeps this one alive; onDestroy
                // unregisters it.
                sigiSmartSharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

                // to initialize the arraylist for dashboardstatus class collection
                maintainDashboardStatusArrayList(null, null, null, null,
                        true, null);

                // Records one analytics select event each time the dashboard view is rebuilt.
                FirebaseManager.LogSelectContentAnalyticsEvent(context.getString(R.string.dashboard_tab), context.getString(R.string.dashboard_appointments_loaded), context.getString(R.string.selected_value));
            } else if (GpsLocationTrackerAndCallsService.IsGpsLocationTrackerAndCallsServiceRunning()
                    && (!GpsLocationTrackerAndCallsService.isPublicAndMyPlacesTrackerRunning()
                    || !GpsLocationTrackerAndCallsService.isAppointmentsTrackerRunning()) && context != null
                    && context.CheckAccessFineLocationPermission() == PackageManager.PERMISSION_GRANTED
                    && context.CheckAccessPhoneStatePermission() == PackageManager.PERMISSION_GRANTED) {
                // restart the silencer activities when one of the trackers is not running
                SigiSmartManager sigiSmartManager = SigiSmartManager.getSigiSmartManagerInstance();
                sigiSmartManager.ManageSilencerActivites(false);
                sigiSmartManager.ManageSilencerActivites(true);
            }

        } catch (Exception ex) {
            FirebaseManager.LogCrashEvent(TAG, "Exception occurred in method " +
                    "onCreateView, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occurred in method onCreateView, stack trace : " + ex.toString());
        }

        // Returns the reused view when nothing forced a rebuild; if an exception is thrown before
        // inflation completes, whatever rootView held before is returned, which may be null.
        return rootView;
    }

    @Override
    public void onResume() {
        // The map view needs the host's resume forwarded; here it is forwarded only while a map
        // view exists.
        if (dashboardMapView != null) {
            try {
                super.onResume();
                dashboardMapView.onResume();
            } catch (Exception ex) {
                FirebaseManager.LogCrashEvent(TAG, "Exception occurred in method " +
                        "onResume, stack trace : " + ex.toString(), ex);
                Log.d(TAG, "Exception occurred in method onResume, stack trace : " + ex.toString());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
        } catch (Exception ex) {
            FirebaseManager.LogCrashEvent(TAG, "Exception occured in method " +
                    "onStop, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occured in method onStop, stack trace : " + ex.toString());
        }
    }

    @Override
    public void onPause() {
        // Pause is forwarded to the map view under the same condition as resume.
        if (dashboardMapView != null) {
            try {
                super.onPause();
                dashboardMapView.onPause();
            } catch (Exception ex) {
                FirebaseManager.LogCrashEvent(TAG, "Exception occurred in method " +
                        "onPause, stack trace : " + ex.toString(), ex);
                Log.d(TAG, "Exception occurred in method onPause, stack trace : " + ex.toString());
            }
        }
    }

    @Override
    public void onDestroy() {

        try {
            // explicitly destroy the map instance and release the held references
            super.onDestroy();

            if (dashboardMapView != null)
                dashboardMapView.onDestroy();

            // Unregistered before the statics are cleared, so no change event arrives to work on
            // released references.
            if (sigiSmartSharedPreferences != null)
                sigiSmartSharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
            // With every shared reference cleared, the next onCreateView starts from a null root
            // view and performs a full rebuild, including a new map and listener.
            context = null;
            dashboardMapView = null;
            dashboardStatusGridView = null;
            dashboardGoogleMap = null;
            sigiSmartSharedPreferences = null;
            maintainDashboard = null;
            sharedPreferenceChangeListener = null;
            marker = null;
            rootView = null;
            txtActiveStatus = null;
            imgSigiSmartActiveStatus = null;
            dateMonitorFormat = null;
            previousDate = null;
            currentDate = null;
            alertDialog = null;
            dashboardStatuses = null;
            dashboardStatusArrayAdapter = null;
        } catch (Exception ex) {
            FirebaseManager.LogCrashEvent(TAG, "Exception occurred in method " +
                    "onDestroy, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occurred in method onDestroy, stack trace : " + ex.toString());
        }

    }

    @Override
    public void onLowMemory() {
        // Low-memory signals are forwarded to the map view, which is documented to need them.
        if (dashboardMapView != null) {
            try {
                super.onLowMemory();
                dashboardMapView.onLowMemory();
            } catch (Exception ex) {
                FirebaseManager.LogCrashEvent(TAG, "Exception occurred in method " +
                        "onLowMemory, stack trace : " + ex.toString(), ex);
                Log.d(TAG, "Exception occurred in method onLowMemory, stack trace : " + ex.toString());
            }
        }
    }

    /**
     * Reads the saved dashboard snapshot, chooses the marker position and label, starts the marker
     * task, updates the quick-silence banner and rebuilds the grid status list. A missing snapshot
     * leaves the screen unchanged.
     */
    private void MaintainDashboardStatus() {
        try {
            SigiSmartDashboard sigiSmartDashboard =
                    (SigiSmartDashboard) DataManager.GetDataManagerInstance().getSharedPreferencesData(context.getString(R.string.dashboard_data_file_key),
                            context.getString(R.string.dashboard_class),
                            new com.google.gson.reflect.TypeToken<SigiSmartDashboard>() {
                            }.getType(),
                            false
                    );

            if (sigiSmartDashboard != null) {
                // Defaults used when no branch below picks a position: this fixed label at
                // latitude 0.0, longitude 0.0.
                String markerText = "Sigi Smart Marker";
                double latitude = 0.0, longitude = 0.0;
                MaintainPublicPlaces.PublicPlace publicPlace = sigiSmartDashboard.getPublicPlace();
                MaintainMyPlaces.MyPlace myPlace = sigiSmartDashboard.getMyPlace();
                GpsLocationTracker.CurrentPlace currentPlace = sigiSmartDashboard.getCurrentPlace();
                GpsLocationTracker.CurrentLocation currentLocation = sigiSmartDashboard.getCurrentLocation();

                // The position uses the current place's coordinates, with the public place's name
                // as the label. A snapshot without a current place keeps the defaults.
                if (publicPlace != null && currentPlace != null) {
                    latitude = currentPlace.getPlaceLatitude();
                    longitude = currentPlace.getPlaceLongitude();
                    markerText = publicPlace.getPlace();
                }

                // Assigned after the public place, so a my-place entry with a current location
                // always wins over it.
                if (myPlace != null && currentLocation != null) {
                    latitude = currentLocation.getLocationLatitude();
                    longitude = currentLocation.getLocationLongitude();
                    markerText = myPlace.getPlace();
                } else { // if myPlace is null
                    // if public place is not chosen as my place at the same location
                    // then display lat, lng and address for current location
                    if (publicPlace == null) {
                        // A current location is used only when it has a name, although the label
                        // shown is its address.
                        if (currentLocation != null && currentLocation.getLocationName() != null) {
                            latitude = currentLocation.getLocationLatitude();
                            longitude = currentLocation.getLocationLongitude();
                            markerText = currentLocation.getLocationAddress();
                        } else { // if both my place and current location is null
                            // Last fallback: the current place, used only when it has a name.
                            if (currentPlace != null && currentPlace.getPlaceName() != null) {
                                latitude = currentPlace.getPlaceLatitude();
                                longitude = currentPlace.getPlaceLongitude();
                                markerText = currentPlace.getPlaceName();
                            }
                        }
                    }
                }

                // Example: a public place and a current place with no my place give the current
                // place's coordinates labelled with the public place's name; an empty snapshot
                // keeps the (0.0, 0.0) default and the fixed label.
                LatLng location = new LatLng(latitude, longitude);

                // Marker and camera changes go through the task, which posts them to the UI
                // thread.
                new SigiSmartLocationMarkerTask(location, markerText).execute();

                // A second read, from the quick-silence file; the banner appears only when both
                // this record and the snapshot carry an event and the tracking service is running.
                TimeDialogActivity.QuickSilenceEvent quickSilenceEvent = (TimeDialogActivity.QuickSilenceEvent) DataManager.GetDataManagerInstance().getSharedPreferencesData(context.getString(R.string.quick_silence_event_file_key),
                        context.getString(R.string.quick_silence_event_class),
                        new com.google.gson.reflect.TypeToken<TimeDialogActivity.QuickSilenceEvent>() {
                        }.getType(),
                        false
                );

                if (sigiSmartDashboard.getQuickSilenceEvent() != null && quickSilenceEvent != null &&
                        GpsLocationTrackerAndCallsService.IsGpsLocationTrackerAndCallsServiceRunning()) {
                    rlQuickSilenceModeLayout.setVisibility(View.VISIBLE);
                    txtQuickSilenceModeStatus.setText(getString(R.string.quick_silence_mode_on_information) + " " +
                            sigiSmartDashboard.getQuickSilenceEvent().getEventEndTime());
                    txtQuickSilenceModeStatus.setBackgroundColor(Color.rgb(48, 195, 62));
                    txtQuickSilenceModeStatus.setTextColor(Color.WHITE);
                } else {
                    // INVISIBLE keeps the banner's space in the layout while hiding it, and the
                    // text is cleared.
                    rlQuickSilenceModeLayout.setVisibility(View.INVISIBLE);
                    txtQuickSilenceModeStatus.setText("");
                }


                // Passing the current place lets the public-places cell show the current place
                // name in place of the public place's own name.
                maintainDashboardStatusArrayList(publicPlace, myPlace, sigiSmartDashboard.getCalendarEvent(),
                        sigiSmartDashboard.getPeopleContact(), false, currentPlace);
            }
        } catch (Exception ex) {
            FirebaseManager.LogCrashEvent(TAG, "Exception occured in method " +
                    "MaintainDashboardStatus, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occured in method MaintainDashboardStatus, stack trace : " + ex.toString());
        }
    }

    /**
     * Sets the active badge, the my-location layer and the map UI settings, and centres the camera
     * when needed. It is called from the map-ready callback and from the listener, and expects a
     * ready map and a built view.
     */
    public void SetGoogleMapProperties() {
        try {
            CommonUtility commonUtility = CommonUtility.getCommonUtilityInstance();
            if (GpsLocationTrackerAndCallsService.IsGpsLocationTrackerAndCallsServiceRunning() &&
                    context.CheckAccessFineLocationPermission() == PackageManager.PERMISSION_GRANTED &&
                    context.CheckAccessPhoneStatePermission() == PackageManager.PERMISSION_GRANTED) {
                // While the service runs the built-in my-location dot is hidden and the dashboard
                // marker is used instead; when the service is stopped the dot is shown.
                if (context != null && context.CheckAccessFineLocationPermission() == PackageManager.PERMISSION_GRANTED)
                    dashboardGoogleMap.setMyLocationEnabled(false);

                // Badge states: semi-active when the network is down or do-not-disturb is on;
                // fully active only when both trackers run; semi-active otherwise.
                if (!commonUtility.isNetworkConnectionAvailable() || commonUtility.isDoNotDisturbModeEnabled()) {
                    // wifi not connected or do not disturb mode is selected so put the image in semi active state
                    txtActiveStatus.setText(context.getString(R.string.dashboard_status_semi_active));
                    imgSigiSmartActiveStatus.setImageBitmap(commonUtility.createActiveStatusBitmap(true, false));
                } else if (GpsLocationTrackerAndCallsService.isAppointmentsTrackerRunning() &&
                        GpsLocationTrackerAndCallsService.isPublicAndMyPlacesTrackerRunning()) {
                    // all the services are running so put the image in completely active state
                    txtActiveStatus.setText(context.getString(R.string.dashboard_status_active));
                    imgSigiSmartActiveStatus.setImageBitmap(commonUtility.createActiveStatusBitmap(true, true));
                } else {
                    // services are not running hence not active so put the image in semi active state
                    txtActiveStatus.setText(context.getString(R.string.dashboard_status_semi_active));
                    imgSigiSmartActiveStatus.setImageBitmap(commonUtility.createActiveStatusBitmap(true, false));
                }
            } else {
                // When the service is not running, the badge shows not active, the stored
                // quick-silence event is deleted and the banner is hidden.
                if (context != null && context.CheckAccessFineLocationPermission() == PackageManager.PERMISSION_GRANTED)
                    dashboardGoogleMap.setMyLocationEnabled(true);

                if (txtActiveStatus != null && context != null) {
                    txtActiveStatus.setText(context.getString(R.string.dashboard_status_not_active));
                    imgSigiSmartActiveStatus.setImageBitmap(commonUtility.createActiveStatusBitmap(false, false));
                    DataManager.GetDataManagerInstance().removeSharedPreferencesData(context.getString(R.string.quick_silence_event_file_key),
                            context.getString(R.string.quick_silence_event_class));
                    rlQuickSilenceModeLayout.setVisibility(View.INVISIBLE);
                    txtQuickSilenceModeStatus.setText("");
                }
            }

            // The camera centres on the last known location once after each fresh build, and again
            // on every call while the service is stopped.
            if (freshDashboardInstanceCreatedInd || !GpsLocationTrackerAndCallsService.IsGpsLocationTrackerAndCallsServiceRunning()) {
                freshDashboardInstanceCreatedInd = false;
                LatLng latLngCurrentLocation = null;
                if (context != null && context.CheckAccessFineLocationPermission() == PackageManager.PERMISSION_GRANTED)
                    latLngCurrentLocation = GetLastKnownLocation();

                if (latLngCurrentLocation != null) {
                    // Zoom 16 is the same level the marker task falls back to.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLngCurrentLocation, 16);
                    dashboardGoogleMap.moveCamera(cameraUpdate);
                }

                if (GpsLocationTrackerAndCallsService.IsGpsLocationTrackerAndCallsServiceRunning()) {
                    // An existing marker is kept; the marker task moves it later. Without a last
                    // known location the marker task adds it.
                    if (marker == null && latLngCurrentLocation != null) {
                        marker = dashboardGoogleMap.addMarker(new MarkerOptions().position(latLngCurrentLocation));
                    }
                }

            }



            // These map UI settings are applied on every call, whichever branch ran above.
            dashboardGoogleMap.getUiSettings().setMapToolbarEnabled(false);
            dashboardGoogleMap.setTrafficEnabled(false);
            dashboardGoogleMap.setBuildingsEnabled(true);
            dashboardGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        } catch (SecurityException ex) {
            FirebaseManager.LogCrashEvent(TAG, "SecurityException occured in method " +
                    "SetGoogleMapProperties, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "SecurityException occured in method SetGoogleMapProperties, stack trace : " + ex.toString());
        } catch (Exception ex) {
            FirebaseManager.LogCrashEvent(TAG, "Exception occured in method " +
                    "SetGoogleMapProperties, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occured in method SetGoogleMapProperties, stack trace : " + ex.toString());
        }

    }

    /**
     * Compares the fix from the best fine-accuracy provider with the network provider's fix and
     * returns the one with the smaller accuracy radius, or null when neither exists.
     */
    private LatLng GetLastKnownLocation() {
        LatLng currentLocationLatLng = null;
        try {

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            // Best enabled provider for fine accuracy, which is not necessarily GPS.
            Location locationGPS = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, true));
            Location locationNetwork = null;

            // The network fix is read only when that provider is enabled.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);



            double longitude = 0;
            double latitude = 0;

            // With no fix from either source the result stays null, and callers skip moving the
            // camera.
            if (locationGPS != null || locationNetwork != null) {
                // An accuracy stays 0 when its fix reports none, and 0 compares as the tightest.
                // Example: a network fix without accuracy against a GPS fix of 10 m gives 0 < 10,
                // so the network fix wins.
                float networkAccuracy = 0;
                float gpsLocationAccuracy = 0;

                if (locationNetwork != null && locationNetwork.hasAccuracy())
                    networkAccuracy = locationNetwork.getAccuracy();

                if (locationGPS != null && locationGPS.hasAccuracy())
                    gpsLocationAccuracy = locationGPS.getAccuracy();

                // A lower accuracy value is the tighter fix. Example: network 20 m and GPS 5 m
                // picks GPS; network 8 m and GPS 30 m picks network; equal values pick GPS.
                if ((locationNetwork != null && locationGPS != null && (networkAccuracy < gpsLocationAccuracy))
                        || (locationNetwork != null && locationGPS == null)) {
                    longitude = locationNetwork.getLongitude();
                    latitude = locationNetwork.getLatitude();
                } else if ((locationNetwork != null && locationGPS != null && (networkAccuracy >= gpsLocationAccuracy))
                        || (locationNetwork == null && locationGPS != null)) {
                    longitude = locationGPS.getLongitude();
                    latitude = locationGPS.getLatitude();
                }

                currentLocationLatLng = new LatLng(latitude, longitude);
                Log.d(TAG, "GetLastKnownLocation, latitude : " + latitude + " , longitude : " + longitude);
            }

        } catch (SecurityException ex) {
            FirebaseManager.LogCrashEvent(TAG, "SecurityException occured in method " +
                    "GetLastKnownLocation, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "SecurityException occured in method GetLastKnownLocation, stack trace : " + ex.toString());
        } catch (Exception ex) {
            FirebaseManager.LogCrashEvent(TAG, "Exception occured in method " +
                    "GetLastKnownLocation, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occured in method GetLastKnownLocation, stack trace : " + ex.toString());
        }
        return currentLocationLatLng;
    }

    /**
     * Maps a cell's tab name, compared without case, to pager pages 1 to 4; an unknown name
     * changes nothing. The people tab refreshes the people dashboard data first, but only while
     * the tracking service runs.
     */
    private static void DisplayTabOnDashboardGridColumnClick(ViewPager sigiSmartPager, DashboardStatus selectedDashboardViewStatus) {
        if (selectedDashboardViewStatus.getTabName().equalsIgnoreCase(context.getString(R.string.public_places_tab)))
            sigiSmartPager.setCurrentItem(1);
        else if (selectedDashboardViewStatus.getTabName().equalsIgnoreCase(context.getString(R.string.calendar_appointments_tab)))
            sigiSmartPager.setCurrentItem(2);
        else if (selectedDashboardViewStatus.getTabName().equalsIgnoreCase(context.getString(R.string.my_places_tab)))
            sigiSmartPager.setCurrentItem(3);
        else if (selectedDashboardViewStatus.getTabName().equalsIgnoreCase(context.getString(R.string.people_tab))) {
            if (GpsLocationTrackerAndCallsService.IsGpsLocationTrackerAndCallsServiceRunning())
                PeopleContactsTracker.MaintainDashboardSharedPreferences(null);
            sigiSmartPager.setCurrentItem(4);
        }
    }

    /**
     * Loads the saved status list, fills the four static entries from the arguments, puts them
     * back into the list, saves it and sets a new adapter on the grid. With all arguments null, as
     * on view build, all four cells become inactive with no details.
     */
    public static ArrayList<DashboardStatus> maintainDashboardStatusArrayList(MaintainPublicPlaces.PublicPlace publicPlace,
                                                                              MaintainMyPlaces.MyPlace myPlace,
                                                                              MaintainCalendarAppointments.CalendarEvent calendarEvent,
                                                                              MaintainPeople.PeopleContact peopleContact,
                                                                              boolean initializeArrayIndicator, GpsLocationTracker.CurrentPlace currentPlace) {
        // get the Java list of dashboardstatus
        ArrayList<DashboardStatus> dashboardStatusArrayList = (ArrayList<DashboardStatus>) DataManager.GetDataManagerInstance().
                getSharedPreferencesData(
                        context.getString(R.string.dashboard_status_data_file_key),
                        context.getString(R.string.dashboard_status_class),
                        new com.google.gson.reflect.TypeToken<DashboardStatus>() {
                        }.getType(),
                        true
                );

        try {

            // The four entries are created once per static lifetime; later calls update these same
            // objects.
            if (dashboardStatuses == null) {
                dashboardStatuses = new DashboardStatus[4];
                dashboardStatuses[0] = new DashboardStatus(context.getString(R.string.public_places_tab));
                dashboardStatuses[1] = new DashboardStatus(context.getString(R.string.calendar_appointments_tab));
                dashboardStatuses[2] = new DashboardStatus(context.getString(R.string.my_places_tab));
                dashboardStatuses[3] = new DashboardStatus(context.getString(R.string.people_tab));
            }

            // When nothing is stored yet, the list starts as exactly the four static entries.
            if (dashboardStatusArrayList == null) {
                dashboardStatusArrayList = new ArrayList<DashboardStatus>();
                dashboardStatusArrayList.addAll(Arrays.asList(dashboardStatuses));
            } else {
                DashboardStatus[] dashboardSeedDatas = new DashboardStatus[4];
                // With exactly four saved items, toArray copies them into the static array, so the
                // updates below act on the saved objects themselves.
                dashboardStatusArrayList.toArray(dashboardStatuses);
                for (int loop = 0; loop < dashboardStatuses.length; loop++) {
                    DashboardStatus status = dashboardStatuses[loop];
                    dashboardSeedDatas[loop] = new DashboardStatus(status.getTabName(), status.getTabDetails(), status.isSilentModeActivated());
                }
            }

            if (publicPlace != null) {
                // The public-places cell shows the current place name when one exists, otherwise
                // the public place's own name.
                dashboardStatuses[0].SetSilentModeActivated(true);
                // if current place name is available (screen was refreshed the current place will be null)
                if (currentPlace != null && currentPlace.getPlaceName() != null) {
                    dashboardStatuses[0].SetTabDetails(currentPlace.getPlaceName());
                } else
                    dashboardStatuses[0].SetTabDetails(publicPlace.getPlace());
            } else {
                dashboardStatuses[0].SetSilentModeActivated(false);
                dashboardStatuses[0].SetTabDetails(null);
            }

            // Each entry is stamped with the current time; entry 0's stamp is the one the
            // listener's ten-minute check reads.
            dashboardStatuses[0].SetLastUpdatedDateTime(new Date());

            if (calendarEvent != null) {
                dashboardStatuses[1].SetSilentModeActivated(true);
                dashboardStatuses[1].SetTabDetails(calendarEvent.getEventName());
            } else {
                dashboardStatuses[1].SetSilentModeActivated(false);
                dashboardStatuses[1].SetTabDetails(null);
            }

            dashboardStatuses[1].SetLastUpdatedDateTime(new Date());

            if (myPlace != null) {
                dashboardStatuses[2].SetSilentModeActivated(true);
                dashboardStatuses[2].SetTabDetails(myPlace.getPlace());
            } else {
                dashboardStatuses[2].SetSilentModeActivated(false);
                dashboardStatuses[2].SetTabDetails(null);
            }

            dashboardStatuses[2].SetLastUpdatedDateTime(new Date());

            if (peopleContact != null) {
                dashboardStatuses[3].SetSilentModeActivated(true);
                dashboardStatuses[3].SetTabDetails(peopleContact.getPeopleContactName());
            } else {
                dashboardStatuses[3].SetSilentModeActivated(false);
                dashboardStatuses[3].SetTabDetails(null);
            }

            dashboardStatuses[3].SetLastUpdatedDateTime(new Date());

            // to initialize the dashboard status array list
            dashboardStatusArrayList.removeAll(Arrays.asList(dashboardStatuses));
            // DashboardStatus does not override equals, so removeAll matches by identity. The four
            // entries are first removed and then appended in fixed order, so repeated calls do not
            // duplicate them.
            dashboardStatusArrayList.addAll(Arrays.asList(dashboardStatuses));

            // The old record is deleted before the new list is saved, so the file holds only the
            // latest list.
            DataManager.GetDataManagerInstance().removeSharedPreferencesData(context.getString(R.string.dashboard_status_data_file_key),
                    context.getString(R.string.dashboard_status_class));

            DataManager.GetDataManagerInstance().saveSharedPreferencesData(context.getString(R.string.dashboard_status_data_file_key),
                    context.getString(R.string.dashboard_status_class),
                    dashboardStatusArrayList);

            // A new adapter is created from the list on every call, and setting it on the grid
            // redraws all cells.
            dashboardStatusArrayAdapter = new DashboardStatusArrayAdapter(context, dashboardStatusArrayList);
            dashboardStatusGridView.setAdapter(dashboardStatusArrayAdapter);
        } catch (Exception ex) {
            FirebaseManager.LogCrashEvent(TAG, "Exception occured in method " +
                    "maintainDashboardStatusArrayList, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occured in method maintainDashboardStatusArrayList, stack trace : " + ex.toString());
        }
        return dashboardStatusArrayList;
    }

    // this method will display a custom dialog requesting for the permission
    public void showDialog(String title, String message, String btnPosText, String btnNegText, boolean isNotificationPolicyAccessDialog) {
        // this check is done so that multiple dialogs should not appear at a time
        if (alertDialog == null || (alertDialog != null && !alertDialog.isShowing())) {
            // Built on the activity, and not cancelable, so the user must press one of the buttons
            // to close it.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setCancelable(false);

            // A null button text leaves that button out; the notification policy call passes null
            // for the negative button.
            if (btnPosText != null) {
                alertDialogBuilder.setPositiveButton(btnPosText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // When the flag is set, the positive button opens the system notification
                        // policy access settings before closing the dialog.
                        if (isNotificationPolicyAccessDialog) {
                            // this code will navigate the application to the notification policy access settings screen
                            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                            startActivity(intent);
                        }
                        dialog.dismiss();
                    }
                });

            }

            if (btnNegText != null) {
                alertDialogBuilder.setNegativeButton(btnNegText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
            }


            // Kept so the next call can see whether this dialog is still showing.
            alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }
    }

    /**
     * On API 23 or later, shows the do-not-disturb access dialog unless both the permission check
     * and isNotificationPolicyAccessGranted pass; on older versions it does nothing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void GetAccessNotificationPolicyPermission() {
        try {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // If the notification policy access granted for this application
                // through the "Notification policy access" settings screen.
                if (notificationManager.isNotificationPolicyAccessGranted()) {
                }
                // notification policy access not granted, so request the permission
                if (context.checkCallingOrSelfPermission(getString(R.string.access_notification_policy_permission)) == PackageManager.PERMISSION_GRANTED
                        && notificationManager.isNotificationPolicyAccessGranted()) {

                } else {
                    // display Do not disturb access permission dialog
                    showDialog(getResources().getString(R.string.do_not_disturb_access_permission_dialog_title),
                            getResources().getString(R.string.do_not_disturb_access_permission_stop_service_dialog_message),
                            getResources().getString(R.string.positive_button_ok), null, true);
                }
            }
        } catch (SecurityException ex) {
            FirebaseManager.LogCrashEvent(TAG, "SecurityException occured in method " +
                    "GetAccessNotificationPolicyPermission, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "SecurityException occured in method " +
                    "GetAccessNotificationPolicyPermission, stack trace : " + ex.toString());
        } catch (Exception ex) {
            FirebaseManager.LogCrashEvent(TAG, "Exception occured in method " +
                    "GetAccessNotificationPolicyPermission, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occured in method " +
                    "GetAccessNotificationPolicyPermission, stack trace : " + ex.toString());
        }
    }

    /**
     * Holds a row's three views; stored on the row under a resource-id tag key so recycled rows
     * skip the view lookups.
     */
    private static class DashboardStatusViewHolder {
        private TextView tabName;
        private TextView tabDetails;
        private CircleImageView silentModeActivated;

        public DashboardStatusViewHolder() {

        }

        public DashboardStatusViewHolder(TextView tabName,
                                         TextView tabDetails,
                                         CircleImageView silentModeActivated) {
            this.tabName = tabName;
            this.tabDetails = tabDetails;
            this.silentModeActivated = silentModeActivated;
        }

        public void setTextViewTabName(TextView tabName) {
            this.tabName = tabName;
        }

        public TextView getTextViewTabName() {
            return this.tabName;
        }

        public void setTextViewTabDetails(TextView tabDetails) {
            this.tabDetails = tabDetails;
        }

        public TextView getTextViewTabDetails() {
            return this.tabDetails;
        }

        public void setImageView(CircleImageView silentModeActivated) {
            this.silentModeActivated = silentModeActivated;
        }

        public CircleImageView getImageView() {
            return this.silentModeActivated;
        }
    }

    /**
     * Snapshot of what is silencing the phone; read from the dashboard preferences file by
     * MaintainDashboardStatus through DataManager with a Gson type token.
     */
    public static class SigiSmartDashboard {
        private MaintainPublicPlaces.PublicPlace publicPlace;
        private MaintainMyPlaces.MyPlace myPlace;
        private MaintainCalendarAppointments.CalendarEvent calendarEvent;
        private MaintainPeople.PeopleContact peopleContact;
        private GpsLocationTracker.CurrentPlace currentPlace;
        private GpsLocationTracker.CurrentLocation currentLocation;
        private TimeDialogActivity.QuickSilenceEvent quickSilenceEvent;
        private boolean sigiSmartServiceRunningInd = false;
        private boolean calendarEventSilentModeOn = false;
        private boolean publicPlaceSilentModeOn = false;
        private boolean myPlaceSilentModeOn = false;
        private boolean quickSilenceEventSilentModeOn = false;

        public void SetPublicPlace(MaintainPublicPlaces.PublicPlace publicPlace) {
            this.publicPlace = publicPlace;
        }

        public MaintainPublicPlaces.PublicPlace getPublicPlace() {
            return this.publicPlace;
        }

        public void SetMyPlace(MaintainMyPlaces.MyPlace myPlace) {
            this.myPlace = myPlace;
        }

        public MaintainMyPlaces.MyPlace getMyPlace() {
            return this.myPlace;
        }

        public void SetCalendarEvent(MaintainCalendarAppointments.CalendarEvent calendarEvent) {
            this.calendarEvent = calendarEvent;
        }

        public MaintainCalendarAppointments.CalendarEvent getCalendarEvent() {
            return this.calendarEvent;
        }

        public void SetPeopleContact(MaintainPeople.PeopleContact peopleContact) {
            this.peopleContact = peopleContact;
        }

        public MaintainPeople.PeopleContact getPeopleContact() {
            return this.peopleContact;
        }

        public void SetCurrentPlace(GpsLocationTracker.CurrentPlace currentPlace) {
            this.currentPlace = currentPlace;
        }

        public GpsLocationTracker.CurrentPlace getCurrentPlace() {
            return this.currentPlace;
        }

        public void SetCurrentLocation(GpsLocationTracker.CurrentLocation currentLocation) {
            this.currentLocation = currentLocation;
        }

        public GpsLocationTracker.CurrentLocation getCurrentLocation() {
            return this.currentLocation;
        }

        public TimeDialogActivity.QuickSilenceEvent getQuickSilenceEvent() {
            return quickSilenceEvent;
        }

        public void SetQuickSilenceEvent(TimeDialogActivity.QuickSilenceEvent quickSilenceEvent) {
            this.quickSilenceEvent = quickSilenceEvent;
        }

        public void SetSigiSmartServiceRunningInd(boolean sigiSmartServiceRunningInd) {
            this.sigiSmartServiceRunningInd = sigiSmartServiceRunningInd;
        }

        public boolean getSigiSmartServiceRunningInd() {
            return this.sigiSmartServiceRunningInd;
        }

        public void SetCalendarEventSilentModeOn(boolean calendarEventSilentModeOn) {
            this.calendarEventSilentModeOn = calendarEventSilentModeOn;
        }

        public boolean getCalendarEventSilentModeOn() {
            return this.calendarEventSilentModeOn;
        }

        public void SetPublicPlaceSilentModeOn(boolean publicPlaceSilentModeOn) {
            this.publicPlaceSilentModeOn = publicPlaceSilentModeOn;
        }

        public boolean getPublicPlaceSilentModeOn() {
            return this.publicPlaceSilentModeOn;
        }

        public void SetMyPlaceSilentModeOn(boolean myPlaceSilentModeOn) {
            this.myPlaceSilentModeOn = myPlaceSilentModeOn;
        }

        public void SetQuickSilenceEventSilentModeOn(boolean quickSilenceEventSilentModeOn) {
            this.quickSilenceEventSilentModeOn = quickSilenceEventSilentModeOn;
        }

        public boolean getQuickSilenceEventSilentModeOn() {
            return this.quickSilenceEventSilentModeOn;
        }

        public boolean getMyPlaceSilentModeOn() {
            return this.myPlaceSilentModeOn;
        }
    }

    /**
     * One grid cell: tab name, details text, silent flag and last update time. equals is not
     * overridden, so lists compare these objects by identity.
     */
    public static class DashboardStatus {
        private String tabName;
        private String tabDetails;
        private boolean silentModeActivated = false;
        private Date lastUpdateDateTime = null;

        /**
         * No-argument constructor that lets the stored list be rebuilt from preferences data.
         */
        public DashboardStatus() {

        }

        public DashboardStatus(String tabName) {
            this.tabName = tabName;
        }

        public DashboardStatus(String tabName, String tabDetails,
                               boolean silentModeActivated) {
            this.tabName = tabName;
            this.tabDetails = tabDetails;
            this.silentModeActivated = silentModeActivated;
        }

        public DashboardStatus(String tabName, boolean silentModeActivated) {
            this.tabName = tabName;
            this.silentModeActivated = silentModeActivated;
        }

        public void SetTabName(String tabName) {
            this.tabName = tabName;
        }

        public String getTabName() {
            return this.tabName;
        }

        public void SetTabDetails(String tabDetails) {
            this.tabDetails = tabDetails;
        }

        public String getTabDetails() {
            return this.tabDetails;
        }

        public void SetSilentModeActivated(boolean silentModeActivated) {
            this.silentModeActivated = silentModeActivated;
        }

        public boolean isSilentModeActivated() {
            return this.silentModeActivated;
        }

        public void SetLastUpdatedDateTime(Date lastUpdateDateTime) {
            this.lastUpdateDateTime = lastUpdateDateTime;
        }

        public Date getLastUpdatedDateTime() {
            return this.lastUpdateDateTime;
        }


        public String toString() {
            return tabName;
        }

        public void ToggleSilentModeActivated() {
            this.silentModeActivated = !this.silentModeActivated;
        }

    }

    /**
     * Binds each status to a dashboard_row view: picks the icon from the tab and silent state, and
     * tags the row and icon with the status so click handlers can read it when tapped.
     */
    private static class DashboardStatusArrayAdapter extends ArrayAdapter<DashboardStatus> {
        private LayoutInflater layoutInflater;

        public DashboardStatusArrayAdapter(Context context, List<DashboardStatus> dashboardStatuses) {
            // The layout and the txtTabName id are passed to ArrayAdapter, though getView below
            // does all of the binding itself.
            super(context, R.layout.dashboard_row, R.id.txtTabName, dashboardStatuses);
            this.layoutInflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View dashboardRowView;
            TextView textViewTabName;
            TextView textViewTabDetails;
            CircleImageView imageViewItemStatus;
            final DashboardStatus selectedDashboardViewStatus = getItem(position);

            // The pager is looked up in the activity on every call, but only listeners created for
            // newly inflated rows capture it.
            final ViewPager sigiSmartPager = (ViewPager) context.findViewById(R.id.container);

            if (convertView == null) {
                dashboardRowView = layoutInflater.inflate(
                        R.layout.dashboard_row, parent, false);

                // grid view column click code
                dashboardRowView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The status is read from the row's tag at click time, not captured, so a
                        // recycled row opens the tab of the status it was last bound to.
                        DashboardStatus tagDashboardStatus = (DashboardStatus) v.
                                getTag(R.string.dashboard_status_view_tag_key);
                        DisplayTabOnDashboardGridColumnClick(sigiSmartPager, tagDashboardStatus);
                        FirebaseManager.LogSelectContentAnalyticsEvent(context.getString(R.string.dashboard_tab), tagDashboardStatus.getTabName(), tagDashboardStatus.isSilentModeActivated() ? context.getString(R.string.selected_value) : context.getString(R.string.unselected_value));
                    }
                });

                // row item link button click code
                imageViewItemStatus = (CircleImageView) dashboardRowView.
                        findViewById(R.id.ivDashboardItemStatus);

                textViewTabName = (TextView) dashboardRowView.findViewById(R.id.txtTabName);

                textViewTabDetails = (TextView) dashboardRowView.findViewById(R.id.txtTabDetails);

                DashboardStatusViewHolder viewHolderDashboard =
                        new DashboardStatusViewHolder(textViewTabName, textViewTabDetails, imageViewItemStatus);

                // keep the view holder for reuse of the recycled row
                dashboardRowView.setTag(R.string.dashboard_status_view_holder_tag_key, viewHolderDashboard);

                imageViewItemStatus.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The icon uses its plain tag, which is set to the bound status at the end
                        // of getView.
                        DashboardStatus tagDashboardStatus = (DashboardStatus) v.getTag();

                        DisplayTabOnDashboardGridColumnClick(sigiSmartPager, tagDashboardStatus);
                        FirebaseManager.LogSelectContentAnalyticsEvent(context.getString(R.string.dashboard_tab), tagDashboardStatus.getTabName(), tagDashboardStatus.isSilentModeActivated() ? context.getString(R.string.selected_value) : context.getString(R.string.unselected_value));
                    }
                });

            } else {
                dashboardRowView = convertView;

                DashboardStatusViewHolder viewHolderDashboard =
                        (DashboardStatusViewHolder) dashboardRowView.getTag(R.string.dashboard_status_view_holder_tag_key);

                imageViewItemStatus = viewHolderDashboard.getImageView();

                textViewTabName = viewHolderDashboard.getTextViewTabName();

                textViewTabDetails = viewHolderDashboard.getTextViewTabDetails();
            }

            // Details are shown, up to two lines, only while silent mode is on; otherwise the text
            // is cleared, because a recycled row may still show old text.
            if (selectedDashboardViewStatus.isSilentModeActivated()) {
                textViewTabDetails.setText(selectedDashboardViewStatus.getTabDetails());
                textViewTabDetails.setMaxLines(2);
            } else
                textViewTabDetails.setText(null);

            DashboardStatus imageTagDashboardStatus = (DashboardStatus) imageViewItemStatus.getTag();

            CommonUtility commonUtility = CommonUtility.getCommonUtilityInstance();

            // Icons are chosen by tab name compared without case; do-not-disturb turns the first
            // three icons grey, but the people icon depends only on its silent flag.
            if (selectedDashboardViewStatus.getTabName().equalsIgnoreCase(context.getString(R.string.public_places_tab))) {
                // checking the silent mode status and the do not disturb mode status
                if (selectedDashboardViewStatus.isSilentModeActivated() && !commonUtility.isDoNotDisturbModeEnabled()) {
                    imageViewItemStatus.setImageResource(R.mipmap.sigi_public_place_green_circle);
                }
                // completely inactive
                else {
                    imageViewItemStatus.setImageResource(R.mipmap.sigi_public_place_grey_no_shape);
                }
            } else if (selectedDashboardViewStatus.getTabName().equalsIgnoreCase(context.getString(R.string.calendar_appointments_tab))) {
                // checking the silent mode status and the do not disturb mode status
                if (selectedDashboardViewStatus.isSilentModeActivated() && !commonUtility.isDoNotDisturbModeEnabled()) {
                    imageViewItemStatus.setImageResource(R.mipmap.sigi_appointments_green_circle);
                }
                // complete inactive status
                else {
                    imageViewItemStatus.setImageResource(R.mipmap.sigi_appointments_grey_no_shape);
                }
            } else if (selectedDashboardViewStatus.getTabName().equalsIgnoreCase(context.getString(R.string.my_places_tab))) {
                // checking the silent mode status and the do not disturb mode status
                if (selectedDashboardViewStatus.isSilentModeActivated() && !commonUtility.isDoNotDisturbModeEnabled()) {
                    imageViewItemStatus.setImageResource(R.mipmap.sigi_my_places_green_circle);
                }
                // complete inactive status
                else {
                    imageViewItemStatus.setImageResource(R.mipmap.sigi_my_places_grey_no_shape);
                }
            } else if (selectedDashboardViewStatus.getTabName().equalsIgnoreCase(context.getString(R.string.people_tab))) {
                if (!selectedDashboardViewStatus.isSilentModeActivated())
                    imageViewItemStatus.setImageResource(R.mipmap.sigi_people_grey_no_shape);
                else
                    imageViewItemStatus.setImageResource(R.mipmap.sigi_people_green_circle);
            }

            // Tags are set after binding, so click listeners on this row see the status it now
            // shows.
            imageViewItemStatus.setTag(selectedDashboardViewStatus);
            dashboardRowView.setTag(R.string.dashboard_status_view_tag_key, selectedDashboardViewStatus);

            textViewTabName.setText(selectedDashboardViewStatus.getTabName());

            return dashboardRowView;
        }

    }

    /**
     * AsyncTask whose background step only resolves the activity and posts the marker and camera
     * update to the UI thread, then dismisses the progress dialog. It is an inner class so it can
     * update the fragment's marker field.
     */
    public class SigiSmartLocationMarkerTask extends AsyncTask<Void, Void, List<String>> {

        /**
         * Holds the exception caught in doInBackground before the task cancels itself.
         */
        private Exception mLastError = null;
        LatLng latlangLocation = null;
        String sigiSmartMarkerText = null;

        /**
         * Stores the target position and the title the marker will carry.
         */
        SigiSmartLocationMarkerTask(LatLng latlang, String markerText) {
            this.latlangLocation = latlang;
            this.sigiSmartMarkerText = markerText;
        }

        /**
         * Background task to place the location marker on the map
         * and move the camera to the location.
         *
         * @param params no parameters needed for this task.
         */
        @Override
        protected List<String> doInBackground(Void... params) {
            try {
                SigiSmartContextManager sigiSmartContextManager = SigiSmartContextManager.getSigiSmartContextManagerInstance();

                // Refreshes the static activity reference in the same way as onCreateView.
                if (context == null || (context != null && context != sigiSmartContextManager.getMainActivityContext()))
                    context = sigiSmartContextManager.getMainActivityContext();

                // Without a ready map nothing is posted, but the progress dialog is still
                // dismissed below.
                if (context != null && dashboardGoogleMap != null) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // While the service runs, the marker is added or moved and retitled;
                            // otherwise any marker is removed and the field cleared, though the
                            // camera still moves to the position.
                            if (GpsLocationTrackerAndCallsService.IsGpsLocationTrackerAndCallsServiceRunning()) {
                                if (marker == null)
                                    marker = dashboardGoogleMap.addMarker(new MarkerOptions().position(latlangLocation).title(sigiSmartMarkerText));
                                else {
                                    marker.setTitle(sigiSmartMarkerText);
                                    marker.setPosition(latlangLocation);
                                }
                            } else {
                                if (marker != null) {
                                    marker.remove();
                                    marker = null;
                                }
                            }

                            float currentZoomLevel = dashboardGoogleMap.getCameraPosition().zoom;

                            // A zoom at or below 2 is replaced by 16, any other zoom is kept.
                            // Example: 2.0 becomes 16, 12.5 stays 12.5.
                            currentZoomLevel = currentZoomLevel <= 2 ? 16 : currentZoomLevel;
                            CameraUpdate cameraUpdateLocation = CameraUpdateFactory.newLatLngZoom(latlangLocation, currentZoomLevel);
                            dashboardGoogleMap.moveCamera(cameraUpdateLocation);
                        }
                    });

                }

                // The dialog shown by onCreateView or by the listener is dismissed here, possibly
                // before the posted map update has run.
                CommonUtility.getCommonUtilityInstance().DismissProgressDialog();

            } catch (Exception ex) {
                mLastError = ex;
                FirebaseManager.LogCrashEvent(TAG, "Exception occured in method doInBackground of " +
                        "SigiSmartLocationMarkerTask, stack trace : " + ex.toString(), ex);
                Log.d(TAG, "Exception occured in method doInBackground of " +
                        "SigiSmartLocationMarkerTask, stack trace : " + ex.toString());
                // Cancelling after an error makes AsyncTask call onCancelled in place of
                // onPostExecute.
                cancel(true);
            }

            // The task returns no result; the map update is its only effect.
            return null;
        }


        @Override
        protected void onPreExecute() {

        }


        @Override
        protected void onPostExecute(List<String> output) {
        }


        @Override
        protected void onCancelled() {

        }

    }

}
