package unnamed;

import it.valrevan.vpnservice.VpnClientService;

import java.net.InetAddress;

import kotlin.jvm.internal.Intrinsics;

/**
 * Resolves the host of every connection of the current profile in the background.
 */
public final class DnsResolveThread extends Thread {

	public final VpnClientService service;

	@Override
	public void run() {
		try {
			// With no current profile, the throw null is caught below and the thread ends without
			// resolving anything.
			VpnProfile profile = this.service.profile;
			if (profile == null) {
				Intrinsics.throwNpe();
				throw null;
			}

			// Host order is preferred, then alternate, then the plain host. The addresses found
			// are not kept.
			for (BaseConnection element : profile.getConnections()) {
				String host = element.getSecondaryHost() != null ? element.getSecondaryHost()
						: element.getPrimaryHost() != null ? element.getPrimaryHost() : element.getHost();
				try {
					InetAddress.getAllByName(host);
				} catch (Exception e) {
					// hosts that fail to resolve are skipped
				}
			}
		} catch (Exception e) {
			return;
		}

	}

	public DnsResolveThread(VpnClientService service) {
		super();
		this.service = service;
	}
}
