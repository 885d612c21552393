/*
 * Probes an intent's extras by forcing them to unparcel and, on failure, discards them so later
 * reads cannot throw. The intent overload delegates to the bundle overload and adds its own catch
 * around reading the extras.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

/**
 * Guards the automation plug-in against malformed or hostile extras: an extra that cannot be
 * unparcelled (for example a Serializable of a class this app does not have) throws when the
 * bundle is first read. Such extras are dropped, so later reads see an empty bundle.
 */
public final class ExtrasChecker {
    private ExtrasChecker() {
    }

    /**
     * Returns true when the extras were bad and removed.
     */
    public static boolean check(Intent intent) {
        if (intent == null) {
            return false;
        }
        // Any exception from reading or checking the extras is handled the same way.
        try {
            if (check(intent.getExtras())) {
                // getExtras hands back a copy, so clearing that copy is not enough; the intent's
                // own extras are replaced with none.
                intent.replaceExtras((Bundle) null);
                return true;
            }
        } catch (Exception e) {
            intent.replaceExtras((Bundle) null);
            return true;
        }
        return false;
    }

    /**
     * Returns true when the bundle could not be read and was cleared.
     */
    public static boolean check(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        try {
            // Any key lookup unparcels the whole bundle.
            bundle.containsKey(null);
        } catch (Exception e) {
            bundle.clear();
            return true;
        }
        return false;
    }
}
