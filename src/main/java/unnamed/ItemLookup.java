package unnamed;

/**
 * Each invoke looks up the database profile whose name matches the given profile. Nothing is
 * cached here.
 */
public final class ItemLookup extends Lambda implements Function0 {
	
   public final OvpnProfile profile;

   @Override
   public Object invoke() {
      VpnProfileDao dao = SstpApp.Companion.getInstance().getDbHandle();
      String profileName = this.profile.getProfileName();
      return ((VpnProfileDaoImpl) dao).getProfileByName(profileName);
   }

   public ItemLookup(OvpnProfile profile) {
      super(0);
      this.profile = profile;
   }
}
