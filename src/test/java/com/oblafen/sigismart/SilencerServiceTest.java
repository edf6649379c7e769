/*
 * Robolectric tests drive the silencer service the way the device would: MainActivity's switch,
 * phone-state and ring-volume broadcasts, boot and update receivers, and direct runs of the
 * appointments and places runners. The outcome is read from AudioManager's ringer mode and from
 * the dashboard stored through DataManager. The app keeps its state in statics and tracker
 * threads, so before each test setUp clears those statics and shifts the default time zone, and
 * tearDown stops the trackers before restoring the zone. switchOn, call, volume and pass bring
 * about each event, and dashboard, quickSilence and ringer read back what it changed.
 */
package com.oblafen.sigismart;

import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_SILENT;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;
import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static com.oblafen.sigismart.GpsLocationTrackerAndCallsService.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.app.NotificationManager;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.BooleanSupplier;

/**
 * The silencer service and its silencing engine: on/off, silence during appointments, chosen and
 * unknown callers, quick silence, boot and app update, memory and task events, analytics and crash
 * log, with the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SilencerServiceTest {

    /**
     * Both runtime permissions the switch asks for. Tests grant both, or only one of them, to
     * reach the path that asks for the other.
     */
    static final String[] SERVICE_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};
    /**
     * Compared with the component of the service intents Robolectric records, through name().
     */
    static final String SERVICE = GpsLocationTrackerAndCallsService.class.getName();

    private Application app;
    private AudioManager audio;
    /**
     * The default zone is JVM-wide, so tearDown puts this back or later tests would run in the
     * shifted zone.
     */
    private TimeZone originalZone;

    @Before
    public void setUp() throws Exception {
        app = getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        originalZone = TimeZone.getDefault();
        // A zone where it is now 12:xx, so the minute windows of events never cross midnight.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Example: at 15:xx UTC the offset is 12 - 15 = -3, which gives "GMT-03:00". At 00:xx UTC
        // it gives "GMT+12:00". Local time is then always 12:xx, so an event from -30 to +30
        // minutes stays within one day.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        // Runs before every test, so no test depends on what an earlier one left in the statics.
        resetStatics();
    }

    @After
    public void tearDown() throws Exception {
        // The trackers end before the zone is restored, so no pass that is still running reads
        // times in the original zone.
        stopTrackers();
        TimeZone.setDefault(originalZone);
    }

    /** The app keeps its state in statics; each test starts from a fresh process's state. */
    static void resetStatics() throws Exception {
        // Each entry is "Class.field". Nulling these instance holders leaves them as a new process
        // would find them.
        for (String field : new String[]{"SigiSmartContextManager.sigiSmartContextManager", "CommonUtility.commonUtility",
                "DeviceConfigManager.silencerAudioManager", "MaintainDashboard.maintainDashboard", "MaintainDashboard.dashboardGoogleMap",
                "MaintainPublicPlaces.maintainPublicPlaces", "MaintainCalendarAppointments.maintainCalendarAppointments", "MaintainPeople.maintainPeople",
                "MaintainSigiSmartSettings.maintainSigiSmartSettings", "FirebaseManager.firebaseAnalytics", "FirebaseManager.context"}) {
            setStatic(field, null);
        }
        // All silencing switches and both call flags start off.
        for (String flag : new String[]{"publicAndMyPlacesRingerModeSwitch", "calendarAppointmentsRingerModeSwitch", "peopleContactsRingerModeSwitch",
                "unknownContactsRingerModeSwitch", "fastMovingRingerModeSwitch", "outgoingCall", "incomingCall"}) {
            setStatic("RingerModeManager." + flag, false);
        }
        // A fresh state means no call is in progress, so the phone starts idle.
        setStatic("RingerModeManager.phoneIdleMode", true);
        // Makes IsGpsLocationTrackerAndCallsServiceRunning start out false.
        setStatic("GpsLocationTrackerAndCallsService.gpsLocationTrackerAndCallsServiceRunning", false);
        // Also ends trackers a previous test may have left behind.
        stopTrackers();
    }

    static void setStatic(String classAndField, Object value) throws Exception {
        // The escaped dot splits on a literal ".". Only a top-level class and one field name are
        // handled, as in "RingerModeManager.phoneIdleMode".
        String[] names = classAndField.split("\\.");
        // getDeclaredField finds only fields declared on that class itself, private ones included,
        // not inherited ones.
        Field field = Class.forName("com.oblafen.sigismart." + names[0]).getDeclaredField(names[1]);
        // Needed because the fields are private. The null receiver in set works because they are
        // static.
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Stops the trackers the service started and waits for their threads, so no runner pass follows. */
    static void stopTrackers() throws InterruptedException {
        Thread[] threads = trackerThreads();
        if (appointmentsTracker != null) appointmentsTracker.StopAppointmentTracker();
        if (publicAndMyPlacesTracker != null) publicAndMyPlacesTracker.StopPublicAndMyPlacesTracker();
        // Joining after both stops lets the two threads wind down at the same time.
        awaitEnd(threads);
        // Clearing the references makes the next trackerThreads call see no trackers, and lets
        // stopTrackers run twice harmlessly.
        appointmentsTracker = null;
        publicAndMyPlacesTracker = null;
    }

    /** The threads of the service's trackers; a stop forgets them, so they are taken before it. */
    static Thread[] trackerThreads() {
        // Either entry may be null when that tracker never started. awaitEnd skips null entries.
        return new Thread[]{appointmentsTracker == null ? null : appointmentsTracker.appointmentThread,
                publicAndMyPlacesTracker == null ? null : publicAndMyPlacesTracker.publicAndMyPlacesTrackerThread};
    }

    /** Waits until stopped tracker threads have ended: within one pass (5 s) and what it saves. */
    static void awaitEnd(Thread[] threads) throws InterruptedException {
        for (Thread thread : threads) {
            if (thread != null) {
                // Waits at most 15 s per thread. A thread still alive after that fails the test.
                thread.join(15000);
                assertFalse("a tracker ran on after it was stopped", thread.isAlive());
            }
        }
    }

    /**
     * Polls every 20 ms. After 15 s fail throws AssertionError, which ends the loop.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * File names and keys are string resources, so tests reach the same storage slots the app
     * uses.
     */
    static String str(int id) {
        return getApplication().getString(id);
    }

    /**
     * Writes through the app's own DataManager, so the app reads the data back in its own format.
     */
    static void save(int file, int key, Object data) {
        DataManager.GetDataManagerInstance().saveSharedPreferencesData(str(file), str(key), data);
    }

    static <T> T load(int file, int key, Class<T> type) {
        // The result is typed as the given class. It is null when nothing is stored under that
        // key.
        return DataManager.GetDataManagerInstance().getSharedPreferencesData(str(file), str(key), type, false);
    }

    /** Waits for a condition without sleeping between checks, so it sees a state that lasts only a moment. */
    static void spinUntil(BooleanSupplier condition) {
        // Unlike await, a timeout here returns silently, and the caller sees whatever state was
        // reached.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
    }

    /** The stored dashboard. Its writers remove it and then save it again, so a read between the two waits for the save. */
    static MaintainDashboard.SigiSmartDashboard dashboard() {
        // The one-element array lets the lambda hand the loaded value out, since a lambda can only
        // capture effectively final locals. After 15 s with no save the result is null.
        MaintainDashboard.SigiSmartDashboard[] stored = new MaintainDashboard.SigiSmartDashboard[1];
        spinUntil(() -> (stored[0] = load(R.string.dashboard_data_file_key, R.string.dashboard_class, MaintainDashboard.SigiSmartDashboard.class)) != null);
        return stored[0];
    }

    static String name(Intent intent) {
        // A null intent gives null, so assertNull and assertEquals can check that nothing was
        // started.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Turns MainActivity's switch on and starts the service it asked for, as the system would. */
    static ServiceController<GpsLocationTrackerAndCallsService> switchOn(MainActivity main) {
        ((SwitchCompat) main.findViewById(R.id.switchSigiSmart)).performClick();
        // The click only asks for the service. Robolectric records the intent rather than running
        // it, so the test builds the service itself.
        Intent started = shadowOf(getApplication()).getNextStartedService();
        assertEquals(SERVICE, name(started));
        ServiceController<GpsLocationTrackerAndCallsService> service =
                Robolectric.buildService(GpsLocationTrackerAndCallsService.class, started).create().startCommand(0, 1);
        // Clears the record so later getNextStartedService checks see only new starts.
        shadowOf(getApplication()).clearStartedServices();
        return service;
    }

    private void ringer(int expected) {
        assertEquals(expected, audio.getRingerMode());
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, which is where the broadcasts sent here are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity main() {
        // Permissions are granted before setup, so the switch starts the service without asking.
        shadowOf(app).grantPermissions(SERVICE_PERMISSIONS);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // ---- Silencer service on/off ----

    @Test
    public void switchOnRunsServiceInForegroundSurvivesNewMainActivityAndOffStopsItAndClearsDashboard() throws Exception {
        shadowOf(app).grantPermissions(SERVICE_PERMISSIONS);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Every part of the stored dashboard is filled in, so the checks show which parts the
        // service keeps while running and which the stop clears.
        MaintainDashboard.SigiSmartDashboard shown = new MaintainDashboard.SigiSmartDashboard();
        MaintainPeople.PeopleContact contact = new MaintainPeople.PeopleContact();
        contact.SetPeopleContactName("Ann");
        shown.SetPeopleContact(contact);
        shown.SetMyPlace(new MaintainMyPlaces.MyPlace("Home", true));
        shown.SetPublicPlace(new MaintainPublicPlaces.PublicPlace("Library", true));
        shown.SetCurrentPlace(new GpsLocationTracker.CurrentPlace("Library"));
        shown.SetCalendarEvent(new MaintainCalendarAppointments.CalendarEvent("Talk", true));
        save(R.string.dashboard_data_file_key, R.string.dashboard_class, shown);

        ServiceController<GpsLocationTrackerAndCallsService> service = switchOn(first.get());
        // The foreground notification's text shows the service went to the foreground.
        assertEquals("SigiSmart service is running", shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText().toString());
        assertTrue(isAppointmentsTrackerRunning());
        assertTrue(isPublicAndMyPlacesTrackerRunning());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS listener is registered off the calling thread, so the test waits for it.
        await("location updates", () -> !shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // A places pass with no location clears the current place name, which shows a pass has
        // run.
        await("a places pass", () -> dashboard().getCurrentPlace().getPlaceName() == null);
        assertTrue(IsGpsLocationTrackerAndCallsServiceRunning());
        assertTrue(dashboard().getSigiSmartServiceRunningInd());
        // Starting keeps the person the dashboard already showed.
        assertEquals("Ann", dashboard().getPeopleContact().getPeopleContactName());

        first.pause().stop().destroy();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new activity shows the switch on from the running service and does not start it a
        // second time.
        assertTrue(((SwitchCompat) main.findViewById(R.id.switchSigiSmart)).isChecked());
        assertNull("the running service is not started again", shadowOf(app).getNextStartedService());
        // The ringer is set to vibrate first, so a return to normal proves that switching off
        // restored it.
        audio.setRingerMode(RINGER_MODE_VIBRATE);
        ((SwitchCompat) main.findViewById(R.id.switchSigiSmart)).performClick();
        // Switching off asks for a stop, which Robolectric only records, so the test destroys the
        // service itself.
        assertEquals(SERVICE, name(shadowOf(app).getNextStoppedService()));
        service.destroy();
        assertFalse(isAppointmentsTrackerRunning() || isPublicAndMyPlacesTrackerRunning());
        ringer(RINGER_MODE_NORMAL);
        MaintainDashboard.SigiSmartDashboard stopped = dashboard();
        assertFalse(stopped.getSigiSmartServiceRunningInd() || IsGpsLocationTrackerAndCallsServiceRunning());
        // People, appointment and both place parts are all cleared on stop.
        assertTrue(Arrays.asList(stopped.getPeopleContact(), stopped.getCalendarEvent(), stopped.getMyPlace(), stopped.getPublicPlace())
                .equals(Arrays.asList(null, null, null, null)));

        // After a reboot (BootCompletedManager opens MainActivity) the stored flag starts the service again
        main.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("SilenceServiceRunningInd", true).commit();
        // The stored flag written just above makes this new activity start the service.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(SERVICE, name(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void stopDuringAPassEndsBothTrackersWithinOnePassAndLeavesRingerNormal() throws Exception {
        MainActivity main = main();
        // Unselected at first, so the service starts without silencing anything.
        storeEvent("Standup", false, -10, 30);
        ServiceController<GpsLocationTrackerAndCallsService> service = switchOn(main);
        // Taken now, because stopping forgets the threads.
        Thread[] trackers = trackerThreads();
        // The user selects the appointment: the tab flags the change, and the next pass clears the flag as it begins
        storeEvent("Standup", true, -10, 30);
        SharedPreferences stored = main.getPreferences(Context.MODE_PRIVATE);
        // spinUntil catches the short moment when the pass clears this flag, which a sleeping poll
        // could miss.
        stored.edit().putBoolean("CalendarAptmtsChngdInd", true).commit();
        spinUntil(() -> !stored.getBoolean("CalendarAptmtsChngdInd", true));
        // Switching off then: the service stops its trackers during that pass's saves
        appointmentsTracker.StopAppointmentTracker();
        publicAndMyPlacesTracker.StopPublicAndMyPlacesTracker();
        ((SwitchCompat) main.findViewById(R.id.switchSigiSmart)).performClick();
        service.destroy();
        awaitEnd(trackers);
        // The ringer ends normal even though the pass had just begun silencing for the newly
        // selected event.
        ringer(RINGER_MODE_NORMAL);
    }

    @Test
    public void missingPermissionIsAskedForGrantStartsServiceDenialLeavesSwitchOff() {
        // Nothing is granted at setup, so the switch must ask.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwitchCompat onOff = main.findViewById(R.id.switchSigiSmart);
        // With only location granted, the request below names the phone-state permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        onOff.performClick();
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        assertNull(shadowOf(app).getNextStartedService());
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED. Phone state is denied, so the
        // switch stays off and nothing starts.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, SERVICE_PERMISSIONS, new int[]{0, -1});
        assertFalse(onOff.isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        onOff.performClick();
        shadowOf(app).grantPermissions(SERVICE_PERMISSIONS);
        // Both granted: the switch turns on and the service is started.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, SERVICE_PERMISSIONS, new int[]{0, 0});
        assertTrue(onOff.isChecked());
        assertEquals(SERVICE, name(shadowOf(app).getNextStartedService()));
    }

    // A start without the permissions ends the service; a second start while it runs ends only the earlier start
    @Test
    public void startWithoutPermissionStopsServiceAndSecondStartKeepsSilencingCalls() throws Exception {
        // MainActivity exists but no permission is granted, so the service that follows refuses to
        // run.
        Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<GpsLocationTrackerAndCallsService> refused =
                Robolectric.buildService(GpsLocationTrackerAndCallsService.class).create().startCommand(0, 1);
        await("the service to stop itself", () -> shadowOf(refused.get()).isStoppedBySelf());
        // The stop names startId 1, the only start.
        assertEquals(1, shadowOf(refused.get()).getStopSelfId());
        refused.destroy();

        ServiceController<GpsLocationTrackerAndCallsService> service = switchOn(mainWithPeople());
        Thread[] firstTrackers = trackerThreads();
        // A second start, id 2, while the first trackers run. The old trackers end, as awaitEnd
        // checks.
        service.startCommand(0, 2);
        awaitEnd(firstTrackers);
        await("the earlier start to stop", () -> shadowOf(service.get()).isStoppedBySelf());
        // The stop names id 1 and not 2, so the service keeps its later start.
        assertEquals(1, shadowOf(service.get()).getStopSelfId());
        // With the trackers gone, a call from the selected person still vibrates, which shows the
        // call handling is still live.
        stopTrackers();
        call(EXTRA_STATE_RINGING, "5550001");
        ringer(RINGER_MODE_VIBRATE);
    }

    @Test
    public void placesRunnerWithoutMainActivityWaitsBetweenFailedPasses() throws Exception {
        ShadowLog.clear();
        // Runs the places runner on its own thread with no MainActivity set up.
        Thread runner = new Thread(new PublicAndMyPlacesTimerRunner());
        runner.start();
        try {
            // TIMED_WAITING shows the runner sleeps after a failed pass rather than retrying at
            // once.
            await("the runner to wait", () -> runner.getState() == Thread.State.TIMED_WAITING);
            // Exactly one logged failure shows a single pass failed before the wait.
            assertEquals(1, ShadowLog.getLogsForTag("PublicAndMyPlacesTimer").stream()
                    .filter(log -> log.msg.startsWith("Exception occured in method run, stack trace")).count());
        } finally {
            // The interrupt ends the wait and join lets the thread finish before the test returns.
            runner.interrupt();
            runner.join();
        }
    }

    // ---- Silence chosen and unknown callers ----

    /** The host's contacts: answers PhoneLookup by number with the contact's id. */
    public static class HostContacts extends ContentProvider {
        /**
         * Static, so the test can fill it while Robolectric creates the provider instance itself.
         */
        static final Map<String, String> idByNumber = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup._ID});
            // For a PhoneLookup URI the last path segment is the dialled number. An unknown number
            // returns an empty cursor.
            if (idByNumber.containsKey(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{idByNumber.get(uri.getLastPathSegment())});
            }
            return cursor;
        }

        /**
         * Returning true lets the provider register.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** MainActivity with Ann (selected) and Bob (not) in People */
    private MainActivity mainWithPeople() {
        // Ids 1 and 2 match the people saved below, so a number lookup maps to a stored person.
        HostContacts.idByNumber.put("5550001", "1");
        HostContacts.idByNumber.put("5550002", "2");
        // Registered under the contacts authority, so the app's resolver queries reach this
        // provider.
        Robolectric.buildContentProvider(HostContacts.class).create(ContactsContract.AUTHORITY);
        MainActivity main = main();
        ArrayList<MaintainPeople.PeopleContact> people = new ArrayList<>();
        for (String[] person : new String[][]{{"1", "Ann", "true"}, {"2", "Bob", "false"}}) {
            MaintainPeople.PeopleContact contact = new MaintainPeople.PeopleContact();
            contact.SetPeopleContactId(person[0]);
            contact.SetPeopleContactName(person[1]);
            contact.SetPeopleContactSelected(Boolean.parseBoolean(person[2]));
            people.add(contact);
        }
        // People are saved after the activity is set up, which makes them the list the service
        // reads.
        save(R.string.people_data_file_key, R.string.people_class, people);
        return main;
    }

    /** The service running with the people above; its trackers end so only calls move the ringer. */
    private void serviceWithPeople() throws Exception {
        // The trackers end right after the start, so their passes cannot move the ringer during
        // call checks.
        switchOn(mainWithPeople());
        stopTrackers();
    }

    private void setting(int key, boolean on) {
        // Default shared preferences hold the settings screen's checkbox values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(str(key), on).commit();
    }

    private void call(String state, String number) {
        // Carries the call state and number as the system does. idle then delivers it to the
        // service's receiver.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        idle();
    }

    @Test
    public void ringingFromSelectedPersonSilencesAndNamesThemIdleRestores() throws Exception {
        serviceWithPeople();
        // A ringing call from the selected person switches the ringer to vibrate.
        call(EXTRA_STATE_RINGING, "5550001");
        ringer(RINGER_MODE_VIBRATE);
        assertEquals("Ann", dashboard().getPeopleContact().getPeopleContactName());
        // Going idle puts the ringer back to normal.
        call(EXTRA_STATE_IDLE, "5550001");
        ringer(RINGER_MODE_NORMAL);
    }

    @Test
    public void unselectedPersonChangesNothingUnknownCallerOnlyWithSettingOffHookRestores() throws Exception {
        serviceWithPeople();
        // An unselected person leaves the ringer alone and is not shown.
        call(EXTRA_STATE_RINGING, "5550002");
        ringer(RINGER_MODE_NORMAL);
        assertNull(dashboard().getPeopleContact());
        call(EXTRA_STATE_IDLE, "5550002");

        // An unknown number with the unknown-caller setting off changes nothing.
        call(EXTRA_STATE_RINGING, "5559999");
        ringer(RINGER_MODE_NORMAL);
        call(EXTRA_STATE_IDLE, "5559999");

        // With the unknown-caller setting on, the ringer goes fully silent rather than vibrate.
        setting(R.string.sigismart_people_setting_checkbox_key, true);
        call(EXTRA_STATE_RINGING, "5559999");
        ringer(RINGER_MODE_SILENT);
        // Answering (off-hook) also restores normal.
        call(EXTRA_STATE_OFFHOOK, "5559999");
        ringer(RINGER_MODE_NORMAL);
    }

    // Callers and quick silence after the app is opened again while the service runs
    @Test
    public void reopenedAppLeavesRunningServiceSilencingCallsAndOpeningQuickSilence() throws Exception {
        // Quick silence is on before the service starts.
        setting(R.string.sigismart_quick_silence_mode_checkbox_key, true);
        ServiceController<GpsLocationTrackerAndCallsService> service = switchOn(mainWithPeople());
        // Reopening may or may not produce a new start, so the test handles both cases.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent again = shadowOf(app).getNextStartedService();
        if (again != null) {
            // the system hands a start to the running service
            service.withIntent(again).startCommand(0, 2);
        }
        stopTrackers();
        // Lowering the ring volume from 5 to 4 still opens the time dialog.
        assertEquals(TimeDialogActivity.class.getName(), name(volume(4, 5)));
        call(EXTRA_STATE_RINGING, "5550001");
        ringer(RINGER_MODE_VIBRATE);
    }

    // ---- Quick silence ----

    /** A ring volume change as the system broadcasts it; returns the activity the service then started. */
    private Intent volume(int newVolume, int oldVolume) {
        // Sets the actual ring volume so that AudioManager agrees with the broadcast.
        audio.setStreamVolume(AudioManager.STREAM_RING, newVolume, 0);
        // Uses the extras of the system's volume broadcast: the stream, the new value and the
        // previous value.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_RING)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", newVolume).putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", oldVolume));
        idle();
        // Null when the change started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private TimeDialogActivity open(Intent started) {
        assertEquals(TimeDialogActivity.class.getName(), name(started));
        // Builds the dialog activity from the very intent the service started.
        return Robolectric.buildActivity(TimeDialogActivity.class, started).setup().get();
    }

    private TimeDialogActivity.QuickSilenceEvent quickSilence() {
        return load(R.string.quick_silence_event_file_key, R.string.quick_silence_event_class, TimeDialogActivity.QuickSilenceEvent.class);
    }

    @Test
    public void volumeDownOpensTimeDialogAndChosenEndSilencesUntilThen() throws Exception {
        MainActivity main = main();
        setting(R.string.sigismart_quick_silence_mode_checkbox_key, true);
        switchOn(main);
        stopTrackers();

        // Equal volumes (5 to 5) are not a decrease, so the activity finishes without showing a
        // picker.
        assertTrue(open(volume(5, 5)).isFinishing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);

        open(volume(4, 5));
        // Cancelling the picker stores no quick silence.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertNull(quickSilence());

        TimeDialogActivity dialogActivity = open(volume(3, 4));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 13:45 lies later today, since local time is 12:xx.
        picker.updateTime(13, 45);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(dialogActivity.isFinishing());
        assertEquals("13:45", quickSilence().getEventEndTime());

        // A single runner run picks up the stored quick silence.
        Thread pass = new Thread(new AppointmentsTimerRunner());
        pass.start();
        // Quick silence uses vibrate and is recorded on the dashboard.
        await("quick silence", () -> audio.getRingerMode() == RINGER_MODE_VIBRATE && dashboard().getQuickSilenceEvent() != null);
        pass.interrupt();
        pass.join();
        idle();
        // The main screen's status names the end time.
        assertEquals("Quick silence is on until 13:45", ((TextView) main.findViewById(R.id.txtQuickSilenceModeStatus)).getText().toString());

        Robolectric.buildActivity(SigiSmartSettingsActivity.class).setup();
        CheckBoxPreference checkbox = (CheckBoxPreference) MaintainSigiSmartSettings.GetMaintainSilencerSettingsInstance()
                .findPreference(str(R.string.sigismart_quick_silence_mode_checkbox_key));
        // The listener accepts the change to off and removes the stored quick silence.
        assertTrue(checkbox.getOnPreferenceChangeListener().onPreferenceChange(checkbox, false));
        assertNull(quickSilence());
    }

    // ---- Boot and app update ----

    @Test
    public void bootCompletedAndPackageReplacedStartMainActivityInNewTask() {
        // Each receiver paired with the action it handles.
        Object[][] receivers = {{BootCompletedManager.class, Intent.ACTION_BOOT_COMPLETED}, {SigiSmartAppUpdateManager.class, Intent.ACTION_MY_PACKAGE_REPLACED}};
        CommonUtility commonUtility = CommonUtility.getCommonUtilityInstance();
        // First a locked-boot action that neither receiver acts on, then null, which stands for
        // each receiver's own action.
        for (String action : new String[]{Intent.ACTION_LOCKED_BOOT_COMPLETED, null}) {
            for (Object[] receiver : receivers) {
                // The explicit component makes only that receiver get the broadcast.
                app.sendBroadcast(new Intent(action == null ? (String) receiver[1] : action).setComponent(new ComponentName(app, (Class<?>) receiver[0])));
                idle();
                Intent started = shadowOf(app).getNextStartedActivity();
                assertEquals(action == null ? MainActivity.class.getName() : null, name(started));
                // NEW_TASK is required to start an activity from a receiver's context.
                assertTrue(action != null || (started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            }
            // The boot and update indicators are set only by the receivers' own actions.
            assertEquals(action == null, commonUtility.getBootCompletedInd());
            assertEquals(action == null, commonUtility.getAppUpdatedInd());
        }
    }

    // ---- Memory and task events ----

    @Test
    public void trimMemoryClearsForegroundOrRestartsServiceAndTaskRemovedIsStored() throws Exception {
        MainActivity main = main();
        GpsLocationTrackerAndCallsService service = switchOn(main).get();
        CommonUtility commonUtility = CommonUtility.getCommonUtilityInstance();
        // Starting the service sets the foreground indicator.
        assertTrue(commonUtility.getSigiSmartForegroundInd());
        // UI_HIDDEN clears the foreground indicator without flagging low memory.
        service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertFalse(commonUtility.getSigiSmartForegroundInd() || commonUtility.getDeviceOnLowMemoryInd());

        // Each of these levels flags low memory and asks for a message.
        for (int level : new int[]{ComponentCallbacks2.TRIM_MEMORY_BACKGROUND, ComponentCallbacks2.TRIM_MEMORY_MODERATE, ComponentCallbacks2.TRIM_MEMORY_COMPLETE}) {
            // Reset before each level, so every level's own effect is checked.
            commonUtility.setDeviceOnLowMemoryInd(false);
            service.onTrimMemory(level);
            assertTrue(commonUtility.getDeviceOnLowMemoryInd() && commonUtility.getDeviceOnLowMemoryMessageRequiredInd());
            idle();
            // After idle the service is stopped and started again.
            assertEquals(SERVICE, name(shadowOf(app).getNextStoppedService()));
            assertEquals(SERVICE, name(shadowOf(app).getNextStartedService()));
        }

        // Removing the task stores a flag in MainActivity's preferences.
        service.onTaskRemoved(null);
        assertTrue(main.getPreferences(Context.MODE_PRIVATE).getBoolean("SigiSmartRecentAppsClearedInd", false));
    }

    // ---- Silence during appointments and the engine: RingerModeManager, DeviceConfigManager ----

    /** Local "HH:mm" this many minutes from now (null stays null). */
    private static String at(Integer minutes) {
        // Example: at 12:20, at(-10) gives "12:10" in the app's time format. The calendar is built
        // even for null, but null is returned as it is.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes == null ? 0 : minutes);
        return minutes == null ? null : new SimpleDateFormat(str(R.string.time_format)).format(calendar.getTime());
    }

    /**
     * Replaces the stored appointments with this one event. Start and end are minutes from now,
     * and null for both gives an event with no times.
     */
    private void storeEvent(String name, boolean selected, Integer start, Integer end) {
        save(R.string.calendarappointment_data_file_key, R.string.calendarappointment_class, Arrays.asList(
                new MaintainCalendarAppointments.CalendarEvent("2024-01-01", name, name + "-id", name, selected, null, at(start), at(end), "me@example.com")));
    }

    private void ringerPreference(int value) {
        // Stores the chosen ringer-mode setting by its resource string.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(str(R.string.sigismart_phone_ringer_mode_key), str(value)).commit();
    }

    /** Runs the appointments runner from a given ringer until it reaches the expected one, then ends it. */
    private void pass(int from, int expected) throws InterruptedException {
        // Setting the starting ringer first makes the change to expected visible.
        audio.setRingerMode(from);
        Thread runner = new Thread(new AppointmentsTimerRunner());
        runner.start();
        try {
            await("ringer mode " + expected, () -> audio.getRingerMode() == expected);
        } finally {
            // The runner sleeps between passes, and the interrupt ends that sleep.
            runner.interrupt();
            runner.join();
        }
    }

    @Test
    public void selectedEventSpanningNowSilencesWithinOnePassAndShowsOnDashboard() throws Exception {
        MainActivity main = main();
        // Selected and spanning now, from 10 minutes ago to 30 minutes ahead.
        storeEvent("Standup", true, -10, 30);
        switchOn(main);
        // The started trackers silence the event without a manual pass.
        await("vibrate", () -> audio.getRingerMode() == RINGER_MODE_VIBRATE);
        await("dashboard event", () -> dashboard().getCalendarEvent() != null
                && "Standup".equals(dashboard().getCalendarEvent().getEventName()));
    }

    @Test
    public void appointmentCountsFromTwoMinutesBeforeStartUntilEndOrAllDayWhenSelected() throws Exception {
        main();
        // Starting in 1 minute is within the two minutes before start, so the ringer vibrates.
        storeEvent("Soon", true, 1, 30);
        pass(RINGER_MODE_NORMAL, RINGER_MODE_VIBRATE);
        // Starting in 4 minutes is too early, so the ringer returns to normal.
        storeEvent("Later", true, 4, 30);
        pass(RINGER_MODE_VIBRATE, RINGER_MODE_NORMAL);
        // An event that ended a minute ago no longer counts.
        storeEvent("Over", true, -30, -1);
        pass(RINGER_MODE_VIBRATE, RINGER_MODE_NORMAL);
        storeEvent("Unselected", false, -10, 30);
        pass(RINGER_MODE_VIBRATE, RINGER_MODE_NORMAL);
        // A selected event with no times counts for the whole day.
        storeEvent("Holiday", true, null, null);
        pass(RINGER_MODE_NORMAL, RINGER_MODE_VIBRATE);
        assertEquals("Holiday", dashboard().getCalendarEvent().getEventName());

        DataManager.GetDataManagerInstance().removeSharedPreferencesData(str(R.string.calendarappointment_data_file_key), str(R.string.calendarappointment_class));
        // A quick silence that ended a minute ago restores normal and is removed.
        save(R.string.quick_silence_event_file_key, R.string.quick_silence_event_class, new TimeDialogActivity.QuickSilenceEvent(true, at(-30), at(-1)));
        pass(RINGER_MODE_VIBRATE, RINGER_MODE_NORMAL);
        assertNull(quickSilence());

        // an event whose times are not in the app's layout is passed over for the next one
        save(R.string.calendarappointment_data_file_key, R.string.calendarappointment_class, Arrays.asList(
                new MaintainCalendarAppointments.CalendarEvent("2024-01-01", "Moved", "Moved-id", "Moved", true, null, "9.30 am", "10.30 am", "me@example.com"),
                new MaintainCalendarAppointments.CalendarEvent("2024-01-01", "Standup", "Standup-id", "Standup", true, null, at(-10), at(30), "me@example.com")));
        // The event with unreadable times comes first, and the runner goes on to the valid one
        // that follows.
        pass(RINGER_MODE_NORMAL, RINGER_MODE_VIBRATE);
    }

    // ---- RingerModeManager and DeviceConfigManager ----

    @Test
    public void ringerFollowsSwitchesAndPreferenceAndDoNotDisturbLeavesOnlyNormalUnset() {
        MainActivity main = main();
        RingerModeManager ringer = RingerModeManager.GetRingerModeManagerInstance();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The appointments switch alone gives vibrate, and turning it off gives normal.
        ringer.SetCalendarAppointmentsRingerModeSwitch(true);
        RingerModeManager.SetDeviceRingerMode();
        ringer(RINGER_MODE_VIBRATE);
        ringer.SetCalendarAppointmentsRingerModeSwitch(false);
        RingerModeManager.SetDeviceRingerMode();
        ringer(RINGER_MODE_NORMAL);

        // Priority-only do-not-disturb.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        ringer.SetPeopleContactsRingerModeSwitch(true);
        RingerModeManager.SetDeviceRingerMode();
        // Under this filter, the people switch pass leaves the ringer at normal.
        ringer(RINGER_MODE_NORMAL);
        // Direct vibrate takes effect, while the normal call after it leaves vibrate in place.
        DeviceConfigManager.SetRingerModeVibrate();
        DeviceConfigManager.SetRingerModeNormal();
        ringer(RINGER_MODE_VIBRATE);
        DeviceConfigManager.SetRingerModeSilent();
        // Silent also takes effect under the filter.
        ringer(RINGER_MODE_SILENT);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);

        // The silent preference, with the people switch still on, gives silent.
        ringerPreference(R.string.ringer_mode_silent);
        audio.setRingerMode(RINGER_MODE_NORMAL);
        RingerModeManager.SetDeviceRingerMode();
        ringer(RINGER_MODE_SILENT);

        ringerPreference(R.string.ringer_mode_vibrate);
        ringer.SetPeopleContactsRingerModeSwitch(false);
        // With the vibrate preference set, unknown-caller silencing still gives silent.
        ringer.SetUnknownContactsRingerModeSwitch(true);
        audio.setRingerMode(RINGER_MODE_NORMAL);
        RingerModeManager.SetDeviceRingerMode();
        ringer(RINGER_MODE_SILENT);
    }

    // ---- Analytics and crash log ----

    @Test
    public void analyticsAndCrashLogReachStandInsOnlyAfterMainActivitySetsInstance() {
        // Before MainActivity sets the instance, neither call logs anything.
        FirebaseManager.LogSelectContentAnalyticsEvent("Item", "Type", "Value");
        FirebaseManager.LogCrashEvent("Caller", "before");
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty() && ShadowLog.getLogsForTag("Crashlytics").isEmpty());

        Robolectric.buildActivity(MainActivity.class).setup();
        // Drops logs from the setup, so only the two calls below are checked.
        ShadowLog.clear();
        IllegalStateException crash = new IllegalStateException("boom");
        FirebaseManager.LogSelectContentAnalyticsEvent("Item", "Type", "Value");
        FirebaseManager.LogCrashEvent("Caller", "thrown", crash);

        // The content type, item name and value are passed through, while item_id is fixed.
        assertEquals("select_content {content_type=Type, item_id=SigiSmart, item_name=Item, value=Value}",
                ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
        List<ShadowLog.LogItem> crashLog = ShadowLog.getLogsForTag("Crashlytics");
        // The crash log gets the caller and message first, then a second entry that carries the
        // throwable.
        assertEquals("Caller : thrown", crashLog.get(0).msg);
        assertEquals(crash, crashLog.get(1).throwable);
    }
}
