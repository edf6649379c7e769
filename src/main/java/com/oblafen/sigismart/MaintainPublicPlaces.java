/*
 * Shows a list of public place kinds with checkboxes and keeps the user's choices in stored
 * preferences. onCreateView inflates the layout once and calls maintainPlacesArrayList with the
 * public_places resource entries. That method reconciles the stored list with the kinds chosen in
 * default shared preferences, saves the result and returns it for the adapter. A row click or
 * checkbox change updates that row's PublicPlace and calls maintainPlacesArrayList again with only
 * that place, which re-reads the stored list and saves the change. The activity, the views and the
 * place array live in static fields shared by the static methods, and onDestroy clears them all.
 */
package com.oblafen.sigismart;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MaintainPublicPlaces extends Fragment {

    private static final String TAG = "MaintainPublicPlaces";

    /**
     * Used without a null check for resources, preferences and adapters by every static method
     * here, so it must be assigned before onCreateView runs; onDestroy sets it back to null.
     */
    public static MainActivity context;

    /**
     * Sized by each maintainPlacesArrayList call before it is filled, from the stored list, the
     * chosen kind count or the default count.
     */
    public static PublicPlace[] places;

    public static ListView placesList;

    public static TextView publicPlacesDefaultMessage;

    /**
     * Cached so onCreateView inflates only once per instance; later calls return the same view
     * until onDestroy clears it.
     */
    private View rootView = null;

    private static MaintainPublicPlaces maintainPublicPlaces = null;

    public static ArrayAdapter<PublicPlace> placeArrayAdapter;

    /**
     * Creates the single instance lazily; because onDestroy resets the field to null, the next
     * call after a destroy builds a fresh fragment.
     */
    public static MaintainPublicPlaces GetMaintainPublicPlacesInstance() {
        if (maintainPublicPlaces == null) {
            maintainPublicPlaces = new MaintainPublicPlaces();
        }
        return maintainPublicPlaces;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragement_places, container, false);
            // These views are assigned before maintainPlacesArrayList runs because its rebuild
            // branch sets an adapter on them and changes their visibility.
            placesList = (ListView) rootView.findViewById(R.id.lvPlaces);
            publicPlacesDefaultMessage = (TextView) rootView.findViewById(R.id.txtPublicPlacesDefaultMessage);
            ArrayList<PublicPlace> placesArraylist = maintainPlacesArrayList(getResources().getStringArray(R.array.public_places), null);
            // Replaces any adapter the rebuild branch has just set, over the same returned list.
            placeArrayAdapter = new PublicPlaceArrayAdapter(context, placesArraylist);
            placesList.setAdapter(placeArrayAdapter);
            MaintainListViewVisibility(placesArraylist.size());
            FirebaseManager.LogSelectContentAnalyticsEvent(context.getString(R.string.public_places_tab), context.getString(R.string.public_places_loaded), context.getString(R.string.selected_value));
        }
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows at most one status message, picked in priority order: no connection, Do Not
        // Disturb, a pending low-memory notice while in the foreground, then a slow connection.
        // Otherwise, if the shared snackbar flag is still set, it announces recovery for whichever
        // earlier condition was flagged.
        CommonUtility commonUtility = CommonUtility.getCommonUtilityInstance();
        if (!commonUtility.isNetworkConnectionAvailable()) {
            commonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_no_internet_connection_available_message), getString(R.string.dashboard_snackbar_type_error));
            commonUtility.setSnackbarDisplayedInd(true);
            commonUtility.setNoInternetConnectionMessageDisplayedInd(true);
        } else if (commonUtility.isDoNotDisturbModeEnabled()) {
            commonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_do_not_disturb_mode_enabled_message), getString(R.string.dashboard_snackbar_type_error));
            commonUtility.setSnackbarDisplayedInd(true);
            commonUtility.setDoNotDisturbEnabledMessageDisplayedInd(true);
        } else if (commonUtility.getDeviceOnLowMemoryMessageRequiredInd() && commonUtility.getSigiSmartForegroundInd()) {
            // The request flag is cleared before the message is shown, so the low-memory notice
            // appears once; this branch leaves the snackbar flag as it was.
            commonUtility.setDeviceOnLowMemoryMessageRequiredInd(false);
            commonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_low_memory_available_on_device_message), getString(R.string.dashboard_snackbar_type_error));
        } else if (commonUtility.isNetworkConnectionAvailable() && commonUtility.isSlowInternetConnectionAvailable()) {
            commonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_slow_internet_connection_message), getString(R.string.dashboard_snackbar_type_error));
            commonUtility.setSnackbarDisplayedInd(true);
        } else if (commonUtility.getSnackbarDisplayInd()) {
            // Both recovery messages can show in turn when both conditions were flagged. Each flag
            // is cleared after its own message, and the shared flag is cleared last.
            if (commonUtility.getNoInternetConnectionMessageDisplayedInd()) {
                commonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_internet_connection_available_message), getString(R.string.dashboard_snackbar_type_success));
                commonUtility.setNoInternetConnectionMessageDisplayedInd(false);
            }

            if (commonUtility.getDoNotDisturbEnabledMessageDisplayedInd()) {
                commonUtility.DisplaySnackbarMessage(rootView, getString(R.string.dashboard_do_not_disturb_mode_disabled_message), getString(R.string.dashboard_snackbar_type_success));
                commonUtility.setDoNotDisturbEnabledMessageDisplayedInd(false);
            }
            commonUtility.setSnackbarDisplayedInd(false);
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // These static fields outlive the fragment instance. Clearing them, together with the
            // singleton, makes the next request and onCreateView rebuild everything instead of
            // reusing destroyed views and the old activity.
            context = null;
            placesList = null;
            places = null;
            placeArrayAdapter = null;
            publicPlacesDefaultMessage = null;
            maintainPublicPlaces = null;
            rootView = null;
        } catch (Exception ex) {
            FirebaseManager.LogCrashEvent(TAG, "Exception occurred in method onDestroy, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occurred in method onDestroy, stack trace : " + ex.toString());
        }
    }

    /**
     * Returns the stored place list after bringing it in line with the chosen kinds, or after
     * saving placeIn when placesCollection is null. It can return null or a partly built list if
     * an exception is caught.
     */
    public static ArrayList<PublicPlace> maintainPlacesArrayList(String[] placesCollection, PublicPlace placeIn) {
        ArrayList<PublicPlace> userPlaceArrayList = null;
        boolean placeDeleted = false;
        try {
            // Holds the chosen kinds as the string form of each constant value, as the comparisons
            // below use them. Null means nothing has been chosen yet, which also raises the
            // default-load flag.
            Set<String> userSelectedPlacesText = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(context.getString(R.string.sigismart_public_places_key), null);
            if (userSelectedPlacesText == null) {
                DataManager.GetDataManagerInstance().SetCommonSharedPreferrencesData(context, context.getString(R.string.public_places_default_data_load), true);
            }
            Type type = new TypeToken<PublicPlace>() {
            }.getType();
            userPlaceArrayList = (ArrayList<PublicPlace>) DataManager.GetDataManagerInstance().getSharedPreferencesData(context.getString(R.string.places_data_file_key), context.getString(R.string.places_class), type, true);
            // An empty list is stored as "[]", which reads back as null; once kinds have been
            // chosen in Settings that is an empty list, not a first run.
            if (userPlaceArrayList == null && userSelectedPlacesText != null) {
                userPlaceArrayList = new ArrayList<>();
            }

            // Rebuild the list when nothing is stored yet or the selected places set no longer matches it
            Set<String> storedPlacesText = new HashSet<>();
            // The null check sits in the loop condition, so a missing list yields an empty set.
            for (int placeIndex = 0; userPlaceArrayList != null && placeIndex < userPlaceArrayList.size(); placeIndex++) {
                storedPlacesText.add(String.valueOf(userPlaceArrayList.get(placeIndex).getPlaceConstantValue()));
            }
            int placesArraySize = 0;
            // The stored list is kept when it exists and one of three things holds: this is a
            // single-place update (null collection), no kinds are chosen, or the chosen set
            // matches the stored constants exactly. For example, chosen {"3","5"} against stored 3
            // and 5 keeps the list, while chosen {"3","5","8"} forces a rebuild of size 3.
            if (userPlaceArrayList != null && (placesCollection == null || userSelectedPlacesText == null || (userSelectedPlacesText.size() == userPlaceArrayList.size() && userSelectedPlacesText.equals(storedPlacesText)))) {
                placesArraySize = userPlaceArrayList.size();
            } else {
                if (placesCollection != null && userSelectedPlacesText == null && userPlaceArrayList == null) {
                    // On a first run the array is sized to the number of default entries, so the
                    // loop below fills every slot.
                    placesArraySize = GetDefaultPublicPlacesCount(placesCollection);
                } else {
                    placesArraySize = userSelectedPlacesText.size();
                }
                // Marks every rebuild, including the first run, so the adapter is refreshed at the
                // end.
                placeDeleted = true;
            }

            int placeObjectIndex = 0;
            places = new PublicPlace[placesArraySize];

            if (userPlaceArrayList == null) {
                userPlaceArrayList = new ArrayList<>();
                // Each entry is "~"-separated into name, type, integer constant and default flag,
                // and only entries whose flag is 1 are loaded. For example, "A~B~7~1" becomes
                // PublicPlace("A", "B", 7), unselected.
                for (int placeIndex = 0; placeIndex <= placesCollection.length - 1; placeIndex++) {
                    if (Integer.parseInt(placesCollection[placeIndex].split("~")[3].toString()) == 1) {
                        places[placeObjectIndex] = new PublicPlace(placesCollection[placeIndex].split("~")[0].toString(), placesCollection[placeIndex].split("~")[1].toString(), Integer.parseInt(placesCollection[placeIndex].split("~")[2].toString()));
                        placeObjectIndex = placeObjectIndex + 1;

                    }
                }

                userPlaceArrayList.addAll(Arrays.asList(places));
                DataManager.GetDataManagerInstance().saveSharedPreferencesData(context.getString(R.string.places_data_file_key), context.getString(R.string.places_class), userPlaceArrayList);
            } else if (placeDeleted) {

                // This snapshot keeps the old objects and their selection flags so they can be
                // carried over below.
                PublicPlace[] tempPlaces = new PublicPlace[userPlaceArrayList.size()];
                userPlaceArrayList.toArray(tempPlaces);
                // toArray fills places only when places is at least as long as the list, and nulls
                // the slot after the last copied element when it is longer. removeAll then drops
                // the copied objects by identity, because PublicPlace does not override equals.
                userPlaceArrayList.toArray(places);
                userPlaceArrayList.removeAll(Arrays.asList(places));

                int startArrayIndex = 0;

                // The third field is compared as a string with the chosen set, filling places in
                // resource order. Each pass also drops the list's last element, so the list
                // shrinks by up to one element per entry before the new places are appended.
                for (int placesIndex = 0; placesIndex <= placesCollection.length - 1; placesIndex++) {
                    if (userSelectedPlacesText.contains(placesCollection[placesIndex].split("~")[2]) == true) {
                        places[startArrayIndex] = new PublicPlace(placesCollection[placesIndex].split("~")[0].toString(), placesCollection[placesIndex].split("~")[1].toString(), Integer.parseInt(placesCollection[placesIndex].split("~")[2].toString()));
                        startArrayIndex = startArrayIndex + 1;
                    }

                    if (userPlaceArrayList.size() > 0) {
                        userPlaceArrayList.remove(userPlaceArrayList.size() - 1);
                    }
                }

                // Only true flags are copied, onto the new place with the same constant value, so
                // newly added kinds start unselected. For example, if old 5 was selected and the
                // chosen set is {"5","8"}, the result is [5 selected, 8 unselected].
                for (int placesIndex = 0; placesIndex <= tempPlaces.length - 1; placesIndex++) {
                    for (int userPlacesIndex = 0; userPlacesIndex <= places.length - 1; userPlacesIndex++) {
                        Integer tempConstantValue = tempPlaces[placesIndex].getPlaceConstantValue();
                        Integer userConstantValue = places[userPlacesIndex].getPlaceConstantValue();
                        if ((tempPlaces[placesIndex].isPlaceSelected() == true) && (tempConstantValue == null ? userConstantValue == null : tempConstantValue.equals(userConstantValue))) {
                            places[userPlacesIndex].SetPlaceSelected(tempPlaces[placesIndex].isPlaceSelected());
                        }
                    }
                }


                userPlaceArrayList.addAll(Arrays.asList(places));
                // The old entry is removed before the rebuilt list is saved under the same key.
                DataManager.GetDataManagerInstance().removeSharedPreferencesData(context.getString(R.string.places_data_file_key), context.getString(R.string.places_class));
                DataManager.GetDataManagerInstance().saveSharedPreferencesData(context.getString(R.string.places_data_file_key), context.getString(R.string.places_class), userPlaceArrayList);

            } else if (placeIn != null) {
                // The list here was just read from storage, so its objects differ from the
                // adapter's. The changed place is matched by name, ignoring case, and only the
                // first match is replaced; with no match the list is saved unchanged.
                for (int placeArrayIndex = 0; placeArrayIndex <= userPlaceArrayList.size() - 1; placeArrayIndex++) {
                    if (userPlaceArrayList.get(placeArrayIndex).placeName.equalsIgnoreCase(placeIn.placeName)) {
                        userPlaceArrayList.set(placeArrayIndex, placeIn);
                        break;
                    }
                }
                DataManager.GetDataManagerInstance().saveSharedPreferencesData(context.getString(R.string.places_data_file_key), context.getString(R.string.places_class), userPlaceArrayList);
            }

            if (placeDeleted == true) {
                // A rebuilt list is bound to a new adapter. This needs placesList and
                // publicPlacesDefaultMessage to be assigned already, which onCreateView does
                // first.
                placeArrayAdapter = new PublicPlaceArrayAdapter(context, userPlaceArrayList);
                placesList.setAdapter(placeArrayAdapter);
                MaintainListViewVisibility(userPlaceArrayList.size());
            }

        } catch (Exception ex) {
            FirebaseManager.LogCrashEvent(TAG, "Exception occured in method maintainPlacesArrayList, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occured in method maintainPlacesArrayList, stack trace : " + ex.toString());
        }
        return userPlaceArrayList;
    }

    private static void MaintainListViewVisibility(int itemCount) {
        // An empty list hides the ListView and shows the default message instead; any other count
        // does the reverse.
        if (itemCount == 0) {
            placesList.setVisibility(View.GONE);
            publicPlacesDefaultMessage.setVisibility(View.VISIBLE);
        } else {
            placesList.setVisibility(View.VISIBLE);
            publicPlacesDefaultMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same default-flag test as the first-run loop, so the array size and the number of
     * places filled agree.
     */
    private static int GetDefaultPublicPlacesCount(String[] aPlacesCollection) {
        int itemCount = 0;
        for (int placeIndex = 0; placeIndex <= aPlacesCollection.length - 1; placeIndex++) {
            if (Integer.parseInt(aPlacesCollection[placeIndex].split("~")[3].toString()) == 1) {
                itemCount = itemCount + 1;
            }
        }

        return itemCount;
    }

    private static class PublicPlaceArrayAdapter extends ArrayAdapter<PublicPlace> {

        private LayoutInflater layoutInflater;

        public PublicPlaceArrayAdapter(Context context, List<PublicPlace> places) {
            super(context, R.layout.place_row, R.id.txtPlaceText, places);
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so the view is inflated and listeners are attached only when
            // convertView is null. Both new and reused rows are then rebound to this position's
            // place.
            PublicPlace place = getItem(position);
            TextView placeTextView = null;
            CheckBox placeCheckBox = null;
            CircleImageView imgPublicPlaceInitial = null;

            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.place_row, parent, false);

                // The listener reads the row's tag at click time, so a recycled row acts on the
                // place it currently shows, not on the one it was built for.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        LinearLayout view = (LinearLayout) clickedView;
                        // Relies on the row layout's root being a LinearLayout with the text at
                        // child 1 and the checkbox at child 2.
                        TextView placeTextView = (TextView) view.getChildAt(1);
                        CheckBox placeCheckBox = (CheckBox) view.getChildAt(2);
                        PublicPlace places = (PublicPlace) clickedView.getTag(R.string.public_place_view_tag_key);
                        // A row click flips the model itself and then pushes the new state to the
                        // checkbox, before persisting through the single-place path.
                        places.TogglePlaceSelected();
                        placeCheckBox.setChecked(places.isPlaceSelected());
                        FirebaseManager.LogSelectContentAnalyticsEvent(context.getString(R.string.public_places_tab), places.getPlace(),
                                (places.isPlaceSelected()) ? context.getString(R.string.selected_value) : context.getString(R.string.unselected_value));
                        maintainPlacesArrayList(null, places);
                    }
                });

                placeCheckBox = (CheckBox) convertView.findViewById(R.id.cbPlaceSelected);
                placeTextView = (TextView) convertView.findViewById(R.id.txtPlaceText);
                imgPublicPlaceInitial = (CircleImageView) convertView.findViewById(R.id.imgPublicPlaceInitial);
                // The holder is kept under its own tag key so reused rows skip the findViewById
                // lookups below.
                convertView.setTag(R.string.public_place_view_holder_tag_key, new PublicPlaceViewHolder(placeTextView, placeCheckBox, imgPublicPlaceInitial));

                placeCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckBox cb = (CheckBox) view;
                        PublicPlace places = (PublicPlace) cb.getTag();
                        // The checkbox has already toggled itself when this runs, so its state is
                        // copied into the place instead of toggling the place again.
                        places.SetPlaceSelected(cb.isChecked());

                        FirebaseManager.LogSelectContentAnalyticsEvent(context.getString(R.string.public_places_tab), places.getPlace(),
                                (places.isPlaceSelected()) ? context.getString(R.string.selected_value) : context.getString(R.string.unselected_value));
                        // Persist the changed selection
                        maintainPlacesArrayList(null, places);
                    }
                });
            } else {
                PublicPlaceViewHolder viewHolder = (PublicPlaceViewHolder) convertView.getTag(R.string.public_place_view_holder_tag_key);
                placeCheckBox = viewHolder.getCheckBox();
                placeTextView = viewHolder.getTextView();
                imgPublicPlaceInitial = viewHolder.getCircleImageView();
            }

            // Tags are reset on every call, for new and reused rows alike, so both click listeners
            // find this position's place.
            imgPublicPlaceInitial.setTag(place);
            placeCheckBox.setTag(place);
            convertView.setTag(R.string.public_place_view_tag_key, place);
            placeCheckBox.setChecked(place.isPlaceSelected());
            placeTextView.setText(place.getPlace());
            // The round image is a bitmap built from the place's name.
            imgPublicPlaceInitial.setImageBitmap(CommonUtility.getCommonUtilityInstance().createBitmap(place.getPlace()));

            return convertView;
        }
    }

    /**
     * Caches the three child views of one row, stored as a view tag.
     */
    private static class PublicPlaceViewHolder {
        private TextView placeName;
        private CheckBox placeSelected;
        private CircleImageView publicPlaceInitial;

        public PublicPlaceViewHolder() {
        }

        public PublicPlaceViewHolder(TextView textView, CheckBox checkBox, CircleImageView imgInitial) {
            this.placeName = textView;
            this.placeSelected = checkBox;
            this.publicPlaceInitial = imgInitial;
        }

        public void setTextView(TextView textView) {
            this.placeName = textView;
        }

        public TextView getTextView() {
            return placeName;
        }

        public void setCheckBox(CheckBox checkBox) {
            this.placeSelected = checkBox;
        }

        public CheckBox getCheckBox() {
            return placeSelected;
        }

        public void setCircleImageView(CircleImageView circleImageView) {
            this.publicPlaceInitial = circleImageView;
        }

        public CircleImageView getCircleImageView() {
            return publicPlaceInitial;
        }
    }

    /**
     * The stored and displayed model for one place kind. placeConstantValue identifies the kind
     * across rebuilds, which is how selection flags are carried over when the chosen kinds change.
     */
    public static class PublicPlace {
        private String placeName;
        private String placeType;
        private boolean placeSelected = false;
        /**
         * Left at 0 by every constructor that takes no constant value.
         */
        private Integer placeConstantValue = 0;

        public PublicPlace() {
        }

        public PublicPlace(String place) {
            this.placeName = place;
        }

        public PublicPlace(String place, String placeType, Integer placeConstantValue) {
            this.placeName = place;
            this.placeType = placeType;
            this.placeConstantValue = placeConstantValue;
        }

        public PublicPlace(String place, boolean selected) {
            this.placeName = place;
            this.placeSelected = selected;
        }

        public void SetPlace(String place) {
            this.placeName = place;
        }

        public String getPlace() {
            return placeName;
        }

        public void SetPlaceType(String placeType) {
            this.placeType = placeType;
        }

        public String getPlaceType() {
            return placeType;
        }

        public void SetPlaceConstantValue(Integer placeConstantValue) {
            this.placeConstantValue = placeConstantValue;
        }

        public Integer getPlaceConstantValue() {
            return placeConstantValue;
        }

        public void SetPlaceSelected(boolean placeSelected) {
            this.placeSelected = placeSelected;
        }

        public boolean isPlaceSelected() {
            return placeSelected;
        }

        /**
         * Returning the name means ArrayAdapter's default text and filtering see the place name.
         */
        @Override
        public String toString() {
            return placeName;
        }

        /**
         * Used by the row click listener, which then syncs the checkbox to the new value.
         */
        public void TogglePlaceSelected() {
            this.placeSelected = !this.placeSelected;
        }
    }
}
