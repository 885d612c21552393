/*
 * Runnable that optionally resets the tunnel state, then shows an auth prompt whose message is a
 * connection's displayName, with an empty second text and both flags false.
 */
package it.valrevan.vpnservice

class ServiceErrorDialogTask(
        private val service: VpnClientService,
        private val stopFirst: Boolean) : Runnable {

    override fun run() {
        if (stopFirst) {
            VpnClientService.updateTunnelState(service, true, false)
            service.resetState()
        }
        // Any exception thrown during the lookup falls back to the profile name followed by the
        // unknown_error text in parentheses.
        val errorMessage: String = try {
            service.profile!!.connections[service.connection!!.tunnelMtu].displayName
        } catch (e: Exception) {
            String.format("%s (%s)", service.profile!!.profileName, service.getString(R.string.unknown_error))
        }
        ServiceDialogActivity.LAUNCHER.showAuthPrompt(service, service.profile!!, errorMessage, "", false, false)
    }
}
