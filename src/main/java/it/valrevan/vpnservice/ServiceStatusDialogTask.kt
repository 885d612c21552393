/*
 * Runnable that optionally resets the tunnel state, then opens the dialog with the profile name
 * and the service's stored username, password and certPassword.
 */
package it.valrevan.vpnservice

class ServiceStatusDialogTask(
        private val service: VpnClientService,
        private val stopFirst: Boolean) : Runnable {

    override fun run() {
        if (stopFirst) {
            VpnClientService.updateTunnelState(service, true, false)
            service.resetState()
        }
        ServiceDialogActivity.LAUNCHER.show(service, service.profile!!, service.profile!!.profileName,
                service.username, service.password, service.certPassword)
    }
}
