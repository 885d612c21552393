/*
 * Runnable that optionally resets the tunnel state, then shows either a message with mode code 1
 * or a connect prompt, chosen by requiresFeature and fingerprint availability.
 */
package it.valrevan.vpnservice

import unnamed.FeatureUtils

class ServiceModeOneDialogTask(
        private val service: VpnClientService,
        private val stopFirst: Boolean) : Runnable {

    override fun run() {
        if (stopFirst) {
            VpnClientService.updateTunnelState(service, true, false)
            service.resetState()
        }
        // A false requiresFeature short-circuits, so the fingerprint check runs only when the
        // feature is required.
        if (service.requiresFeature && FeatureUtils.isFingerprintAvailable(service)) {
            ServiceDialogActivity.LAUNCHER.showMessage(service, service.profile!!, service.profile!!.profileName, 1)
        } else {
            // The flag is true unless boolOption30060 is exactly true, so null counts as false;
            // extra passes through unchanged.
            ServiceDialogActivity.LAUNCHER.showConnectPrompt(service, service.profile!!, service.profile!!.profileName,
                    service.profile!!.boolOption30060 != true, service.extra)
        }
    }
}
