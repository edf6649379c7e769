// Stand-in for Google Places' PlaceFilter: the app only uses the empty filter, which lets every
// place through.
package com.google.android.gms.location.places;

public final class PlaceFilter {

    public PlaceFilter() {
    }
}
