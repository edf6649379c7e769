// Stand-in for Google Play services' SettingsApi: the fused stand-in serves every request from
// LocationManager.GPS_PROVIDER, so the settings are satisfied (SUCCESS) when that provider is
// enabled; otherwise the answer is RESOLUTION_REQUIRED with the device's location settings screen
// as the resolution.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {

    private static final int SUCCESS = 0;
    private static final int RESOLUTION_REQUIRED = 6;

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                     LocationSettingsRequest locationSettingsRequest) {
        Context context = client.getContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsUsable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        Status status;
        if (gpsUsable || locationSettingsRequest.locationRequests.isEmpty()) {
            status = new Status(SUCCESS);
        } else {
            Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            PendingIntent resolution = PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE);
            status = new Status(RESOLUTION_REQUIRED, "GPS location is turned off", resolution);
        }
        return new PendingResult<LocationSettingsResult>(client,
                new LocationSettingsResult(status, new LocationSettingsStates(gpsUsable)));
    }
}
