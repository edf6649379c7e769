/*
 * Robolectric tests drive MainActivity's public places and my places tabs through their lists,
 * menu items and dialogs, then check both what the rows show and what DataManager has stored in
 * shared preferences. Each test builds a fresh MainActivity after static state is reset, and
 * destroys it afterward. The settings helper goes through SigiSmartSettingsActivity to change the
 * public place kinds and then resumes MainActivity, and the tab's list is checked after that
 * resume. pickPlace returns a place id as a place picker result, and answer presses a button on
 * the latest alert dialog.
 */
package com.oblafen.sigismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.MultiSelectListPreference;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Public places and my places, on MainActivity's tabs. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTabsTest {

    /**
     * The public places tab's list on a fresh start, in the order the adapter yields them, since
     * names() is compared to it as a List.
     */
    private static final List<String> DEFAULT_PLACES = Arrays.asList("Church", "Courthouse", "Funeral home",
            "Hindu temple", "Hospital", "Library", "Mosque", "Movie theater", "Synagogue");

    /**
     * Tests that rebuild MainActivity replace both fields, so close() always tears down the latest
     * one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void openMainActivity() throws Exception {
        // App log output goes to standard out so it shows in the test run.
        ShadowLog.stream = System.out;
        // Static state is reset through two other test classes' helpers before the activity
        // exists, so this test's MainActivity does not start from state left by an earlier test.
        LocationPlacesTest.resetStatics();
        SilencerServiceTest.resetStatics();
        // setup() takes the activity through create, start and resume, so the tabs and their
        // static lists exist when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /**
     * Reads adapter items rather than child views, so rows not laid out on screen are counted too.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i).toString());
        }
        return names;
    }

    /** The row the tab's list shows for name. */
    private static View row(ListView list, String name) {
        // Posted layout work runs first so the list has child views to search.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i shows adapter position getFirstVisiblePosition() + i, so a scrolled list
            // still maps to the right item.
            if (list.getAdapter().getItem(list.getFirstVisiblePosition() + i).toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not shown in " + names(list));
    }

    /**
     * The row must hold a CheckBox under that id, or the cast fails.
     */
    private static boolean ticked(View row, int checkBoxId) {
        return ((CheckBox) row.findViewById(checkBoxId)).isChecked();
    }

    private List<MaintainPublicPlaces.PublicPlace> storedPublicPlaces() {
        return DataManager.GetDataManagerInstance().getSharedPreferencesData(main.getString(R.string.places_data_file_key),
                main.getString(R.string.places_class), new TypeToken<MaintainPublicPlaces.PublicPlace>() {}.getType(), true);
    }

    private List<MaintainMyPlaces.MyPlace> storedMyPlaces() {
        return DataManager.GetDataManagerInstance().getSharedPreferencesData(main.getString(R.string.myplaces_data_file_key),
                main.getString(R.string.myplaces_class), new TypeToken<MaintainMyPlaces.MyPlace>() {}.getType(), true);
    }

    /**
     * Uses the first stored place with that name; a missing name fails the test rather than
     * returning false.
     */
    private boolean storedSelected(String name) {
        for (MaintainPublicPlaces.PublicPlace place : storedPublicPlaces()) {
            if (place.getPlace().equals(name)) {
                return place.isPlaceSelected();
            }
        }
        throw new AssertionError(name + " not stored");
    }

    /**
     * Settings opened from the menu; its public places multi-select is set to values (null: left
     * as shown), then Settings closes and MainActivity comes back. Returns the values shown.
     */
    private Set<String> settings(String... values) {
        // The menu click only records the intent, which is then used to build the settings
        // activity by hand.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller.pause();
        ActivityController<SigiSmartSettingsActivity> settings = Robolectric.buildActivity(SigiSmartSettingsActivity.class, intent).setup();
        MultiSelectListPreference kinds = (MultiSelectListPreference) MaintainSigiSmartSettings.GetMaintainSilencerSettingsInstance()
                .findPreference(main.getString(R.string.sigismart_public_places_key));
        // Copied before any change, so the caller gets the values Settings showed when it opened.
        Set<String> shown = new HashSet<String>(kinds.getValues());
        // Called with no arguments, values is an empty array, not null, so the kinds become an
        // empty set; only an explicit null leaves them as shown.
        if (values != null) {
            kinds.setValues(new HashSet<String>(Arrays.asList(values)));
        }
        // Settings is fully destroyed before MainActivity resumes, as when the user leaves
        // Settings.
        settings.pause().stop().destroy();
        controller.resume();
        return shown;
    }

    /**
     * Page 3 of the pager is the My places tab, so the add menu item opens the place picker there.
     */
    private void pickPlace(String id) {
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(3);
        shadowOf(main).clickMenuItem(R.id.action_add);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picker's result carries only the place id; MainActivity is left to look up the name
        // and address.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(PlacePicker.EXTRA_PLACE_ID, id));
        // Lets posted work finish before the caller checks toasts, dialogs or storage.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the dialog so the caller can still read its message after the button closed it.
     */
    private static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void publicPlacesTabListsDefaultsFollowsSettingsAndPersistsTaps() {
        ListView list = MaintainPublicPlaces.placesList;
        assertEquals(DEFAULT_PLACES, names(list));
        View church = row(list, "Church");
        assertFalse(ticked(church, R.id.cbPlaceSelected));
        // A tap on the row ticks its box and writes the selection to storage at once.
        church.performClick();
        assertTrue(ticked(church, R.id.cbPlaceSelected));
        assertTrue(storedSelected("Church"));

        // the first opening applies the defaults; choosing other kinds keeps the earlier selection
        assertEquals(new HashSet<String>(Arrays.asList("23", "27", "39", "48", "50", "55", "62", "64", "90")),
                settings("23", "50", "79", "44"));
        // The four chosen values yield these four names; Church keeps the tick it had before the
        // rebuild.
        assertEquals(Arrays.asList("Church", "Gym", "Hospital", "Restaurant"), names(list));
        assertTrue(ticked(row(list, "Church"), R.id.cbPlaceSelected));
        row(list, "Gym").findViewById(R.id.cbPlaceSelected).performClick();
        assertTrue(storedSelected("Gym"));
        // Hospital was a default kind but never tapped, so it stays unselected.
        assertFalse(storedSelected("Hospital"));

        // the defaults are not applied again; with no kind chosen the tab shows its message
        assertEquals(new HashSet<String>(Arrays.asList("23", "50", "79", "44")), settings());
        // An empty choice empties the list, hides it and shows the tab's message instead.
        assertEquals(0, names(list).size());
        assertEquals(View.VISIBLE, MaintainPublicPlaces.publicPlacesDefaultMessage.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void publicPlacesRebuildCarriesSelectionsAndSurvivesAnEmptyChoice() {
        settings("23", "50");
        ListView list = MaintainPublicPlaces.placesList;
        row(list, "Hospital").performClick();
        // Adding three kinds rebuilds the list; Hospital's tick carries over and Church, never
        // tapped, stays unticked.
        settings("23", "50", "5", "44", "79");
        assertEquals(Arrays.asList("Art gallery", "Church", "Gym", "Hospital", "Restaurant"), names(list));
        assertTrue(storedSelected("Hospital"));
        assertFalse(storedSelected("Church"));
        assertTrue(ticked(row(list, "Hospital"), R.id.cbPlaceSelected));

        // one kind swapped for another, the count unchanged
        settings("55", "76");
        row(list, "Police").performClick();
        // 55 is swapped for 66 with Police kept, so the list size is unchanged but its contents
        // differ.
        settings("66", "76");
        assertEquals(Arrays.asList("Museum", "Police"), names(list));
        assertTrue(storedSelected("Police"));
        assertTrue(ticked(row(list, "Police"), R.id.cbPlaceSelected));

        // No arguments sets an empty choice, which must survive a full rebuild of MainActivity.
        settings();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        assertEquals(View.VISIBLE, MaintainPublicPlaces.publicPlacesDefaultMessage.getVisibility());
        assertEquals(0, names(MaintainPublicPlaces.placesList).size());
        // Choosing one kind again after the empty state brings the list back.
        settings("64");
        assertEquals(Arrays.asList("Movie theater"), names(MaintainPublicPlaces.placesList));
    }

    @Test
    public void myPlacesAddToggleAndDeleteWithConfirmation() {
        ListView list = MaintainMyPlaces.myPlacesList;
        assertEquals(View.VISIBLE, MaintainMyPlaces.myPlacesDefaultMessage.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // The first place added hides the message and shows the list with the place ticked.
        pickPlace("place-central-library");
        assertEquals("Central Public Library added successfully", ShadowToast.getTextOfLatestToast());
        // The static list is read again after the add rather than relying on the reference taken
        // at the start.
        list = MaintainMyPlaces.myPlacesList;
        View library = row(list, "Central Public Library");
        assertEquals("5 Market Square", ((TextView) library.findViewById(R.id.txtMyPlaceAddress)).getText().toString());
        assertTrue(ticked(library, R.id.cbMyPlaceSelected));
        assertEquals(View.GONE, MaintainMyPlaces.myPlacesDefaultMessage.getVisibility());

        // Picking the same place id again is refused with a dialog, and storage keeps one entry.
        pickPlace("place-central-library");
        assertEquals("Selected place Central Public Library already exists in the list.",
                shadowOf(answer(AlertDialog.BUTTON_POSITIVE)).getMessage().toString());
        assertEquals(1, storedMyPlaces().size());

        // A tap toggles the stored selection off as well as the box.
        library.performClick();
        assertFalse(ticked(library, R.id.cbMyPlaceSelected));
        assertFalse(storedMyPlaces().get(0).isPlaceSelected());

        // Press and hold asks for delete confirmation; the negative button keeps the place.
        PeopleTest.pressAndHold(library);
        assertEquals("Central Public Library", shadowOf(answer(AlertDialog.BUTTON_NEGATIVE)).getMessage().toString());
        assertEquals(1, storedMyPlaces().size());
        assertFalse("the press that opened the dialog is no tap", storedMyPlaces().get(0).isPlaceSelected());
        // A long click opens the same confirmation; the positive button deletes and the empty
        // message returns.
        library.performLongClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Central Public Library deleted successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(0, names(MaintainMyPlaces.myPlacesList).size());
        assertEquals(View.VISIBLE, MaintainMyPlaces.myPlacesDefaultMessage.getVisibility());
    }

    @Test
    public void myPlacesHoldAtMostHundred() {
        List<MaintainMyPlaces.MyPlace> stored = new ArrayList<MaintainMyPlaces.MyPlace>();
        // 99 places are stored straight through DataManager, so one picked place reaches the limit
        // of 100.
        for (int i = 0; i < 99; i++) {
            stored.add(new MaintainMyPlaces.MyPlace("Place " + i, "id-" + i, "Street " + i, -122.0, 37.0 + i / 1000.0));
        }
        DataManager.GetDataManagerInstance().saveSharedPreferencesData(main.getString(R.string.myplaces_data_file_key),
                main.getString(R.string.myplaces_class), stored);
        pickPlace("place-st-marks-church");
        assertEquals(100, storedMyPlaces().size());
        // The new place is appended, landing at index 99 after the 99 stored ones.
        assertEquals("St. Mark's Church", storedMyPlaces().get(99).getPlace());

        // A 101st place is refused with a dialog and storage stays at 100.
        pickPlace("place-lincoln-school");
        assertEquals("Cannot add new place, maximum 100 places are allowed. Please remove some existing place to add a new one.",
                shadowOf(answer(AlertDialog.BUTTON_POSITIVE)).getMessage().toString());
        assertEquals(100, storedMyPlaces().size());
    }
}
