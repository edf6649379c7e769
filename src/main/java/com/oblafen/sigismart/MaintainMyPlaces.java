/*
 * Shows the user's saved places in a list fragment, stores them in shared preferences, and lets
 * the user add, select, unselect and delete them. All state is static: the activity context, the
 * list view, its adapter and the empty-list message are shared. This lets the static
 * maintainMyPlacesArrayList be called from the adapter's listeners and from dialogs as well as
 * from the fragment itself. Every change goes through that method, which reloads the stored list,
 * applies one add, replace or delete, and writes the list back. After an add or delete it also
 * rebuilds the adapter. The static context must be set before onCreateView runs, and onDestroy
 * clears every static reference.
 */
package com.oblafen.sigismart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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

import com.google.android.gms.location.places.Place;
import com.google.gson.reflect.TypeToken;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MaintainMyPlaces extends Fragment {

    /**
     * Upper bound on stored places, checked on every add; with 100 stored, an add gives a total of
     * 101 and is refused.
     */
    public final static int MAX_NUMBER_OF_MY_PLACES_ALLOWED = 100;
    private static final String TAG = "MaintainMyPlaces";
    /**
     * Scratch array built by the last successful add, sized to the new total; it is cleared in
     * onDestroy.
     */
    public static MyPlace[] myAllPlaces;
    /**
     * Read by every method here, including the dialog and toast builders, so it must be non-null
     * before the fragment creates its view or any static method is called.
     */
    public static MainActivity context;
    /**
     * Set on each add attempt: true when the add would exceed the limit, false otherwise; it
     * decides whether the add goes ahead and whether the list is redrawn.
     */
    public static boolean maxNumberOfMyPlacesExistsInd = false;
    public static ListView myPlacesList;
    public static ArrayAdapter<MyPlace> placeArrayAdapter;
    public static TextView myPlacesDefaultMessage;
    /**
     * Cached so the layout is inflated and the stored list loaded only once per fragment instance;
     * onDestroy resets it.
     */
    private View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // When Android asks for the view again on the same instance, the cached view is returned
        // as is, without reloading the places or logging analytics again.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragement_myplaces, container, false);
            myPlacesList = (ListView) rootView.findViewById(R.id.lvMyPlaces);
            myPlacesDefaultMessage = (TextView) rootView.findViewById(R.id.txtMyPlacesDefaultMessage);
            // All-null and false arguments make maintainMyPlacesArrayList only load and return the
            // stored list, without saving or touching the adapter.
            ArrayList<MyPlace> places = maintainMyPlacesArrayList(null, null, false,false);

            placeArrayAdapter = new MyPlaceArrayAdapter(context, places);
            myPlacesList.setAdapter(placeArrayAdapter);
            // Hides the list and shows the default message when nothing is stored, or the reverse.
            MaintainListViewVisibility(places.size());

            //Tracking My Places tab loading calls
            FirebaseManager.LogSelectContentAnalyticsEvent(context.getString(R.string.my_places_tab), context.getString(R.string.my_places_loaded), context.getString(R.string.selected_value));

        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CommonUtility innerCommonUtility = CommonUtility.getCommonUtilityInstance();

        if (innerCommonUtility.isNetworkConnectionAvailable() == false)
        {
            innerCommonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_no_internet_connection_available_message), getString(R.string.dashboard_snackbar_type_error));
            innerCommonUtility.setSnackbarDisplayedInd(true);
            innerCommonUtility.setNoInternetConnectionMessageDisplayedInd(true);
        }
        else if (innerCommonUtility.isDoNotDisturbModeEnabled() == true)
        {
            innerCommonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_do_not_disturb_mode_enabled_message), getString(R.string.dashboard_snackbar_type_error));
            innerCommonUtility.setSnackbarDisplayedInd(true);
            innerCommonUtility.setDoNotDisturbEnabledMessageDisplayedInd(true);
        }
        else if (innerCommonUtility.getDeviceOnLowMemoryMessageRequiredInd() && innerCommonUtility.getSigiSmartForegroundInd())
        {
            innerCommonUtility.setDeviceOnLowMemoryMessageRequiredInd(false);

            innerCommonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_low_memory_available_on_device_message), getString(R.string.dashboard_snackbar_type_error));
        }
        else if (innerCommonUtility.isNetworkConnectionAvailable() && innerCommonUtility.isSlowInternetConnectionAvailable()) {
            innerCommonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_slow_internet_connection_message), getString(R.string.dashboard_snackbar_type_error));
            innerCommonUtility.setSnackbarDisplayedInd(true);
        }
        else if (innerCommonUtility.getSnackbarDisplayInd())
        {
            if (innerCommonUtility.getNoInternetConnectionMessageDisplayedInd())
            {
                // Snackbar message should only be displayed if needed
                innerCommonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_internet_connection_available_message), getString(R.string.dashboard_snackbar_type_success));
                innerCommonUtility.setNoInternetConnectionMessageDisplayedInd(false);
            }

            if (innerCommonUtility.getDoNotDisturbEnabledMessageDisplayedInd())
            {
                // Snackbar message should only be displayed if needed
                innerCommonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_do_not_disturb_mode_disabled_message), getString(R.string.dashboard_snackbar_type_success));
                innerCommonUtility.setDoNotDisturbEnabledMessageDisplayedInd(false);
            }

            // Clearing this after the recovery messages means they are not repeated on the next
            // activity creation.
            innerCommonUtility.setSnackbarDisplayedInd(false);
        }
    }

    @Override
    public void onDestroy() {
        try
        {
            super.onDestroy();

            // The static references outlive the fragment, so they are nulled to stop them holding
            // the destroyed fragment's views and context; any exception is logged and swallowed.
            context = null;
            myPlacesList = null;
            myPlacesDefaultMessage = null;
            myAllPlaces = null;
            placeArrayAdapter = null;
            rootView = null;
        }
        catch (Exception exception)
        {
            FirebaseManager.LogCrashEvent(TAG, "Exception occurred in method onDestroy, stack trace : " + exception.toString(), exception);
            Log.d(TAG, "Exception occurred in method onDestroy, stack trace : " + exception.toString());
        }
    }

    /**
     * Single entry point for reading and changing the stored places. With addPlace true it appends
     * newPlace unless that id is already stored or the limit would be exceeded. Otherwise, with
     * placeToBeUpdated set, it deletes or replaces the entry with the same id. With no place and
     * addPlace false it only loads. It returns the list as it stands; this is null if loading
     * failed with an exception, since exceptions are logged and not rethrown.
     */
    public static ArrayList<MyPlace> maintainMyPlacesArrayList (MyPlace placeToBeUpdated, Place newPlace, boolean addPlace, boolean deletePlace) {

        ArrayList<MyPlace> places = null;
        try
        {
            // A null result means nothing is stored yet; otherwise the object is cast to a list of
            // MyPlace.
            Object placesObject = DataManager.GetDataManagerInstance().getSharedPreferencesData(context.getString(R.string.myplaces_data_file_key), context.getString(R.string.myplaces_class), new TypeToken<MyPlace>(){}.getType(), true);

            int totalPlaces = 0;
            boolean duplicatePlaceFound = false;

            if (placesObject != null)
                places = (ArrayList<MyPlace>) placesObject;

            // Total after the operation: for example, 3 stored places plus a new one gives 4. A
            // pure load gives the current size. Any case not matched, such as a delete call,
            // leaves it at 0, which is only used by the add path.
            if (places == null && newPlace != null && addPlace == true)
                totalPlaces = 1;
            else if (places != null && newPlace != null && addPlace == true)
                totalPlaces = places.size() + 1;
            else if (places != null && newPlace == null && addPlace == false)
                totalPlaces = places.size();

            // An empty list stands in for nothing stored, so the add loop and the update loop
            // below need no null checks.
            if (places == null)
                places = new ArrayList<MyPlace>();

            if (addPlace)
            {
                if (totalPlaces <= MAX_NUMBER_OF_MY_PLACES_ALLOWED)
                {
                    maxNumberOfMyPlacesExistsInd = false;

                    // Ids are compared ignoring case; the first match shows an informational
                    // dialog and stops the add.
                    for (int i = 0; i <= places.size() - 1; i++) {
                        if (places.get(i).getPlaceId().equalsIgnoreCase(newPlace.getId()))
                        {
                            showDialog(null, context.getResources().getString(R.string.default_alert_dialog_title),  "Selected place " + newPlace.getName() + " already exists in the list.", context.getResources().getString(R.string.positive_button_ok), null, null);
                            duplicatePlaceFound = true;
                            break;
                        }
                    }
                }
                else
                {
                    maxNumberOfMyPlacesExistsInd = true;
                    showDialog(null, context.getResources().getString(R.string.default_alert_dialog_title), "Cannot add new place, maximum 100 places are allowed. Please remove some existing place to add a new one.", context.getResources().getString(R.string.positive_button_ok), null, null);
                }

                // The array is sized to the new total, so after the existing places are copied in
                // there is exactly one empty slot at the end for the new place.
                if (duplicatePlaceFound == false && maxNumberOfMyPlacesExistsInd == false) {
                    myAllPlaces = new MyPlace[totalPlaces];

                    int existingArrayIndex = places.size();
                    places.toArray(myAllPlaces);
                    // MyPlace does not override equals, so removeAll matches by reference; every
                    // element of the array is the same object as one in the list, so the list is
                    // emptied before being refilled from the array in order.
                    places.removeAll(Arrays.asList(myAllPlaces));

                    // Runs from the old size to the last index; with totalPlaces equal to size
                    // plus one, this is a single pass that fills the last slot.
                    for (int i = existingArrayIndex; i <= myAllPlaces.length - 1; i++) {
                        // The constructor takes longitude before latitude, and the arguments are
                        // passed in that order.
                        myAllPlaces[i] = new MyPlace(newPlace.getName().toString(), newPlace.getId().toString(), newPlace.getAddress().toString(), newPlace.getLatLng().longitude, newPlace.getLatLng().latitude);
                    }

                    places.addAll(Arrays.asList(myAllPlaces));

                    // The stored entry is removed before the whole list is written back under the
                    // same file key and class key.
                    DataManager.GetDataManagerInstance().removeSharedPreferencesData(context.getString(R.string.myplaces_data_file_key), context.getString(R.string.myplaces_class));
                    DataManager.GetDataManagerInstance().saveSharedPreferencesData(context.getString(R.string.myplaces_data_file_key), context.getString(R.string.myplaces_class), places);
                    DisplayToastMessage(newPlace.getName().toString() + " added successfully");
                }
            }
            else if (placeToBeUpdated != null)
            {
                // Matches by id, ignoring case, and handles only the first match; if no entry
                // matches, the unchanged list is still saved.
                for (int i = 0; i <= places.size() - 1 ; i++) {
                    if (places.get(i).getPlaceId().equalsIgnoreCase(placeToBeUpdated.getPlaceId()))
                    {
                        // Removing at i is safe here because the loop breaks right after, so the
                        // shifted indexes are never read.
                        if (deletePlace)
                            places.remove(i);
                        else
                            places.set(i, placeToBeUpdated);

                        break;
                    }
                }

                DataManager.GetDataManagerInstance().saveSharedPreferencesData(context.getString(R.string.myplaces_data_file_key), context.getString(R.string.myplaces_class), places);
            }

            // The adapter is rebuilt only after a delete or a successful add. A plain selection
            // change saves the data without redrawing, because the tapped row already shows the
            // new checkbox state.
            if (deletePlace || (addPlace && !duplicatePlaceFound && !maxNumberOfMyPlacesExistsInd)) {
                placeArrayAdapter = new MyPlaceArrayAdapter(context, places);
                myPlacesList.setAdapter(placeArrayAdapter);
                MaintainListViewVisibility(places.size());
            }

        }
        catch (Exception exception)
        {
            FirebaseManager.LogCrashEvent(TAG, "Exception occured in method maintainMyPlacesArrayList, stack trace : " + exception.toString(), exception);
            Log.d(TAG, "Exception occured in method maintainMyPlacesArrayList, stack trace : " + exception.toString());
        }

        return places;
    }

    /**
     * Keeps exactly one of the list and the default message visible; a size of 0 shows the
     * message.
     */
    private static void MaintainListViewVisibility(int listSize)
    {
        if (listSize == 0) {
            myPlacesList.setVisibility(View.GONE);
            myPlacesDefaultMessage.setVisibility(View.VISIBLE);
        }
        else {
            myPlacesList.setVisibility(View.VISIBLE);
            myPlacesDefaultMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a modal dialog that the user cannot cancel, so it closes only through its buttons. A
     * null button text leaves that button out. A non-null selectedPlace turns the positive button
     * into a delete of that place. A null selectedPlace makes it a plain acknowledgement, as used
     * for the duplicate and limit messages.
     */
    public static void showDialog(final MyPlace selectedPlace, String title, String message, String positiveButtonText, String negativeButtonText, final TextView placeNameTextView)
    {
        AlertDialog.Builder placeDialog = new AlertDialog.Builder(context);
        placeDialog.setTitle(title);
        placeDialog.setMessage(message);
        placeDialog.setCancelable(false);

        if (positiveButtonText != null) {
            placeDialog.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the delete confirmation passes a place; the delete goes through
                    // maintainMyPlacesArrayList, which also rebuilds the adapter and visibility.
                    if (selectedPlace != null) {

                        //Tracking the my place deleted event
                        FirebaseManager.LogSelectContentAnalyticsEvent(context.getString(R.string.my_places_tab), context.getString(R.string.my_place_deleted), context.getString(R.string.selected_value));

                        maintainMyPlacesArrayList(selectedPlace, null, false, true);
                        DisplayToastMessage(selectedPlace.getPlace() + " deleted successfully");
                    }

                    dialog.dismiss();
                }
            });
        }

        if (negativeButtonText != null) {
            placeDialog.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clears any background colour set on the row's name view while the delete
                    // dialog was shown; no colour is set in this class.
                    if (placeNameTextView != null)
                        placeNameTextView.setBackgroundColor(Color.TRANSPARENT);

                    dialog.dismiss();
                }
            });
        }

        AlertDialog alertPlaceDialog = placeDialog.create();
        alertPlaceDialog.show();
    }

    private static void DisplayToastMessage(String message)
    {
        // Short toast centred on screen, shown with the shared static context.
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    /**
     * Row adapter that caches child views in a MyPlaceViewHolder and attaches its listeners only
     * when a row is first inflated. Recycled rows keep their listeners, so each getView call
     * re-tags the row and the checkbox with the current MyPlace; the listeners read the place from
     * those tags, not from the position.
     */
    private static class MyPlaceArrayAdapter extends ArrayAdapter<MyPlace> {
        private LayoutInflater layoutInflater;

        public MyPlaceArrayAdapter(Context context, List<MyPlace> places) {
            // The resource and text view ids are handed to the base adapter, but getView below
            // builds every row itself.
            super(context, R.layout.myplace_row, R.id.txtMyPlaceName, places);
            layoutInflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, View view, ViewGroup parent) {

            CheckBox placeSelected;
            TextView placeName;
            TextView placeAddress;
            CircleImageView myPlaceInitial;

            // Get the data item for this position
            MyPlace myPlace = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (view == null) {

                view = layoutInflater.inflate(R.layout.myplace_row, parent, false);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Finds children by index in the row layout: the first child of the root
                        // is the RelativeLayout, and index 3 inside it is the checkbox. Reordering
                        // the row layout breaks these casts.
                        RelativeLayout relativeLayout = (RelativeLayout) ((LinearLayout) view).getChildAt(0);
                        TextView placeName = (TextView) relativeLayout.getChildAt(1);
                        CheckBox checkBox = (CheckBox) relativeLayout.getChildAt(3);

                        MyPlace selectedMyPlace = (MyPlace) view.getTag(R.string.my_place_view_tag_key);
                        // Tapping anywhere on the row flips the stored flag and mirrors it onto
                        // the checkbox, then persists the change by replacing the entry with the
                        // same id.
                        selectedMyPlace.SetPlaceSelected(!selectedMyPlace.isPlaceSelected());
                        checkBox.setChecked(selectedMyPlace.isPlaceSelected());

                        //Tracking my place selection event
                        FirebaseManager.LogSelectContentAnalyticsEvent(context.getString(R.string.my_places_tab), context.getString(R.string.my_place_selected), (selectedMyPlace.isPlaceSelected() ? context.getString(R.string.selected_value) : context.getString(R.string.unselected_value)));
                        maintainMyPlacesArrayList(selectedMyPlace, null, false, false);
                    }
                });

                // A long press opens the delete confirmation for the tagged place; it returns true
                // so the long press is consumed and the normal click does not also fire.
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        RelativeLayout relativeLayout = (RelativeLayout) ((LinearLayout) view).getChildAt(0);
                        TextView placeName = (TextView) relativeLayout.getChildAt(1);
                        MyPlace selectedMyPlace = (MyPlace) view.getTag(R.string.my_place_view_tag_key);

                        try {
                            MaintainMyPlaces.showDialog(selectedMyPlace, getContext().getResources().getString(R.string.delete_alert_dialog_title), selectedMyPlace.getPlace(), getContext().getResources().getString(R.string.positive_button_yes), getContext().getResources().getString(R.string.negative_button_cancel), placeName);
                        }
                        catch (Exception exception)
                        {
                            FirebaseManager.LogCrashEvent(TAG, "Exception occured in method getView, stack trace : " + exception.toString(), exception);
                            Log.d(TAG, "Exception occured in method getView, stack trace : " + exception.toString());
                        }

                        return true;
                    }
                });

                placeSelected = (CheckBox) view.findViewById(R.id.cbMyPlaceSelected);
                placeName = (TextView) view.findViewById(R.id.txtMyPlaceName);
                placeAddress = (TextView) view.findViewById(R.id.txtMyPlaceAddress);
                myPlaceInitial = (CircleImageView) view.findViewById(R.id.imgMyPlaceInitial);

                // Stored under its own tag key so it does not clash with the MyPlace tag set
                // further down.
                view.setTag(R.string.my_place_view_holder_tag_key, new MyPlaceViewHolder(placeName, placeAddress, placeSelected, myPlaceInitial));
                placeSelected.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // By the time this runs the checkbox has already toggled itself, so
                        // isChecked is the new state that is copied into the place and saved.
                        CheckBox cb = (CheckBox) view;
                        MyPlace myPlace = (MyPlace) cb.getTag();
                        myPlace.SetPlaceSelected(cb.isChecked());

                        //Tracking place selection event
                        FirebaseManager.LogSelectContentAnalyticsEvent(context.getString(R.string.my_places_tab), context.getString(R.string.my_place_selected), myPlace.isPlaceSelected() ? context.getString(R.string.selected_value) : context.getString(R.string.unselected_value));
                        maintainMyPlacesArrayList(myPlace, null, false, false);
                    }
                });
            }
            else {
                // Recycled row: the cached views are reused instead of being looked up again.
                MyPlaceViewHolder holder = (MyPlaceViewHolder) view.getTag(R.string.my_place_view_holder_tag_key);
                placeSelected = holder.getCheckBox();
                placeName = holder.getPlaceNameTextView();
                placeAddress = holder.getPlaceAddressTextView();
                myPlaceInitial = holder.getCircleImageView();
            }

            // Both tags must be refreshed on every call, or a recycled row's listeners would act
            // on the place it showed before.
            placeSelected.setTag(myPlace);
            view.setTag(R.string.my_place_view_tag_key, myPlace);

            placeSelected.setChecked(myPlace.isPlaceSelected());
            placeName.setText(myPlace.getPlace());
            placeAddress.setText(myPlace.getPlaceAddress());

            // The circular image is a bitmap generated from the place name each time the row is
            // bound.
            myPlaceInitial.setImageBitmap(CommonUtility.getCommonUtilityInstance().createBitmap(myPlace.getPlace()));
            // Return the completed view to render on screen
            return view;
        }
    }

    /**
     * Holds the four child views of one row so a recycled row needs no new findViewById lookups;
     * only the four-argument constructor and the getters are used here.
     */
    private static class MyPlaceViewHolder {

        private TextView placeName;
        private TextView placeAddress;
        private CheckBox placeSelected;
        private CircleImageView myPlaceInitial;

        public MyPlaceViewHolder () { }

        public MyPlaceViewHolder (TextView placeName, TextView placeAddress, CheckBox placeSelected, CircleImageView myPlaceInitial) {
            this.placeName = placeName;
            this.placeSelected = placeSelected;
            this.placeAddress = placeAddress;
            this.myPlaceInitial = myPlaceInitial;
        }

        public void setPlaceNameTextView (TextView placeName) { this.placeName = placeName; }
        public TextView getPlaceNameTextView() { return this.placeName; }
        public void setPlaceAddressTextView (TextView placeAddress) { this.placeAddress = placeAddress; }
        public TextView getPlaceAddressTextView() { return this.placeAddress; }
        public void setCheckBox (CheckBox placeSelected) { this.placeSelected = placeSelected; }
        public CheckBox getCheckBox () { return this.placeSelected; }
        public void setCircleImageView (CircleImageView myPlaceInitial) { this.myPlaceInitial = myPlaceInitial; }
        public CircleImageView getCircleImageView() { return this.myPlaceInitial; }
    }

    /**
     * Stored form of a saved place; instances are written to and read back from shared preferences
     * as a list. placeSelected starts true, so a newly added place begins selected.
     */
    public static class MyPlace {
        private String placeName;
        private String placeId;
        private String placeAddress;
        private double placeLatitude;
        private double placeLongitude;
        private boolean placeSelected = true;

        public MyPlace()
        {

        }

        public MyPlace(String place)
        {
            this.placeName = place;
        }

        /**
         * Takes longitude before latitude, the reverse of the usual order; callers must pass them
         * in this order.
         */
        public MyPlace(String place, String placeId, String placeAddress, double placeLongitude, double placeLatitude)
        {
            this.placeName = place;
            this.placeId = placeId;
            this.placeAddress = placeAddress;
            this.placeLongitude = placeLongitude;
            this.placeLatitude = placeLatitude;
        }

        public MyPlace(String place, boolean placeSelected)
        {
            this.placeName = place;
            this.placeSelected = placeSelected;
        }

        public void SetPlace(String place) {
            this.placeName = place;
        }

        public String getPlace() {
            return this.placeName;
        }

        public void SetPlaceId(String placeId) {
            this.placeId = placeId;
        }

        public String getPlaceId() {
            return this.placeId;
        }

        public void SetPlaceAddress(String placeAddress) {
            this.placeAddress = placeAddress;
        }

        public String getPlaceAddress() {
            return this.placeAddress;
        }

        public void SetPlaceSelected(boolean placeSelected) {
            this.placeSelected = placeSelected;
        }

        public boolean isPlaceSelected() {
            return this.placeSelected;
        }

        public void SetPlaceLongitude(double placeLongitude) {
            this.placeLongitude = placeLongitude;
        }

        public double getPlaceLongitude() {
            return this.placeLongitude;
        }

        public void SetPlaceLatitude(double placeLatitude) {
            this.placeLatitude = placeLatitude;
        }

        public double getPlaceLatitude() {
            return this.placeLatitude;
        }

        @Override
        public String toString() {
            return placeName;
        }

        /**
         * Flips the selection in place; the row listeners here set the flag with SetPlaceSelected
         * instead.
         */
        public void TogglePlaceSelected()
        {
            this.placeSelected = !this.placeSelected;
        }
    }
}
