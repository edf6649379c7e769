// Stand-in for Google Play services' LocationSettingsStates: the state of the location providers
// at the time of a settings check. The app only fetches it, so it carries no getters here.
package com.google.android.gms.location;

public final class LocationSettingsStates {

    private final boolean gpsUsable;

    LocationSettingsStates(boolean gpsUsable) {
        this.gpsUsable = gpsUsable;
    }

    @Override
    public String toString() {
        return "LocationSettingsStates{gpsUsable=" + gpsUsable + "}";
    }
}
