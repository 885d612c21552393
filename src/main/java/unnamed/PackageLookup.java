package unnamed;

import kotlin.jvm.internal.Lambda;

/**
 * Looks up the stored profile that has the given profile's name.
 */
public final class PackageLookup extends Lambda implements ValueProvider {
    public final OvpnProfile profile;

    /**
     * Matches by name only. The handle must be a VpnProfileDao, or the cast fails.
     */
    @Override
    public Object get() {
        VpnProfileDao handle = SstpApp.companion.getDatabase().vpnProfileDao();
        String name = profile.getProfileName();

        return ((VpnProfileDao) handle).getProfileByName(name);
    }

    public PackageLookup(OvpnProfile profile) {
        super(0);
        this.profile = profile;
    }

}
