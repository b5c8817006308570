// Stand-in for Google Play services (com.google.android.gms:play-services-base/-auth/-location): play-services-base is not served, so none of these classes can be had.
// The fused location is the newest last-known fix of the device's own location providers.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api<Void> API = new Api<>();

    @SuppressLint("MissingPermission")
    public static final FusedLocationProviderApi FusedLocationApi = client -> {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    };

    private LocationServices() {
    }
}
