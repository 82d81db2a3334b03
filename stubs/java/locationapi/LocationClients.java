package locationapi;

import android.content.Context;

/**
 * Stand-in for Google Play services' fused location client (LocationServices.
 * getFusedLocationProviderClient), which a device has and Robolectric does not. It gives a client
 * built on the framework LocationManager.
 */
public class LocationClients {
    public static FusedLocationClient getClient(Context context) {
        return new FusedLocationClient(context);
    }
}
