/*
 * Runs a background loop that, every five seconds, reads the user's saved public place types and
 * personal places, compares them with the latest GPS place and location, and decides whether place
 * silencing and fast-moving silencing should be on. Matching happens only while the device speed
 * is 4 or less. A selected public place matches when its type constant equals one of the current
 * place's types. A selected personal place matches when it lies within 100 plus the fix's
 * accuracy. The outcome is written to the dashboard record, and both switches are handed to
 * RingerModeManager before it applies the ringer mode.
 */
package com.oblafen.sigismart;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

class PublicAndMyPlacesTimerRunner implements Runnable{

    private static final String TAG = "PublicAndMyPlacesTimer";

    /**
     * Cached activity used for resources and preferences; it is re-read from
     * SigiSmartContextManager whenever the manager holds a different instance, and stays null
     * until an activity has been registered there.
     */
    private MainActivity context = null;

    /**
     * Set by PublicAndMyPlacesTracker's stop. A save can clear the thread's interrupt, but not
     * this.
     */
    volatile boolean stopped = false;

    private static final int THREAD_SLEEP_MILLISECONDS = 5000;//5 seconds

    /**
     * Base matching radius, in meters, for personal places; the current fix's accuracy is added on
     * top each pass.
     */
    private static final float DEFAULT_LOCATION_DIFFERENCE = 100;
    /**
     * Device speed at or above this value, with the fast moving setting on, turns the fast moving
     * switch on for the pass.
     */
    private static final float DEFAULT_MINIMUM_VEHICLE_MOVING_SPEED_PER_SECOND = 13;

    @Override
    public void run() {

        try {
            if (context == null) {
                context = SigiSmartContextManager.getSigiSmartContextManagerInstance().getMainActivityContext();
            }
        } catch (Exception ex) {
            FirebaseManager.LogCrashEvent(TAG, "Exception occured in method run while getting the context : " + ex.toString(), ex);
            Log.d(TAG, "Exception occured in method run while getting the context, stack trace : " + ex.toString());

        }

        // Every pass recomputes both switches from scratch; only the cached context carries over
        // between passes.
        while(!stopped && !Thread.currentThread().isInterrupted()) {

            try {
                // Re-fetching when the manager holds a different activity keeps resource and
                // preference reads tied to the activity currently registered.
                if (context == null || (context != SigiSmartContextManager.getSigiSmartContextManagerInstance().getMainActivityContext())) {
                    context = SigiSmartContextManager.getSigiSmartContextManagerInstance().getMainActivityContext();
                }

                boolean fastMovingRingerModeSwitch = false;

                ArrayList<MaintainPublicPlaces.PublicPlace> publicPlaces =  null;
                ArrayList<MaintainMyPlaces.MyPlace> myPlaces =  null;

                MaintainPublicPlaces.PublicPlace currentPublicPlace = null;
                MaintainMyPlaces.MyPlace currentMyPlace = null;
                boolean publicPlaceIndicator = false;
                boolean myPlaceIndicator = false;
                boolean placeSilentModeIsOn = false;
                // -1 means that kind of place did not match this pass;
                // MaintainDashboardSharedPreferences tests for -1 to tell a missing match from a
                // real distance.
                float publlicPlaceLocationDifference = -1;
                float myPlaceLocationDifference = -1;
                float fastMovingSpeedThreshold = DEFAULT_MINIMUM_VEHICLE_MOVING_SPEED_PER_SECOND;

                // Without an activity none of the place or speed checks run, so both switches stay
                // false for this pass.
                if (context != null) {

                    // The token names the element type, the call passes true, and the result is
                    // cast to a list; the quick silence and dashboard lookups pass false and cast
                    // to a single object.
                    Type type = new com.google.gson.reflect.TypeToken<MaintainPublicPlaces.PublicPlace>() {
                    }.getType();

                    publicPlaces = (ArrayList<MaintainPublicPlaces.PublicPlace>) DataManager.GetDataManagerInstance().getSharedPreferencesData(context.getString(R.string.places_data_file_key),
                            context.getString(R.string.places_class),
                            type, true);


                    type = new com.google.gson.reflect.TypeToken<MaintainMyPlaces.MyPlace>() {
                    }.getType();
                    myPlaces = (ArrayList<MaintainMyPlaces.MyPlace>) DataManager.GetDataManagerInstance().getSharedPreferencesData(context.getString(R.string.myplaces_data_file_key),
                            context.getString(R.string.myplaces_class),
                            type, true);

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    Boolean fastMovingSilenceModeOn = sharedPreferences.getBoolean(context.getString(R.string.fast_moving_silence_mode_checkbox_key),
                            false);

                    GpsLocationTracker.CurrentPlace currentPlace = GpsLocationTracker.getCurrentPlace();

                    GpsLocationTracker.CurrentLocation currentLocation = GpsLocationTracker.getCurrentLocation();

                    // Example: a fix with accuracy 20 gives a radius of 100 + 20 = 120; an
                    // accuracy of 0 or less leaves it at 100.
                    float locationDifference = DEFAULT_LOCATION_DIFFERENCE;

                    if (currentLocation != null && currentLocation.getLocationAccuracy() > 0) {
                        locationDifference = locationDifference + currentLocation.getLocationAccuracy();
                    }

                    // With no location fix, or a speed above 4, no place can match, and the
                    // dashboard is written with both places cleared.
                    if (currentLocation != null && (currentLocation.getDeviceSpeed() == 0 || currentLocation.getDeviceSpeed() <= 4)) {

                        if (currentPlace != null) {
                            Log.d(TAG, "currentPlace name : " + currentPlace.getPlaceName());
                            if (publicPlaces != null) {

                                List<Integer> currentPlaceConstantValues = currentPlace.getPlaceTypes();

                                if (currentPlaceConstantValues != null) {
                                    Log.d(TAG, "currentPlaceConstantValues size : " + currentPlaceConstantValues.size());
                                    // This is the distance from the recognized place to the device
                                    // fix. It is not compared with the radius; it is only passed
                                    // to the dashboard to choose between a public and a personal
                                    // place.
                                    float publicPlaceLocationDifference = GetLocationDifference(currentPlace.getPlaceLatitude(), currentPlace.getPlaceLongitude(), currentLocation.getLocationLatitude(), currentLocation.getLocationLongitude());

                                    Log.d(TAG, "GPS Tracker, Current Place : " + currentPlace.getPlaceName() + ", Current Location : " + currentLocation.getLocationName() + ", Difference : " + publicPlaceLocationDifference + ", Location Accuracy : " + currentLocation.getLocationAccuracy());

                                    // Every pairing of the current place's type constants with
                                    // saved public places is checked, so when several match, the
                                    // last matching pair decides which public place is kept.
                                    for (Integer currentPlaceConstantValue : currentPlaceConstantValues) {
                                        for (MaintainPublicPlaces.PublicPlace publicPlace : publicPlaces) {

                                            Log.d(TAG, "GPS Tracker, Puglic Place Contant Value : " + publicPlace.getPlaceConstantValue() + ", Current place contant value : " + currentPlaceConstantValue +
                                                    ", publicPlaceLocationDifference : " + publicPlaceLocationDifference +
                                                    ", place selected : " + publicPlace.isPlaceSelected());
                                            if (publicPlace.isPlaceSelected() && (publicPlace.getPlaceConstantValue() == currentPlaceConstantValue)) {
                                                currentPublicPlace = publicPlace;
                                                publicPlaceIndicator = true;
                                                placeSilentModeIsOn = true;
                                                publlicPlaceLocationDifference = publicPlaceLocationDifference;
                                            }
                                        }
                                    }
                                } else {
                                    Log.d(TAG, "currentPlaceConstantValues size : " + 0);
                                }
                            }
                        }

                        if (myPlaces != null) {
                            // Each personal place is tested against the radius, and the last
                            // selected match in list order wins along with its distance.
                            for (MaintainMyPlaces.MyPlace myPlace : myPlaces) {
                                float myPlaceDifference = GetLocationDifference(myPlace.getPlaceLatitude(), myPlace.getPlaceLongitude(), currentLocation.getLocationLatitude(), currentLocation.getLocationLongitude());
                                // This place-to-place distance is only logged; it plays no part in
                                // matching.
                                float myPlaceAndCurrentPlaceDifference = 0;
                                if (currentPlace != null) {
                                    Log.d(TAG, "GPS Tracker, Current Place Longitude : " + currentPlace.getPlaceLongitude() + ", Current Place Latitude : " + currentPlace.getPlaceLatitude());
                                    Log.d(TAG, "GPS Tracker, My Place Longitude : " + myPlace.getPlaceLongitude() + ", My Place Latitude : " + myPlace.getPlaceLatitude());
                                    myPlaceAndCurrentPlaceDifference = GetLocationDifference(currentPlace.getPlaceLatitude(), currentPlace.getPlaceLongitude(), myPlace.getPlaceLatitude(), myPlace.getPlaceLongitude());
                                }
                                Log.d(TAG, "GPS Tracker, My Place : " + myPlace.getPlace() + ", Current Location : " + currentLocation.getLocationName() + ", Difference : " + myPlaceDifference + ", Location Accuracy : " + currentLocation.getLocationAccuracy() +
                                        ", myPlaceAndCurrentPlaceDifference : " + myPlaceAndCurrentPlaceDifference);
                                // Example: with a radius of 120, a selected place 110 away matches
                                // and one 130 away does not.
                                if (myPlace.isPlaceSelected() && myPlaceDifference <= locationDifference) {
                                    currentMyPlace = myPlace;
                                    myPlaceIndicator = true;
                                    placeSilentModeIsOn = true;
                                    myPlaceLocationDifference = myPlaceDifference;
                                }
                            }
                        }
                    }

                    // When nothing matched, the dashboard gets null places and false indicators;
                    // otherwise it gets the matches and their distances.
                    if (!placeSilentModeIsOn) {
                        MaintainDashboardSharedPreferences(null, null, currentPlace, currentLocation,
                                false, false, false, publlicPlaceLocationDifference, myPlaceLocationDifference);
                    } else {
                        MaintainDashboardSharedPreferences(currentPublicPlace, currentMyPlace, currentPlace, currentLocation,
                                placeSilentModeIsOn, publicPlaceIndicator, myPlaceIndicator, publlicPlaceLocationDifference, myPlaceLocationDifference);
                    }

                    // Uses the speed of the current fix on its own, so this check does not depend
                    // on whether a place matched.
                    if (fastMovingSilenceModeOn && currentLocation != null && (currentLocation.getDeviceSpeed() >= fastMovingSpeedThreshold)) {
                        fastMovingRingerModeSwitch = true;
                    }
                }
                // Remove the quick silence event on public/myplaces event
                TimeDialogActivity.QuickSilenceEvent quickSilenceEventPreference = (TimeDialogActivity.QuickSilenceEvent) DataManager.GetDataManagerInstance().getSharedPreferencesData(context.getString(R.string.quick_silence_event_file_key),
                        context.getString(R.string.quick_silence_event_class),
                        new com.google.gson.reflect.TypeToken<TimeDialogActivity.QuickSilenceEvent>() {
                        }.getType(), false);

                if (quickSilenceEventPreference != null && placeSilentModeIsOn) {
                    DataManager.GetDataManagerInstance().removeSharedPreferencesData(context.getString(R.string.quick_silence_event_file_key),
                            context.getString(R.string.quick_silence_event_class));
                }

                // Both switches are written before SetDeviceRingerMode so that its combined
                // decision uses this pass's results. The other switches keep whatever other
                // components last set.
                RingerModeManager ringerModeManager = RingerModeManager.GetRingerModeManagerInstance();
                ringerModeManager.SetPublicAndMyPlacesRingerModeSwitch(placeSilentModeIsOn);
                ringerModeManager.SetFastMovingRingerModeSwitch(fastMovingRingerModeSwitch);
                RingerModeManager.SetDeviceRingerMode();
                // An interrupt during this sleep lands in the InterruptedException handler below.
                Thread.sleep(THREAD_SLEEP_MILLISECONDS);

            } catch (InterruptedException ie) {
                // Restoring the interrupt status lets the loop condition end the loop on its next
                // check.
                Thread.currentThread().interrupt();
                Log.d(TAG, "InterruptedException occured in method run, stack trace : " + ie.toString());
            } catch (Exception ex) {
                FirebaseManager.LogCrashEvent(TAG, "Exception occured in method run, stack trace : " + ex.toString(), ex);
                Log.d(TAG, "Exception occured in method run, stack trace : " + ex.toString());
                // A failed pass skipped the sleep above, so the next pass waits here.
                try {
                    Thread.sleep(THREAD_SLEEP_MILLISECONDS);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // A pass in flight when the tracker stopped it may have changed the ringer after the
        // tracker set it normal.
        if (stopped) {
            DeviceConfigManager.SetRingerModeNormal();
        }
    }

    /**
     * Loads the saved dashboard, or a new one when none is stored, updates which public and
     * personal place it shows, and writes it back. When both kinds matched, the nearer one is
     * shown and the other is cleared. For example, a public distance of 40 against a personal
     * distance of 60 leaves the public place shown and the personal place null. The current place
     * and location are overwritten on every call.
     */
    private void MaintainDashboardSharedPreferences(MaintainPublicPlaces.PublicPlace currentPublicPlace, MaintainMyPlaces.MyPlace currentMyPlace,
                                                    GpsLocationTracker.CurrentPlace currentPlace,
                                                    GpsLocationTracker.CurrentLocation currentLocation,
                                                    boolean placeSilentMode,
                                                    boolean currentPublicPlaceIndicator, boolean currentMyPlaceIndicator,
                                                    float currentPublicPlaceLocationDifference, float currentMyPlaceLocationDifference) {

        MaintainDashboard.SigiSmartDashboard sigiSmartDashboard = (MaintainDashboard.SigiSmartDashboard) DataManager.GetDataManagerInstance().getSharedPreferencesData(context.getString(R.string.dashboard_data_file_key),
                context.getString(R.string.dashboard_class),
                new com.google.gson.reflect.TypeToken<MaintainDashboard.SigiSmartDashboard>() {
                }.getType(), false);

        if(sigiSmartDashboard == null) {
            sigiSmartDashboard = new MaintainDashboard.SigiSmartDashboard();
        }

        // Enters when a public place matched while none is shown. It also enters when one is
        // shown, neither kind matched, and the stored silent flag differs from the indicator; in
        // that case the shown place is cleared.
        if ((sigiSmartDashboard.getPublicPlace() == null && currentPublicPlace != null && currentPublicPlaceIndicator) ||
                (sigiSmartDashboard.getPublicPlace() != null && currentPublicPlace == null && currentMyPlace == null && (currentPublicPlaceIndicator != sigiSmartDashboard.getPublicPlaceSilentModeOn()))) {

            boolean setPublicPlaceToDashBoard = false;

            // With no personal match the public place wins outright; otherwise it wins only when
            // strictly nearer, so 30 against 50 sets it and 50 against 30 clears it.
            if (currentMyPlaceLocationDifference == -1) {
                setPublicPlaceToDashBoard = true;
            }
            else if (currentMyPlaceLocationDifference != -1 && currentPublicPlaceLocationDifference < currentMyPlaceLocationDifference) {
                setPublicPlaceToDashBoard = true;
            }

            if (setPublicPlaceToDashBoard) {
                if (currentPublicPlaceIndicator) {
                    sigiSmartDashboard.SetPublicPlace(currentPublicPlace);
                } else {
                    sigiSmartDashboard.SetPublicPlace(null);
                }

                sigiSmartDashboard.SetPublicPlaceSilentModeOn(currentPublicPlaceIndicator);
            } else {
                sigiSmartDashboard.SetPublicPlace(null);
                sigiSmartDashboard.SetPublicPlaceSilentModeOn(false);
            }
        }
        else if((sigiSmartDashboard.getPublicPlace() != null && currentPublicPlace == null && currentMyPlace != null && !currentPublicPlaceIndicator && placeSilentMode)
                || (currentMyPlaceLocationDifference != -1 && currentPublicPlaceLocationDifference > currentMyPlaceLocationDifference)){
            sigiSmartDashboard.SetPublicPlace(null);
            sigiSmartDashboard.SetPublicPlaceSilentModeOn(false);
            sigiSmartDashboard.SetMyPlace(currentMyPlace);
        }

        if ((sigiSmartDashboard.getMyPlace() == null && currentMyPlace != null && currentMyPlaceIndicator) ||
                (sigiSmartDashboard.getMyPlace() != null && currentPublicPlace == null && currentMyPlace == null && (currentMyPlaceIndicator != sigiSmartDashboard.getMyPlaceSilentModeOn()))) {

            boolean setMyPlaceToDashBoard = false;

            // Mirrors the public test: with no public match the personal place wins outright,
            // otherwise only when strictly nearer.
            if (currentPublicPlaceLocationDifference == -1) {
                setMyPlaceToDashBoard = true;
            }
            else if (currentPublicPlaceLocationDifference != -1 && currentMyPlaceLocationDifference < currentPublicPlaceLocationDifference) {

                setMyPlaceToDashBoard = true;
            }

            if (setMyPlaceToDashBoard) {
                if (currentMyPlaceIndicator) {
                    sigiSmartDashboard.SetMyPlace(currentMyPlace);
                } else {
                    sigiSmartDashboard.SetMyPlace(null);
                }
                sigiSmartDashboard.SetMyPlaceSilentModeOn(currentMyPlaceIndicator);
            } else {

                sigiSmartDashboard.SetMyPlace(null);
                // When the public place is nearer, the personal place is cleared but its silent
                // flag still takes the indicator.
                sigiSmartDashboard.SetMyPlaceSilentModeOn(currentMyPlaceIndicator);
            }
        }
        else if((sigiSmartDashboard.getMyPlace() != null && currentPublicPlace != null && currentMyPlace == null && !currentMyPlaceIndicator && placeSilentMode)
                || (currentPublicPlaceLocationDifference != -1 && currentMyPlaceLocationDifference > currentPublicPlaceLocationDifference)) {

            sigiSmartDashboard.SetMyPlace(null);
            sigiSmartDashboard.SetMyPlaceSilentModeOn(currentMyPlaceIndicator);
            sigiSmartDashboard.SetPublicPlace(currentPublicPlace);
        }

        sigiSmartDashboard.SetCurrentPlace(currentPlace);
        sigiSmartDashboard.SetCurrentLocation(currentLocation);

        // The record is replaced as a whole: the old entry under these keys is removed, then the
        // updated object is saved under the same keys.
        DataManager.GetDataManagerInstance().removeSharedPreferencesData(context.getString(R.string.dashboard_data_file_key),
                context.getString(R.string.dashboard_class));

        DataManager.GetDataManagerInstance().saveSharedPreferencesData(context.getString(R.string.dashboard_data_file_key),
                context.getString(R.string.dashboard_class), sigiSmartDashboard);
    }

    /**
     * Returns the distance in meters between two points; Location.distanceBetween writes it into
     * the first slot of the results array. If the call throws, the failure is logged and 0 is
     * returned.
     */
    public float GetLocationDifference(double lat1, double lng1, double lat2, double lng2)
    {
        float meterConversion = 0;

        try {
            float[] results = new float[1];
            Location.distanceBetween(lat1, lng1,lat2, lng2, results);
            meterConversion = results[0];
        } catch ( Exception ex ) {
            FirebaseManager.LogCrashEvent(TAG, "Exception occured in method GetLocationDifference, stack trace : " + ex.toString(), ex);
            Log.d(TAG, "Exception occured in method GetLocationDifference, stack trace : " + ex.toString());
        }

        return meterConversion;
    }
}
