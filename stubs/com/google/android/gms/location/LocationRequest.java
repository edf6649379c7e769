// Stand-in for Google Play services' LocationRequest: how often and after how much movement fixes
// are wanted. FusedLocationProviderApi passes interval and smallest displacement on to
// LocationManager; the GPS provider serves every priority.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000;
    long fastestInterval = 600000;
    int priority = 102;
    float smallestDisplacement = 0;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float smallestDisplacementMeters) {
        this.smallestDisplacement = smallestDisplacementMeters;
        return this;
    }

    @Override
    public String toString() {
        return "LocationRequest{priority=" + priority + ", interval=" + interval + "ms, fastestInterval="
                + fastestInterval + "ms, smallestDisplacement=" + smallestDisplacement + "m}";
    }
}
