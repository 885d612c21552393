/*
 * Row object for one VPN profile: five strings, a usage count and fourteen flags, all public and
 * mutable. save writes the row through the app database's profile DAO inside a transaction.
 * getVpnProfile and getVpnProfileWithDetails look up the full profile by uuid. equals, hashCode
 * and toString cover all twenty fields in constructor order.
 */
package unnamed;

public final class VpnProfileDbItem {
   /**
    * The key passed to ConfigStore.findProfile by both profile lookups.
    */
   public String uuid;
   public String name;
   /**
    * The constructor receives this as text1, and toString labels it text1; secondaryText is text2
    * in the same way.
    */
   public String primaryText;
   public String secondaryText;
   public String owner;
   public long usage;
   public boolean preferred;
   public boolean connectOnBoot;
   public boolean enableAutoConnect;
   public boolean mobileConnect;
   public boolean mobilePause;
   public boolean mobileDisconnect;
   public boolean wimaxConnect;
   public boolean wimaxPause;
   public boolean wimaxDisconnect;
   public boolean wifiConnect;
   public boolean wifiPause;
   public boolean wifiDisconnect;
   public boolean enableOnDemand;
   public boolean hasOnDemandRoutes;

   /**
    * Getters exist only for usage and the connect, pause, disconnect and on-demand flags; the
    * strings, preferred, connectOnBoot and enableAutoConnect are read as public fields.
    */
   public final long getUsage() {
      return this.usage;
   }

   public final boolean getMobileConnect() {
      return this.mobileConnect;
   }

   public final boolean getMobilePause() {
      return this.mobilePause;
   }

   public final boolean getMobileDisconnect() {
      return this.mobileDisconnect;
   }

   public final boolean getWifiConnect() {
      return this.wifiConnect;
   }

   public final boolean getWifiPause() {
      return this.wifiPause;
   }

   public final boolean getWifiDisconnect() {
      return this.wifiDisconnect;
   }

   public final boolean getWimaxConnect() {
      return this.wimaxConnect;
   }

   public final boolean getWimaxPause() {
      return this.wimaxPause;
   }

   public final boolean getWimaxDisconnect() {
      return this.wimaxDisconnect;
   }

   public final boolean getEnableOnDemand() {
      return this.enableOnDemand;
   }

   public final boolean getHasOnDemandRoutes() {
      return this.hasOnDemandRoutes;
   }

   /**
    * Must run off the main thread, since the DAO checks that before anything else. endTransaction
    * sits in finally, so if insert throws, the transaction ends without being marked successful
    * and the write is rolled back.
    */
   public final void save() {
      VpnProfileDao dao = (VpnProfileDao)SstpApp.companion.getDatabase().vpnProfileDao();
      dao.database.assertNotMainThread();
      dao.database.beginTransaction();
      try {
         dao.insertionAdapter.insert(this);
         dao.database.setTransactionSuccessful();
      } finally {
         dao.database.endTransaction();
      }
   }

   public final VpnProfile getVpnProfile() {
      // Same lookup as getVpnProfileWithDetails, but with false as the second argument.
      return ConfigStore.findProfile(this.uuid, false);
   }

   public final VpnProfile getVpnProfileWithDetails() {
      return ConfigStore.findProfile(this.uuid, true);
   }

   @Override
   public String toString() {
      // Builds the text in two append chains, for example "VpnProfileDbItem(uuid=..., name=...,
      // text1=..., text2=..., owner=..., usage=0, preferred=false, ...)" with every flag printed
      // as true or false.
      StringBuilder builder = StringHelper.newBuilder("VpnProfileDbItem(uuid=").append(this.uuid).append(", name=")
              .append(this.name).append(", text1=").append(this.primaryText).append(", text2=")
              .append(this.secondaryText).append(", owner=").append(this.owner).append(", usage=")
              .append(this.usage).append(", preferred=").append(this.preferred).append(", connectOnBoot=")
              .append(this.connectOnBoot).append(", enableAutoConnect=").append(this.enableAutoConnect)
              .append(", mobileConnect=").append(this.mobileConnect).append(", mobilePause=").append(this.mobilePause)
              .append(", mobileDisconnect=").append(this.mobileDisconnect).append(", wimaxConnect=");
      builder = builder.append(this.wimaxConnect).append(", wimaxPause=").append(this.wimaxPause)
              .append(", wimaxDisconnect=").append(this.wimaxDisconnect).append(", wifiConnect=")
              .append(this.wifiConnect).append(", wifiPause=").append(this.wifiPause).append(", wifiDisconnect=")
              .append(this.wifiDisconnect).append(", enableOnDemand=").append(this.enableOnDemand)
              .append(", hasOnDemandRoutes=").append(this.hasOnDemandRoutes).append(")");
      return builder.toString();
   }

   @Override
   public int hashCode() {
      // Standard 31-multiplier chain: a null string adds 0 and each flag adds 1 or 0. If every
      // string is null, usage is 0 and only hasOnDemandRoutes is true, the result is 1.
      int result = (this.uuid != null ? this.uuid.hashCode() : 0) * 31;
      result = (result + (this.name != null ? this.name.hashCode() : 0)) * 31;
      result = (result + (this.primaryText != null ? this.primaryText.hashCode() : 0)) * 31;
      result = (result + (this.secondaryText != null ? this.secondaryText.hashCode() : 0)) * 31;
      result = (result + (this.owner != null ? this.owner.hashCode() : 0)) * 31;
      // Usage is folded by XOR-ing its high and low 32 bits. For usage = 2^32 this gives
      // 0x1_0000_0001, which becomes 1 when cast to int.
      result = ((result + (int)(this.usage ^ this.usage >>> 32)) * 31 + (this.preferred ? 1 : 0)) * 31;
      result = (result + (this.connectOnBoot ? 1 : 0)) * 31;
      result = (result + (this.enableAutoConnect ? 1 : 0)) * 31;
      result = (result + (this.mobileConnect ? 1 : 0)) * 31;
      result = (result + (this.mobilePause ? 1 : 0)) * 31;
      result = (result + (this.mobileDisconnect ? 1 : 0)) * 31;
      result = (result + (this.wimaxConnect ? 1 : 0)) * 31;
      result = (result + (this.wimaxPause ? 1 : 0)) * 31;
      result = (result + (this.wimaxDisconnect ? 1 : 0)) * 31;
      result = (result + (this.wifiConnect ? 1 : 0)) * 31;
      result = (result + (this.wifiPause ? 1 : 0)) * 31;
      result = (result + (this.wifiDisconnect ? 1 : 0)) * 31;
      result = (result + (this.enableOnDemand ? 1 : 0)) * 31;
      // The last field is added without a final multiply.
      return result + (this.hasOnDemandRoutes ? 1 : 0);
   }

   @Override
   public boolean equals(Object other) {
      VpnProfileDbItem item;
      boolean result;
      // Identity shortcut; an item always equals itself.
      if (this != other) {
         if (other instanceof VpnProfileDbItem) {
            item = (VpnProfileDbItem)other;
            // Strings are compared with Equality.areEqual and primitives with ==, over the same
            // twenty fields that hashCode uses.
            if (Equality.areEqual(this.uuid, item.uuid) && Equality.areEqual(this.name, item.name)
                    && Equality.areEqual(this.primaryText, item.primaryText)
                    && Equality.areEqual(this.secondaryText, item.secondaryText)
                    && Equality.areEqual(this.owner, item.owner) && this.usage == item.usage && this.preferred == item.preferred
                    && this.connectOnBoot == item.connectOnBoot && this.enableAutoConnect == item.enableAutoConnect
                    && this.mobileConnect == item.mobileConnect && this.mobilePause == item.mobilePause
                    && this.mobileDisconnect == item.mobileDisconnect
                    && this.wimaxConnect == item.wimaxConnect
                    && this.wimaxPause == item.wimaxPause && this.wimaxDisconnect == item.wimaxDisconnect
                    && this.wifiConnect == item.wifiConnect
                    && this.wifiPause == item.wifiPause && this.wifiDisconnect == item.wifiDisconnect
                    && this.enableOnDemand == item.enableOnDemand
                    && this.hasOnDemandRoutes == item.hasOnDemandRoutes) {
               result = true;
               return result;
            }
         }

         // Anything that is not a VpnProfileDbItem, including null because instanceof is false for
         // null, is reported unequal.
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   /**
    * Stores the arguments unchecked, in field order, so null strings are accepted. text1 and text2
    * go into primaryText and secondaryText.
    */
   public VpnProfileDbItem(String uuid, String name, String text1, String text2,
                           String owner, long usage, boolean preferred, boolean connectOnBoot, boolean enableAutoConnect,
                           boolean mobileConnect, boolean mobilePause, boolean mobileDisconnect, boolean wimaxConnect,
                           boolean wimaxPause, boolean wimaxDisconnect, boolean wifiConnect, boolean wifiPause,
                           boolean wifiDisconnect, boolean enableOnDemand, boolean hasOnDemandRoutes) {
      super();
      this.uuid = uuid;
      this.name = name;
      this.primaryText = text1;
      this.secondaryText = text2;
      this.owner = owner;
      this.usage = usage;
      this.preferred = preferred;
      this.connectOnBoot = connectOnBoot;
      this.enableAutoConnect = enableAutoConnect;
      this.mobileConnect = mobileConnect;
      this.mobilePause = mobilePause;
      this.mobileDisconnect = mobileDisconnect;
      this.wimaxConnect = wimaxConnect;
      this.wimaxPause = wimaxPause;
      this.wimaxDisconnect = wimaxDisconnect;
      this.wifiConnect = wifiConnect;
      this.wifiPause = wifiPause;
      this.wifiDisconnect = wifiDisconnect;
      this.enableOnDemand = enableOnDemand;
      this.hasOnDemandRoutes = hasOnDemandRoutes;
   }
}
