/*
 * Periodic traffic check for a VpnClientService UsageMonitor. It reads the connection's byte
 * counters, or 0 and 0 when there is no connection, and compares traffic since the last saved
 * counters with the monitor's threshold. Enough traffic saves the counters and reposts the
 * monitor's checkRunnable after 60000 ms. Too little marks the service pausedOnScreenOff, logs,
 * and pauses the connection unless the profile is already paused. Any exception is swallowed, and
 * nothing is reposted in that case.
 */
package unnamed;

import it.valrevan.vpnservice.VpnClientService;

import kotlin.jvm.internal.Intrinsics;

public final class UsageCheckRunnable implements Runnable {
    public final VpnClientService.UsageMonitor monitor;

    public UsageCheckRunnable(VpnClientService.UsageMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        long bytesOut;
        long bytesIn;
        try {
            if (this.monitor.service.connection != null) {
                VpnConnection vpnConnection = this.monitor.service.connection;
                if (vpnConnection != null) {
                    bytesIn = vpnConnection.getBytesIn();
                    VpnConnection vpnConnection2 = this.monitor.service.connection;
                    if (vpnConnection2 != null) {
                        bytesOut = vpnConnection2.getBytesOut();
                    } else {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            } else {
                bytesIn = 0;
                bytesOut = 0;
            }
            // Traffic since the last check, in thousands of bytes, decides whether the VPN keeps running
            if (Math.max(0L, ((bytesIn - this.monitor.lastBytesIn) + (bytesOut - this.monitor.lastBytesOut)) / 1000) >= this.monitor.threshold) {
                this.monitor.lastBytesIn = bytesIn;
                this.monitor.lastBytesOut = bytesOut;
                // The counters are saved only on this branch, so the next check measures from this
                // run.
                this.monitor.service.getHandler().postDelayed(this.monitor.checkRunnable, 60000);
            } else if (!this.monitor.service.pausedOnScreenOff) {
                this.monitor.service.log("The VPN has option pause when screen is off and the VPN usage is less than threshold");
                this.monitor.service.pausedOnScreenOff = true;
                VpnProfile vpnProfile = this.monitor.service.profile;
                if (vpnProfile != null) {
                    if (!vpnProfile.getStateTracker().isPaused()) {
                        this.monitor.service.pauseConnection();
                    }
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            }
        } catch (Exception e) {
        }
    }
}
