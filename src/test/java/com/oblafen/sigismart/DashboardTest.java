/*
 * Drives MainActivity's dashboard tab under Robolectric the way a user would, by giving a location
 * fix, flipping the on/off switch, moving the tab pager and using the add menu, and then reads
 * back the status text and colour, the map's camera and marker, the four grid tiles and the newest
 * snackbar. Each test builds the activity through start(). Tests that need the tracking service
 * build it in switchOn() from the intent the switch fired. Statics held by the dashboard, the
 * utility singleton and the trackers are cleared by reflection before and after each test, so no
 * test sees another's objects.
 */
package com.oblafen.sigismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlacePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The Dashboard tab, started as a user starts it (MainActivity's first tab). */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private Application app;
    private ConnectivityManager connectivity;
    private NotificationManager notifications;
    /**
     * Null until start() runs; tearDown checks for null before closing the activity, so a test
     * that never starts it still tears down.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Set only by switchOn() and nulled again by switchOff(), so tearDown never destroys the same
     * service twice.
     */
    private ServiceController<GpsLocationTrackerAndCallsService> service;

    @Before
    public void setUp() throws Exception {
        // Cleared here as well as in tearDown, so a singleton left in the same JVM by any earlier
        // test is not reused.
        resetStatics();
        // the marker task runs where it is started, so its map work is done when the change is handled
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // Granted before start(), so the activity's first lifecycle pass already sees both
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Access starts granted; the notification-policy test revokes it midway to reach the
        // prompt.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        // Every test begins on a connected LTE mobile network and changes it only through
        // network().
        network(TelephonyManager.NETWORK_TYPE_LTE);
    }

    @After
    public void tearDown() throws Exception {
        // The threads are captured while the service still runs and awaited after destroy, so no
        // tracker pass from this test can touch statics that are reset for the next one.
        Thread[] trackers = SilencerServiceTest.trackerThreads();
        if (service != null) service.destroy();
        SilencerServiceTest.awaitEnd(trackers);
        // Walks the activity down through pause, stop and destroy in lifecycle order.
        if (controller != null) controller.pause().stop().destroy();
        resetStatics();
    }

    private static void resetStatics() throws Exception {
        // These four MaintainDashboard fields are reached by reflection, while the tracker fields
        // below are assigned directly.
        for (String name : new String[]{"maintainDashboard", "previousDate", "dashboardStatuses", "dashboardGoogleMap"}) {
            setStatic(MaintainDashboard.class, name, null);
        }
        setStatic(CommonUtility.class, "commonUtility", null);
        GpsLocationTracker.currentPlace = null;
        GpsLocationTracker.currentLocation = null;
        GpsLocationTrackerAndCallsService.appointmentsTracker = null;
        GpsLocationTrackerAndCallsService.publicAndMyPlacesTracker = null;
    }

    /**
     * Opens the named field with setAccessible before writing it; a misspelt name throws
     * NoSuchFieldException, which fails the test at once.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target is what Field.set takes for a static field.
        field.set(null, value);
    }

    // ---- the host and the user ----

    private void network(int mobileSubtype) {
        // A negative subtype means no active network at all; any other value becomes a connected
        // mobile network of that subtype, for example NETWORK_TYPE_EDGE for the slow case.
        shadowOf(connectivity).setActiveNetworkInfo(mobileSubtype < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, mobileSubtype, true, NetworkInfo.State.CONNECTED));
    }

    private void doNotDisturb(boolean on) {
        // Priority-only interruptions are what these tests treat as Do Not Disturb on, and all
        // interruptions as off.
        notifications.setInterruptionFilter(on ? NotificationManager.INTERRUPTION_FILTER_PRIORITY : NotificationManager.INTERRUPTION_FILTER_ALL);
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy 5 matches the network fix in the map test, so that test compares two equally
        // accurate fixes.
        location.setAccuracy(5);
        // Wall-clock time and elapsed-realtime time are both set to now, so the fix is current
        // under either clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static void idle() {
        // Runs the tasks already due on the paused main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible, so the dashboard
        // fragment's views exist once it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Runs whatever the activity posted to the main looper while it was starting.
        idle();
    }

    private SwitchCompat onOff() {
        return main.findViewById(R.id.switchSigiSmart);
    }

    private void switchOn() {
        // Robolectric records a startService request without running the service, so the test
        // takes the request from the queue and checks that it targets the tracking service.
        onOff().setChecked(true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GpsLocationTrackerAndCallsService.class.getName(), started.getComponent().getClassName());
        // Builds the service with the switch's own intent and delivers start id 1, so the service
        // sees exactly what the app sent.
        service = Robolectric.buildService(GpsLocationTrackerAndCallsService.class, started).create().startCommand(0, 1);
        idle();
    }

    /** The status once the trackers' first passes have reached the screen: it shows them only after they have started. */
    private String statusOnceTrackersRun() throws InterruptedException {
        // The trackers run on their own threads, so idling alone cannot wait for them. This polls
        // every 20 ms for up to 15 s while the status still reads partly active, and afterwards
        // returns whatever status was reached so the caller's assertion can report it.
        for (long end = System.currentTimeMillis() + 15000; status().equals("SigiSmart is partly active") && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
        return status();
    }

    private void switchOff() throws InterruptedException {
        // Captured before the switch goes off, for the same reason as in tearDown.
        Thread[] trackers = SilencerServiceTest.trackerThreads();
        onOff().setChecked(false);
        // The switch must have requested a stop; the test then destroys the built service itself.
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        service = null;
        SilencerServiceTest.awaitEnd(trackers);
        idle();
    }

    /** What the service writes where the dashboard and the trackers read whether it runs. */
    private void serviceReportsRunning(boolean running) {
        // commit rather than apply stores the value before the next line runs.
        main.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("SilenceServiceRunningInd", running).commit();
    }

    /** Stores the silencing snapshot the way the trackers do; the dashboard hears the change. */
    private void storeSnapshot(MaintainDashboard.SigiSmartDashboard snapshot) {
        DataManager.GetDataManagerInstance().saveSharedPreferencesData(main.getString(R.string.dashboard_data_file_key),
                main.getString(R.string.dashboard_class), snapshot);
        // Idling delivers the stored change to the dashboard before the caller asserts on it.
        idle();
    }

    /** A dashboard data change through one of the app's writers (the people tracker). */
    private void dataChange() {
        // The tests use this call only to make the dashboard recompute from the current network,
        // Do Not Disturb and service state.
        PeopleContactsTracker.MaintainDashboardSharedPreferences(null);
        idle();
    }

    private void storeList(int fileKey, int classKey, String json) {
        // Writes a raw JSON list into the app-wide preferences file under the file name and key
        // from the given string resources; both arguments are resource ids, not the strings
        // themselves.
        app.getSharedPreferences(main.getString(fileKey), Context.MODE_PRIVATE).edit().putString(main.getString(classKey), json).commit();
    }

    // ---- what the screen shows ----

    private MaintainDashboard dashboard() {
        return MaintainDashboard.GetMaintainDashboardInstance();
    }

    private String status() {
        return dashboard().txtActiveStatus.getText().toString();
    }

    /** The status image's colour, read from what was drawn into its bitmap. */
    private String statusColour() {
        // Expects a BitmapDrawable; any other drawable fails this cast.
        Bitmap bitmap = ((BitmapDrawable) dashboard().imgSigiSmartActiveStatus.getDrawable()).getBitmap();
        // Robolectric keeps the drawing done on a bitmap as a text description, and the checks
        // below read the colour from its end as a signed ARGB int.
        String drawn = shadowOf(bitmap).getDescription();
        // Color.RED is -65536, and rgb(39, 177, 35) packs to 0xFF27B123. A description ending in
        // none of the three colours is returned whole, so a failing assertion shows what was
        // drawn.
        return drawn.endsWith(" " + Color.RED) ? "red" : drawn.endsWith(" " + Color.rgb(39, 177, 35)) ? "green"
                : drawn.endsWith(" " + Color.rgb(228, 206, 85)) ? "yellow" : drawn;
    }

    private View tile(int position) {
        GridView grid = MaintainDashboard.dashboardStatusGridView;
        // Each tile check first requires exactly four tiles; the tests read them in the order
        // public places, calendar, my places, people.
        assertEquals(4, grid.getAdapter().getCount());
        // A fresh row is built from the adapter without a view to recycle, so it reflects the
        // adapter's data at this moment.
        return grid.getAdapter().getView(position, null, grid);
    }

    private String tileText(int position) {
        View row = tile(position);
        // Joined as name, colon, space and details, so empty details leave a trailing space, as in
        // "People: ".
        return ((TextView) row.findViewById(R.id.txtTabName)).getText() + ": " + ((TextView) row.findViewById(R.id.txtTabDetails)).getText();
    }

    private int tileImage(int position) {
        // Gives the mipmap resource id that the status drawable was loaded from, so it can be
        // compared with the R.mipmap constants.
        return shadowOf(((ImageView) tile(position).findViewById(R.id.ivDashboardItemStatus)).getDrawable()).getCreatedFromResId();
    }

    private String map() {
        // The tests match pieces of this text: the camera target, the zoom and the markers list.
        return MaintainDashboard.dashboardGoogleMap.toString();
    }

    private String snackbar() {
        // Walks the whole window and returns the text of the last snackbar found in traversal
        // order, or null when none is shown.
        List<String> shown = new ArrayList<>();
        collectSnackbars(main.getWindow().getDecorView(), shown);
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private static void collectSnackbars(View view, List<String> shown) {
        // Matches the design library's snackbar text id, then recurses depth first into every
        // child of a view group.
        if (view.getId() == R.id.snackbar_text) shown.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectSnackbars(((ViewGroup) view).getChildAt(i), shown);
        }
    }

    // ---- the job ----

    @Test
    public void dashboardShowsTheSilencerAndLeadsToTheTabs() throws Exception {
        // The fix comes before start() so the map can open on it; 37.4300 then prints as 37.43,
        // and the markers list is empty while the service is off.
        fix(37.4300, -122.0950);
        start();
        assertEquals("SigiSmart is not active", status());
        assertEquals("red", statusColour());
        assertTrue(map(), map().contains("target=lat/lng: (37.43,-122.095), zoom=16.0}, markers=[]"));
        assertEquals(Arrays.asList("Public places: ", "Calendar: ", "My places: ", "People: "),
                Arrays.asList(tileText(0), tileText(1), tileText(2), tileText(3)));
        assertEquals(R.mipmap.sigi_my_places_grey_no_shape, tileImage(2));

        // a my place from the picker, an all-day appointment and a chosen person
        ViewPager pager = main.findViewById(R.id.container);
        // Tile 2 leads to page 3, so this is the my-places tab; its add action starts the place
        // picker, whose result is answered with RESULT_OK and a place id.
        pager.setCurrentItem(3);
        shadowOf(main).clickMenuItem(R.id.action_add);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(PlacePicker.EXTRA_PLACE_ID, "place-evergreen-diner"));
        pager.setCurrentItem(0);
        // Calendar and people choices go straight into their stored lists, in the JSON shape the
        // trackers read, rather than through their tabs.
        storeList(R.string.calendarappointment_data_file_key, R.string.calendarappointment_class,
                "[{\"eventName\":\"Board meeting\",\"eventId\":\"e1\",\"eventDetails\":\"All day event\",\"eventSelected\":true,\"accountName\":\"a@example.com\"}]");
        storeList(R.string.people_data_file_key, R.string.people_class,
                "[{\"peopleContactId\":\"7\",\"peopleContactName\":\"Ann Lee\",\"peopleContactSelected\":true}]");

        switchOn();
        assertEquals("SigiSmart is active", statusOnceTrackersRun());
        assertEquals("green", statusColour());

        // the phone reaches the diner; the trackers' next passes (every 5 s) store it and the appointment
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        fix(37.42201, -122.08401);
        // Waits up to 20 s of real time, idling every 100 ms, until the marker carries the chosen
        // place's name and the calendar tile shows the event; the assertions after it report
        // whatever was reached.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !(String.valueOf(dashboard().marker).contains("Evergreen Diner") && tileText(1).endsWith("Board meeting")); Thread.sleep(100)) {
            idle();
        }
        // Acts as an incoming call from contact id 7, the one stored as chosen, which fills the
        // people tile.
        PeopleContactsTracker.CheckCallerInSelectedPeople("7");
        idle();
        assertEquals("Marker{title=Evergreen Diner, position=lat/lng: (37.42201,-122.08401)}", String.valueOf(dashboard().marker));
        assertTrue(map(), map().contains("target=lat/lng: (37.42201,-122.08401)"));
        assertEquals(Arrays.asList("Public places: ", "Calendar: Board meeting", "My places: Evergreen Diner", "People: Ann Lee"),
                Arrays.asList(tileText(0), tileText(1), tileText(2), tileText(3)));
        // The public-places tile has no details, so it alone stays grey while the other three turn
        // green.
        assertEquals(Arrays.asList(R.mipmap.sigi_public_place_grey_no_shape, R.mipmap.sigi_appointments_green_circle,
                R.mipmap.sigi_my_places_green_circle, R.mipmap.sigi_people_green_circle),
                Arrays.asList(tileImage(0), tileImage(1), tileImage(2), tileImage(3)));

        // Each tile and its status image both lead to page position + 1, so tile 0 opens page 1
        // and tile 3 opens page 4; the pager is reset to page 0 before each click.
        for (int position = 0; position < 4; position++) {
            pager.setCurrentItem(0);
            tile(position).performClick();
            assertEquals(position + 1, pager.getCurrentItem());
            pager.setCurrentItem(0);
            tile(position).findViewById(R.id.ivDashboardItemStatus).performClick();
            assertEquals(position + 1, pager.getCurrentItem());
        }
        pager.setCurrentItem(0);

        // After switching off, the test expects the marker, the map markers and all tile details
        // to be cleared and the status back to red.
        switchOff();
        assertEquals("SigiSmart is not active", status());
        assertEquals("red", statusColour());
        assertNull(dashboard().marker);
        assertTrue(map(), map().contains("markers=[]"));
        assertEquals(Arrays.asList("Public places: ", "Calendar: ", "My places: ", "People: "),
                Arrays.asList(tileText(0), tileText(1), tileText(2), tileText(3)));
    }

    // ---- the rules it rests on ----

    @Test
    public void statusIsActiveOnlyWithTrackersAndUsableNetworkOtherwisePartly() throws Exception {
        start();
        switchOn();
        assertEquals("SigiSmart is active", statusOnceTrackersRun());
        // With no network the running service is only partly active, shown in yellow.
        network(-1);
        dataChange();
        assertEquals("SigiSmart is partly active", status());
        assertEquals("yellow", statusColour());
        network(TelephonyManager.NETWORK_TYPE_LTE);
        // Do Not Disturb on its own also gives partly active, even with the network back.
        doNotDisturb(true);
        dataChange();
        assertEquals("SigiSmart is partly active", status());
        doNotDisturb(false);
        dataChange();
        // With both conditions cleared the status is green again.
        assertEquals("green", statusColour());
        // Stopping one tracker directly, with the network and Do Not Disturb fine, is enough for
        // partly active.
        GpsLocationTrackerAndCallsService.publicAndMyPlacesTracker.StopPublicAndMyPlacesTracker();
        dataChange();
        assertEquals("SigiSmart is partly active", status());
    }

    @Test
    public void markerTakesPlaceNamesAndPositionsFromTheSnapshotAndGoesWhenTheServiceStops() {
        start();
        // The service is only reported as running and is never built, so the snapshots stored
        // below are the only source of data.
        serviceReportsRunning(true);
        MaintainDashboard.SigiSmartDashboard snapshot = new MaintainDashboard.SigiSmartDashboard();
        GpsLocationTracker.CurrentPlace church = new GpsLocationTracker.CurrentPlace("St. Mark's Church");
        church.SetPlaceLatitude(37.4225);
        church.SetPlaceLongitude(-122.084);
        GpsLocationTracker.CurrentLocation here = new GpsLocationTracker.CurrentLocation("Elm Street");
        here.SetLocationAddress("120 Elm Street");
        here.SetLocationLatitude(37.4224);
        here.SetLocationLongitude(-122.0841);
        snapshot.SetCurrentPlace(church);
        snapshot.SetCurrentLocation(here);
        storeSnapshot(snapshot);
        // A current location with an address gives the marker that address as its title and the
        // location's own coordinates.
        assertEquals("Marker{title=120 Elm Street, position=lat/lng: (37.4224,-122.0841)}", String.valueOf(dashboard().marker));

        // With the location's name null, the marker falls back to the current place's name and
        // position, 37.4225, -122.084.
        here.SetLocationName(null);
        storeSnapshot(snapshot);
        assertEquals("Marker{title=St. Mark's Church, position=lat/lng: (37.4225,-122.084)}", String.valueOf(dashboard().marker));

        // A public place takes over the title, but the position stays the current place's.
        snapshot.SetPublicPlace(new MaintainPublicPlaces.PublicPlace("Church", true));
        storeSnapshot(snapshot);
        assertEquals("Marker{title=Church, position=lat/lng: (37.4225,-122.084)}", String.valueOf(dashboard().marker));

        // A my place takes the title and moves the marker back to the current location's
        // coordinates, while the public-places tile keeps the current place's name rather than the
        // public place's.
        snapshot.SetMyPlace(new MaintainMyPlaces.MyPlace("Home", true));
        storeSnapshot(snapshot);
        assertEquals("Marker{title=Home, position=lat/lng: (37.4224,-122.0841)}", String.valueOf(dashboard().marker));
        assertEquals("Public places: St. Mark's Church", tileText(0));

        // a snapshot without the current location, then without the current place, still reaches the tiles
        snapshot.SetCurrentLocation(null);
        snapshot.SetCalendarEvent(new MaintainCalendarAppointments.CalendarEvent("Standup", true));
        storeSnapshot(snapshot);
        assertEquals("Calendar: Standup", tileText(1));
        snapshot.SetCurrentPlace(null);
        snapshot.SetCalendarEvent(new MaintainCalendarAppointments.CalendarEvent("Review", true));
        storeSnapshot(snapshot);
        assertEquals("Calendar: Review", tileText(1));

        // Once the service reports stopped, a refresh removes the marker from the map.
        serviceReportsRunning(false);
        dataChange();
        assertNull(dashboard().marker);
        assertTrue(map(), map().contains("markers=[]"));
    }

    @Test
    public void mapStartsOnGpsFixWhenNetworkFixIsEquallyAccurate() {
        // Both fixes have accuracy 5; the map is expected on the GPS one at 37.43 rather than the
        // network one at 37.44.
        fix(37.4300, -122.0950);
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(37.4400);
        network.setLongitude(-122.1000);
        network.setAccuracy(5);
        network.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled so that its fix is a real candidate beside the GPS fix.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).simulateLocation(network);
        start();
        assertTrue(map(), map().contains("target=lat/lng: (37.43,-122.095), zoom=16.0}"));
    }

    @Test
    public void tilesShowWhatSilencesAndGreyUnderDoNotDisturbExceptPeople() {
        start();
        MaintainDashboard.SigiSmartDashboard snapshot = new MaintainDashboard.SigiSmartDashboard();
        // Empty current place and location objects give the snapshot both parts without
        // coordinates.
        snapshot.SetCurrentPlace(new GpsLocationTracker.CurrentPlace());
        snapshot.SetCurrentLocation(new GpsLocationTracker.CurrentLocation());
        snapshot.SetPublicPlace(new MaintainPublicPlaces.PublicPlace("Library", true));
        snapshot.SetCalendarEvent(new MaintainCalendarAppointments.CalendarEvent("Standup", true));
        snapshot.SetMyPlace(new MaintainMyPlaces.MyPlace("Office", true));
        storeSnapshot(snapshot);
        // Each chosen item fills its tile and shows green; people has no caller, so it stays grey
        // with empty details.
        assertEquals(Arrays.asList("Public places: Library", "Calendar: Standup", "My places: Office", "People: "),
                Arrays.asList(tileText(0), tileText(1), tileText(2), tileText(3)));
        assertEquals(Arrays.asList(R.mipmap.sigi_public_place_green_circle, R.mipmap.sigi_appointments_green_circle,
                R.mipmap.sigi_my_places_green_circle, R.mipmap.sigi_people_grey_no_shape),
                Arrays.asList(tileImage(0), tileImage(1), tileImage(2), tileImage(3)));

        // Under Do Not Disturb the public-places, calendar and my-places tiles turn grey, yet a
        // call from contact 7 still fills the people tile and shows it green.
        doNotDisturb(true);
        storeList(R.string.people_data_file_key, R.string.people_class,
                "[{\"peopleContactId\":\"7\",\"peopleContactName\":\"Ann Lee\",\"peopleContactSelected\":true}]");
        PeopleContactsTracker.CheckCallerInSelectedPeople("7");
        idle();
        assertEquals("People: Ann Lee", tileText(3));
        assertEquals(Arrays.asList(R.mipmap.sigi_public_place_grey_no_shape, R.mipmap.sigi_appointments_grey_no_shape,
                R.mipmap.sigi_my_places_grey_no_shape, R.mipmap.sigi_people_green_circle),
                Arrays.asList(tileImage(0), tileImage(1), tileImage(2), tileImage(3)));
    }

    @Test
    public void quickSilenceBannerShowsItsEndOnlyWhileStoredAndTheServiceRuns() {
        start();
        serviceReportsRunning(true);
        // Stored both in its own file and inside the snapshot; the banner is expected to show the
        // second time value, 18:30, as the end.
        TimeDialogActivity.QuickSilenceEvent quickSilence = new TimeDialogActivity.QuickSilenceEvent(true, "17:00", "18:30");
        DataManager.GetDataManagerInstance().saveSharedPreferencesData(main.getString(R.string.quick_silence_event_file_key),
                main.getString(R.string.quick_silence_event_class), quickSilence);
        MaintainDashboard.SigiSmartDashboard snapshot = new MaintainDashboard.SigiSmartDashboard();
        snapshot.SetQuickSilenceEvent(quickSilence);
        storeSnapshot(snapshot);
        assertEquals(View.VISIBLE, dashboard().rlQuickSilenceModeLayout.getVisibility());
        assertEquals("Quick silence is on until 18:30", dashboard().txtQuickSilenceModeStatus.getText().toString());

        // A stopped service hides the banner and empties its text even though the event is still
        // stored.
        serviceReportsRunning(false);
        dataChange();
        assertEquals(View.INVISIBLE, dashboard().rlQuickSilenceModeLayout.getVisibility());
        assertEquals("", dashboard().txtQuickSilenceModeStatus.getText().toString());

        serviceReportsRunning(true);
        // With the service running again but no event in the snapshot, the banner stays hidden.
        snapshot.SetQuickSilenceEvent(null);
        storeSnapshot(snapshot);
        assertEquals(View.INVISIBLE, dashboard().rlQuickSilenceModeLayout.getVisibility());
    }

    @Test
    public void snackbarsFollowTheirPriorityAndSayWhatWasRestored() {
        start();
        CommonUtility commonUtility = CommonUtility.getCommonUtilityInstance();
        // No network, Do Not Disturb and a pending low-memory message are set together, and the
        // no-network message is expected to win.
        network(-1);
        doNotDisturb(true);
        commonUtility.setDeviceOnLowMemoryMessageRequiredInd(true);
        dataChange();
        assertEquals("No internet connection. Public places and calendar appointments cannot be updated.", snackbar());
        network(TelephonyManager.NETWORK_TYPE_LTE);
        dataChange();
        // With the network back, the Do Not Disturb message comes next, and the low-memory flag is
        // still pending because its message has not shown.
        assertEquals("Do Not Disturb is on. SigiSmart cannot change the ringer until it is turned off.", snackbar());
        assertTrue(commonUtility.getDeviceOnLowMemoryMessageRequiredInd());
        doNotDisturb(false);
        dataChange();
        // Turning Do Not Disturb off gets its own message before the low-memory one can show.
        assertEquals("Do Not Disturb is off. SigiSmart is managing the ringer again.", snackbar());
        commonUtility.setDeviceOnLowMemoryMessageRequiredInd(true);
        dataChange();
        // Showing the low-memory message clears its flag, as the next assertion checks.
        assertEquals("The device is low on memory. SigiSmart was restarted to keep working.", snackbar());
        assertFalse(commonUtility.getDeviceOnLowMemoryMessageRequiredInd());
        // EDGE counts as a slow connection.
        network(TelephonyManager.NETWORK_TYPE_EDGE);
        dataChange();
        assertEquals("Slow internet connection. Updates may take longer than usual.", snackbar());
        // Going offline and then back to LTE gives the restored message rather than the slow or
        // no-network one.
        network(-1);
        dataChange();
        network(TelephonyManager.NETWORK_TYPE_LTE);
        dataChange();
        assertEquals("Internet connection restored.", snackbar());
    }

    @Test
    public void notificationPolicyPromptTurnsTheSwitchOffAndAsksForAccess() {
        start();
        // Only the switch is toggled and the service is never built, so only its start and stop
        // requests are checked.
        onOff().setChecked(true);
        assertNotNull(shadowOf(app).getNextStartedService());
        // With access revoked and the flag raised, the next refresh is expected to turn the switch
        // off, request a stop, clear the flag and show a dialog.
        shadowOf(notifications).setNotificationPolicyAccessGranted(false);
        CommonUtility.getCommonUtilityInstance().setNotificationPolicyAccessPermissionRequiredInd(true);
        dataChange();
        assertFalse(onOff().isChecked());
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertFalse(CommonUtility.getCommonUtilityInstance().getNotificationPolicyAccessPermissionRequiredInd());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's positive button is expected to open the system screen for notification
        // policy access.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void newDayRestartsTheRunningServiceOnlyOnce() throws Exception {
        start();
        onOff().setChecked(true);
        // The start request is drained here, so later checks see only requests caused by the date
        // change.
        shadowOf(app).getNextStartedService();
        serviceReportsRunning(true);
        // On the same day, a refresh must not stop the service.
        dataChange();
        assertNull(shadowOf(app).getNextStoppedService());
        // Setting the stored date two days back (2 × 86,400,000 ms) makes the next refresh see a
        // new day, which both stops and restarts the service.
        setStatic(MaintainDashboard.class, "previousDate", new Date(System.currentTimeMillis() - 2 * 86400000L));
        dataChange();
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNotNull(shadowOf(app).getNextStartedService());
        // Another refresh, now on the current date, must not restart the service again.
        dataChange();
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void recentAppsClearedOrPendingLowMemoryMessageRebuildsTheView() {
        start();
        MaintainDashboard dashboard = dashboard();
        FragmentManager fragments = main.getSupportFragmentManager();
        // Detaching and attaching with nothing pending keeps the same root view.
        View first = dashboard.rootView;
        fragments.beginTransaction().detach(dashboard).commitNow();
        fragments.beginTransaction().attach(dashboard).commitNow();
        assertSame(first, dashboard.rootView);

        // Calling onTaskRemoved with a null intent on a service that was never created marks
        // recent apps as cleared; the next attach then builds a new root view and sets the flag
        // back to false.
        GpsLocationTrackerAndCallsService trackerService = Robolectric.buildService(GpsLocationTrackerAndCallsService.class).get();
        trackerService.onTaskRemoved(null);
        fragments.beginTransaction().detach(dashboard).commitNow();
        fragments.beginTransaction().attach(dashboard).commitNow();
        View second = dashboard.rootView;
        assertNotSame(first, second);
        assertFalse(main.getPreferences(Context.MODE_PRIVATE).getBoolean("SigiSmartRecentAppsClearedInd", true));

        // A pending low-memory message also forces a new root view on the next attach.
        CommonUtility.getCommonUtilityInstance().setDeviceOnLowMemoryMessageRequiredInd(true);
        fragments.beginTransaction().detach(dashboard).commitNow();
        fragments.beginTransaction().attach(dashboard).commitNow();
        assertNotSame(second, dashboard.rootView);
    }
}
