/*
 * Runnable that cancels notification 101 through the service's NotificationManager. It does
 * nothing if the "notification" system service is absent or of another type.
 */
package unnamed;

import android.app.NotificationManager;

import it.valrevan.vpnservice.VpnClientService;

public final class NotificationCanceler implements Runnable {
   public NotificationCanceler(VpnClientService service) {
      this.service = service;
   }

   @Override
   public final void run() {
      Object systemService = this.service.getSystemService("notification");
      NotificationManager mgr = systemService instanceof NotificationManager ? (NotificationManager) systemService : null;
      if (mgr != null) {
         mgr.cancel(101);
      }
   }

   public final VpnClientService service;
}
