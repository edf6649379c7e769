// Stand-in for Google Places' PlaceDetectionApi: the current place is worked out from the places
// in places.json (com.oblafen.sigismart.stubs.PlaceData) and the GPS provider's last known
// location: every place within RADIUS_METERS, likelihood falling linearly with distance and
// normalised to add up to 1, most likely first.
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.oblafen.sigismart.stubs.PlaceData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PlaceDetectionApi {

    static final float RADIUS_METERS = 200;

    PlaceDetectionApi() {
    }

    /**
     * Throws IllegalStateException when the client is not connected with
     * Places.PLACE_DETECTION_API, and SecurityException when the app may not use fine location.
     * No last known location, or no place in reach, gives an empty buffer.
     */
    public PendingResult<PlaceLikelihoodBuffer> getCurrentPlace(GoogleApiClient client, PlaceFilter filter) {
        if (!client.hasConnectedApi(Places.PLACE_DETECTION_API)) {
            throw new IllegalStateException("GoogleApiClient is not connected with Places.PLACE_DETECTION_API");
        }
        LocationManager locationManager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location here = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        List<PlaceLikelihood> likelihoods = new ArrayList<PlaceLikelihood>();
        if (here != null) {
            List<Place> near = new ArrayList<Place>();
            List<Float> weights = new ArrayList<Float>();
            float total = 0;
            for (PlaceData place : PlaceData.all()) {
                float[] distance = new float[1];
                Location.distanceBetween(here.getLatitude(), here.getLongitude(),
                        place.getLatLng().latitude, place.getLatLng().longitude, distance);
                if (distance[0] < RADIUS_METERS) {
                    float weight = 1 - distance[0] / RADIUS_METERS;
                    near.add(place);
                    weights.add(weight);
                    total += weight;
                }
            }
            for (int i = 0; i < near.size(); i++) {
                likelihoods.add(new PlaceLikelihood(near.get(i), weights.get(i) / total));
            }
            Collections.sort(likelihoods, new Comparator<PlaceLikelihood>() {
                @Override
                public int compare(PlaceLikelihood first, PlaceLikelihood second) {
                    return Float.compare(second.getLikelihood(), first.getLikelihood());
                }
            });
        }
        return new PendingResult<PlaceLikelihoodBuffer>(client,
                new PlaceLikelihoodBuffer(new Status(0), likelihoods));
    }
}
