// Stand-in for Google Places' PlaceLikelihood: a place near the device and how likely the device
// is there (0..1, from the distance; see PlaceDetectionApi).
package com.google.android.gms.location.places;

public final class PlaceLikelihood {

    private final Place place;
    private final float likelihood;

    PlaceLikelihood(Place place, float likelihood) {
        this.place = place;
        this.likelihood = likelihood;
    }

    public float getLikelihood() {
        return likelihood;
    }

    public Place getPlace() {
        return place;
    }

    @Override
    public String toString() {
        return place.getName() + " (" + likelihood + ")";
    }
}
