/*
 * Robolectric tests that drive the app's location service with simulated GPS fixes and single runs
 * of its place runner, then check the ringer mode and the stored dashboard. Setup resets the app's
 * statics and grants location and phone-state permission. It then opens MainActivity, turns the
 * main switch on, starts the service that switch launched, and stops the runner's own thread.
 * After that, each test picks places, feeds fixes through fix() and calls pass() to run one
 * decision. All fixes share one simulated clock that fix() moves forward, so the gap between fixes
 * sets the speed the tracker computes.
 */
package com.oblafen.sigismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;
import android.widget.TextView;

import com.oblafen.sigismart.stubs.PlaceData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Silence at places and fast moving: simulated GPS fixes reach the running service's
 * GpsLocationTracker through the fused-location stand-in; PublicAndMyPlacesTimerRunner passes
 * decide the ringer and the stored dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPlacesTest {

    // places of stubs/.../places.json
    private static final double LIBRARY_LAT = 37.42200, LIBRARY_LNG = -122.07600;
    /**
     * The church lies 0.0005° north of the diner, about 55 m at METRE_OF_LATITUDE, so a fix 5 m
     * north of the diner is about 50 m from the church.
     */
    private static final double CHURCH_LAT = 37.42250, DINER_LAT = 37.42200, ELM_STREET_LNG = -122.08400;
    /**
     * Degrees of latitude per metre north or south, so 2000 * METRE_OF_LATITUDE is about 0.018°.
     * Offsets built with it are only used on latitude.
     */
    private static final double METRE_OF_LATITUDE = 1 / 111_000.0;

    private Application app;
    private ActivityController<MainActivity> controller;
    private ServiceController<GpsLocationTrackerAndCallsService> service;
    private MainActivity main;
    private AudioManager audio;

    @Before
    public void turnTheServiceOn() throws Exception {
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Statics are cleared before the activity is built, so nothing an earlier test left in
        // them reaches this activity or the service.
        resetStatics();
        // Permissions are granted before setup, so the activity asks for nothing when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((SwitchCompat) main.findViewById(R.id.switchSigiSmart)).setChecked(true);
        // Checking the switch queues the service start, and getNextStartedService hands that
        // intent to the controller, which creates the service and delivers one start command.
        service = Robolectric.buildService(GpsLocationTrackerAndCallsService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // the runner's own 5 s loop is replaced by single passes, see pass()
        Thread loop = GpsLocationTrackerAndCallsService.publicAndMyPlacesTracker.publicAndMyPlacesTrackerThread;
        // The runner's thread is stopped and joined, so that only the runs started by pass()
        // change the ringer or dashboard.
        GpsLocationTrackerAndCallsService.publicAndMyPlacesTracker.StopPublicAndMyPlacesTracker();
        loop.join();
        idleLoopers();
        // Every test starts from the normal ringer, so a later VIBRATE or SILENT can only come
        // from that test's runs.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @After
    public void turnTheServiceOff() throws InterruptedException {
        // The tracker threads are captured before destroy, so awaitEnd can wait for exactly the
        // threads this test's service ran.
        Thread[] trackers = SilencerServiceTest.trackerThreads();
        service.destroy();
        SilencerServiceTest.awaitEnd(trackers);
        controller.pause().stop().destroy();
    }

    /** The app keeps these in statics, which outlive a test. */
    static void resetStatics() throws Exception {
        GpsLocationTracker.currentPlace = null;
        GpsLocationTracker.currentLocation = null;
        // The field is private, so it is cleared through reflection. It is static, so the target
        // object is null.
        Field audioManager = DeviceConfigManager.class.getDeclaredField("silencerAudioManager");
        audioManager.setAccessible(true);
        audioManager.set(null, null);
        RingerModeManager ringer = RingerModeManager.GetRingerModeManagerInstance();
        // All five ringer-mode switches are set to false, so no silencing reason carries over from
        // an earlier test.
        ringer.SetPublicAndMyPlacesRingerModeSwitch(false);
        ringer.SetCalendarAppointmentsRingerModeSwitch(false);
        ringer.SetPeopleContactsRingerModeSwitch(false);
        ringer.SetUnknownContactsRingerModeSwitch(false);
        ringer.SetFastMovingRingerModeSwitch(false);
    }

    /** Runs the service's handler thread (location client, places callbacks) and the main looper dry. */
    private static void idleLoopers() {
        // Idling one looper can post work to another, for example the service's handler thread to
        // the main looper. Three sweeps over all loopers let such hand-offs run through.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** A GPS fix, secondsLater after the previous one, given to LocationManager's GPS provider. */
    private void fix(double latitude, double longitude, float accuracy, long secondsLater) {
        // The clock moves first, so both the wall time and the elapsed-realtime stamp of this fix
        // lie secondsLater after the previous fix. The tracker's speed comes from this gap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(secondsLater));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The location is given to the shadow LocationManager's listeners, and idleLoopers then
        // runs the callbacks they posted.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idleLoopers();
    }

    /** One pass of the service's place runner: it is stopped once it sleeps after the pass. */
    private static void pass() throws InterruptedException {
        // Each pass uses a fresh runner thread. It is polled every 5 ms, and the assertion fails
        // the test if the thread dies or 30 s pass before it sleeps.
        Thread runner = new Thread(new PublicAndMyPlacesTimerRunner());
        runner.start();
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!sleepingAfterPass(runner)) {
            assertTrue("no pass finished", runner.isAlive() && System.nanoTime() < deadline);
            Thread.sleep(5);
        }
        // The interrupt wakes the runner from its sleep, and join makes sure it has ended before
        // the test reads the ringer or dashboard.
        runner.interrupt();
        runner.join();
    }

    private static boolean sleepingAfterPass(Thread runner) {
        // The stack is searched from the top for the first frame in the runner class. The frame
        // just above it must be a sleep method, and the thread must be in TIMED_WAITING. For
        // example, [Thread.sleep, PublicAndMyPlacesTimerRunner.run, …] counts as sleeping after a
        // pass, while a runner still in its pass work does not.
        StackTraceElement[] stack = runner.getStackTrace();
        for (int i = 1; i < stack.length; i++) {
            if (stack[i].getClassName().equals(PublicAndMyPlacesTimerRunner.class.getName())) {
                return stack[i - 1].getMethodName().startsWith("sleep") && runner.getState() == Thread.State.TIMED_WAITING;
            }
        }
        // No frame of the runner class yet, for example while the thread is still starting, counts
        // as not finished.
        return false;
    }

    private MaintainDashboard.SigiSmartDashboard dashboard() {
        return SilencerServiceTest.dashboard();
    }

    private String shown() {
        MaintainDashboard.SigiSmartDashboard dashboard = dashboard();
        // A place that is not set shows as the word null, as in "public null, mine Central Public
        // Library".
        return "public " + dashboard.getPublicPlace() + ", mine " + dashboard.getMyPlace();
    }

    private void tapPublicPlace(String name) {
        ListView list = MaintainPublicPlaces.placesList;
        // Only the list's child views are searched, so the named place must be among the rows laid
        // out on the Public places tab.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.txtPlaceText)).getText().toString().equals(name)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(name + " is not on the Public places tab");
    }

    private static void addMyPlace(String id) {
        // The place is looked up by id in the test's place data and stored as a my place.
        MaintainMyPlaces.maintainMyPlacesArrayList(null, PlaceData.byId(id), true, false);
    }

    @Test
    public void silencesAtSelectedMyPlaceAndPublicPlaceAndRestoresAway() throws Exception {
        addMyPlace("place-central-library");
        // This fix is 60 s after setup and exactly at the library, so that my place is matched and
        // the ringer vibrates.
        fix(LIBRARY_LAT, LIBRARY_LNG, 10, 60);
        pass();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals("public null, mine Central Public Library", shown());

        // 2000 m north after 900 s is about 2.2 m/s. That is slow enough to be used, and too far
        // from the library, so the ringer goes back to normal.
        fix(LIBRARY_LAT + 2000 * METRE_OF_LATITUDE, LIBRARY_LNG, 10, 900);
        pass();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals("public null, mine null", shown());

        tapPublicPlace("Church");
        // Tapping the Church kind selected it, so a fix at St. Mark's makes it the current place
        // and silences the ringer.
        fix(CHURCH_LAT, ELM_STREET_LNG, 10, 900);
        pass();
        assertEquals("St. Mark's Church", GpsLocationTracker.getCurrentPlace().getPlaceName());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals("public Church, mine null", shown());

        // A second tap deselects the kind. The pass then runs on the same fix and restores the
        // normal ringer.
        tapPublicPlace("Church");
        pass();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals("public null, mine null", shown());
    }

    @Test
    public void dashboardShowsTheNearerOfBothMatchesAndClearsOnLeaving() throws Exception {
        tapPublicPlace("Church");
        addMyPlace("place-evergreen-diner");
        // 5 m from the diner, 50 m from the church: the diner is the more likely place, yet the
        // church becomes the current place because its type is a selected public place
        fix(DINER_LAT + 5 * METRE_OF_LATITUDE, ELM_STREET_LNG, 10, 60);
        pass();
        assertEquals("St. Mark's Church", GpsLocationTracker.getCurrentPlace().getPlaceName());
        assertEquals("public null, mine Evergreen Diner", shown());

        // Here the fix is 5 m south of the church, about 50 m from the diner, so only the church
        // shows on the dashboard.
        fix(CHURCH_LAT - 5 * METRE_OF_LATITUDE, ELM_STREET_LNG, 10, 60);
        pass();
        assertEquals("public Church, mine null", shown());

        // Back 5 m from the diner, it shows as my place again and the ringer stays on vibrate.
        fix(DINER_LAT + 5 * METRE_OF_LATITUDE, ELM_STREET_LNG, 10, 60);
        pass();
        assertEquals("public null, mine Evergreen Diner", shown());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        // at the library, which no selected kind or my place names
        fix(LIBRARY_LAT, LIBRARY_LNG, 10, 600);
        pass();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals("public null, mine null", shown());
    }

    @Test
    public void myPlaceRadiusIsHundredMetresPlusAccuracy() throws Exception {
        addMyPlace("place-central-library");
        // 105 m is inside 100 m plus 10 m of accuracy, so the library matches.
        fix(LIBRARY_LAT + 105 * METRE_OF_LATITUDE, LIBRARY_LNG, 10, 60);
        pass();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        // 105 m on the other side, with accuracy 2, is outside 102 m. 210 m in 120 s is 1.75 m/s,
        // so the fix is used.
        fix(LIBRARY_LAT - 105 * METRE_OF_LATITUDE, LIBRARY_LNG, 2, 120);
        pass();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void trackerDropsInaccurateSlowFixesAndStoresOnlyCoordinatesAboveFourMetresPerSecond() throws Exception {
        setFastMoving(true);
        addMyPlace("place-central-library");
        // This first fix is taken as given, and its latitude is kept to check that the next fix
        // does not replace it.
        fix(LIBRARY_LAT - 1000 * METRE_OF_LATITUDE, LIBRARY_LNG, 10, 60);
        GpsLocationTracker.CurrentLocation location = GpsLocationTracker.getCurrentLocation();
        double accepted = location.getLocationLatitude();

        // With accuracy 150 the fix leaves the stored latitude unchanged.
        fix(LIBRARY_LAT - 900 * METRE_OF_LATITUDE, LIBRARY_LNG, 150, 100);
        assertEquals(accepted, location.getLocationLatitude(), 1e-9);

        // accuracy 0 counts as exact; 200 m in the 200 s since the last accepted fix is 1 m/s
        fix(LIBRARY_LAT - 800 * METRE_OF_LATITUDE, LIBRARY_LNG, 0, 100);
        assertEquals(LIBRARY_LAT - 800 * METRE_OF_LATITUDE, location.getLocationLatitude(), 1e-9);
        assertEquals(1, location.getDeviceSpeed(), 0.05);

        // 800 m in 100 s, 8 m/s: at my place, yet too fast for places and too slow for fast moving
        fix(LIBRARY_LAT, LIBRARY_LNG, 10, 100);
        assertEquals(8, location.getDeviceSpeed(), 0.1);
        // The location name is built from the raw coordinates, longitude first.
        assertEquals("Longitude: " + LIBRARY_LNG + ", Latitude: " + LIBRARY_LAT, location.getLocationName());
        pass();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void fastMovingSilencesOnlyWhileTheSettingIsOn() throws Exception {
        setFastMoving(true);
        fix(LIBRARY_LAT, LIBRARY_LNG, 10, 60);
        // 1350 m in 100 s is 13.5 m/s, which with the setting on silences the ringer.
        fix(LIBRARY_LAT + 1350 * METRE_OF_LATITUDE, LIBRARY_LNG, 10, 100);
        pass();
        assertEquals(13.5, GpsLocationTracker.getCurrentLocation().getDeviceSpeed(), 0.1);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        setFastMoving(false);
        // With the setting off, a pass on the same fix restores the normal ringer.
        pass();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void noPublicPlacesChosenLeavesTheMostLikelyPlaceAndNoSilence() throws Exception {
        // Settings with no kind chosen leaves an empty stored list
        DataManager.GetDataManagerInstance().saveSharedPreferencesData(main.getString(R.string.places_data_file_key),
                main.getString(R.string.places_class), new ArrayList<MaintainPublicPlaces.PublicPlace>());
        // The church is still chosen as the current place, but with no kind selected nothing
        // silences, and the dashboard keeps no public place.
        fix(CHURCH_LAT, ELM_STREET_LNG, 10, 60);
        pass();
        assertEquals("St. Mark's Church", GpsLocationTracker.getCurrentPlace().getPlaceName());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertNull(dashboard().getPublicPlace());
    }

    private void setFastMoving(boolean on) {
        // commit writes the preference at once, so the next pass already reads the new value.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.fast_moving_silence_mode_checkbox_key), on).commit();
    }
}
