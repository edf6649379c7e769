package com.oblafen.sigismart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.*;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.*;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.*;
import com.google.gson.JsonParser;
import com.oblafen.sigismart.MaintainCalendarAppointments.CalendarEvent;
import com.oblafen.sigismart.stubs.CalendarServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.Calendar;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

/** The Calendar tab against the Calendar replacement server, and silence during appointments. */
@RunWith(RobolectricTestRunner.class)
public class CalendarAppointmentsTest {

    private static final String ACCOUNT = "ann@example.com";
    private static final List<Future<?>> tasks = Collections.synchronizedList(new ArrayList<>());
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private CalendarServer server;
    private TimeZone savedZone;
    private final List<ActivityController<MainActivity>> activities = new ArrayList<>();
    private ServiceController<GpsLocationTrackerAndCallsService> service;
    private long now;
    private String standupTimes;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A zone where it is about noon, so that the events around now stay within today
        savedZone = TimeZone.getDefault();
        long offset = 720 - (System.currentTimeMillis() / 60000) % 1440;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        now = Calendar.getInstance().getTimeInMillis();
        standupTimes = hhmm(now - 600000) + " --- " + hhmm(now + 1200000);
        // The app's singletons outlive a test
        setStatic(CommonUtility.class, "commonUtility", null);
        setStatic(DeviceConfigManager.class, "silencerAudioManager", null);
        setStatic(MaintainCalendarAppointments.class, "maintainCalendarAppointments", null);
        RingerModeManager.GetRingerModeManagerInstance().SetCalendarAppointmentsRingerModeSwitch(false);
        RingerModeManager.GetRingerModeManagerInstance().SetPublicAndMyPlacesRingerModeSwitch(false);
        ShadowPausedAsyncTask.overrideExecutor(task -> tasks.add(pool.submit(task)));

        Path calendars = Files.write(folder.newFile().toPath(), ("{\"primary\": {\"summary\": \"" + ACCOUNT + "\"}}").getBytes());
        server = new CalendarServer(0, calendars);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(MaintainCalendarAppointments.PREF_CALENDAR_ROOT_URL, server.getRootUrl()).commit();
        AccountManager.get(app).addAccountExplicitly(new Account(ACCOUNT, "com.google"), null, null);
        // Location was granted earlier, so the dashboard's own request is not pending when the user taps
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            Thread appointments = GpsLocationTrackerAndCallsService.appointmentsTracker.appointmentThread;
            Thread places = GpsLocationTrackerAndCallsService.publicAndMyPlacesTracker.publicAndMyPlacesTrackerThread;
            service.destroy();
            appointments.join(10000);
            places.join(10000);
        }
        for (ActivityController<MainActivity> activity : activities) {
            activity.pause().stop().destroy();
        }
        server.stop();
        TimeZone.setDefault(savedZone);
    }

    // ---- the jobs, started as a user does ----

    @Test
    public void addActionChoosesAccountWhichIsStoredAndUsed() throws Exception {
        addStandup();
        MainActivity main = open();
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtAppointmentsDefaultMessage).getVisibility());
        assertEquals(main.getString(R.string.no_calendar_account_selected_default_message), text(main, R.id.txtAppointmentsDefaultMessage));
        assertEquals(View.GONE, main.findViewById(R.id.imgBtnGoogleCalendar).getVisibility());

        // The add action asks for GET_ACCOUNTS first; the grant opens the host's account chooser
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("android", "android.accounts.ChooseTypeAndAccountActivity"));
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(2);
        // A denial tells why the accounts are needed; the next tap asks again
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_add));
        answerPermission(main, Manifest.permission.GET_ACCOUNTS, false);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("account of your calendar"));
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_add));
        answerPermission(main, Manifest.permission.GET_ACCOUNTS, true);
        ShadowActivity.IntentForResult chooser = started(main, started -> started.requestCode == MaintainCalendarAppointments.REQUEST_ACCOUNT_PICKER);
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.intent.getComponent().getClassName());

        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        finishTasks();
        assertEquals(ACCOUNT, main.getPreferences(Context.MODE_PRIVATE).getString("accountName", null));
        assertEquals("Standup | " + standupTimes + " | on", row(main, 0));
        assertEquals("Calendar Account: " + ACCOUNT, text(main, R.id.txtCalendarAccount));
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgBtnGoogleCalendar).getVisibility());
    }

    @Test
    public void tabListsTodaysEventsAndRefreshKeepsSelections() throws Exception {
        addStandup();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        addEvent("Holiday", "date", day.format(new Date(now)), day.format(new Date(now + 86400000L)));
        addEvent("Tomorrow's review", now + 86400000L, now + 86400000L + 3600000);
        MainActivity main = openWithAccount();

        ListView list = main.findViewById(R.id.lvSilencerCalendarList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Holiday | " + main.getString(R.string.all_day_event_appointment) + " | on", row(main, 0));
        assertEquals("Standup | " + standupTimes + " | on", row(main, 1));
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(new Date(now)), text(main, R.id.txtCalendarDate));
        assertTrue(text(main, R.id.txtCalendarRefreshTime).matches("\\(Refreshed - \\d\\d:\\d\\d\\)"));
        assertEquals("Calendar Account: " + ACCOUNT, text(main, R.id.txtCalendarAccount));
        assertEquals("", text(main, R.id.txtCalendarMessage));

        // Unselect the Standup row; the change is stored and flagged for the timer
        main.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("CalendarAptmtsChngdInd", false).commit();
        View standup = rowView(main, 1);
        standup.performClick();
        assertFalse(((CheckBox) standup.findViewById(R.id.cbEventSelected)).isChecked());
        assertTrue(main.getPreferences(Context.MODE_PRIVATE).getBoolean("CalendarAptmtsChngdInd", false));

        addEvent("Lunch", now + 30 * 60000, now + 60 * 60000);
        refresh();
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(row(main, 0).endsWith(" | on"));
        assertEquals("Standup | " + standupTimes + " | off", row(main, 1));
        assertEquals("Lunch | " + hhmm(now + 30 * 60000) + " --- " + hhmm(now + 60 * 60000) + " | on", row(main, 2));
    }

    @Test
    public void emptyDayOfflineAndFailuresShowTheirMessages() throws Exception {
        MainActivity main = openWithAccount();
        assertEquals(main.getString(R.string.no_calendar_appointment_available), text(main, R.id.txtCalendarMessage));
        assertEquals(main.getString(R.string.no_appointments_available_default_message), text(main, R.id.txtAppointmentsDefaultMessage));

        addStandup();
        refresh();
        assertEquals("", text(main, R.id.txtCalendarMessage));
        activities.remove(0).pause().stop().destroy();

        // Offline the next start shows the stored list
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main = open();
        assertEquals("Standup | " + standupTimes + " | on", row(main, 0));
        assertEquals("(Refreshed - --:--)", text(main, R.id.txtCalendarRefreshTime));
        assertEquals("Calendar Account: " + ACCOUNT, text(main, R.id.txtCalendarAccount));
        // A pull-to-refresh while offline says so
        refresh();
        assertEquals("No internet connection available.", text(main, R.id.txtCalendarRefreshTime));

        // The server cannot be reached
        shadowOf(connectivity).setActiveNetworkInfo(online);
        server.stop();
        refresh();
        assertEquals("Error occurred: please try again later", text(main, R.id.txtCalendarMessage));
        assertEquals("", text(main, R.id.txtCalendarRefreshTime));
    }

    @Test
    public void calendarButtonAlertOpensDayViewAndDoNotShowAgainPersists() throws Exception {
        addStandup();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        MainActivity main = openWithAccount();

        // No calendar app on the device
        main.findViewById(R.id.imgBtnGoogleCalendar).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.calendar_alert_dialog_title), shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.calendar_app_not_available_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // With a calendar app: tick "do not show again" and OK opens today's day view
        ComponentName calendarApp = new ComponentName("com.example.calendar", "com.example.calendar.DayActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(calendarApp);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("content");
        view.addDataAuthority("com.android.calendar", null);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(calendarApp, view);
        main.findViewById(R.id.imgBtnGoogleCalendar).performClick();
        alert = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) alert.findViewById(R.id.cbDoNotShowAgain)).setChecked(true);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Uri dayView = shadowOf(main).getNextStartedActivity().getData();
        long startOfToday = new SimpleDateFormat("yyyy-MM-dd").parse(new SimpleDateFormat("yyyy-MM-dd").format(new Date(now))).getTime() + 1000;
        assertEquals("content://com.android.calendar/time/" + startOfToday / 1000 + "?account_name=" + ACCOUNT,
                dayView.toString().replace("%40", "@").replaceFirst("\\d{3}\\?", "?"));

        // The next tap goes straight to the calendar app
        ShadowAlertDialog.reset();
        main.findViewById(R.id.imgBtnGoogleCalendar).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void fetchedSelectedEventSilencesWhileServiceRunsAndUnselectingRestores() throws Exception {
        addStandup();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity main = openWithAccount();
        ((android.widget.CompoundButton) main.findViewById(R.id.switchSigiSmart)).setChecked(true);
        service = Robolectric.buildService(GpsLocationTrackerAndCallsService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        AudioManager audio = app.getSystemService(AudioManager.class);
        await(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);

        rowView(main, 0).performClick();
        await(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void calendarButtonWithoutPermissionAsksFirstAndDenialShowsAlert() throws Exception {
        MainActivity main = openWithAccount();
        ShadowAlertDialog.reset();
        main.findViewById(R.id.imgBtnGoogleCalendar).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        answerPermission(main, Manifest.permission.READ_CALENDAR, false);
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.calendar_app_alert_dialog_title), shadowOf(denied).getTitle().toString());
        assertEquals(main.getString(R.string.no_read_write_calendar_permission_alert_dialog_message), shadowOf(denied).getMessage().toString());

        // Asked again on the next tap; a grant shows the alert
        main.findViewById(R.id.imgBtnGoogleCalendar).performClick();
        answerPermission(main, Manifest.permission.READ_CALENDAR, true);
        assertEquals(main.getString(R.string.calendar_alert_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void extractDateAndTimeReadsTheApiDateTimeInTheLocalZone() throws Exception {
        MainActivity main = open();
        long instant = new DateTime("2026-05-04T09:30:00+02:00").getValue();
        for (String apiText : new String[]{new DateTime(instant, 0).toString(), new DateTime(instant, 120).toString()}) {
            assertEquals(hhmm(instant), MaintainCalendarAppointments.ExtractDateAndTime(apiText, main.getString(R.string.time_format)));
            assertEquals(new SimpleDateFormat(main.getString(R.string.date_format)).format(new Date(instant)),
                    MaintainCalendarAppointments.ExtractDateAndTime(apiText, main.getString(R.string.date_format)));
        }
        assertNull(MaintainCalendarAppointments.ExtractDateAndTime("", "HH:mm"));
        assertNull(MaintainCalendarAppointments.ExtractDateAndTime("2026-05-04", "HH:mm"));
    }

    @Test
    public void storedListIsReplacedUpdatedAndDeletedKeepingSelections() throws Exception {
        MainActivity main = openWithAccount();
        MaintainCalendarAppointments.maintainCalendarEventArrayList(null, null, Arrays.asList(apiEvent("A", 0, 30), apiEvent("B", 30, 60)), true, false);
        CalendarEvent a = stored().get(0);
        a.SetEventSelected(false);
        MaintainCalendarAppointments.maintainCalendarEventArrayList(a, null, null, false, false);
        assertEquals("A off, B on", names(stored()));
        // MaintainEventSelected matches stored ids ignoring case; new ids start selected
        assertFalse(MaintainCalendarAppointments.MaintainEventSelected(stored(), apiEvent("A", 0, 30).setId("ID-A")));
        assertTrue(MaintainCalendarAppointments.MaintainEventSelected(stored(), apiEvent("C", 0, 30)));

        MaintainCalendarAppointments.maintainCalendarEventArrayList(null, null, Arrays.asList(apiEvent("A", 0, 30), apiEvent("C", 60, 90)), true, false);
        ShadowLooper.idleMainLooper();
        assertEquals("A off, C on", names(stored()));
        assertEquals(hhmm(now + 60 * 60000) + " --- " + hhmm(now + 90 * 60000), stored().get(1).getEventDtails());

        MaintainCalendarAppointments.maintainCalendarEventArrayList(stored().get(0), null, null, false, true);
        ShadowLooper.idleMainLooper();
        assertEquals("C on", names(stored()));
        assertEquals(1, ((ListView) main.findViewById(R.id.lvSilencerCalendarList)).getAdapter().getCount());

        MaintainCalendarAppointments.maintainCalendarEventArrayList(null, null, new ArrayList<Event>(), true, false);
        ShadowLooper.idleMainLooper();
        assertTrue(stored().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtAppointmentsDefaultMessage).getVisibility());
    }

    @Test
    public void runnerSilencesFromTwoMinutesBeforeStartUntilEndForSelectedEvents() throws Exception {
        open();
        // Each bound is a minute away from the edge, so a minute turning over during the test changes nothing
        assertTrue(silences(apiEvent("starts in 1 min", 1, 30), true));
        assertFalse(silences(apiEvent("starts in 3 min", 3, 30), true));
        assertTrue(silences(apiEvent("ends in 2 min", -30, 2), true));
        assertFalse(silences(apiEvent("ended", -30, 0), true));
        assertFalse(silences(apiEvent("unselected", -30, 30), false));
        Event allDay = new Event().setId("ID-ALL").setSummary("all day")
                .setStart(new EventDateTime().setDate(new DateTime(true, now, 0))).setEnd(new EventDateTime().setDate(new DateTime(true, now + 86400000L, 0)));
        assertTrue(silences(allDay, true));
    }

    @Test
    public void failedOrCancelledFetchShowsItsMessage() throws Exception {
        MainActivity main = openWithAccount();
        MaintainCalendarAppointments tab = MaintainCalendarAppointments.GetMaintainCalendarAppointmentsInstance();
        // Android's HTTP stack reports a read timeout as SocketTimeoutException("timeout")
        failFetch(tab, new SocketTimeoutException("timeout"));
        assertEquals("Slow internet connection, unable to get appointments", text(main, R.id.txtCalendarMessage));
        failFetch(tab, new UserRecoverableAuthIOException(new UserRecoverableAuthException("consent", new Intent("consent"))));
        assertEquals(MaintainCalendarAppointments.REQUEST_AUTHORIZATION, started(main, started -> "consent".equals(started.intent.getAction())).requestCode & 0xffff);

        tab.new MakeRequestTask(MaintainCalendarAppointments.mCredential).cancel(true);
        ShadowLooper.idleMainLooper();
        assertEquals("Request cancelled.", text(main, R.id.txtCalendarMessage));
    }

    // ---- helpers ----

    private MainActivity open() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activities.add(controller);
        finishTasks();
        return controller.get();
    }

    private MainActivity openWithAccount() throws Exception {
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("accountName", ACCOUNT).commit();
        return open();
    }

    /** The pull-to-refresh gesture's listener is the fragment */
    private void refresh() throws Exception {
        MaintainCalendarAppointments.GetMaintainCalendarAppointmentsInstance().onRefresh();
        finishTasks();
    }

    private static void finishTasks() throws Exception {
        while (!tasks.isEmpty()) {
            tasks.remove(0).get(60, TimeUnit.SECONDS);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline);
            Thread.sleep(50);
        }
    }

    private static View rowView(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.lvSilencerCalendarList);
        return list.getAdapter().getView(position, null, list);
    }

    /** "name | details | on" as the row shows it */
    private static String row(MainActivity main, int position) {
        View row = rowView(main, position);
        return ((TextView) row.findViewById(R.id.txtEventName)).getText() + " | " + ((TextView) row.findViewById(R.id.txtEventDetails)).getText()
                + " | " + (((CheckBox) row.findViewById(R.id.cbEventSelected)).isChecked() ? "on" : "off");
    }

    /** The next activity started for result that matches (permission requests are started activities too) */
    private static ShadowActivity.IntentForResult started(MainActivity main, java.util.function.Predicate<ShadowActivity.IntentForResult> matches) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(main).getNextStartedActivityForResult();
        } while (started != null && !matches.test(started));
        assertNotNull(started);
        return started;
    }

    /** The user answers the permission dialog */
    private void answerPermission(MainActivity main, String permission, boolean grant) {
        ShadowActivity.IntentForResult ask = started(main, started -> "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction()));
        String namesKey = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        String[] names = ask.intent.getStringArrayExtra(namesKey);
        assertEquals(permission, names[0]);
        if (grant) {
            shadowOf(app).grantPermissions(permission);
        }
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra(namesKey, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant ? 0 : -1}));
    }

    private static void failFetch(MaintainCalendarAppointments tab, final IOException error) throws Exception {
        tab.new MakeRequestTask(MaintainCalendarAppointments.mCredential) {
            @Override
            public List<String> getDataFromApi() throws IOException {
                throw error;
            }
        }.execute();
        finishTasks();
    }

    private static String names(List<CalendarEvent> events) {
        StringBuilder names = new StringBuilder();
        for (CalendarEvent event : events) {
            names.append(names.length() == 0 ? "" : ", ").append(event.getEventName()).append(event.isEventSelected() ? " on" : " off");
        }
        return names.toString();
    }

    private static ArrayList<CalendarEvent> stored() {
        return MaintainCalendarAppointments.maintainCalendarEventArrayList(null, new Event(), null, false, false);
    }

    private Event apiEvent(String summary, int startMinutes, int endMinutes) {
        return new Event().setId("id-" + summary).setSummary(summary)
                .setStart(new EventDateTime().setDateTime(new DateTime(now + startMinutes * 60000L)))
                .setEnd(new EventDateTime().setDateTime(new DateTime(now + endMinutes * 60000L)));
    }

    /** Stores the event as a fetch does, lets the appointments runner make one pass and tells whether the ringer went to vibrate */
    private boolean silences(Event event, boolean selected) throws Exception {
        MaintainCalendarAppointments.maintainCalendarEventArrayList(null, null, Collections.singletonList(event), true, false);
        CalendarEvent stored = stored().get(0);
        stored.SetEventSelected(selected);
        MaintainCalendarAppointments.maintainCalendarEventArrayList(stored, null, null, false, false);
        final Thread runner = new Thread(new AppointmentsTimerRunner());
        runner.start();
        // After one pass the runner sleeps its 5 s; it is stopped there
        await(() -> runner.getState() == Thread.State.TIMED_WAITING
                && Arrays.stream(runner.getStackTrace()).anyMatch(frame -> frame.getMethodName().equals("sleep")));
        runner.interrupt();
        runner.join();
        return app.getSystemService(AudioManager.class).getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String hhmm(long millis) {
        return new SimpleDateFormat("HH:mm").format(new Date(millis));
    }

    private void addStandup() {
        addEvent("Standup", now - 600000, now + 1200000);
    }

    private void addEvent(String summary, long start, long end) {
        addEvent(summary, "dateTime", new DateTime(start).toStringRfc3339(), new DateTime(end).toStringRfc3339());
    }

    private void addEvent(String summary, String kind, String start, String end) {
        server.addEvent("primary", new JsonParser().parse(String.format("{\"summary\": \"%s\", \"start\": {\"%s\": \"%s\"}, \"end\": {\"%2$s\": \"%s\"}}",
                summary, kind, start, end)).getAsJsonObject());
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
