// Stand-in for Google Play services' Api: names one service a GoogleApiClient is built to use
// (LocationServices.API, Places.GEO_DATA_API, Places.PLACE_DETECTION_API).
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
