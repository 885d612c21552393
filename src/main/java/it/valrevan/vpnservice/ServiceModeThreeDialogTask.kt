/*
 * Runnable that optionally resets the tunnel state, then shows either a message with mode code 3
 * or an auth prompt prefilled with the profile's username.
 */
package it.valrevan.vpnservice

import unnamed.FeatureUtils

class ServiceModeThreeDialogTask(
        private val service: VpnClientService,
        private val stopFirst: Boolean) : Runnable {

    override fun run() {
        if (stopFirst) {
            VpnClientService.updateTunnelState(service, true, false)
            service.resetState()
        }
        // Both checks must hold for the message path; requiresFeature false skips the fingerprint
        // check and goes straight to the auth prompt.
        if (service.requiresFeature && FeatureUtils.isFingerprintAvailable(service)) {
            ServiceDialogActivity.LAUNCHER.showMessage(service, service.profile!!, service.profile!!.profileName, 3)
        } else {
            // A null username becomes an empty string; a null boolOption30060 passes
            // true, as false does.
            ServiceDialogActivity.LAUNCHER.showAuthPrompt(service, service.profile!!, service.profile!!.profileName,
                    service.profile!!.username ?: "", service.profile!!.boolOption30060 != true, service.extra)
        }
    }
}
