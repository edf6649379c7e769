package com.oblafen.sigismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.gson.JsonObject;
import com.oblafen.sigismart.MaintainCalendarAppointments.CalendarEvent;
import com.oblafen.sigismart.stubs.CalendarServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** J4 (Calendar tab against the Calendar replacement server) and J5 (silence during appointments). */
@RunWith(RobolectricTestRunner.class)
public class CalendarAppointmentsTest {

    private static final String ACCOUNT = "ann@example.com";
    private static final List<Future<?>> tasks = Collections.synchronizedList(new ArrayList<Future<?>>());
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private CalendarServer server;
    private TimeZone savedZone;
    private final List<ActivityController<MainActivity>> activities = new ArrayList<>();
    private ServiceController<GpsLocationTrackerAndCallsService> service;
    private long now;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        // A zone in which it is about noon, so that "today" and the events around now never cross midnight
        savedZone = TimeZone.getDefault();
        long offset = 720 - (System.currentTimeMillis() / 60000) % 1440;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        now = Calendar.getInstance().getTimeInMillis();
        // The app's singletons outlive a test; start each test from a fresh state
        setStatic(CommonUtility.class, "commonUtility", null);
        setStatic(DeviceConfigManager.class, "silencerAudioManager", null);
        setStatic(MaintainCalendarAppointments.class, "maintainCalendarAppointments", null);
        RingerModeManager.GetRingerModeManagerInstance().SetCalendarAppointmentsRingerModeSwitch(false);
        RingerModeManager.GetRingerModeManagerInstance().SetPublicAndMyPlacesRingerModeSwitch(false);
        ShadowPausedAsyncTask.overrideExecutor(task -> tasks.add(pool.submit(task)));

        Path calendars = folder.newFile("calendars.json").toPath();
        Files.write(calendars, ("{\"primary\": {\"summary\": \"" + ACCOUNT + "\"}}").getBytes(StandardCharsets.UTF_8));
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

    // ---- the jobs, as a user starts them ----

    @Test
    public void addActionChoosesAccountWhichIsStoredAndUsed() throws Exception {
        addEvent("Standup", now - 10 * 60000, now + 20 * 60000);
        MainActivity main = open();
        TextView empty = main.findViewById(R.id.txtAppointmentsDefaultMessage);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(main.getString(R.string.no_calendar_account_selected_default_message), empty.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.imgBtnGoogleCalendar).getVisibility());

        // The add action asks for GET_ACCOUNTS first; the grant opens the host's account chooser
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("android", "android.accounts.ChooseTypeAndAccountActivity"));
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(2);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_add));
        answerPermission(main, Manifest.permission.GET_ACCOUNTS, true);
        ShadowActivity.IntentForResult chooser = startedForResult(main, MaintainCalendarAppointments.REQUEST_ACCOUNT_PICKER);
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.intent.getComponent().getClassName());

        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        finishTasks();
        assertEquals(ACCOUNT, main.getPreferences(Context.MODE_PRIVATE).getString("accountName", null));
        assertEquals(ACCOUNT, MaintainSigiSmartSettings.GetMaintainSilencerSettingsInstance().GetSelectedCalendarAccount());
        assertEquals("Standup", row(main, 0).eventName);
        assertEquals("Calendar Account: " + ACCOUNT, text(main, R.id.txtCalendarAccount));
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgBtnGoogleCalendar).getVisibility());
    }

    @Test
    public void tabListsTodaysEventsAndRefreshKeepsSelections() throws Exception {
        addEvent("Standup", now - 10 * 60000, now + 20 * 60000);
        addAllDayEvent("Holiday", 0);
        addEvent("Tomorrow's review", now + 86400000L, now + 86400000L + 3600000);
        MainActivity main = openWithAccount();

        ListView list = main.findViewById(R.id.lvSilencerCalendarList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Holiday", row(main, 0).eventName);
        assertEquals(main.getString(R.string.all_day_event_appointment), row(main, 0).details);
        assertEquals("Standup", row(main, 1).eventName);
        assertEquals(hhmm(now - 10 * 60000) + " --- " + hhmm(now + 20 * 60000), row(main, 1).details);
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(new Date(now)), text(main, R.id.txtCalendarDate));
        assertTrue(text(main, R.id.txtCalendarRefreshTime).matches("\\(Refreshed - \\d\\d:\\d\\d\\)"));
        assertEquals("Calendar Account: " + ACCOUNT, text(main, R.id.txtCalendarAccount));
        assertEquals("", text(main, R.id.txtCalendarMessage));

        // Unselect the Standup row; the change is stored and flagged for the timer
        main.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("CalendarAptmtsChngdInd", false).commit();
        Row standup = row(main, 1);
        standup.view.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(standup.selected.isChecked());
        assertTrue(main.getPreferences(Context.MODE_PRIVATE).getBoolean("CalendarAptmtsChngdInd", false));

        addEvent("Lunch", now + 30 * 60000, now + 60 * 60000);
        refresh();
        assertEquals(3, list.getAdapter().getCount());
        assertFalse(row(main, 1).selected.isChecked());
        assertEquals("Lunch", row(main, 2).eventName);
        assertTrue(row(main, 2).selected.isChecked());
        assertTrue(row(main, 0).selected.isChecked());
    }

    @Test
    public void emptyDayOfflineAndFailuresShowTheirMessages() throws Exception {
        MainActivity main = openWithAccount();
        assertEquals(main.getString(R.string.no_calendar_appointment_available), text(main, R.id.txtCalendarMessage));
        assertEquals(main.getString(R.string.no_appointments_available_default_message), text(main, R.id.txtAppointmentsDefaultMessage));
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgBtnGoogleCalendar).getVisibility());

        addEvent("Standup", now - 10 * 60000, now + 20 * 60000);
        refresh();
        assertEquals("", text(main, R.id.txtCalendarMessage));
        activities.remove(0).pause().stop().destroy();

        // Offline the next start shows the stored list
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main = open();
        assertEquals("Standup", row(main, 0).eventName);
        assertEquals("(Refreshed - --:--)", text(main, R.id.txtCalendarRefreshTime));
        assertEquals("Calendar Account: " + ACCOUNT, text(main, R.id.txtCalendarAccount));
        assertEquals(View.VISIBLE, main.findViewById(R.id.lvSilencerCalendarList).getVisibility());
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
        addEvent("Standup", now - 10 * 60000, now + 20 * 60000);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        MainActivity main = openWithAccount();

        // No calendar app on the device
        main.findViewById(R.id.imgBtnGoogleCalendar).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.calendar_alert_dialog_title), shadowOf(alert).getTitle().toString());
        assertFalse(((CheckBox) alert.findViewById(R.id.cbDoNotShowAgain)).isChecked());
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
        Calendar today = Calendar.getInstance();
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 1);
        Intent dayView = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dayView.getAction());
        assertEquals("com.android.calendar", dayView.getData().getAuthority());
        assertEquals("time", dayView.getData().getPathSegments().get(0));
        assertEquals(today.getTimeInMillis() / 1000, Long.parseLong(dayView.getData().getLastPathSegment()) / 1000);
        assertEquals(ACCOUNT, dayView.getData().getQueryParameter("account_name"));

        // The next tap goes straight to the calendar app
        ShadowAlertDialog.reset();
        main.findViewById(R.id.imgBtnGoogleCalendar).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void fetchedSelectedEventSilencesWhileServiceRunsAndUnselectingRestores() throws Exception {
        addEvent("Standup", now - 10 * 60000, now + 20 * 60000);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity main = openWithAccount();
        ((android.widget.CompoundButton) main.findViewById(R.id.switchSigiSmart)).setChecked(true);
        service = Robolectric.buildService(GpsLocationTrackerAndCallsService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        AudioManager audio = app.getSystemService(AudioManager.class);
        await(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);

        row(main, 0).view.performClick();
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
        for (String apiText : new String[]{"2026-05-04T09:30:00.000+02:00", new DateTime(instant, 0).toString(), new DateTime(instant).toString()}) {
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
        main.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("CalendarAptmtsChngdInd", false).commit();
        MaintainCalendarAppointments.maintainCalendarEventArrayList(a, null, null, false, false);
        assertFalse(stored().get(0).isEventSelected());
        assertTrue(main.getPreferences(Context.MODE_PRIVATE).getBoolean("CalendarAptmtsChngdInd", false));
        // MaintainEventSelected matches stored ids ignoring case; new ids start selected
        assertFalse(MaintainCalendarAppointments.MaintainEventSelected(stored(), apiEvent("A", 0, 30).setId("ID-A")));
        assertTrue(MaintainCalendarAppointments.MaintainEventSelected(stored(), apiEvent("C", 0, 30)));

        MaintainCalendarAppointments.maintainCalendarEventArrayList(null, null, Arrays.asList(apiEvent("A", 0, 30), apiEvent("C", 60, 90)), true, false);
        ShadowLooper.idleMainLooper();
        List<CalendarEvent> events = stored();
        assertEquals(2, events.size());
        assertEquals("A", events.get(0).getEventName());
        assertFalse(events.get(0).isEventSelected());
        assertEquals("C", events.get(1).getEventName());
        assertTrue(events.get(1).isEventSelected());
        assertEquals(hhmm(now + 60 * 60000) + " --- " + hhmm(now + 90 * 60000), events.get(1).getEventDtails());

        MaintainCalendarAppointments.maintainCalendarEventArrayList(events.get(0), null, null, false, true);
        ShadowLooper.idleMainLooper();
        assertEquals("C", stored().get(0).getEventName());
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
        failFetch(tab, new ConnectException("Connection refused"));
        assertEquals("Error occurred: please try again later", text(main, R.id.txtCalendarMessage));
        failFetch(tab, new UserRecoverableAuthIOException(new UserRecoverableAuthException("consent", new Intent("consent"))));
        assertEquals("consent", startedForResult(main, MaintainCalendarAppointments.REQUEST_AUTHORIZATION).intent.getAction());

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
            assertTrue("condition not reached in 30 s", System.nanoTime() < deadline);
            Thread.sleep(50);
        }
    }

    static class Row {
        View view;
        String eventName;
        String details;
        CheckBox selected;
    }

    private static Row row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.lvSilencerCalendarList);
        Row row = new Row();
        row.view = list.getAdapter().getView(position, null, list);
        row.eventName = ((TextView) row.view.findViewById(R.id.txtEventName)).getText().toString();
        row.details = ((TextView) row.view.findViewById(R.id.txtEventDetails)).getText().toString();
        row.selected = row.view.findViewById(R.id.cbEventSelected);
        return row;
    }

    /** The activity started for requestCode, passing over the others (permission requests are started activities too);
     * a fragment's request code carries the fragment's index in its upper bits */
    private static ShadowActivity.IntentForResult startedForResult(MainActivity main, int requestCode) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(main).getNextStartedActivityForResult();
        } while (started != null && (started.requestCode & 0xffff) != requestCode);
        assertTrue("nothing started for request " + requestCode, started != null);
        return started;
    }

    /** The user answers the permission dialog the app started for permission */
    private void answerPermission(MainActivity main, String permission, boolean grant) {
        ShadowActivity.IntentForResult ask;
        do {
            ask = shadowOf(main).getNextStartedActivityForResult();
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(ask.intent.getAction()));
        String[] names = ask.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(permission, names[0]);
        if (grant) {
            shadowOf(app).grantPermissions(permission);
        }
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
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

    private void addEvent(String summary, long start, long end) {
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        server.addEvent("primary", event(summary, "dateTime", rfc3339.format(new Date(start)), rfc3339.format(new Date(end))));
    }

    private void addAllDayEvent(String summary, int daysFromToday) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        long start = now + daysFromToday * 86400000L;
        server.addEvent("primary", event(summary, "date", day.format(new Date(start)), day.format(new Date(start + 86400000L))));
    }

    private static JsonObject event(String summary, String kind, String start, String end) {
        JsonObject event = new JsonObject();
        event.addProperty("summary", summary);
        JsonObject from = new JsonObject();
        from.addProperty(kind, start);
        JsonObject to = new JsonObject();
        to.addProperty(kind, end);
        event.add("start", from);
        event.add("end", to);
        return event;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
