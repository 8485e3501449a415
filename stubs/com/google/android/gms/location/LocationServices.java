/*
 * Stand-in for Google Play services' fused location provider
 * (com.google.android.gms:play-services-location), whose served client needs the Google Play
 * services app, which the host lacks. It answers from the device's own
 * android.location.LocationManager instead.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
