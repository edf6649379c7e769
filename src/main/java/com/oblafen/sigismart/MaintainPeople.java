/*
 * Keeps a list of phone-book contacts chosen by the user, each with its phone numbers and a
 * selected flag. The list is saved through DataManager's shared preferences and shown in a
 * swipe-to-refresh list. Every change goes through maintainPeopleContactsArrayList: it reads the
 * stored list, adds, updates, deletes or re-reads numbers, saves, and, when the list changed,
 * rebuilds the adapter and queues a photo pass. The fragment's views, adapter, activity context
 * and instance live in static fields that onCreateView fills and onDestroy clears, so the other
 * methods rely on onCreateView having run first. Phone numbers come from the contacts provider
 * through ExtractPeopleContactPhoneDetails, and LoadContactPhotoAsyncTask loads row photos after
 * layout or when a row view is reused.
 */
package com.oblafen.sigismart;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * onCreateView registers the fragment as its own swipe listener, so a pull on the list calls
 * onRefresh.
 */
public class MaintainPeople extends Fragment  implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * GetMaintainPeopleInstance hands out this single shared instance; onDestroy sets it back to
     * null so the next call builds a fresh fragment.
     */
    private static MaintainPeople maintainPeople = null;
    private static final String TAG = "MaintainPeople";

     /**
      * Inflated once in onCreateView and reused by later calls until onDestroy clears it.
      */
     private View rootView = null;

    /**
     * Set in onCreateView from SigiSmartContextManager. String lookups, contact queries, toasts
     * and dialogs throughout this class read it, so each of them needs onCreateView to have run
     * and onDestroy not yet.
     */
    public static MainActivity context = null;
    /**
     * Replaced by a new adapter each time maintainPeopleContactsArrayList rebuilds the list.
     */
    public static ArrayAdapter<PeopleContact> peopleContactsArrayAdapter = null;
    /**
     * Sent with the READ_CONTACTS request so the permission result can be matched to that request.
     */
    static final int CONTACTS_PERMISSION_REQUEST_CODE = 1;
    /**
     * Built only when a contact is added, with room for the stored contacts plus one slot for the
     * new one.
     */
    public static PeopleContact[] peopleContacts = null;
    /**
     * Set on each add attempt: true when the add would go past the maximum, false otherwise. Only
     * the add path reads it.
     */
    public static boolean maxNumberOfPeopleContactsExistsInd = false;

    /**
     * An add is refused when the count after adding would exceed this, so 100 stored contacts
     * block the next one while 99 allow it. The alert text writes the number out on its own and
     * does not read this constant.
     */
    public static final int MAX_NUMBER_OF_PEOPLE_CONTACTS_ALLOWED = 100;

    /**
     * Found in onCreateView; MaintainListViewVisibility switches these three views between the
     * list and the empty-list message.
     */
    public static SwipeRefreshLayout peopleContactsSwipeRefresh = null;
    public static ListView peopleContactList = null;
    public static TextView peopleDefaultMessage = null;

    /**
     * Returned by CheckUserContactsAccessPermission when checkSelfPermission gives neither granted
     * nor denied.
     */
    static final int DEFAULT_PERMISSION_ACCESS_CODE = 999;

    /**
     * Stored row for one chosen contact; whole lists of these are saved and read back through
     * DataManager.
     */
    public static class PeopleContact
    {
        /**
         * Contacts-provider contact id. Adds, updates and deletes all match rows on it, ignoring
         * case, and the photo loader parses it as a long.
         */
        private String  peopleContactId;
        private String  peopleContactName;
        private String  peopleContactMobile;
        private String  peopleContactHome;
        private String  peopleContactMain;
        private String  peopleContactWork;
        private String  peopleContactOther;
        /**
         * getPeopleContactDetails rebuilds this from the number fields on every read, so a value
         * passed to SetPeopleContactDetails lasts only until the next read.
         */
        private String  peopleContactDetails;
        /**
         * New contacts start selected; the row click and the row checkbox change the flag.
         */
        private boolean peopleContactSelected = true;
        private ByteArrayInputStream peopleContactPhoto = null;

        public void             SetPeopleContactName(String peopleContactName) {this.peopleContactName = peopleContactName;};
        public String           getPeopleContactName() {return this.peopleContactName;};

        public void             SetPeopleContactId(String peopleContactId) {this.peopleContactId = peopleContactId;};
        public String           getPeopleContactId() {return this.peopleContactId;};

        public void             SetPeopleContactDetails(String peopleContactDetails) {this.peopleContactDetails = peopleContactDetails;};
        /**
         * Calls BuildPeopleContactDetails before returning, so the result always reflects the
         * current number fields. An empty string means no number of a listed type is set.
         */
        public String           getPeopleContactDetails() {this.BuildPeopleContactDetails();return this.peopleContactDetails;};

        public void             SetPeopleContactMobile(String peopleContactMobile) {this.peopleContactMobile = peopleContactMobile;};
        public String           getPeopleContactMobile() {return this.peopleContactMobile;};

        public void             SetPeopleContactHome(String peopleContactHome) {this.peopleContactHome = peopleContactHome;};
        public String           getPeopleContactHome() {return this.peopleContactHome;};

        public void             SetPeopleContactWork(String peopleContactWork) {this.peopleContactWork = peopleContactWork;};
        public String           getPeopleContactWork() {return this.peopleContactWork;};

        public void             SetPeopleContactMain(String peopleContactMain) {this.peopleContactMain = peopleContactMain;};
        public String           getPeopleContactMain() {return this.peopleContactMain;};

        public void             SetPeopleContactOther(String peopleContactOther) {this.peopleContactOther = peopleContactOther;};
        public String           getPeopleContactOther() {return this.peopleContactOther;};

        public void             SetPeopleContactSelected(boolean peopleContactSelected) {this.peopleContactSelected = peopleContactSelected;};
        public boolean          isPeopleContactSelected() {return this.peopleContactSelected;};

        public void             SetPeopleContactPhoto(ByteArrayInputStream peopleContactPhoto) {this.peopleContactPhoto = peopleContactPhoto;};
        public InputStream      getPeopleContactPhoto() {return this.peopleContactPhoto;};

        @Override
        public String toString()
        {
            // Returns the name, which stays null until SetPeopleContactName runs.
            return this.peopleContactName;
        }

        /**
         * Used by the row click; the caller then copies the flag to the checkbox and saves the
         * list.
         */
        public void TogglePeopleContactSelected()
        {
            peopleContactSelected = !peopleContactSelected;
        }

        /**
         * Joins the non-empty numbers in the fixed order Main, Mobile, Home, Work, Other, each as
         * label, colon, number and a trailing space, with a pipe between entries. For example,
         * main 111 and work 333 give "Main:111 | Work:333 ". Main comes first and needs no
         * separator check; each later entry asks AppendPipeToContactNumber, which adds a pipe only
         * once text precedes it.
         */
        private void BuildPeopleContactDetails()
        {
            StringBuilder peopleContactDetailsBuilder = new StringBuilder();

            if(this.peopleContactMain != null && !this.peopleContactMain.isEmpty())
            {
                peopleContactDetailsBuilder.append("Main:" + this.peopleContactMain + " ");
            }

            if(this.peopleContactMobile != null && !this.peopleContactMobile.isEmpty())
            {
                MaintainPeople.AppendPipeToContactNumber(peopleContactDetailsBuilder);
                peopleContactDetailsBuilder.append("Mobile:" + this.peopleContactMobile + " ");
            }

            if(this.peopleContactHome != null && !this.peopleContactHome.isEmpty())
            {
                MaintainPeople.AppendPipeToContactNumber(peopleContactDetailsBuilder);
                peopleContactDetailsBuilder.append("Home:" + this.peopleContactHome + " ");
            }

            if(this.peopleContactWork != null && !this.peopleContactWork.isEmpty())
            {
                MaintainPeople.AppendPipeToContactNumber(peopleContactDetailsBuilder);
                peopleContactDetailsBuilder.append("Work:" + this.peopleContactWork + " ");
            }

            if(this.peopleContactOther != null && !this.peopleContactOther.isEmpty())
            {
                MaintainPeople.AppendPipeToContactNumber(peopleContactDetailsBuilder);
                peopleContactDetailsBuilder.append("Other:" + this.peopleContactOther + " ");
            }

            // Empty when no number is set; callers treat that as a contact with no usable phone.
            this.peopleContactDetails = peopleContactDetailsBuilder.toString();
        }

    }

    /**
     * Adds the "| " separator only when the builder already has text, so the first entry never
     * starts with one.
     */
    private static void AppendPipeToContactNumber(StringBuilder peopleContactDetailsBuilder)
    {
        if(peopleContactDetailsBuilder.length() > 0)
        {
            peopleContactDetailsBuilder.append("| ");
        }
    }

    /**
     * Holds a row's name, details, checkbox and photo views. getView stores it on a newly inflated
     * row under the view-holder tag key and reads it back when the row is reused, so findViewById
     * runs once per row view.
     */
    private static class PeopleContactViewHolder
    {
        private TextView peopleContactName;
        private TextView peopleContactDetails;
        private CheckBox peopleContactSelected;
        private CircleImageView peopleContactPhoto;

        public PeopleContactViewHolder()
        {

        }

        public PeopleContactViewHolder(TextView txtPeopleContactName,TextView txtPeopleContactDetails,
                                       CheckBox cbPeopleContactSelected, CircleImageView contactPhotoImage)
        {
            this.peopleContactName = txtPeopleContactName;
            this.peopleContactSelected = cbPeopleContactSelected;
            this.peopleContactDetails = txtPeopleContactDetails;
            this.peopleContactPhoto = contactPhotoImage;

        }

        public void         setPeopleContactNameTextView(TextView txtPeopleName)         {this.peopleContactName = txtPeopleName;};
        public TextView     getPeopleContactNameTextView()                               {return this.peopleContactName;}

        public void         setPeopleContactDetailsTextView(TextView txtPeopleDetails)   {this.peopleContactDetails = txtPeopleDetails;}
        public TextView     getPeopleContactDetailsTextView()                           {return this.peopleContactDetails;}

        public void         setCheckBox(CheckBox cbPeopleContactSelected)                  {this.peopleContactSelected = cbPeopleContactSelected;}
        public CheckBox     getCheckBox()                                               {return this.peopleContactSelected;}

        public void         setImageView(CircleImageView imgContactPhoto)               {this.peopleContactPhoto = imgContactPhoto;}
        public CircleImageView     getImageView()                                 {return this.peopleContactPhoto;}
    }


    /**
     * Creates the shared instance on first use; after onDestroy a new one is built on the next
     * call.
     */
    public static MaintainPeople GetMaintainPeopleInstance()
    {
        if(maintainPeople == null)
        {
            maintainPeople = new MaintainPeople();
        }

        return maintainPeople;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        // The view and its data are built only on the first call per instance; later calls return
        // the same view without reloading contacts.
        if(rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragement_people, container, false);

            // The list, message and swipe views go into static fields that static
            // MaintainListViewVisibility and the photo task also use.
            peopleContactList = (ListView) rootView.findViewById(R.id.lvPeopleContacts);

            peopleDefaultMessage = (TextView) rootView.findViewById(R.id.txtPeopleDefaultMessage);

            peopleContactsSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.peopleContactsSwipeRefresh);
            // Adding Listener
            peopleContactsSwipeRefresh.setOnRefreshListener(this);

            SigiSmartContextManager sigiSmartContextManager = SigiSmartContextManager.getSigiSmartContextManagerInstance();

            // Takes the activity from SigiSmartContextManager when none is held or the held one
            // differs, so later string and provider calls go to the current activity.
            if (context == null || (context != null && context != sigiSmartContextManager.getMainActivityContext())) {
                context = sigiSmartContextManager.getMainActivityContext();
            }

            // All-null, all-false arguments only read the stored list: no branch changes or saves
            // it, and the rebuild step is skipped. An empty list comes back when nothing is
            // stored.
            ArrayList<PeopleContact> peopleContacts = this.maintainPeopleContactsArrayList(null, null, false, false, false);

            peopleContactsArrayAdapter = new PeopleContactArrayAdapter(context, peopleContacts);

            peopleContactList.setAdapter(peopleContactsArrayAdapter);

            // Starts the photo pass once the list first lays out, when row views exist. The
            // listener removes itself, so later layouts do not start it again.
            peopleContactList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    peopleContactList.removeOnLayoutChangeListener(this);

                    // With no argument the task's view is null, which loads photos for every row
                    // view attached at that moment.
                    new MaintainPeople.LoadContactPhotoAsyncTask().execute();
                }
            });

            peopleContactsArrayAdapter.notifyDataSetChanged();

            // Shows the empty-list message instead of the list when nothing is stored.
            MaintainListViewVisibility(peopleContacts.size());

            // Logs that the people tab loaded its contacts.
            FirebaseManager.LogSelectContentAnalyticsEvent(
                    context.getString(R.string.people_tab),
                    context.getString(R.string.people_contact_loaded),
                    context.getString(R.string.selected_value));
        }

        return rootView;
    }

    /**
     * Shows at most one warning snackbar, in this priority: no network, do-not-disturb on, low
     * memory while in the foreground, then a slow connection. When none of those holds and a
     * snackbar was shown earlier, it shows the success message for each cleared condition whose
     * flag is set, then clears the general flag. For example, after a no-internet message, the
     * next call with the network back shows the connection-available message and resets both
     * flags.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CommonUtility commonUtility = CommonUtility.getCommonUtilityInstance();

        if (!commonUtility.isNetworkConnectionAvailable()) {
            commonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_no_internet_connection_available_message),
                    getString(R.string.dashboard_snackbar_type_error));
            commonUtility.setSnackbarDisplayedInd(true);
            commonUtility.setNoInternetConnectionMessageDisplayedInd(true);
        } else if (commonUtility.isDoNotDisturbModeEnabled()) {
            commonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_do_not_disturb_mode_enabled_message) ,
                    getString(R.string.dashboard_snackbar_type_error));
            commonUtility.setSnackbarDisplayedInd(true);
            commonUtility.setDoNotDisturbEnabledMessageDisplayedInd(true);
        } else if (commonUtility.getDeviceOnLowMemoryMessageRequiredInd() && commonUtility.getSigiSmartForegroundInd()){
            commonUtility.setDeviceOnLowMemoryMessageRequiredInd(false);
            commonUtility.DisplaySnackbarMessage(rootView,getString(R.string.dashboard_low_memory_available_on_device_message) ,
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

    // Refresh
    @Override
    public void onRefresh()
    {
        // Re-reads every stored contact's numbers from the phone book and drops contacts left
        // without any. This runs synchronously on the UI thread, so the spinner is switched off as
        // soon as the call returns.
        peopleContactsSwipeRefresh.setRefreshing(true);
        this.maintainPeopleContactsArrayList(null, null,
                false, false, true);
        peopleContactsSwipeRefresh.setRefreshing(false);
    }

    /**
     * Clears all static state and the cached view so nothing here outlives the fragment; the next
     * GetMaintainPeopleInstance and onCreateView rebuild it from storage. Methods that read
     * context or the views find them null after this.
     */
    @Override
    public void onDestroy() {
        try
        {
            super.onDestroy();
            context = null;
            peopleContactList = null;
            peopleContactsSwipeRefresh = null;
            peopleDefaultMessage = null;
            peopleContacts = null;
            peopleContactsArrayAdapter = null;
            maintainPeople = null;
            rootView = null;
        }
        catch(Exception e)
        {
            FirebaseManager.LogCrashEvent(TAG,"Exception occurred in method onDestroy, stack trace : " +
                    e.toString(),e);

            Log.d(TAG,"Exception occurred in method onDestroy, stack trace : " +
                    e.toString());
        }

    }

    /**
     * Single entry point for reading and changing the stored list. bNewContact adds the contact at
     * the cursor's current row. Otherwise, a non-null peopleContact replaces, or with
     * bDeleteContact removes, the stored entry with the same id; failing that, bRefreshContacts
     * re-reads every entry's numbers. Each change that goes through is saved. It returns the list
     * as it stands, or null when the first read throws; exceptions are logged, not rethrown.
     */
    public ArrayList<PeopleContact> maintainPeopleContactsArrayList(PeopleContact peopleContact, Cursor peopleContactCursor,
                                                                    boolean bNewContact, boolean bDeleteContact,
                                                                    boolean bRefreshContacts)
    {
        ArrayList<PeopleContact> peopleContactsList = null;

        try
        {
            // Reads the whole stored list under the people data file key and class key; null is
            // treated below as an empty list.
            peopleContactsList = (ArrayList<PeopleContact>) DataManager.GetDataManagerInstance().getSharedPreferencesData(context.getString(R.string.people_data_file_key),
                    context.getString(R.string.people_class),new com.google.gson.reflect.TypeToken<PeopleContact>(){}.getType(), true);

            boolean bPeopleContactListUpdated = false;

            boolean bPeopleContactExists = false;

            int nNewPeopleContactCount = 0;

            // Size the list will have after the call. Nothing stored while adding gives 1; 4
            // stored while adding gives 5; 4 stored with no cursor and no add gives 4; any other
            // case gives 0. Only the add path reads it.
            if(peopleContactsList == null && peopleContactCursor != null && bNewContact)
            {
                nNewPeopleContactCount = 1;
            }
            else if(peopleContactsList != null && peopleContactCursor != null && bNewContact)
            {
                nNewPeopleContactCount = peopleContactsList.size() + 1;
            }
            else if(peopleContactsList != null && peopleContactCursor == null && !bNewContact)
            {
                nNewPeopleContactCount = peopleContactsList.size();
            }
            else
            {
                nNewPeopleContactCount = 0;
            }

            if(peopleContactsList == null)
            {
                peopleContactsList = new ArrayList<>();
            }


            if(bNewContact)
            {
                // With 100 stored the count is 101, so the add is refused with an alert and the
                // duplicate check is skipped.
                if(nNewPeopleContactCount > MAX_NUMBER_OF_PEOPLE_CONTACTS_ALLOWED)
                {
                    maxNumberOfPeopleContactsExistsInd = true;

                    showDialog(null, context.getResources().getString(R.string.default_alert_dialog_title),
                            "Cannot add new people contact, maximum 100 people contacts are allowed. Please remove some existing people contact to add a new one.",
                            context.getResources().getString(R.string.positive_button_ok), null, null);
                }
                else
                {
                    maxNumberOfPeopleContactsExistsInd = false;

                    // A contact whose id is already stored is reported and not added; the loop
                    // stops at the first match.
                    for (int appPeopleContactsCntr = 0; appPeopleContactsCntr <= peopleContactsList.size() - 1; appPeopleContactsCntr++) {
                        if (peopleContactsList.get(appPeopleContactsCntr).peopleContactId.equalsIgnoreCase(GetContactId(peopleContactCursor))) {
                            showDialog(null, context.getResources().getString(R.string.default_alert_dialog_title),
                                    "Selected contact " + GetContactName(peopleContactCursor) + " already exists in the list.",
                                    context.getResources().getString(R.string.positive_button_ok), null, null);

                            bPeopleContactExists = true;
                            break;
                        }
                    }
                }

                if(!bPeopleContactExists && !maxNumberOfPeopleContactsExistsInd)
                {
                    // One slot per stored contact plus one for the new contact.
                    peopleContacts = new PeopleContact[nNewPeopleContactCount];

                    int nExistingPeopleContactCount = peopleContactsList.size();

                    // toArray copies the stored objects into the leading slots and leaves the
                    // extra slot null for the loop below.
                    peopleContactsList.toArray(peopleContacts);

                    // only the slots after the existing contacts receive the new contact
                    for(int peopleContactsCntr = nExistingPeopleContactCount; peopleContactsCntr <= peopleContacts.length - 1; peopleContactsCntr++)
                    {
                        PeopleContact peopleContactRow = new PeopleContact();
                        peopleContactRow.SetPeopleContactId(GetContactId(peopleContactCursor));
                        peopleContactRow.SetPeopleContactName( GetContactName(peopleContactCursor));

                        // Fills the numbers from the phone book; a contact whose numbers are all
                        // of unlisted types ends with empty details.
                        peopleContactRow = ExtractPeopleContactPhoneDetails(peopleContactRow, GetContactId(peopleContactCursor));

                        // A contact with no listed number is not added: its slot stays null, the
                        // update flag stays false, and only an alert is shown.
                        if(peopleContactRow.getPeopleContactDetails() != null && !peopleContactRow.getPeopleContactDetails().isEmpty())
                        {
                            peopleContacts[peopleContactsCntr] = peopleContactRow;
                            bPeopleContactListUpdated = true;
                        }
                        else
                        {
                            try
                            {
                                showDialog(null, context.getResources().getString(R.string.default_alert_dialog_title),
                                        context.getResources().getString(R.string.no_people_contact_phone_number_available_alert_dialog_message),
                                        context.getResources().getString(R.string.positive_button_ok), null, null);
                            }
                            catch(Exception e)
                            {
                                FirebaseManager.LogCrashEvent(TAG,"Exception occured in method maintainPeopleContactsArrayList, stack trace : "
                                        + e.toString(),e);
                                Log.d(TAG,"Exception occured in method maintainPeopleContactsArrayList, stack trace : "
                                        + e.toString());
                            }

                        }

                    }

                    if(bPeopleContactListUpdated)
                    {
                        // The array holds the same objects as the list plus the new one. removeAll
                        // therefore empties the list, and addAll puts everything back with the new
                        // contact last: [A, B] with array [A, B, C] becomes [A, B, C].
                        peopleContactsList.removeAll(Arrays.asList(peopleContacts));
                        peopleContactsList.addAll(Arrays.asList(peopleContacts));

                        // The stored entry is cleared, then the whole list is written back under
                        // the same keys.
                        DataManager.GetDataManagerInstance().removeSharedPreferencesData(context.getString(R.string.people_data_file_key),
                                context.getString(R.string.people_class));

                        DataManager.GetDataManagerInstance().saveSharedPreferencesData(context.getString(R.string.people_data_file_key),
                                context.getString(R.string.people_class),
                                peopleContactsList);

                        // Names the added contact from the cursor's current row, so the cursor
                        // must still be open here.
                        DisplayToastMessage("Calls from " + GetContactName(peopleContactCursor)
                                + " will be put on silent mode automatically when enabled.");
                    }
                }

            }
            else
            {
                // Serves both selection changes and deletes; only the first entry with the same id
                // is touched.
                if(peopleContact != null)
                {
                    for(int peopleContactsCntr = 0; peopleContactsCntr <= peopleContactsList.size() - 1; peopleContactsCntr++)
                    {
                        if(peopleContactsList.get(peopleContactsCntr).peopleContactId.equalsIgnoreCase(peopleContact.peopleContactId))
                        {
                            //delete or modify record
                            if(bDeleteContact)
                            {
                                peopleContactsList.remove(peopleContactsCntr);
                            }
                            else
                            {
                                // Stores the passed object itself in the matching slot.
                                peopleContactsList.set(peopleContactsCntr,peopleContact);
                            }

                            break;
                        }
                    }

                    // Saved even when no id matched, which writes the list back unchanged. A plain
                    // update is not followed by an adapter rebuild, since only delete, refresh or
                    // an add set the rebuild condition.
                    DataManager.GetDataManagerInstance().saveSharedPreferencesData(context.getString(R.string.people_data_file_key),
                            context.getString(R.string.people_class),
                            peopleContactsList);
                }
                else if(bRefreshContacts)
                {
                    // handle peoplecontact object is null
                    for(int peopleContactsCntr = 0; peopleContactsCntr <= peopleContactsList.size() - 1; peopleContactsCntr++)
                    {
                        PeopleContact appSavedPeopleContactRow = peopleContactsList.get(peopleContactsCntr);

                        // Numbers are re-read into the same stored object, overwriting its old
                        // ones.
                        appSavedPeopleContactRow = ExtractPeopleContactPhoneDetails(appSavedPeopleContactRow, appSavedPeopleContactRow.peopleContactId);

                        if(appSavedPeopleContactRow.getPeopleContactDetails() != null && !appSavedPeopleContactRow.getPeopleContactDetails().isEmpty())
                        {
                            peopleContactsList.set(peopleContactsCntr,appSavedPeopleContactRow);
                        }
                        else
                        {
                            // Stepping the counter back makes the entry that moved into this slot
                            // the next one checked. With [A, B, C] and B left empty, B is removed
                            // at index 1, the counter returns to 0, and the loop checks C at index
                            // 1.
                            peopleContactsList.remove(peopleContactsCntr);
                            peopleContactsCntr--;
                        }
                    }

                    DataManager.GetDataManagerInstance().saveSharedPreferencesData(context.getString(R.string.people_data_file_key),
                            context.getString(R.string.people_class),
                            peopleContactsList);

                    bPeopleContactListUpdated = true;

                }

            }

            // Delete and refresh always rebuild the list, even when nothing matched or changed.
            if(bDeleteContact || bRefreshContacts)
            {
                bPeopleContactListUpdated = true;
            }

            // An add with no duplicate and within the maximum also rebuilds, even when the contact
            // had no number and the list is unchanged.
            if(bPeopleContactListUpdated || (bNewContact && !bPeopleContactExists && !maxNumberOfPeopleContactsExistsInd))
            {
                // The new adapter wraps the list object just saved, so the list view and storage
                // show the same entries.
                peopleContactsArrayAdapter = new PeopleContactArrayAdapter(context, peopleContactsList);

                peopleContactList.setAdapter(peopleContactsArrayAdapter);

                peopleContactList.invalidate();

                MaintainListViewVisibility(peopleContactsList.size());

                // After the next layout the rows exist, so the photo pass covers them; removing
                // the listener keeps later layouts from starting it again.
                peopleContactList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        peopleContactList.removeOnLayoutChangeListener(this);

                        new MaintainPeople.LoadContactPhotoAsyncTask().execute();
                    }
                });

                peopleContactsArrayAdapter.notifyDataSetChanged();

                // The cursor is closed only when this rebuild runs.
                if(peopleContactCursor != null)
                {
                    if(!peopleContactCursor.isClosed())
                    {
                        peopleContactCursor.close();
                    }
                }
            }
        }
        catch(Exception e)
        {
            FirebaseManager.LogCrashEvent(TAG,"Exception occured in method maintainPeopleContactsArrayList, stack trace : "
                    + e.toString(),e);
            Log.d(TAG,"Exception occured in method maintainPeopleContactsArrayList, stack trace : "
                    + e.toString());
        }

        return peopleContactsList;

    }

    /**
     * Short toast centred on the screen, shown with the shared context.
     */
    private void DisplayToastMessage(String sMessage)
    {
        Toast peopleDeleteToast = Toast.makeText(context, sMessage, Toast.LENGTH_SHORT);
        peopleDeleteToast.setGravity(Gravity.CENTER, 0, 0);
        peopleDeleteToast.show();
    }

    /**
     * An empty list hides both the swipe layout and the list and shows the default message
     * instead, so pull-to-refresh cannot be reached until a contact is added.
     */
    private static void MaintainListViewVisibility(int nPeopleContactsListSize)
    {
        if(nPeopleContactsListSize == 0)
        {
            peopleContactsSwipeRefresh.setVisibility(View.GONE);
            peopleContactList.setVisibility(View.GONE);

            peopleDefaultMessage.setVisibility(View.VISIBLE);
        }
        else
        {
            peopleContactsSwipeRefresh.setVisibility(View.VISIBLE);
            peopleContactList.setVisibility(View.VISIBLE);

            peopleDefaultMessage.setVisibility(View.GONE);
        }


    }
    /**
     * Maps checkSelfPermission for READ_CONTACTS to PERMISSION_GRANTED, PERMISSION_DENIED, or
     * DEFAULT_PERMISSION_ACCESS_CODE for any other value.
     */
    public int CheckUserContactsAccessPermission()
    {
        int appReadContactsPermission = android.support.v4.content.ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS);

        // Check if permission has been granted or not
        if(appReadContactsPermission == PackageManager.PERMISSION_GRANTED)
        {
            return PackageManager.PERMISSION_GRANTED;
        }
        else if(appReadContactsPermission == PackageManager.PERMISSION_DENIED)
        {
            return PackageManager.PERMISSION_DENIED;
        }
        // return default permission access code
        return DEFAULT_PERMISSION_ACCESS_CODE;
    }

    /**
     * Asks the activity held in context for READ_CONTACTS under CONTACTS_PERMISSION_REQUEST_CODE;
     * failures are logged and not rethrown.
     */
    public void RequestUserReadContactsAccessPermission()
    {
        try
        {
            android.support.v4.app.ActivityCompat.requestPermissions(context,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    CONTACTS_PERMISSION_REQUEST_CODE);
        }
        catch(Exception e)
        {
            FirebaseManager.LogCrashEvent(TAG,"Exception occured in method RequestUserReadContactsAccessPermission, stack trace : "
                    + e.toString(),e);

            Log.d(TAG,"Exception occured in method RequestUserReadContactsAccessPermission, stack trace : "
                    + e.toString());
        }
    }

    /**
     * Reads the cursor's current row, so the cursor must be positioned on a row that includes the
     * contact _ID column.
     */
    public static String GetContactId(Cursor peopleContactCursor)
    {
        return peopleContactCursor.getString(peopleContactCursor.getColumnIndex(ContactsContract.Contacts._ID));
    }

    /**
     * Same precondition as GetContactId, for the display-name column.
     */
    public static String GetContactName(Cursor peopleContactCursor)
    {
        return peopleContactCursor.getString(peopleContactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
    }

    /**
     * Fills the number fields of the passed object from the provider's phone rows whose contact id
     * matches, and returns that same object. For example, a home row 444 listed before a mobile
     * row 222 gives details "Mobile:222 | Home:444 ", because the details follow the fixed field
     * order, not the row order. Rows of a type not listed in the switch leave no trace.
     */
    public PeopleContact ExtractPeopleContactPhoneDetails(PeopleContact newPeopleContact, String contactId) {

        String contactNumber = null;
        // getting contacts ID
        String phoneContactID = contactId;

        CheckUserContactsAccessPermission();

        // Using the contact ID now we will get contact phone number
        Cursor cursorPhone = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[] { phoneContactID }, null );

        // The numbers are cleared first, so a refresh keeps only those the contact still has and
        // a contact with none left (or no cursor) ends with empty details.
        newPeopleContact.SetPeopleContactMobile(null);
        newPeopleContact.SetPeopleContactHome(null);
        newPeopleContact.SetPeopleContactWork(null);
        newPeopleContact.SetPeopleContactMain(null);
        newPeopleContact.SetPeopleContactOther(null);

        if(cursorPhone != null)
        {
            // Each row writes only the field for its type. A later row of the same type overwrites
            // an earlier one, and TYPE_WORK_MOBILE shares the work field with TYPE_WORK.
            while (cursorPhone.moveToNext()) {
                // Column indexes are looked up by name on each row.
                int phoneType = cursorPhone.getInt(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                contactNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                switch (phoneType) {

                    case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                        newPeopleContact.SetPeopleContactMain(contactNumber);
                        break;

                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                        newPeopleContact.SetPeopleContactHome(contactNumber);
                        break;

                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        newPeopleContact.SetPeopleContactMobile(contactNumber);
                        break;

                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                        newPeopleContact.SetPeopleContactWork(contactNumber);
                        break;

                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                        newPeopleContact.SetPeopleContactWork(contactNumber);
                        break;

                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                        newPeopleContact.SetPeopleContactOther(contactNumber);
                        break;

                    default:
                        break;
                }
            }

            cursorPhone.close();
        }

        return newPeopleContact;
    }

    /**
     * Does no work off the UI thread: doInBackground hands its view argument straight to
     * publishProgress, and the photo queries and decoding run in onProgressUpdate on the UI
     * thread. Called with no argument it covers every attached row view; called with one row view
     * it covers just that row.
     */
    class LoadContactPhotoAsyncTask extends AsyncTask<View, View, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(View... params)
        {
            // With no arguments the array is empty, so null is passed on and marks the all-rows
            // case.
            View contactView = params.length > 0 ? params[0] : null;

            publishProgress(contactView);

            return null;
        }

        @Override
        protected void onProgressUpdate(View... peopleContactView)
        {
            // publishProgress was given exactly one value, so index 0 always exists, even when it
            // holds null.
            View peopleContactsList = peopleContactView[0];

            try
            {
                if (peopleContactsList == null)
                {
                    /*to perform refresh for all rows*/
                    for (int contactCntr = 0; contactCntr < peopleContactList.getChildCount(); contactCntr++)
                    {
                        // getChildCount counts only the row views currently attached to the list,
                        // not every item in the adapter. Because the catch sits outside the loop,
                        // an exception on one row ends the loop for the rows after it.
                        SetContactPhoto(peopleContactList.getChildAt(contactCntr));
                    }
                }
                else
                {
                    SetContactPhoto(peopleContactsList);
                }
            }
            catch(Exception e)
            {
                FirebaseManager.LogCrashEvent(TAG,"Exception occured in method onProgressUpdate, stack trace : "
                        + e.toString(),e);
                Log.d(TAG,"Exception occured in method onProgressUpdate, stack trace : "
                        + e.toString());
            }
        }

        /**
         * Relies on the row layout: a LinearLayout whose first child is a RelativeLayout whose
         * first child is the photo view. The contact comes from the tag getView sets under the
         * view tag key.
         */
        private void SetContactPhoto(View peopleContactView)
        {
            LinearLayout peopleContactViewLayout = (LinearLayout)peopleContactView;
            RelativeLayout peopleContactRelativeLayout = (RelativeLayout)peopleContactViewLayout.getChildAt(0);
            CircleImageView peopleContactImage = (CircleImageView)peopleContactRelativeLayout.getChildAt(0);

            PeopleContact peopleContacts = (PeopleContact) peopleContactView.getTag(R.string.people_contact_view_tag_key);

            // The stored id is parsed as a long; a non-numeric id throws here and is caught in
            // onProgressUpdate.
            ByteArrayInputStream contactPhoto = getContactPhoto(Long.parseLong(peopleContacts.getPeopleContactId()));

            Bitmap contactPhotoBitmap = null;

            if (contactPhoto != null)
            {
                // decodeStream returns null when the bytes are not an image, which falls through
                // to the default picture below.
                contactPhotoBitmap = BitmapFactory.decodeStream(contactPhoto);
            }

            if (contactPhotoBitmap != null)
            {
                peopleContactImage.setImageBitmap(contactPhotoBitmap);
            }
            else
            {
                // A contact without a photo gets the default picture, so a reused row does not
                // keep the previous contact's image.
                peopleContactImage.setImageResource(R.mipmap.ic_sigi_smart_contact_picture_circle);
            }

            if(peopleContactImage != null)
            {
                peopleContactImage.postInvalidate();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Returns the contact's stored photo bytes as a stream, or null when there is no cursor, no
     * photo row, a null blob or an exception.
     */
    public ByteArrayInputStream getContactPhoto(long contactId)
    {
        Cursor cursor = null;

        try
        {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

            // Builds the contact's photo sub-directory URI under the contacts content URI.
            Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

            cursor = context.getContentResolver().query(photoUri,
                    new String[] {ContactsContract.Contacts.Photo.PHOTO,ContactsContract.Contacts.Photo.PHOTO_THUMBNAIL_URI}, null, null, null);

            if (cursor == null)
            {
                return null;
            }

            if (cursor.moveToFirst())
            {
                // Column 0 is PHOTO, the first name in the projection; the thumbnail URI column is
                // not read.
                byte[] data = cursor.getBlob(0);
                if (data != null)
                {
                    return new ByteArrayInputStream(data);
                }
            }
        }
        catch (Exception e)
        {
            FirebaseManager.LogCrashEvent(TAG,"Exception occured in method getContactPhoto, stack trace : "
                    + e.toString(),e);

            Log.d(TAG,"Exception occured in method getContactPhoto, stack trace : "
                    + e.toString());
        }
        finally
        {
            // Runs on every exit, including the early returns, so the cursor is closed whether a
            // stream, null or an exception results.
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Binds PeopleContact items to people_row views. Each row keeps its contact in two tags: the
     * keyed view tag, read by the click handlers and the photo loader, and the checkbox's plain
     * tag. Both are reset on every bind.
     */
    private class PeopleContactArrayAdapter extends ArrayAdapter<PeopleContact>
    {
        private LayoutInflater peopleContactLayoutInflater;

        public PeopleContactArrayAdapter(Context context, List<PeopleContact> objects)
        {
            super(context, R.layout.people_row, R.id.txtPeopleContactName, objects);
            this.peopleContactLayoutInflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position,View view, ViewGroup parent)
        {
            final PeopleContact peopleContact = getItem(position);
            CheckBox cbPeopleContactSelected;
            TextView txtPeopleContactName;
            TextView txtPeopleContactDetails;

            // Listeners and the holder are attached only when a row view is first inflated. The
            // handlers read the contact from the tags at click time, so they stay correct after
            // the view is reused for another item.
            if(view == null)
            {
                view = peopleContactLayoutInflater.inflate(R.layout.people_row, parent, false);

                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view)
                    {
                        // Child indexes follow the row layout: child 0 of the root is a
                        // RelativeLayout, and its child 3 is the checkbox.
                        LinearLayout contactLayout = (LinearLayout)view;
                        RelativeLayout relativeLayout = (RelativeLayout)contactLayout.getChildAt(0);
                        TextView textView = (TextView)relativeLayout.getChildAt(1);
                        CheckBox checkBox = (CheckBox)relativeLayout.getChildAt(3);

                        PeopleContact selectedPeopleContact = (PeopleContact)view.getTag(R.string.people_contact_view_tag_key);

                        // Toggles the model first and then sets the checkbox from it, so the two
                        // cannot disagree.
                        selectedPeopleContact.TogglePeopleContactSelected();

                        checkBox.setChecked(selectedPeopleContact.isPeopleContactSelected());

                        FirebaseManager.LogSelectContentAnalyticsEvent(
                                context.getString(R.string.people_tab),
                                context.getString(R.string.people_contact_selected),
                                (selectedPeopleContact.isPeopleContactSelected() ?
                                        context.getString(R.string.selected_value) :
                                        context.getString(R.string.unselected_value)));

                        // Saves the toggled flag by replacing the stored entry with the same id;
                        // no adapter rebuild follows.
                        ArrayList<PeopleContact> peopleContacts = maintainPeopleContactsArrayList(selectedPeopleContact, null, false, false, false);
                    }

                });

                // Opens a confirmation dialog; the delete happens only in the dialog's positive
                // button.
                view.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View view)
                    {
                        LinearLayout contactLayout = (LinearLayout)view;
                        RelativeLayout relativeLayout = (RelativeLayout)contactLayout.getChildAt(0);
                        // Passed to showDialog so the Cancel button can reset this text view's
                        // background to transparent.
                        TextView txtDelContactRow = (TextView)relativeLayout.getChildAt(1);

                        PeopleContact selectedPeopleContact = (PeopleContact)view.getTag(R.string.people_contact_view_tag_key);

                        // Asks for confirmation before deleting the contact
                        try
                        {
                            showDialog(selectedPeopleContact, getContext().getResources().getString(R.string.delete_alert_dialog_title),
                                    selectedPeopleContact.peopleContactName,
                                    getContext().getResources().getString(R.string.positive_button_yes),
                                    getContext().getResources().getString(R.string.negative_button_cancel),
                                    txtDelContactRow);
                        }
                        catch (Exception e)
                        {
                            FirebaseManager.LogCrashEvent(TAG,"Exception occured in method getView, stack trace : "
                                    + e.toString(),e);

                            Log.d(TAG,"Exception occured in method getView, stack trace : "
                                    + e.toString());

                        }

                        // Returning true consumes the long press, so a row click does not also
                        // fire.
                        return true;

                    }
                });

                cbPeopleContactSelected = (CheckBox)view.findViewById(R.id.cbPeopleContactSelected);

                txtPeopleContactName = (TextView)view.findViewById(R.id.txtPeopleContactName);

                txtPeopleContactDetails = (TextView)view.findViewById(R.id.txtPeopleContactDetails);

                CircleImageView contactPhotoImage = (CircleImageView)view.findViewById(R.id.imgContactPhoto);

                PeopleContactViewHolder peopleContactViewHolder = new PeopleContactViewHolder(txtPeopleContactName,
                        txtPeopleContactDetails, cbPeopleContactSelected, contactPhotoImage);

                // Kept under its own key because the keyed contact tag set below holds the item.
                view.setTag(R.string.people_contact_view_holder_tag_key, peopleContactViewHolder);

                // The checkbox has already changed its checked state by the time onClick runs, so
                // the model copies isChecked rather than toggling.
                cbPeopleContactSelected.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view)
                    {
                        CheckBox peopleContactCheckBox = (CheckBox)view;
                        // The plain tag on the checkbox holds the contact and is set further down
                        // in getView on every bind.
                        PeopleContact selectedPeopleContact = (PeopleContact) peopleContactCheckBox.getTag();

                        selectedPeopleContact.SetPeopleContactSelected(peopleContactCheckBox.isChecked());

                        FirebaseManager.LogSelectContentAnalyticsEvent(
                                context.getString(R.string.people_tab),
                                context.getString(R.string.people_contact_selected),
                                (selectedPeopleContact.isPeopleContactSelected() ?
                                        context.getString(R.string.selected_value) :
                                        context.getString(R.string.unselected_value)));

                        // Saves the new flag the same way as the row click.
                        ArrayList<PeopleContact> peopleContacts = maintainPeopleContactsArrayList(selectedPeopleContact, null, false, false, false);
                    }

                });

            }
            else
            {
                // A reused row still carries the holder stored when it was inflated.
                PeopleContactViewHolder peopleContactViewHolder = (PeopleContactViewHolder) view.getTag(R.string.people_contact_view_holder_tag_key);

                cbPeopleContactSelected = peopleContactViewHolder.getCheckBox();
                txtPeopleContactName = peopleContactViewHolder.getPeopleContactNameTextView();
                txtPeopleContactDetails = peopleContactViewHolder.getPeopleContactDetailsTextView();
                CircleImageView imgContactCircularPhoto = peopleContactViewHolder.getImageView();

                // The photo task only posts back to the UI thread, and this getView call is
                // already on that thread, so the photo is set after getView returns. By then the
                // setTag below has tagged this recycled row with its new contact, so the photo
                // matches the row's current contact and not the one it showed before.
                new MaintainPeople.LoadContactPhotoAsyncTask().execute(view);

            }

            // Both tags and every field are set on each call, so a reused row shows the new item's
            // state rather than the old one.
            cbPeopleContactSelected.setTag(peopleContact);
            view.setTag(R.string.people_contact_view_tag_key, peopleContact);
            cbPeopleContactSelected.setChecked(peopleContact.isPeopleContactSelected());
            txtPeopleContactName.setText(peopleContact.getPeopleContactName());
            // getPeopleContactDetails rebuilds the text from the number fields on this call.
            txtPeopleContactDetails.setText(peopleContact.getPeopleContactDetails());
            return view;
        }
    }

    /**
     * One builder serves plain alerts and the delete confirmation. A non-null contact makes the
     * positive button delete that contact; a null one makes the button only dismiss. Because the
     * dialog is not cancelable, a button must be pressed to close it, and a null label leaves its
     * button out.
     */
    public void showDialog(PeopleContact selectedPeopleContact, String sDialogTitle,
                            String sMessage, String sPositiveButtonLabel,
                            String sNegativeButtonLabel, TextView peopleContactTextView)
    {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            alertDialogBuilder.setTitle(sDialogTitle);

            alertDialogBuilder
                    .setMessage(sMessage)
                    .setCancelable(false);

            if(sPositiveButtonLabel != null)
            {
                alertDialogBuilder.setPositiveButton(sPositiveButtonLabel,new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,int id)
                    {
                        if(selectedPeopleContact != null)
                        {

                            FirebaseManager.LogSelectContentAnalyticsEvent(
                                    context.getString(R.string.people_tab),
                                    context.getString(R.string.people_contact_deleted),
                                    context.getString(R.string.selected_value));

                            // Deletes the entry with this contact's id, saves, and rebuilds the
                            // list, which shows the empty message if this was the last contact.
                            ArrayList<PeopleContact> peopleContacts = maintainPeopleContactsArrayList(selectedPeopleContact, null, false, true, false);

                            // Takes the name from the object passed in, which is still held after
                            // its removal from the list.
                            DisplayToastMessage(selectedPeopleContact.getPeopleContactName() + " deleted successfully");
                        }

                        dialog.dismiss();

                    }
                });

            }

            // Only the delete confirmation passes a negative label; plain alerts show just the OK
            // button.
            if(sNegativeButtonLabel != null)
            {
                alertDialogBuilder.setNegativeButton(sNegativeButtonLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        if(peopleContactTextView != null)
                        {
                            // Restores the row text's background when the delete is cancelled.
                            peopleContactTextView.setBackgroundColor(Color.TRANSPARENT);
                        }

                        dialog.dismiss();

                    }
                });
            }

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();

  }

}
