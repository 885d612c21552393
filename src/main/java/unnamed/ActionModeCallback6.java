/*
 * Runs a contextual action mode for removing selected entries in the fragment's adapter. Creating
 * the mode inflates the remove menu and hides the fragment's own actions. Choosing remove deletes
 * the selection and ends the mode. Ending the mode by any route shows the actions again.
 */
package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public final class ActionModeCallback6 implements ActionMode.Callback {

    public final AppFilterFragment fragment;

    public ActionModeCallback6(AppFilterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onCreateActionMode(android.view.ActionMode mode, android.view.Menu menu) {
        MenuInflater minflater = mode.getMenuInflater();
        minflater.inflate(R.menu.remove_selected, menu);
        AppFilterFragment.hideActions(this.fragment);
        // Returning true lets the mode start; false would cancel it before it appears.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(android.view.ActionMode mode, android.view.Menu menu) {
        // False reports that the menu was not changed, so nothing is redrawn on refresh.
        return false;
    }

    @Override
    public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_remove: {
                this.fragment.adapter.removeSelected();
                // Finishing the mode triggers onDestroyActionMode, which restores the fragment's
                // actions.
                mode.finish();
                return true;
            }
        }
        // Any other item is reported as unhandled.
        return false;
    }

    @Override
    public void onDestroyActionMode(android.view.ActionMode mode) {
        AppFilterFragment.showActions(this.fragment);
    }
}
