/*
 * Reads a provider's last known location through the given LocationManager. It returns null when
 * the provider is disabled or when the lookup throws. It also carries a LocationCache of timing
 * and distance fields and a static instance field.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationHelper {
    public static LocationHelper instance;
    public final LocationCache cache = new LocationCache();
    public final Context context;
    public final LocationManager locationManager;

    public LocationHelper(Context context, LocationManager locationManager) {
        this.context = context;
        this.locationManager = locationManager;
    }

    public final Location getProviderLocation(String provider) {
        // Any exception is caught, including the SecurityException LocationManager raises without
        // location permission, so callers only ever see a Location or null.
        try {
            if (this.locationManager.isProviderEnabled(provider)) {
                return this.locationManager.getLastKnownLocation(provider);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * A plain field holder. Its flags and counters start at false and 0 until assigned.
     */
    public static class LocationCache {
        public boolean enabled;
        public long lastRequestTime;
        public long lastUpdateTime;
        public long maxAge;
        public long minDistance;
        public long minInterval;
    }
}
