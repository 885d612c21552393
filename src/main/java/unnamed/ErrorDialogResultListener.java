/*
 * Handles the answer to a ConfirmDialog about a stored profile record: only OK, with the owning
 * fragment still giving a context, removes the record and refreshes the list.
 */
package unnamed;

import android.content.Context;

/**
 * Answer to the "delete broken profile" prompt of the profile list: on OK the profile whose
 * details could not be read is deleted and the list reloads.
 */
public final class ErrorDialogResultListener implements ResultCallback<ConfirmDialog> {
    public final ErrorDialogCallback owner;
    public final VpnProfileDbItem item;

    public ErrorDialogResultListener(ErrorDialogCallback owner, VpnProfileDbItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(ConfirmDialog dialog) {
        Context context = owner.owner.getContext();
        // When the owner has no context, the deletion is dropped, not deferred.
        if (!dialog.isPositiveClicked() || context == null) {
            return;
        }
        VpnProfile profile = item.getVpnProfile();
        // A readable profile deletes itself using the context; otherwise only the stored record is
        // removed by its uuid.
        if (profile != null) {
            profile.delete2(context);
        } else {
            ConfigStore.Companion.instance().delete(item.uuid);
        }
        owner.owner.adapter.reloadItems();
    }
}
