// Stand-in for Google Places' Place: one place of the stand-in's list (see
// com.oblafen.sigismart.stubs.PlaceData and places.json). The TYPE_* numbers are the Places API's
// place-type numbers for the types that list uses.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface Place {

    int TYPE_CHURCH = 23;
    int TYPE_ESTABLISHMENT = 34;
    int TYPE_FOOD = 38;
    int TYPE_GYM = 44;
    int TYPE_HEALTH = 47;
    int TYPE_HOSPITAL = 50;
    int TYPE_LIBRARY = 55;
    int TYPE_MOSQUE = 62;
    int TYPE_MOVIE_THEATER = 64;
    int TYPE_PLACE_OF_WORSHIP = 74;
    int TYPE_RESTAURANT = 79;
    int TYPE_SCHOOL = 82;

    String getId();

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();

    List<Integer> getPlaceTypes();
}
