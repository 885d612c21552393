/*
 * Reduces fingerprint support to one boolean: getFingerprintManager rules out old platforms and
 * missing services, and isFingerprintAvailable adds the sensor and enrolment checks.
 */
package unnamed;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * Checks for the fingerprint feature: a sensor (API 23 and up) with at least one enrolled
 * fingerprint. Without a sensor every check answers false and the fingerprint options stay hidden.
 */
public final class FeatureUtils {
    private FeatureUtils() {
    }

    /**
     * The system fingerprint service, or null below API 23 or when the device has none.
     */
    public static FingerprintManager getFingerprintManager(Context context) {
        // FingerprintManager and its service name exist only from API 23, so older devices must
        // not reach the lookup.
        if (context == null || Build.VERSION.SDK_INT < 23) {
            return null;
        }
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /**
     * True when a sensor is present and a fingerprint is enrolled, so a key can be bound to it.
     */
    public static boolean isFingerprintAvailable(Context context) {
        FingerprintManager manager = getFingerprintManager(context);
        try {
            // The checks short-circuit in order, so enrolment is only queried on a device with
            // detected hardware.
            return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            // No USE_FINGERPRINT permission granted.
            return false;
        }
    }
}
