/*
 * Handles a click on a VPN profile row in VpnListFragment2. If the profile's details load, the
 * host activity is asked to edit the profile. If loading fails or returns null, a delete
 * confirmation dialog is shown instead, and ErrorDialogResultListener receives its answer.
 */
package unnamed;

import androidx.fragment.app.FragmentTransaction;

public final class ErrorDialogCallback implements SelectionAdapter.ItemClickListener<VpnProfileDbItem> {

    public final VpnListFragment2 owner;

    public ErrorDialogCallback(VpnListFragment2 vpnListFragment) {
        owner = vpnListFragment;
    }

    @Override
    public void onItemClick(VpnProfileDbItem profile, int id) {
        // Any exception here, including the NullPointerException for a host that lacks
        // VpnListCallbacks, falls through to the delete dialog.
        try {
            final VpnProfile vpnProfile = profile.getVpnProfileWithDetails();
            if (vpnProfile != null) {
                Object host = owner.getActivity();
                VpnListFragment2.VpnListCallbacks callbacks = host instanceof VpnListFragment2.VpnListCallbacks ? (VpnListFragment2.VpnListCallbacks) host : null;
                if (callbacks == null) {
                    throw new NullPointerException();
                }
                callbacks.onProfileEdit(vpnProfile);
                return;
            }
        } catch (Exception ex) {
        }
        ConfirmDialog dialog = ConfirmDialog.create(owner.getString(R.string.title_delete), owner.getString(R.string.confirm_delete_profile_error) + "\n" + owner.getString(R.string.confirm_delete_message), new ErrorDialogResultListener(this, profile));
        // When the fragment is not added, no transaction is made and the click has no visible
        // effect.
        if (owner.isAdded()) {
            FragmentTransaction transaction = owner.getParentFragmentManager().beginTransaction();
            transaction.add(dialog, "MDF");
            transaction.commit();
        }
    }
}
