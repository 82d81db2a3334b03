package locationapi;

import com.google.android.gms.location.LocationResult;

/**
 * Stand-in for Google Play services' fused location client callback (LocationCallback): receives
 * the locations of FusedLocationClient.requestLocationUpdates.
 */
public abstract class LocationUpdateCallback {
    public abstract void onLocationResult(LocationResult locationResult);
}
