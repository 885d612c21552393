/*
 * Static wrappers that use the given tag both for the level check and for the line itself.
 */
package unnamed;

import android.util.Log;

/**
 * Log lines of the billing client, written only when the tag's level is enabled.
 */
public final class BillingLogger {
    /**
     * Private constructor: only the static methods are meant to be used.
     */
    private BillingLogger() {
    }

    public static void logVerbose(String tag, String message) {
        if (Log.isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, message);
        }
    }

    public static void logWarn(String tag, String message) {
        if (Log.isLoggable(tag, Log.WARN)) {
            Log.w(tag, message);
        }
    }
}
