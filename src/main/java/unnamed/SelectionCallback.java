/*
 * Runs the certificate list's action mode. Creating it inflates the delete menu and hides the add
 * controls. The delete item removes the adapter's selected entries and finishes the mode. The
 * mode's end, by delete or otherwise, restores the controls through showAddControl.
 */
package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Action mode for deleting the selected certificates of a CertificateListFragment. The add
 * controls are hidden while it is open.
 */
public final class SelectionCallback implements ActionMode.Callback {
    /**
     * Typed Object and cast at each use, so an owner that is not a CertificateListFragment fails
     * with ClassCastException at the first callback.
     */
    public final Object owner;

    public SelectionCallback(Object owner) {
        this.owner = owner;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        CertificateListFragment fragment = (CertificateListFragment) owner;
        mode.getMenuInflater().inflate(R.menu.action_mode, menu);
        if (fragment.fab != null) {
            fragment.fab.hide();
        }
        if (fragment.addButton != null) {
            fragment.addButton.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // false: the menu set up at creation never changes, so nothing needs refreshing.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            ((CertificateListFragment) owner).adapter.removeSelected();
            mode.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        CertificateListFragment.showAddControl((CertificateListFragment) owner);
    }
}
