/*
 * Zero-argument function that returns the DAO's getProfileByName result for the held profile's
 * name. Each call queries the app database afresh.
 */
package unnamed;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ItemLookup extends Lambda implements Function0 {
	
   public final OvpnProfile profile;

   @Override
   public Object invoke() {
      VpnProfileDao dao = SstpApp.companion.getDatabase().vpnProfileDao();
      String profileName = this.profile.getProfileName();
      return dao.getProfileByName(profileName);
   }

   public ItemLookup(OvpnProfile profile) {
      super(0);
      this.profile = profile;
   }
}
