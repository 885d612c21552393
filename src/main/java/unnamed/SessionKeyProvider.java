/*
 * A zero-argument lambda whose get() looks up, on each call, the database profile with the same
 * name as the source profile.
 */
package unnamed;

import kotlin.jvm.internal.Lambda;

public final class SessionKeyProvider extends Lambda implements ValueProvider {
    public final VpnProfile source;

    @Override
    public Object get() {
        VpnProfileDao profileDbHandle = SstpApp.companion.getDatabase().vpnProfileDao();
        String profileName = this.source.getProfileName();
        return profileDbHandle.getProfileByName(profileName);
    }

    public SessionKeyProvider(VpnProfile source) {
        // The 0 is the Kotlin Lambda arity, matching the argument-free get().
        super(0);
        this.source = source;
    }
}
