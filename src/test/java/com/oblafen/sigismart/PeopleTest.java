/*
 * Robolectric tests of the People tab: adding picked contacts, the checks that refuse some
 * contacts, selection taps, long-press deletion and swipe refresh. A ContentProvider registered
 * under the contacts authority answers the app's contact, photo and phone queries from two static
 * tables that each test fills in setUp. Setup also clears the tab's static single instance, makes
 * AsyncTasks run at once on the calling thread, grants location, opens MainActivity and selects
 * the fifth tab. Tests act through menu clicks, picker results and touch events, then read back
 * the shown rows and the stored list from saved().
 */
package com.oblafen.sigismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    /** The device's contacts: answers the app's queries on contacts/#, contacts/#/photo and data/phones. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * These tables are static, so they outlive a test and are cleared in setUp. The
         * LinkedHashMap keeps contacts in insertion order.
         */
        static final Map<Long, Object[]> people = new LinkedHashMap<>(); // id -> {name, photo bytes}
        /**
         * Each row holds the contact id, a Phone.TYPE constant and the number, in that order.
         */
        static final List<Object[]> phones = new ArrayList<>();          // {contact id, type, number}

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The first path segment picks the query. "data" means phone rows; otherwise the
            // second segment is the contact id, and a longer path such as contacts/1/photo (three
            // segments) means a photo query.
            List<String> path = uri.getPathSegments();
            if (path.get(0).equals("data")) {
                // The assertion fails the app's query if it filters phones by anything other than
                // the contact id.
                assertEquals(Phone.CONTACT_ID + " = ?", selection);
                MatrixCursor phoneRows = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.TYPE, Phone.NUMBER});
                for (Object[] phone : phones) {
                    // Ids are compared as strings, because the argument is a string while the
                    // stored id is a Long. String.valueOf(1L) is "1", so it matches args[0] "1".
                    if (String.valueOf(phone[0]).equals(args[0])) phoneRows.addRow(phone);
                }
                return phoneRows;
            }
            long id = Long.parseLong(path.get(1));
            Object[] person = people.get(id);
            if (path.size() > 2) {
                MatrixCursor photo = new MatrixCursor(new String[]{ContactsContract.Contacts.Photo.PHOTO,
                        ContactsContract.Contacts.Photo.PHOTO_THUMBNAIL_URI});
                // A contact without a photo, such as Bob or Cy, or an unknown id gives an empty
                // cursor rather than a null photo row.
                if (person != null && person[1] != null) photo.addRow(new Object[]{person[1], null});
                return photo;
            }
            MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            // An unknown id gives a cursor with no rows.
            if (person != null) contact.addRow(new Object[]{id, person[0]});
            return contact;
        }

        /**
         * onCreate returns true so the provider is taken as loaded. The other operations are not
         * used by these tests and return neutral values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        // An earlier test's activity may still hold the People tab's single instance.
        Field people = MaintainPeople.class.getDeclaredField("maintainPeople");
        // The field is private and static, so it is set to null through reflection with a null
        // target.
        people.setAccessible(true);
        people.set(null, null);
        // AsyncTasks run on the calling thread as soon as they execute, so their results are in
        // place by the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ContactsProvider.people.clear();
        ContactsProvider.phones.clear();
        // Registering under ContactsContract.AUTHORITY sends the app's contacts content-resolver
        // queries to ContactsProvider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // The 7×5 bitmap is stored as PNG bytes, so a test can tell Ann's own photo from a default
        // image by its width of 7.
        Bitmap face = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        face.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Ann has two numbers. Bob has four, one of them a home fax. Cy has none, so he can be
        // used to test refusing a contact with no number.
        contact(1, "Ann", png.toByteArray(), Phone.TYPE_MOBILE, "222", Phone.TYPE_MAIN, "111");
        contact(2, "Bob", null, Phone.TYPE_OTHER, "555", Phone.TYPE_WORK_MOBILE, "444", Phone.TYPE_FAX_HOME, "999",
                Phone.TYPE_HOME, "333");
        contact(3, "Cy", null);
        // Location was allowed earlier, so the dashboard asks nothing at start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // This clears the executor set in setUp, so it does not carry into other tests.
        ShadowPausedAsyncTask.reset();
    }

    private static void contact(long id, String name, byte[] photo, Object... typesAndNumbers) {
        ContactsProvider.people.put(id, new Object[]{name, photo});
        // The arguments come in pairs of type then number, so an odd count ends in an
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < typesAndNumbers.length; i += 2) {
            ContactsProvider.phones.add(new Object[]{id, typesAndNumbers[i], typesAndNumbers[i + 1]});
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user picks contact {@code id} in the contact picker opened by the add action. */
    private void pick(long id) {
        // READ_CONTACTS must already be granted. Without it the add action requests the permission
        // instead, and the next started activity is not the picker.
        shadowOf(main).clickMenuItem(R.id.action_add);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.intent.getData());
        // The result carries contacts/<id> as its data, which the app then queries through
        // ContactsProvider.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
        idle();
    }

    private ListView list() {
        return main.findViewById(R.id.lvPeopleContacts);
    }

    private View row(int position) {
        return list().getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String latestAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        // Pressing the positive button closes the dialog after its message has been read.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message;
    }

    private List<MaintainPeople.PeopleContact> saved() {
        // Used as a read of the stored people list, which the assertions index by position in the
        // order contacts were added.
        return MaintainPeople.GetMaintainPeopleInstance().maintainPeopleContactsArrayList(null, null, false, false, false);
    }

    @Test
    public void addAsksForContactsThenAddsPickedContactSelectedWithNumbersAndPhoto() {
        TextView empty = main.findViewById(R.id.txtPeopleDefaultMessage);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list().getVisibility());

        shadowOf(main).clickMenuItem(R.id.action_add);
        // Without READ_CONTACTS, the add action first requests it with the tab's request code.
        assertEquals(MaintainPeople.CONTACTS_PERMISSION_REQUEST_CODE, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The grant is reported back through the activity, which then opens the picker; the test
        // checks this by expecting ACTION_PICK next.
        main.onRequestPermissionsResult(MaintainPeople.CONTACTS_PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1)));
        idle();
        assertEquals("Calls from Ann will be put on silent mode automatically when enabled.", ShadowToast.getTextOfLatestToast());
        pick(2);

        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(2, list().getChildCount());
        assertEquals("Ann", text(row(0), R.id.txtPeopleContactName));
        // The row shows Ann's main number before her mobile one, even though the provider gives
        // mobile first. Each entry ends with a space.
        assertEquals("Main:111 | Mobile:222 ", text(row(0), R.id.txtPeopleContactDetails));
        // Bob's fax number is not shown, and home, work and other appear in that order.
        assertEquals("Home:333 | Work:444 | Other:555 ", text(row(1), R.id.txtPeopleContactDetails));
        assertTrue(((CheckBox) row(0).findViewById(R.id.cbPeopleContactSelected)).isChecked());
        assertTrue(saved().get(1).isPeopleContactSelected());

        ImageView annPhoto = row(0).findViewById(R.id.imgContactPhoto);
        assertEquals(7, ((BitmapDrawable) annPhoto.getDrawable()).getBitmap().getWidth());
        ImageView bobPhoto = row(1).findViewById(R.id.imgContactPhoto);
        // Bob has no photo bytes, so his row shows the default contact image resource.
        assertEquals(R.mipmap.ic_sigi_smart_contact_picture_circle, shadowOf(bobPhoto.getDrawable()).getCreatedFromResId());
        System.out.println("People: " + text(row(0), R.id.txtPeopleContactName) + " " + text(row(0), R.id.txtPeopleContactDetails)
                + "| " + text(row(1), R.id.txtPeopleContactName) + " " + text(row(1), R.id.txtPeopleContactDetails));
    }

    @Test
    public void addRefusesNumberlessDuplicateAndHundredAndFirstContact() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        pick(3);
        // Cy has no number, so the alert refuses him and nothing is stored.
        assertEquals("This contact has no phone number, so it cannot be added.", latestAlert());
        assertTrue(saved().isEmpty());
        pick(2);
        pick(2);
        // Picking Bob a second time is refused, so only one stored entry remains.
        assertEquals("Selected contact Bob already exists in the list.", latestAlert());
        assertEquals(1, saved().size());

        // 99 contacts are stored directly, so the next pick becomes the 100th entry (index 99) and
        // the one after that goes over the limit.
        ArrayList<MaintainPeople.PeopleContact> ninetyNine = new ArrayList<>();
        for (int i = 0; i < 99; i++) {
            MaintainPeople.PeopleContact saved = new MaintainPeople.PeopleContact();
            saved.SetPeopleContactId(String.valueOf(100 + i));
            saved.SetPeopleContactName("P" + i);
            saved.SetPeopleContactHome("9" + i);
            ninetyNine.add(saved);
        }
        DataManager.GetDataManagerInstance().saveSharedPreferencesData(main.getString(R.string.people_data_file_key),
                main.getString(R.string.people_class), ninetyNine);
        pick(1);
        assertEquals(100, saved().size());
        assertEquals("Ann", saved().get(99).getPeopleContactName());
        pick(2);
        assertTrue(latestAlert().startsWith("Cannot add new people contact, maximum 100 people contacts are allowed."));
        assertEquals(100, saved().size());
        // None of these refusals wrote anything under the MaintainPeople log tag.
        assertTrue(ShadowLog.getLogsForTag("MaintainPeople").isEmpty());
    }

    /** A finger held on the row until it counts as a long press, then lifted. */
    static void pressAndHold(View row) {
        long t = SystemClock.uptimeMillis();
        // Main-looper time passes for the long-press timeout plus the tap timeout between the down
        // and up events, so the long press fires before the finger lifts.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout()));
        row.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapsToggleAndPersistSelectionAndLongPressDeletesOnYesOnly() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        pick(1);
        pick(2);
        // A tap on the row toggles Ann's selection off, both in the checkbox and in the stored
        // list.
        row(0).performClick();
        assertFalse(((CheckBox) row(0).findViewById(R.id.cbPeopleContactSelected)).isChecked());
        assertFalse(saved().get(0).isPeopleContactSelected());
        // Clicking Bob's checkbox directly also toggles his stored selection off.
        row(1).findViewById(R.id.cbPeopleContactSelected).performClick();
        assertFalse(saved().get(1).isPeopleContactSelected());
        row(0).performClick();
        assertTrue(saved().get(0).isPeopleContactSelected());

        pressAndHold(row(1));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this entry?", shadowOf(ask).getTitle().toString());
        assertEquals("Bob", shadowOf(ask).getMessage().toString());
        // Choosing No keeps both contacts. The next assertion checks that the release after the
        // long press did not also count as a tap and toggle Bob.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(2, saved().size());
        assertFalse("the press that opened the dialog is no tap", saved().get(1).isPeopleContactSelected());
        row(1).performLongClick();
        // Choosing Yes deletes Bob, and idle runs the toast and the list update.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Bob deleted successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved().size());
        assertEquals(1, list().getChildCount());

        row(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(saved().isEmpty());
        // Deleting the last contact hides the list and shows the default message again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtPeopleDefaultMessage).getVisibility());
        assertEquals(View.GONE, list().getVisibility());
    }

    @Test
    public void swipeRefreshRereadsNumbersAndDropsContactsWithoutAny() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        pick(1);
        pick(2);
        // The phone table is rebuilt: Ann now has only mobile 777 and no photo, and Bob has no
        // numbers left.
        ContactsProvider.phones.clear();
        contact(1, "Ann", null, Phone.TYPE_MOBILE, "777");

        SwipeRefreshLayout swipe = main.findViewById(R.id.peopleContactsSwipeRefresh);
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Moves in 50-pixel steps from y=10 down to 800 drag far enough to start a refresh.
        for (int y = 50; y <= 800; y += 50) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 800, 0));
        assertTrue(swipe.isRefreshing());
        // Legacy graphics draw no frames, so the spinner's end-of-animation hook, through which the
        // layout calls its refresh listener, is called here as the last frame would.
        View spinner = swipe.getChildAt(0) == list() ? swipe.getChildAt(1) : swipe.getChildAt(0);
        // onAnimationEnd is protected on View, so it is called through reflection.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(spinner);
        idle();

        assertFalse(swipe.isRefreshing());
        // After the refresh, Bob, who has no numbers, is dropped, and Ann's row shows her new
        // number and the default image.
        assertEquals(1, saved().size());
        assertEquals(1, list().getChildCount());
        assertEquals("Mobile:777 ", text(row(0), R.id.txtPeopleContactDetails));
        assertEquals(R.mipmap.ic_sigi_smart_contact_picture_circle,
                shadowOf(((ImageView) row(0).findViewById(R.id.imgContactPhoto)).getDrawable()).getCreatedFromResId());
    }
}
