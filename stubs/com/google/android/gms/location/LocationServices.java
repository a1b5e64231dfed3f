// Stand-in for play-services-location's LocationServices (see FusedLocationProviderClient for
// why): it hands out the fused provider client that works through Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
