/*
 * Runs the action mode of AppFilterFragment2. Creation inflates remove_selected and hides the fab
 * and button. The remove item deletes the adapter's selection and finishes the mode. At the mode's
 * end, showFabIfListVisible decides whether the controls come back.
 */
package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Action mode of the per-profile app filter list: removes the selected apps (preset apps cannot be
 * selected). The import buttons are hidden while it is open.
 */
public final class SelectionListener implements ActionMode.Callback {
    public final AppFilterFragment2 fragment;

    public SelectionListener(AppFilterFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.remove_selected, menu);
        AppFilterFragment2.hideFabAndButton(fragment);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_remove) {
            fragment.adapter.removeSelected();
            // finish() ends the mode, which triggers onDestroyActionMode and so the restore.
            mode.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        AppFilterFragment2.showFabIfListVisible(fragment);
    }
}
