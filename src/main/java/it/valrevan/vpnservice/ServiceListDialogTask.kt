/*
 * Runnable that optionally resets the tunnel state, then passes the given item list with the
 * service's profile to the dialog launcher.
 */
package it.valrevan.vpnservice

class ServiceListDialogTask(
        private val service: VpnClientService,
        private val stopFirst: Boolean,
        private val items: List<*>) : Runnable {

    override fun run() {
        if (stopFirst) {
            VpnClientService.updateTunnelState(service, true, false)
            service.resetState()
        }
        ServiceDialogActivity.LAUNCHER.show(service, service.profile!!, items)
    }
}
