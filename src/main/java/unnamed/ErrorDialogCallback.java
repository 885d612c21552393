package unnamed;

public final class ErrorDialogCallback<T> implements SelectionAdapter.ItemClickListener {

    public final VpnListFragment2 owner;

    public ErrorDialogCallback(VpnListFragment2 vpnListFragment) {
        owner = vpnListFragment;
    }

    @Override
    public void handleResult(Object data, int id) {
        VpnProfileDbItem profile = (VpnProfileDbItem)data;
        // A null profile or any exception falls through to the delete prompt below instead of
        // opening the editor.
        try {
            final VpnProfile vpnProfile = profile.getVpnProfileWithDetails();
            if (vpnProfile != null) {
                wa host = owner.m();
                VpnListFragment2.VpnListCallbacks callbacks = host instanceof VpnListFragment2.VpnListCallbacks ? (VpnListFragment2.VpnListCallbacks) host : null;
                // The host must implement VpnListCallbacks; otherwise this ends in a
                // NullPointerException.
                if (callbacks == null) {
                    nt.a();
                    throw null;
                }
                callbacks.onProfileEdit(vpnProfile);
                return;
            }
        } catch (Exception ex) {
        }
        ConfirmDialog dialog = ConfirmDialog.create(owner.a(R.string.title_delete), owner.a(R.string.confirm_delete_profile_error) + "\n" + owner.a(R.string.confirm_delete_message), new ErrorDialogResultListener(this, profile));
        cb fragmentManager = owner.s;
        // Without a fragment manager, the prompt is skipped silently.
        if (fragmentManager != null) {
            jb transaction = new ta(fragmentManager);
            transaction.a(0, dialog, "MDF", 1);
            transaction.b();
        }
    }
}
