/*
 * Tracks the device's position through a Google Play services client and keeps the latest results
 * in two static holders, CurrentLocation and CurrentPlace, that other code reads. The static
 * context must be set first. CreateGoogleApiClient then builds the location request, the holders
 * and the client, and ConnectGoogleApiClient starts the asynchronous connection. When the switch
 * is on, onConnected checks the device location settings, and once they are satisfied
 * StartLocationUpdates registers this object for fused location updates. Each fix in
 * onLocationChanged is filtered by accuracy and computed speed, reverse-geocoded when the network
 * allows, and then used to ask the Places API for a likely current place.
 */
package com.oblafen.sigismart;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceFilter;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.Places;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class is used to keep track of the user's current location, place and speed.
 * GpsLocationTracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
 * to get the users' location updates and places and to check if google play service is available on the device or not
 */

public class GpsLocationTracker implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {

    /**
     * Tag used for every Log.d call and every FirebaseManager crash event in this class.
     */
    private static final String TAG = "GpsLocationTracker";

    /**
     * Gates onConnected: only when this is true does a connection go on to the settings check and
     * location updates. It defaults to false, so it must be set before onConnected runs.
     */
    private boolean locationTrackerSwitch=false;

    /**
     * The fused provider may deliver fixes this often when other clients request faster updates,
     * even though the requested interval is 30 seconds.
     */
    private static final long LOCATION_CHECK_FASTEST_INTERVAL = 20000; // 20 seconds
    private static final long LOCATION_CHECK_INTERVAL = 30000;       // 30 seconds
    /**
     * Smallest displacement for the request: the provider holds back a fix until the device has
     * moved at least this many meters.
     */
    private static final long LOCATION_DISPLACEMENT_DISTANCE=20; // 20 Meters
    /**
     * Fixes with an accuracy radius above this many meters skip the geocoding branch of
     * onLocationChanged. An accuracy of 0 is still accepted.
     */
    private static final int MAX_PERMITTED_ACCURACY_METERS=100;
    /**
     * Speed limit in meters per second, compared against the speed computed in onLocationChanged.
     * Up to 4 m/s the fix is geocoded; above it only coordinate text is stored.
     */
    public static final int FASTEST_SPEED_PER_SECOND=4;
    private static final int PERMISSION_REQUEST_ACCESS_COURSE_LOCATION = 8;

    /**
     * Built once in CreateGoogleApiClient and null until then. ConnectGoogleApiClient,
     * StartLocationUpdates and StopLocationUpdates all use it, so they need that method to have
     * built it first.
     */
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    /**
     * Static activity shared by all instances. It is used for the Play services check, the client
     * builder, the Geocoder, string resources and the settings dialog. It must be non-null before
     * CreateGoogleApiClient, and onLocationChanged refreshes it from SigiSmartContextManager.
     */
    public static MainActivity context;
    private Intent gpsLocationTrackerIntent;

    public HandlerThread handlerThread;
    public Looper looper;
    public Handler handler;

    /**
     * Static holders shared by every instance. They are created once and then updated in place by
     * the callbacks, so any reference obtained earlier sees later values.
     */
    public static CurrentPlace currentPlace;
    public static CurrentLocation currentLocation;

    /**
     * The Place taken from the entry picked in the most recent places result. It is not replaced
     * when a result is empty or null.
     */
    public static Place mostLikelyCurrentPlace;

    /**
     * Raw last fix, stored before any filtering, so it can also hold a fix that was rejected.
     */
    private Location location;

    private double latitude;

    private double langitude;

    /**
     * String keys built by prefixing PACKAGE_NAME. For example, RECEIVER is PACKAGE_NAME followed
     * by ".RECEIVER".
     */
    public final class GpsLocationTrackerConstants
    {
        public static final int SUCCESS_RESULT=0;
        public static final int FAILURE_RESULT=1;
        public static final String PACKAGE_NAME="com.google.android.gms.location.sample.locationaddress";
        public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
        public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
        public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";
    }

    /**
     * Mutable holder for the place picked by the places callback in onLocationChanged. Each result
     * overwrites all five fields from the same Place.
     */
    public static class CurrentPlace
    {
        private String placeName;
        private String placeId;
        /**
         * Integer place-type constants from Place.getPlaceTypes. The list reference is stored as
         * given.
         */
        private List<Integer> placeTypes;
        private double placeLongitude;
        private double placeLatitude;

        public CurrentPlace()
        {

        }

        public CurrentPlace(String placeName)
        {
            this.placeName=placeName;
        }

        /**
         * Note the argument order: longitude comes before latitude.
         */
        public CurrentPlace(String placeName, String placeId, List<Integer> placeTypes,
                            double placeLongitude, double placeLatitude)
        {
            this.placeName=placeName;
            this.placeId=placeId;
            this.placeTypes=placeTypes;
            this.placeLongitude=placeLongitude;
            this.placeLatitude=placeLatitude;
        }

        public void SetPlaceName(String placeName)
        {
            this.placeName=placeName;
        }

        public String getPlaceName()
        {
            return placeName;
        }

        public void SetPlaceId(String placeId)
        {
            this.placeId=placeId;
        }

        public String getPlaceId()
        {
            return placeId;
        }

        public void SetPlaceTypes(List<Integer> placeTypes)
        {
            this.placeTypes=placeTypes;
        }

        public List<Integer> getPlaceTypes()
        {
            return placeTypes;
        }

        public void SetPlaceLongitude(double placeLongitude)
        {
            this.placeLongitude=placeLongitude;
        }

        public double getPlaceLongitude()
        {
            return placeLongitude;
        }

        public void SetPlaceLatitude(double placeLatitude)
        {
            this.placeLatitude=placeLatitude;
        }

        public double getPlaceLatitude()
        {
            return placeLatitude;
        }

        /**
         * Returns the bare name, which is null until the first places result arrives.
         */
        @Override
        public String toString() {
            return placeName;
        }
    }

    /**
     * Holder for the last accepted fix. lastKnownLocation together with lastElapedRealTime is the
     * baseline that the next speed calculation measures from, so the two must always be written
     * together.
     */
    public static class CurrentLocation
    {
        private String locationName;
        private String locationAddress;
        private double locationLongitude;
        private double locationLatitude;
        /**
         * Accuracy and speed stay 0 until the first fix is accepted.
         */
        private float locationAccuracy=0;
        private float deviceSpeed=0;

        // this is used to get accurate speed with respect to location
        private Location lastKnownLocation=null;

        // this is used to get accurate time without the tempering the system date and time affects
        private long lastElapedRealTime=0;

        public CurrentLocation()
        {
        }

        public CurrentLocation(String locationName)
        {
            this.locationName=locationName;
        }

        /**
         * Note the argument order: longitude comes before latitude. The last two arguments seed
         * the speed baseline.
         */
        public CurrentLocation(String locationName, String locationAddress, double locationLongitude,
                               double locationLatitude, float locationAccuracy, float deviceSpeed,
                               Location lastKnownLocation, long lastElapedRealTime)
        {
            this.locationName=locationName;
            this.locationAddress=locationAddress;
            this.locationLongitude=locationLongitude;
            this.locationLatitude=locationLatitude;
            this.locationAccuracy=locationAccuracy;
            this.deviceSpeed=deviceSpeed;
            this.lastKnownLocation=lastKnownLocation;
            this.lastElapedRealTime=lastElapedRealTime;
        }

        public void SetLocationName(String locationName)
        {
            this.locationName=locationName;
        }

        public String getLocationName()
        {
            return locationName;
        }

        public void SetLocationAddress(String locationAddress)
        {
            this.locationAddress=locationAddress;
        }

        public String getLocationAddress()
        {
            return locationAddress;
        }

        public void SetLocationLongitude(double locationLongitude)
        {
            this.locationLongitude=locationLongitude;
        }

        public double getLocationLongitude()
        {
            return locationLongitude;
        }

        public void SetLocationLatitude(double locationLatitude)
        {
            this.locationLatitude=locationLatitude;
        }

        public double getLocationLatitude()
        {
            return locationLatitude;
        }

        public void SetLocationAccuracy(float locationAccuracy)
        {
            this.locationAccuracy=locationAccuracy;
        }

        public float getLocationAccuracy()
        {
            return locationAccuracy;
        }

        /**
         * Holds the meters-per-second value computed in onLocationChanged, not Location.getSpeed.
         */
        public void SetDeviceSpeed(float deviceSpeed)
        {
            this.deviceSpeed=deviceSpeed;
        }

        public float getDeviceSpeed()
        {
            return deviceSpeed;
        }

        public void SetLastKnownLocation(Location lastKnownLocation)
        {
            this.lastKnownLocation=lastKnownLocation;
        }

        public Location getLastKnownLocation()
        {
            return lastKnownLocation;
        }

        /**
         * Expects a SystemClock.elapsedRealtime reading taken at the moment lastKnownLocation was
         * stored. onLocationChanged subtracts it from the current reading, which is unaffected by
         * changes to the wall clock.
         */
        public void SetLastElapsedRealTime(long lastElapedRealTime)
        {
            this.lastElapedRealTime=lastElapedRealTime;
        }

        public long getLastElapedRealTime()
        {
            return lastElapedRealTime;
        }

        @Override
        public String toString() {
            return locationName;
        }
    }

    /**
     * Builds the request used both by the settings check and by StartLocationUpdates, so it must
     * run before either one. High-accuracy priority combined with the 30 s / 20 s intervals and
     * the 20 m displacement shapes when fixes arrive.
     */
    public void CreateLocationRequest()
    {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(LOCATION_CHECK_INTERVAL);
        locationRequest.setFastestInterval(LOCATION_CHECK_FASTEST_INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setSmallestDisplacement((float) LOCATION_DISPLACEMENT_DISTANCE);
    }

    /**
     * Request code handed to startResolutionForResult. The activity's onActivityResult receives it
     * with the user's choice.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;

    /**
     * Asks Play services, asynchronously, whether the device's location settings can satisfy
     * locationRequest. The callback either starts updates or shows the system resolution dialog.
     * For any other status code nothing happens and updates are not started here.
     */
    public void CheckLocationSettingsOnDevice()
    {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        PendingResult<LocationSettingsResult> result=
                com.google.android.gms.location.LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();

                // 0: settings are satisfied, 6: the user can fix the settings through a dialog
                int statusCode = status.getStatusCode();
                if(statusCode == 0)
                {
                    // Updates are requested only after the settings are confirmed, so the
                    // high-accuracy request is not registered on a device that cannot serve it.
                    StartLocationUpdates();
                }
                else if(statusCode == 6)
                {
                    try
                    {
                        // Shows the system dialog over the static activity. The user's answer goes
                        // to that activity with REQUEST_CHECK_SETTINGS, not back to this callback.
                        status.startResolutionForResult(context, REQUEST_CHECK_SETTINGS);
                    }
                    catch(IntentSender.SendIntentException e)
                    {

                    }
                }
            }
        });
    }

    /**
     * Creates the holder only when none exists, so repeated calls keep the same object and its
     * values.
     */
    public void CreateCurrentPlaceInstance()
     {
         if(currentPlace==null)
         {
             currentPlace=new CurrentPlace();
         }
     }

    /**
     * Same lazy, one-time creation for the location holder.
     */
    public void CreateCurrentLocationInstance()
    {
        if(currentLocation==null)
        {
            currentLocation=new CurrentLocation();
        }
    }

    /**
     * Filled from shared preferences at the start of each places callback and set back to null at
     * its end. Between callbacks it is null.
     */
    ArrayList<MaintainPublicPlaces.PublicPlace> publicPlaceArrayList=null;

    /**
     * Logs which thread delivers the callback, then starts the settings check only when the switch
     * is on. The thread comes from the handler passed to CreateGoogleApiClient.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        if(android.os.Looper.myLooper()==android.os.Looper.getMainLooper())
        {
            Log.d(TAG, "onConnected mainThreadId : " + Thread.currentThread().getId());
        }

        Log.d(TAG, "onConnected Current Thread Id : " + Thread.currentThread().getId());

        if(getLocationTrackerSwitch())
        {
            CheckLocationSettingsOnDevice();
        }
    }


    /**
     * Reconnects at once. onConnected then runs again and, with the switch on, repeats the
     * settings check and the update request.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        googleApiClient.connect();
    }

    /**
     * Only logs the failure; no reconnect or resolution is attempted.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
        Log.d(TAG, "Google Play Services Connection Failed" + connectionResult.getErrorMessage());
    }

    /**
     * Handles one fix in five steps. It stores the raw fix, refreshes the activity, computes speed
     * from the last accepted fix, then writes either a geocoded result or coordinate text into
     * currentLocation. Finally it starts an asynchronous Places lookup that updates currentPlace.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        this.location = location;

        Log.d(TAG, "onLocationChanged, location accuracy : " + location.getAccuracy());

        Log.d(TAG, "onLocationChanged, location Speed : " + location.getSpeed());

        Log.d(TAG, "onLocationChanged, location provider : " + location.getProvider());

        Log.d(TAG, "onLocationChanged, location Latitude : " + String.valueOf(location.getLatitude()));

        Log.d(TAG, "onLocationChanged, location Longitude : " + String.valueOf(location.getLongitude()));

        if(android.os.Looper.myLooper()==android.os.Looper.getMainLooper())
        {
            Log.d(TAG, "onLocationChanged mainThreadId : " + Thread.currentThread().getId());
        }

        Log.d(TAG, "onLocationChanged Current Thread Id : " + Thread.currentThread().getId());

        try
        {
            SigiSmartContextManager sigiSmartContextManager=SigiSmartContextManager.getSigiSmartContextManagerInstance();
            // The condition reduces to "context differs from the manager's activity". Either way,
            // after this line context matches the manager.
            if(context==null || (context!=null && context!=sigiSmartContextManager.getMainActivityContext()))
            {
                context=sigiSmartContextManager.getMainActivityContext();
            }

            // Stays 0 on the very first fix, when no baseline exists, so that fix always passes
            // the speed test.
            float distanceTraveled=0;

            // device speed in meters per second since the last accepted location.
            // if accuracy and speed are acceptable the address is looked up,
            // if the device moves faster only the coordinates are stored.

            if(currentLocation.getLastKnownLocation()!=null)
            {
                // Straight-line distance in meters between the last accepted fix and this one.
                distanceTraveled=currentLocation.getLastKnownLocation().distanceTo(location);

                // Whole seconds since the last accepted fix. Integer division truncates, so 29,900
                // ms gives 29.
                long elapsedTime=((SystemClock.elapsedRealtime()-currentLocation.getLastElapedRealTime())/1000);

                // Turns the distance into meters per second. For example, 60 m over 30 s is 2 m/s
                // and goes to the geocoding branch, while 150 m over 30 s is 5 m/s and goes to the
                // fast branch.
                distanceTraveled=distanceTraveled/elapsedTime;
            }

            // The accepted case: accuracy unknown (0) or within 100 m, and speed at most 4 m/s. A
            // fix with accuracy above 100 m and speed at most 4 m/s matches neither this branch
            // nor the fast one, so currentLocation and its baseline stay unchanged.
            if((location.getAccuracy()==0 || (location.getAccuracy()<=MAX_PERMITTED_ACCURACY_METERS)) &&
                    ((distanceTraveled<=FASTEST_SPEED_PER_SECOND)))
            {
                currentLocation.SetLocationAccuracy(location.getAccuracy());
                currentLocation.SetLocationLatitude(location.getLatitude());
                currentLocation.SetLocationLongitude(location.getLongitude());

                currentLocation.SetDeviceSpeed(distanceTraveled);

                // The baseline time and location are updated together, so the next speed is
                // measured from this fix.
                currentLocation.SetLastElapsedRealTime(SystemClock.elapsedRealtime());

                currentLocation.SetLastKnownLocation(location);

                try
                {
                    // Geocoding needs the network. Without it, the coordinate text in the else
                    // branch is stored instead.
                    if(CommonUtility.getCommonUtilityInstance().isNetworkConnectionAvailable())
                    {
                        // Uses the device's default locale, which sets the language of the
                        // returned address lines.
                        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                        List<Address> addresses = null;

                        try {
                            // Call the synchronous getFromLocation() method
                            // by passing in the lat/long values.
                            addresses = geocoder.getFromLocation(location.getLatitude(),location.getLongitude(), 1);

                        } catch (IOException ioException) {
                            // Catch network or other I/O problems.
                            Log.d(TAG,
                                    "IOException in method onLocationChanged to get address from Geocoder: "
                                            + ioException.toString());
                        }

                        // If the reverse geocode returned an address
                        if (addresses != null && addresses.size() > 0) {

                            // Address lines are joined with ", ". For example, lines "A" and "B"
                            // become "A, B".
                            StringBuilder locationAddrss= new StringBuilder();

                            int index=1;

                            for (Address address : addresses) {
                                Log.d(TAG, "onLocationChanged, Geocoder Address Index : " + index);
                                // Fetch the address lines using getAddressLine and join them.
                                for (int i = 0;
                                     i <= address.getMaxAddressLineIndex(); i++) {
                                    locationAddrss.append((i == 0)?address.getAddressLine(i):(", " + address.getAddressLine(i)));
                                    Log.d(TAG, "onLocationChanged, Geocoder Address Line " + i + " : " + address.getAddressLine(i));
                                }
                                index++;

                                // With several addresses, the feature name of the last one would
                                // win. The address string, by contrast, concatenates the lines of
                                // all of them.
                                currentLocation.SetLocationName(address.getFeatureName());
                            }

                            currentLocation.SetLocationAddress(locationAddrss.toString());

                        }
                        else
                        {
                            // Fallback when the geocoder returns null or nothing: the name and the
                            // address both become "Longitude: x, Latitude: y", with longitude
                            // first.
                            currentLocation.SetLocationName("Longitude: " +
                                    location.getLongitude() + ", Latitude: " +
                                    location.getLatitude());

                            currentLocation.SetLocationAddress("Longitude: " +
                                    location.getLongitude() + ", Latitude: " +
                                    location.getLatitude());
                        }

                    }
                    else
                    {
                        // With no network, the same coordinate text is used for the name and the
                        // address.
                        currentLocation.SetLocationName("Longitude: " +
                                location.getLongitude() + ", Latitude: " +
                                location.getLatitude());

                        currentLocation.SetLocationAddress("Longitude: " +
                                location.getLongitude() + ", Latitude: " +
                                location.getLatitude());
                    }
                }
                catch (IllegalArgumentException illegalArgumentException)
                {
                    // Catch invalid latitude or longitude values.
                    FirebaseManager.LogCrashEvent(TAG,
                            "IllegalArgumentException in method onLocationChanged to get address from Geocoder: "
                                    + illegalArgumentException.toString(), illegalArgumentException);

                    // Coordinates and the speed baseline were already stored before the geocode,
                    // so after this exception only the name and address keep their previous
                    // values.
                    Log.d(TAG,
                            "IllegalArgumentException in method onLocationChanged to get address from Geocoder: "
                                    + illegalArgumentException.toString());
                }

                catch (Exception exception)
                {

                    // Any other geocoding failure is reported and swallowed, so the Places lookup
                    // below still runs for this fix.
                    FirebaseManager.LogCrashEvent(TAG,
                            "Exception in method onLocationChanged to get address from Geocoder: "
                                    + exception.toString(), exception);

                    Log.d(TAG, "Exception in method onLocationChanged to get address from Geocoder: " + exception.toString());
                }
            } else if(distanceTraveled>FASTEST_SPEED_PER_SECOND)
            {
                // Fast branch: coordinates, speed and the new baseline are stored, but the
                // Geocoder is skipped and the name and address become coordinate text.
                currentLocation.SetLocationAccuracy(location.getAccuracy());
                currentLocation.SetLocationLatitude(location.getLatitude());
                currentLocation.SetLocationLongitude(location.getLongitude());

                currentLocation.SetDeviceSpeed(distanceTraveled);

                currentLocation.SetLastElapsedRealTime(SystemClock.elapsedRealtime());

                currentLocation.SetLastKnownLocation(location);

                currentLocation.SetLocationName("Longitude: " +
                        location.getLongitude() + ", Latitude: " +
                        location.getLatitude());

                currentLocation.SetLocationAddress("Longitude: " +
                        location.getLongitude() + ", Latitude: " +
                        location.getLatitude());
            }

            // Runs for every delivered fix, whichever branch was taken above, including fixes that
            // were rejected. The result arrives asynchronously in the callback, and a missing
            // location permission surfaces as the SecurityException caught below.
            PendingResult<PlaceLikelihoodBuffer> result =
                    Places.PlaceDetectionApi.getCurrentPlace(googleApiClient, new PlaceFilter());
            result.setResultCallback(new ResultCallback<PlaceLikelihoodBuffer>() {
                                                                @Override
                                                                public void onResult(PlaceLikelihoodBuffer likelyPlaces) {
                                                                    // Picks one entry of the buffer and copies it into
                                                                    // currentPlace. An empty or null result leaves the
                                                                    // previous place untouched.
                                                                    if (likelyPlaces != null && likelyPlaces.getCount()>0) {

                                                                        // prefer the first likely place whose type matches a place
                                                                        // selected by the user, otherwise use the most likely one
                                                                        int mostLikelyIndex=0;
                                                                        // Reset for each entry so that only a match in the
                                                                        // current entry ends the outer loop.
                                                                        boolean isPublicPlaceFound=false;
                                                                        int index=0;

                                                                        // Reads the user's public-place list on each
                                                                        // callback through DataManager, using the static
                                                                        // context for the resource keys.
                                                                        publicPlaceArrayList=(ArrayList)
                                                                                DataManager.GetDataManagerInstance().getSharedPreferencesData(
                                                                                        context.getString(R.string.places_data_file_key),
                                                                                        context.getString(R.string.places_class),
                                                                                        new TypeToken<MaintainPublicPlaces.PublicPlace>() {}.getType(),
                                                                                        true);

                                                                        // Walks the buffer in its own order and stops at the
                                                                        // first entry whose types match any selected public
                                                                        // place. Without a match, mostLikelyIndex stays 0.
                                                                        for (PlaceLikelihood placeLikelihood : likelyPlaces)
                                                                        {
                                                                            isPublicPlaceFound=false;

                                                                            // Entries failing the > 0 check are never matched,
                                                                            // but they still advance index through the log line
                                                                            // below. A stored empty list reads back as null.
                                                                            if ((placeLikelihood.getLikelihood()>0L) && publicPlaceArrayList != null)
                                                                            {
                                                                                for(MaintainPublicPlaces.PublicPlace publicPlace:publicPlaceArrayList)
                                                                                {
                                                                                    // This reads the entry through
                                                                                    // likelyPlaces.get(index), not placeLikelihood, so it
                                                                                    // depends on index staying equal to the loop
                                                                                    // position. A match needs the public place to be
                                                                                    // selected and its constant value to appear in that
                                                                                    // entry's list.
                                                                                    if(publicPlace.isPlaceSelected() &&
                                                                                            likelyPlaces.get(index).getPlace().getPlaceTypes().contains(
                                                                                                    publicPlace.getPlaceConstantValue()))
                                                                                    {
                                                                                        // Records the buffer position of the match, which is
                                                                                        // then used for all the fields copied below.
                                                                                        mostLikelyIndex=index;

                                                                                        isPublicPlaceFound=true;

                                                                                        Log.d(TAG, "Likely Places: " + "Selected Place (" +
                                                                                                index + ") : " + placeLikelihood.getPlace().getName() + " has " +
                                                                                                "likelihood: " + placeLikelihood.getLikelihood() +
                                                                                                ", Latitude : " + placeLikelihood.getPlace().getLatLng().latitude +
                                                                                                ", Longitude : " + placeLikelihood.getPlace().getLatLng().longitude);

                                                                                        // Ends the scan over public places; the check after
                                                                                        // the inner loop then ends the outer scan too, so
                                                                                        // the first matching entry in buffer order wins.
                                                                                        break;
                                                                                    }
                                                                                }
                                                                            }

                                                                            if(isPublicPlaceFound)
                                                                            {
                                                                                break;
                                                                            }

                                                                            // The pre-increment makes these log positions
                                                                            // 1-based, while "Selected Place" shows the 0-based
                                                                            // index. For example, a match in the third entry
                                                                            // logs "Place (1)", then "Place (2)", then "Selected
                                                                            // Place (2)".
                                                                            Log.d(TAG, "Likely Places: " + "Place (" + ++index + ") : "
                                                                                    + placeLikelihood.getPlace().getName() +
                                                                                    " has likelihood: " + placeLikelihood.getLikelihood() +
                                                                                    ", Latitude : " + placeLikelihood.getPlace().getLatLng().latitude +
                                                                                    ", Longitude : " + placeLikelihood.getPlace().getLatLng().longitude);
                                                                        }

                                                                        // Drops the list so each callback starts from a
                                                                        // fresh read.
                                                                        publicPlaceArrayList=null;

                                                                        // All of the fields below come from the same entry.
                                                                        // For example, three entries with no match give
                                                                        // index 0.
                                                                        mostLikelyCurrentPlace=likelyPlaces.get(
                                                                                mostLikelyIndex).getPlace();

                                                                        // Place names and ids are CharSequence, so they are
                                                                        // converted to String before being stored.
                                                                        currentPlace.SetPlaceName(
                                                                                likelyPlaces.get(
                                                                                        mostLikelyIndex).getPlace().getName().toString());
                                                                        currentPlace.SetPlaceId(
                                                                                likelyPlaces.get(
                                                                                        mostLikelyIndex).getPlace().getId().toString());
                                                                        currentPlace.SetPlaceTypes(
                                                                                likelyPlaces.get(
                                                                                        mostLikelyIndex).getPlace().getPlaceTypes());
                                                                        currentPlace.SetPlaceLatitude(
                                                                                likelyPlaces.get(
                                                                                        mostLikelyIndex).getPlace().getLatLng().latitude);
                                                                        currentPlace.SetPlaceLongitude(
                                                                                likelyPlaces.get(
                                                                                        mostLikelyIndex).getPlace().getLatLng().longitude);

                                                                        Log.d(TAG, "Place (Default) : "
                                                                                + likelyPlaces.get(
                                                                                mostLikelyIndex).getPlace().getName() +
                                                                                " has likelihood: "
                                                                                + likelyPlaces.get(
                                                                                mostLikelyIndex).getLikelihood() +
                                                                                ", Longitude : "
                                                                                + likelyPlaces.get(
                                                                                mostLikelyIndex).getPlace().getLatLng().longitude +
                                                                                ", Latitude : "
                                                                                + likelyPlaces.get(
                                                                                mostLikelyIndex).getPlace().getLatLng().latitude);


                                                                    } else if(likelyPlaces != null) {
                                                                        // An empty buffer is only logged, and the earlier
                                                                        // place values stay in place.
                                                                        Log.d(TAG, "No likely place(s) returned " +
                                                                                likelyPlaces.toString());
                                                                    } else if(likelyPlaces == null) {
                                                                        // A null result is only logged, and the earlier
                                                                        // place values stay in place.
                                                                        Log.d(TAG, "No result returned for likely places");
                                                                    }
                                                                    if(likelyPlaces != null) {
                                                                        // Releases the buffer's data once the chosen entry's
                                                                        // fields have been copied into currentPlace.
                                                                        likelyPlaces.release();
                                                                    }
                                                                }
                                                            }
            );
        }
        catch(SecurityException exception)
        {
            // Thrown here when location permission is missing for a call made in this method. It
            // is reported to FirebaseManager and logged, and the fix is otherwise ignored.
            String expMessage=exception.toString();
            FirebaseManager.LogCrashEvent(TAG,
                    "Security Exception in method onLocationChanged : " + expMessage, exception);

            Log.d(TAG, "Security Exception in method onLocationChanged : " + expMessage);
        }
        catch (Exception exception)
        {
            // Any other exception thrown while this method runs is reported and swallowed, so one
            // bad fix does not stop later updates.
            String expMessage=exception.toString();

            FirebaseManager.LogCrashEvent(TAG,
                    " Exception in method onLocationChanged : " + expMessage, exception);

            Log.d(TAG, " Exception in method onLocationChanged : " + expMessage);
        }
    }

    public double getLangitude()
    {
        return langitude;
    }

    public double getLatitude()
    {
        return latitude;
    }

    /**
     * Static accessor. It returns null until CreateGoogleApiClient has created the holder.
     */
    public static CurrentPlace getCurrentPlace()
    {
        return currentPlace;
    }

    /**
     * Static accessor. It returns null until CreateGoogleApiClient has created the holder.
     */
    public static CurrentLocation getCurrentLocation()
    {
        return currentLocation;
    }

    /**
     * The switch is only read in onConnected, so changing it after connection neither starts nor
     * stops updates by itself.
     */
    public void setLocationTrackerSwitch(boolean locationTrackerSwitch)
    {
        this.locationTrackerSwitch = locationTrackerSwitch;
    }

    public boolean getLocationTrackerSwitch()
    {
        return locationTrackerSwitch;
    }

    private boolean isGooglePlayServiceAvailable(Context context)
    {
        // Only SUCCESS counts as available. Any other status, such as missing or needing an
        // update, returns false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Runs only when Play services is available and no client exists yet; otherwise nothing is
     * built and googleApiClient keeps its previous value. Connection callbacks are delivered on
     * the thread of the given handler. The static context must already be set.
     */
    public void CreateGoogleApiClient(GpsLocationTrackerAndCallsService.
                                              GpsLocationTrackerServiceHandler gpsLocationTrackerServiceHandler)
        {
        if (isGooglePlayServiceAvailable(context) && googleApiClient == null)
        {
            CreateLocationRequest();
            CreateCurrentPlaceInstance();
            CreateCurrentLocationInstance();

            // The three APIs cover fused location and the settings check, place geodata, and
            // current-place detection, which are all used in this class.
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(com.google.android.gms.location.LocationServices.API)
                    .addApi(Places.GEO_DATA_API)
                    .addApi(Places.PLACE_DETECTION_API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .setHandler(gpsLocationTrackerServiceHandler)
                    .build();
        }
    }

    /**
     * Connecting is asynchronous, and the result arrives later in onConnected or
     * onConnectionFailed. It requires CreateGoogleApiClient to have built the client.
     */
    public void ConnectGoogleApiClient()
    {
        if(android.os.Looper.myLooper()==android.os.Looper.getMainLooper())
        {
            Log.d(TAG, "ConnectGoogleApiClient mainThreadId : " + Thread.currentThread().getId());
        }

        Log.d(TAG, "ConnectGoogleApiClient current thread id : " + Thread.currentThread().getId());

        // Skips connect when the client is already connected.
        if (!googleApiClient.isConnected())
        {
            googleApiClient.connect();
        }
    }

    /**
     * Removes updates before disconnecting, because removal goes through the client. Any exception
     * along the way, including one from the removal, is swallowed and the disconnect is then
     * skipped.
     */
    public void DisconnectGoogleApiClient()
    {
        try
        {
            StopLocationUpdates();

            if (googleApiClient.isConnected())
            {
                googleApiClient.disconnect();
            }
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Registers this object as the listener with locationRequest, so fixes then arrive in
     * onLocationChanged. A missing location permission surfaces as SecurityException, which is
     * logged, and no updates start.
     */
    public void StartLocationUpdates()
    {
        try
        {
            Log.d(TAG, "Looper thread id (StartLocationUpdates) : " + Thread.currentThread().getId());

            com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
        catch(SecurityException securityException)
        {
            FirebaseManager.LogCrashEvent(TAG,
                    "Google Play Services Security Exception in method StartLocationUpdates" + securityException.getMessage(),
                    securityException);

            Log.d(TAG, "Google Play Services Security Exception in method StartLocationUpdates" + securityException.getMessage());
        }
        catch (Exception exception)
        {
            FirebaseManager.LogCrashEvent(TAG,
                    "Google Play Services  Exception in method StartLocationUpdates" + exception.getMessage(),
                    exception);

            Log.d(TAG, "Google Play Services  Exception in method StartLocationUpdates" + exception.getMessage());

        }
    }

    /**
     * Unregisters this listener from the client, and no further fixes reach onLocationChanged.
     * googleApiClient must be non-null when this is called.
     */
    public void StopLocationUpdates()
    {
        com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(
                googleApiClient, this);

        Log.d(TAG, "Location update stopped .......................");
    }
}
