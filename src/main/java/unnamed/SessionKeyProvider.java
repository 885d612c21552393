package unnamed;

public final class SessionKeyProvider extends Lambda implements ValueProvider {
    public final VpnProfile source;

    /**
     * The profile is looked up by the source's current name on every call, with no caching.
     */
    @Override
    public Object get2() {
        DbHandle profileDbHandle = SstpApp.Companion.getInstance().getDatabase();
        String profileName = this.source.getProfileName();
        return ((DbHandleImpl) profileDbHandle).getProfileByName(profileName);
    }

    public SessionKeyProvider(VpnProfile source) {
        super(0);
        this.source = source;
    }
}
