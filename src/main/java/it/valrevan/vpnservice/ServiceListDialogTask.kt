package it.valrevan.vpnservice

import unnamed.Group

class ServiceListDialogTask(
        private val service: VpnClientService,
        private val stopFirst: Boolean,
        private val items: List<*>) : Runnable {

    override fun run() {
        if (stopFirst) {
            VpnClientService.updateTunnelState(service, true, false)
            // Reset follows the state update; profile must stay non-null afterwards, or the show
            // call throws.
            service.resetState()
        }
        @Suppress("UNCHECKED_CAST")
        ServiceDialogActivity.LAUNCHER.showProfileChooser(service, service.profile!!, items as List<Group>)
    }
}
