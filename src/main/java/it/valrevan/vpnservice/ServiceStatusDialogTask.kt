package it.valrevan.vpnservice

class ServiceStatusDialogTask(
        private val service: VpnClientService,
        private val stopFirst: Boolean) : Runnable {

    override fun run() {
        if (stopFirst) {
            VpnClientService.updateTunnelState(service, true, false)
            service.resetState()
        }
        // Credentials are read after any reset above, so the dialog gets whatever values remain
        // then. They go in the order the store prompt reads them: key password, username, password.
        ServiceDialogActivity.LAUNCHER.showCertificatePrompt(service, service.profile!!, service.profile!!.profileName,
                service.certPassword, service.username, service.password)
    }
}
