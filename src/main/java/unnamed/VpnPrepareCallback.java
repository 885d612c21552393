/*
 * Handles a confirm dialog's result by starting the VPN client service with no profile from the
 * stored activity, then closing that activity.
 */
package unnamed;

import it.valrevan.vpnservice.PrepareVpnServiceActivity;
import it.valrevan.vpnservice.VpnClientService;

public final class VpnPrepareCallback<T> implements ResultCallback<ConfirmDialog> {

    public final PrepareVpnServiceActivity activity;

    public VpnPrepareCallback(final PrepareVpnServiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(final ConfirmDialog dialog) {
        // The service is started before finish, while the activity is still a live context.
        VpnClientService.Companion.startWithoutProfile(activity, null);
        activity.finish();
    }
}
