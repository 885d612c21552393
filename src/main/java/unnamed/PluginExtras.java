/*
 * Builds and checks the plugin extras Bundle: a version code, a VPN id, a state flag and a pause
 * flag. isValidExtras accepts a bundle only when the expected keys are present, the key count fits
 * the version and each value has the expected type.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

public final class PluginExtras {
    public static Bundle buildExtras(Context context, String vpnId, boolean state, boolean isPause) {
        Bundle extras = new Bundle();
        int versionCode;
        try {
            // Writes the app's own version code; an UnsupportedOperationException falls back to 1
            // and any other failure is rethrown unchecked.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (UnsupportedOperationException unused) {
            versionCode = 1;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        extras.putInt("it.example.sstpvpnclient.plugin.extra.INT_VERSION_CODE", versionCode);
        extras.putString("it.example.sstpvpnclient.plugin.extra.STRING_VPN_ID", vpnId);
        extras.putBoolean("it.example.sstpvpnclient.plugin.extra.BOOLEAN_STATE", state);
        extras.putBoolean("it.example.sstpvpnclient.plugin.extra.BOOLEAN_PAUSE", isPause);
        return extras;
    }

    public static boolean isValidExtras(Bundle extras) {
        if (extras == null) return false;
        if (!extras.containsKey("it.example.sstpvpnclient.plugin.extra.STRING_VPN_ID")) return false;
        if (!extras.containsKey("it.example.sstpvpnclient.plugin.extra.BOOLEAN_STATE")) return false;
        if (!extras.containsKey("it.example.sstpvpnclient.plugin.extra.INT_VERSION_CODE")) return false;
        // Version codes of 222 and above need the pause key and at least four keys; lower versions
        // need exactly three keys.
        if (extras.getInt("it.example.sstpvpnclient.plugin.extra.INT_VERSION_CODE") >= 222) {
            if (!extras.containsKey("it.example.sstpvpnclient.plugin.extra.BOOLEAN_PAUSE")) return false;
            if (extras.keySet().size() < 4) return false;
            // Reading with opposite defaults detects a missing or non-boolean value, because both
            // reads agree only when a real boolean is stored.
            if (extras.getBoolean("it.example.sstpvpnclient.plugin.extra.BOOLEAN_PAUSE", true) != extras.getBoolean("it.example.sstpvpnclient.plugin.extra.BOOLEAN_PAUSE", false)) return false;
        } else if (3 != extras.keySet().size()) {
            return false;
        }
        // Reference comparison: a String value is returned as the same instance for both defaults
        if (extras.getString("it.example.sstpvpnclient.plugin.extra.STRING_VPN_ID", "1") != extras.getString("it.example.sstpvpnclient.plugin.extra.STRING_VPN_ID", "2")) return false;
        if (extras.getBoolean("it.example.sstpvpnclient.plugin.extra.BOOLEAN_STATE", true) != extras.getBoolean("it.example.sstpvpnclient.plugin.extra.BOOLEAN_STATE", false)) return false;
        // Same check for the version code: defaults 0 and 1 differ, so both reads match only when
        // an int is stored.
        if (extras.getInt("it.example.sstpvpnclient.plugin.extra.INT_VERSION_CODE", 0) != extras.getInt("it.example.sstpvpnclient.plugin.extra.INT_VERSION_CODE", 1)) return false;
        return true;
    }
}
