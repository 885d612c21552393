/*
 * Runnable that, when stopFirst is set, calls updateTunnelState(service, true, false) and
 * resetState, then shows a user prompt with the connection's status message, titled event_up or
 * event_down by enabled.
 */
package it.valrevan.vpnservice

class ServiceBooleanDialogTask(
        private val service: VpnClientService,
        private val stopFirst: Boolean,
        private val enabled: Boolean) : Runnable {

    override fun run() {
        if (stopFirst) {
            VpnClientService.updateTunnelState(service, true, false)
            service.resetState()
        }
        val title = if (enabled) service.getString(R.string.event_up) else service.getString(R.string.event_down)
        // The last argument is !enabled, so a down event passes true and an up event passes false.
        ServiceDialogActivity.LAUNCHER.showUserPrompt(service, service.profile!!, title,
                service.connection!!.statusMessage, !enabled)
    }
}
