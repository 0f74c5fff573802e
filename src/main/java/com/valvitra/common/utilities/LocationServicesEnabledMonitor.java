/*
 * Reports location services as on when either the GPS or the network location provider is enabled,
 * asking the system LocationManager afresh on each call.
 */
package com.valvitra.common.utilities;

import android.content.Context;
import android.location.LocationManager;

/**
 * Tells whether the device's location services are on.
 */
public class LocationServicesEnabledMonitor {
    public static boolean isLocationServicesEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
