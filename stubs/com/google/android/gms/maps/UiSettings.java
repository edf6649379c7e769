// Stand-in for Google Maps' UiSettings: the map's control switches, kept in fields.
package com.google.android.gms.maps;

/**
 * Only records the switches for toString; unlike Google Maps, no control appears or hides.
 */
public final class UiSettings {

    private boolean mapToolbarEnabled = true;
    private boolean zoomControlsEnabled = false;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        this.mapToolbarEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
    }

    @Override
    public String toString() {
        return "UiSettings{mapToolbarEnabled=" + mapToolbarEnabled + ", zoomControlsEnabled=" + zoomControlsEnabled + "}";
    }
}
