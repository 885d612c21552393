/*
 * The framework calls these methods in order. Creation inflates the delete menu and hides the
 * fragment's add FAB and add button. The delete item removes the adapter's selection. Destruction
 * restores the add controls through ConnectionsListFragment.showAddButton. Both controls are
 * null-checked before hiding.
 */
package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Action mode of the connection list: deletes the selected entries. The add controls are hidden
 * while it is open and shown again when it ends.
 */
public final class ItemTouchCallback implements ActionMode.Callback {
    public final ConnectionsListFragment fragment;

    public ItemTouchCallback(ConnectionsListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.action_mode, menu);
        if (fragment.addFab != null) {
            fragment.addFab.hide();
        }
        if (fragment.addButton != null) {
            fragment.addButton.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            fragment.adapter.removeSelected();
            // Finishing the mode leads to onDestroyActionMode, which brings the add controls back.
            // Other items return false and leave the mode open.
            mode.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        ConnectionsListFragment.showAddButton(fragment);
    }
}
