package com.oblafen.sigismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;
    /**
     * Controllers still alive at the end of a test; tearDown destroys them newest first.
     */
    private final List<ActivityController<?>> open = new ArrayList<ActivityController<?>>();
    /**
     * The latest settings controller, also held in open.
     */
    private ActivityController<SigiSmartSettingsActivity> settings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // app-wide singletons of the settings screen
        Field fragment = MaintainSigiSmartSettings.class.getDeclaredField("maintainSigiSmartSettings");
        // The field is private static, so it must be made accessible and is set with a null
        // target.
        fragment.setAccessible(true);
        fragment.set(null, null);
        // With the flag cleared, the access dialogs can appear again in this test.
        CommonUtility.getCommonUtilityInstance().setNotificationPolicyAccessPermissionRequested(false);
    }

    // The tabs are singletons that let go of their activity only in onDestroy.
    @After
    public void tearDown() {
        // Newest first, so a settings screen goes before the MainActivity that opened it.
        for (int i = open.size() - 1; i >= 0; i--) {
            open.get(i).pause().stop().destroy();
        }
        // Runs work posted during the destroy calls before the next test starts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next started intent off the queue and gives the class name for an explicit intent,
     * otherwise its action, or null when nothing was started.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    private SharedPreferences tourPrefs() {
        return app.getSharedPreferences("SigiSmartWelcomeActivity", Context.MODE_PRIVATE);
    }

    private SigiSmartWelcomeActivity launch(Intent intent) {
        return Robolectric.buildActivity(SigiSmartWelcomeActivity.class, intent).setup().get();
    }

    /**
     * Each pager child wraps a LinearLayout whose second child is the title; only pages the pager
     * has attached are read, so callers gather titles over several pages.
     */
    private static Set<String> slides(ViewPager pager) {
        Set<String> texts = new HashSet<String>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            LinearLayout slide = (LinearLayout) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
            texts.add(((TextView) slide.getChildAt(1)).getText().toString());
        }
        return texts;
    }

    private Set<String> strings(int... ids) {
        Set<String> texts = new HashSet<String>();
        for (int id : ids) {
            texts.add(app.getString(id));
        }
        return texts;
    }

    // Launch and welcome tour
    @Test
    public void firstLaunchTourNextToStartOpensMainAndNextLaunchSkipsTour() {
        // With no tour preferences stored, this launch is a first launch and shows all nine
        // slides.
        SigiSmartWelcomeActivity welcome = launch(null);
        ViewPager pager = welcome.findViewById(R.id.view_pager);
        LinearLayout dots = welcome.findViewById(R.id.layoutDots);
        TextView nextButton = welcome.findViewById(R.id.btn_next);
        // Colours are indexed by page, so each page has its own active and inactive dot colour.
        int[] active = app.getResources().getIntArray(R.array.array_dot_active);
        int[] inactive = app.getResources().getIntArray(R.array.array_dot_inactive);
        assertEquals(9, pager.getAdapter().getCount());
        Set<String> seen = new HashSet<String>();
        for (int page = 0; page < 9; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertEquals(9, dots.getChildCount());
            for (int d = 0; d < 9; d++) {
                // For example on page 2, dot 2 takes active[2] and the other eight take
                // inactive[2].
                assertEquals(d == page ? active[page] : inactive[page], ((TextView) dots.getChildAt(d)).getCurrentTextColor());
            }
            assertEquals(app.getString(page == 8 ? R.string.start : R.string.next), nextButton.getText().toString());
            assertEquals(page == 8 ? View.GONE : View.VISIBLE, welcome.findViewById(R.id.btn_skip).getVisibility());
            seen.addAll(slides(pager));
            nextButton.performClick();
            // Only the click on the last page starts MainActivity; earlier clicks just move the
            // pager.
            assertEquals(page == 8 ? MainActivity.class.getName() : null, next(welcome));
        }
        // Nine distinct titles prove each slide was shown.
        assertEquals(9, seen.size());
        assertTrue(welcome.isFinishing());

        // After the tour the next launch builds no pager and goes straight to MainActivity.
        SigiSmartWelcomeActivity again = launch(null);
        assertNull(again.findViewById(R.id.view_pager));
        assertEquals(MainActivity.class.getName(), next(again));
    }

    @Test
    public void upgradeFromBelowTwelveShowsNewFeatureSlidesOnce() {
        // Not a first launch and a stored code of 11 marks an upgrade from below 12.
        tourPrefs().edit().putBoolean(SigiSmartWelcomeActivity.PREF_SIGI_SMART_FIRST_LAUNCH_IND, false)
                .putInt(SigiSmartWelcomeActivity.PREF_SIGI_SMART_QUICK_TOUR_VERSION_CODE, 11).commit();
        SigiSmartWelcomeActivity welcome = launch(null);
        ViewPager pager = welcome.findViewById(R.id.view_pager);
        // The upgrade tour has four slides, the first describing new features in its third child
        // view.
        assertEquals(4, pager.getAdapter().getCount());
        LinearLayout first = (LinearLayout) ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
        assertEquals(app.getString(R.string.sigi_smart_slide_1_new_features_desc), ((TextView) first.getChildAt(2)).getText().toString());
        Set<String> seen = new HashSet<String>();
        for (int page = 0; page < 4; page++) {
            seen.addAll(slides(pager));
            welcome.findViewById(R.id.btn_next).performClick();
        }
        assertEquals(strings(R.string.sigi_smart_slide_1_new_features_title, R.string.sigi_smart_slide_7_title,
                R.string.sigi_smart_slide_8_title, R.string.sigi_smart_slide_9_title), seen);
        assertEquals(MainActivity.class.getName(), next(welcome));
        // Finishing the upgrade tour stores code 19, so it is not shown again.
        assertEquals(19, tourPrefs().getInt(SigiSmartWelcomeActivity.PREF_SIGI_SMART_QUICK_TOUR_VERSION_CODE, 0));

        // a stored code of 12 or more is not an upgrade that needs the tour
        tourPrefs().edit().putInt(SigiSmartWelcomeActivity.PREF_SIGI_SMART_QUICK_TOUR_VERSION_CODE, 12).commit();
        assertNull(launch(null).findViewById(R.id.view_pager));
    }

    @Test
    public void helpQuickTourShowsAllSlidesAndStartReturnsToHelp() {
        // Code 19 is stored so that MainActivity's own launch does not show a tour.
        tourPrefs().edit().putBoolean(SigiSmartWelcomeActivity.PREF_SIGI_SMART_FIRST_LAUNCH_IND, false)
                .putInt(SigiSmartWelcomeActivity.PREF_SIGI_SMART_QUICK_TOUR_VERSION_CODE, 19).commit();
        MainActivity main = main();
        SigiSmartHelpActivity help = Robolectric.buildActivity(SigiSmartHelpActivity.class).setup().get();
        ((ListView) help.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        Intent tourIntent = shadowOf(help).getNextStartedActivity();
        assertEquals(SigiSmartWelcomeActivity.class.getName(), tourIntent.getComponent().getClassName());
        SigiSmartWelcomeActivity tour = launch(tourIntent);
        assertEquals(9, ((ViewPager) tour.findViewById(R.id.view_pager)).getAdapter().getCount());
        for (int i = 0; i < 9; i++) {
            tour.findViewById(R.id.btn_next).performClick();
        }
        // Opened from help, the last click finishes the tour without starting MainActivity, which
        // returns the user to help.
        assertTrue(tour.isFinishing());
        assertNull(next(tour));
        // The quick tour flag is read from MainActivity's preferences, with true as the default so
        // only a stored false passes.
        assertFalse(main.getPreferences(Context.MODE_PRIVATE).getBoolean(SigiSmartWelcomeActivity.PREF_SIGI_SMART_QUICK_TOUR_IND, true));
    }

    private MainActivity main() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        open.add(controller);
        MainActivity main = controller.get();
        Intent asked;
        // Drains everything MainActivity started while opening; each permission request is
        // cancelled so the next one can be asked.
        while ((asked = shadowOf(main).getNextStartedActivity()) != null) {
            dismissPermissionRequest(main, asked);
        }
        return main;
    }

    /** The user leaves a permission dialog without answering, so the next request can be asked. */
    private static void dismissPermissionRequest(MainActivity main, Intent asked) {
        // Intents of any other action are dropped without a result.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction())) {
            shadowOf(main).receiveResult(asked, Activity.RESULT_CANCELED, null);
        }
    }

    // Main screen
    @Test
    public void mainMenuOpensSettingsAndHelpAndAddActsForItsTab() {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SigiSmartSettingsActivity.class.getName(), next(main));
        shadowOf(main).clickMenuItem(R.id.action_help);
        assertEquals(SigiSmartHelpActivity.class.getName(), next(main));

        TabLayout tabs = main.findViewById(R.id.tabs);
        // Tab order matters: add[tab] holds the action the add menu item starts on each tab.
        String[] titles = {"Dashboard", "Public places", "Calendar", "My places", "People"};
        // Calendar asks for GET_ACCOUNTS, My places opens the place picker, People asks for READ_CONTACTS
        String[] add = {null, null, PackageManager.ACTION_REQUEST_PERMISSIONS,
                "com.google.android.gms.location.places.ui.PICK_PLACE", PackageManager.ACTION_REQUEST_PERMISSIONS};
        for (int tab = 0; tab < 5; tab++) {
            assertEquals(titles[tab], tabs.getTabAt(tab).getText().toString());
            // Idling after select lets the tab change take effect before add is clicked.
            tabs.getTabAt(tab).select();
            idle();
            shadowOf(main).clickMenuItem(R.id.action_add);
            Intent started = shadowOf(main).getNextStartedActivity();
            // null for Dashboard and Public places means add starts nothing there.
            assertEquals(add[tab], started == null ? null : started.getAction());
            if (started != null) {
                dismissPermissionRequest(main, started);
            }
        }
        // With READ_CONTACTS granted, add on the People tab, still selected after the loop, opens
        // the contact picker instead of asking.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        shadowOf(main).clickMenuItem(R.id.action_add);
        assertEquals(Intent.ACTION_PICK, next(main));
    }

    private MaintainSigiSmartSettings openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Settings is built from the intent MainActivity started, then read back through the
        // fragment's static instance.
        settings = Robolectric.buildActivity(SigiSmartSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        open.add(settings);
        idle();
        return MaintainSigiSmartSettings.GetMaintainSilencerSettingsInstance();
    }

    private <T extends Preference> T pref(MaintainSigiSmartSettings fragment, int keyId) {
        // Unchecked cast: a wrong type surfaces as ClassCastException where the result is
        // assigned.
        return (T) fragment.findPreference(app.getString(keyId));
    }

    /** Taps the preference's row in the settings list. */
    private void tap(MaintainSigiSmartSettings fragment, int keyId) {
        // Clicking the row runs the preference's own click handling and dialogs, unlike calling
        // its setters.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (app.getString(keyId).equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Fails when the key has no row, rather than silently doing nothing.
        throw new AssertionError("no row for " + app.getString(keyId));
    }

    private static AlertDialog dialog() {
        // Whatever dialog came last, cast to AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(int index) {
        dialog().getListView().performItemClick(null, index, index);
        idle();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void assertTitle(int titleId, AlertDialog dialog) {
        assertEquals(app.getString(titleId), shadowOf(dialog).getTitle().toString());
    }

    /**
     * The component is named pkg + ".Main"; DEFAULT is added because implicit activity starts only
     * match filters with that category.
     */
    private void installActivity(String pkg, IntentFilter filter) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    // Settings
    @Test
    public void settingsShowAllPreferencesAndAboutOpensAbout() {
        MaintainSigiSmartSettings fragment = openSettings(main());
        ListView list = fragment.getView().findViewById(android.R.id.list);
        Set<String> keys = new HashSet<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            keys.add(((Preference) list.getAdapter().getItem(i)).getKey());
        }
        // containsAll allows rows beyond these keys.
        assertTrue(keys.containsAll(strings(R.string.sigismart_phone_ringer_mode_key, R.string.sigismart_people_setting_checkbox_key,
                R.string.fast_moving_silence_mode_checkbox_key, R.string.sigismart_quick_silence_mode_checkbox_key,
                R.string.sigismart_public_places_key, R.string.action_about)));
        // Vibrate is the ringer mode shown before any change.
        assertEquals("Vibrate", pref(fragment, R.string.sigismart_phone_ringer_mode_key).getSummary().toString());
        assertEquals("SigiSmart v1.0.1626253", pref(fragment, R.string.action_about).getSummary().toString());
        tap(fragment, R.string.action_about);
        assertEquals(AboutSigiSmartActivity.class.getName(), next(settings.get()));
    }

    @Test
    public void withoutAccessScreenOkRollsSilentPeopleAndFastMovingBack() {
        MaintainSigiSmartSettings fragment = openSettings(main());
        ListPreference ringer = pref(fragment, R.string.sigismart_phone_ringer_mode_key);
        tap(fragment, R.string.sigismart_phone_ringer_mode_key);
        // Index 1 is Silent; the summary changes before the dialog appears.
        choose(1);
        assertEquals("Silent", ringer.getSummary().toString());
        AlertDialog shown = dialog();
        assertTitle(R.string.do_not_disturb_access_permission_activity_not_available_title, shown);
        // OK rolls the ringer back to Vibrate and starts nothing.
        ok(shown);
        assertEquals("Vibrate", ringer.getValue());
        assertEquals("Vibrate", ringer.getSummary().toString());
        assertNull(next(settings.get()));
        // Checking People or fast moving silence opens a new dialog each time, and OK unchecks the
        // box.
        for (int key : new int[]{R.string.sigismart_people_setting_checkbox_key, R.string.fast_moving_silence_mode_checkbox_key}) {
            CheckBoxPreference box = pref(fragment, key);
            tap(fragment, key);
            assertTrue(box.isChecked());
            assertTrue(dialog() != shown);
            shown = dialog();
            ok(shown);
            assertFalse(box.isChecked());
            // Default true in getBoolean, so the check passes only if false was stored.
            assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(key), true));
        }
    }

    @Test
    public void accessDialogOkOpensAccessScreenAndComingBackDeniedShowsDenialOnce() {
        // With an activity for the access settings intent, the permission dialog is shown instead
        // of the not available one.
        installActivity("com.android.settings", new IntentFilter(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
        MaintainSigiSmartSettings fragment = openSettings(main());
        ListPreference ringer = pref(fragment, R.string.sigismart_phone_ringer_mode_key);
        tap(fragment, R.string.sigismart_phone_ringer_mode_key);
        choose(1);
        assertTitle(R.string.do_not_disturb_access_permission_dialog_title, dialog());
        ok(dialog());
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, next(settings.get()));

        // Coming back with access still denied shows the denial dialog.
        settings.pause().stop().restart().resume();
        AlertDialog denial = dialog();
        assertTitle(R.string.do_not_disturb_access_permission_denied_dialog_title, denial);
        // A second return shows no new dialog; the same one stays up.
        settings.pause().stop().restart().resume();
        assertSame(denial, dialog());
        ok(denial);
        // OK on the denial leaves the ringer at Vibrate.
        assertEquals("Vibrate", ringer.getValue());
    }

    @Test
    public void uncheckingQuickSilenceDeletesStoredEvent() throws Exception {
        MaintainSigiSmartSettings fragment = openSettings(main());
        String file = app.getString(R.string.quick_silence_event_file_key);
        String key = app.getString(R.string.quick_silence_event_class);
        // The first tap checks quick silence; the event is stored afterward so the uncheck has
        // something to delete.
        tap(fragment, R.string.sigismart_quick_silence_mode_checkbox_key);
        DataManager.GetDataManagerInstance().saveSharedPreferencesData(file, key, new TimeDialogActivity.QuickSilenceEvent(true, "10:00", "11:00"));
        assertTrue(app.getSharedPreferences(file, Context.MODE_PRIVATE).contains(key));
        tap(fragment, R.string.sigismart_quick_silence_mode_checkbox_key);
        assertFalse(app.getSharedPreferences(file, Context.MODE_PRIVATE).contains(key));

        // Settings brought back after the app's process ended, before any main screen exists
        SigiSmartContextManager.getSigiSmartContextManagerInstance().setMainActivityContext(null);
        MaintainSigiSmartSettings.context = null;
        setUp();
        // Settings is built with no MainActivity behind it.
        settings = Robolectric.buildActivity(SigiSmartSettingsActivity.class).setup();
        open.add(settings);
        fragment = MaintainSigiSmartSettings.GetMaintainSilencerSettingsInstance();
        tap(fragment, R.string.sigismart_quick_silence_mode_checkbox_key);
        // The event is written as JSON straight into the preferences file, bypassing DataManager.
        app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key,
                new Gson().toJson(new TimeDialogActivity.QuickSilenceEvent(true, "10:00", "11:00"))).commit();
        // Unchecking deletes the event even without a main screen.
        tap(fragment, R.string.sigismart_quick_silence_mode_checkbox_key);
        assertFalse(app.getSharedPreferences(file, Context.MODE_PRIVATE).contains(key));
    }

    // GetPublicPlacesNamesAndValues: name is field 0, value field 2, default when field 3 is 1
    @Test
    public void publicPlacesListShowsCatalogueWithDefaultsAppliedOnce() {
        MainActivity main = main();
        MaintainSigiSmartSettings fragment = openSettings(main);
        MultiSelectListPreference places = pref(fragment, R.string.sigismart_public_places_key);
        // Raw catalogue entries, split on "~" by the code being tested.
        String[] catalogue = app.getResources().getStringArray(R.array.public_places);
        assertEquals(catalogue.length, places.getEntries().length);
        int church = Arrays.asList(places.getEntries()).indexOf("Church");
        assertEquals("23", places.getEntryValues()[church].toString());
        Set<String> defaults = new HashSet<String>(places.getValues());
        for (String entry : catalogue) {
            // An entry ending in "~1" is a default, so its field 2 value must be among the
            // selected values.
            assertEquals(entry.endsWith("~1"), defaults.contains(entry.split("~")[2]));
        }

        tap(fragment, R.string.sigismart_public_places_key);
        // Church's position in the entries is its position in the choice list, so this unticks it.
        choose(church);
        ok(dialog());
        settings.pause().stop().destroy();
        // Removed from open because it is already destroyed.
        open.remove(settings);
        // Reopening shows the stored choice, not the defaults: one fewer value and no Church.
        places = pref(openSettings(main), R.string.sigismart_public_places_key);
        assertFalse(places.getValues().contains("23"));
        assertEquals(defaults.size() - 1, places.getValues().size());
    }

    // Help, About, Terms
    @Test
    public void helpAboutAndTermsShowTheirPagesContactUsAndUp() {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_help);
        SigiSmartHelpActivity help = Robolectric.buildActivity(SigiSmartHelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Help shows its page from the app's assets.
        assertEquals("file:///android_asset/sigi_smart_help.html", shadowOf((WebView) help.findViewById(R.id.wvSilencerHelp)).getLastLoadedUrl());
        ListView list = help.findViewById(android.R.id.list);
        // Position 0 is contact us; with no mail app installed a dialog with only OK appears.
        list.performItemClick(null, 0, 0);
        AlertDialog noMail = dialog();
        assertTitle(R.string.email_app_not_available_dialog_title, noMail);
        assertEquals(View.GONE, noMail.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        ok(noMail);
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        installActivity("com.example.mail", mail);
        list.performItemClick(null, 0, 0);
        // The email is wrapped in a chooser, and the recipient is read from the inner intent.
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@oblafen.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Home finishes help.
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());

        AboutSigiSmartActivity about = Robolectric.buildActivity(AboutSigiSmartActivity.class).setup().get();
        TextView text = about.findViewById(R.id.txtAbout);
        String shown = text.getText().toString();
        assertTrue(shown, shown.contains("Version 1.0.1626253") && shown.contains("SigiSmart") && shown.contains("Oblafen"));
        // The about text carries link spans and LinkMovementMethod, so its links can be tapped.
        assertTrue(((Spanned) text.getText()).getSpans(0, shown.length(), URLSpan.class).length > 0);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        // The legal information button opens the terms screen.
        about.findViewById(R.id.btnLegalInformation).performClick();
        Intent legal = shadowOf(about).getNextStartedActivity();
        assertEquals(SigiSmartTermsAndConditions.class.getName(), legal.getComponent().getClassName());
        SigiSmartTermsAndConditions terms = Robolectric.buildActivity(SigiSmartTermsAndConditions.class, legal).setup().get();
        assertEquals("file:///android_asset/sigi_smart_terms_and_conditions.html",
                shadowOf((WebView) terms.findViewById(R.id.wvSilencerTandCs)).getLastLoadedUrl());
        // Home finishes terms and then about.
        shadowOf(terms).clickMenuItem(android.R.id.home);
        assertTrue(terms.isFinishing());
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
