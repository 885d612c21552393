package unnamed;

/**
 * Looks up the stored profile that has the given profile's name.
 */
public final class PackageLookup extends KotlinLambda implements ValueProvider {
    public final OvpnProfile profile;

    /**
     * Matches by name only. The handle must be a VpnProfileDao, or the cast fails.
     */
    @Override
    public Object get2() {
        DbHandle handle = WidgetUpdater.companion.getDatabase().dbHandle();
        String name = profile.getName();

        return ((VpnProfileDao) handle).getProfileByName(name);
    }

    public PackageLookup(OvpnProfile profile) {
        super(0);
        this.profile = profile;
    }

}
