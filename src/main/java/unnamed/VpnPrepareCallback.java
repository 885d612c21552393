package unnamed;

import it.valrevan.vpnservice.PrepareVpnServiceActivity;
import it.valrevan.vpnservice.VpnClientService;

public final class VpnPrepareCallback<T> implements Callback2<ConfirmDialog> {

    public final PrepareVpnServiceActivity activity;

    public VpnPrepareCallback(final PrepareVpnServiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(final ConfirmDialog dialog) {
        VpnClientService.Companion.notifyPrepareResult(activity, null);
        activity.finish();
    }
}
