/*
 * The framework calls these methods in order. onCreateActionMode inflates remove_selected and
 * hides the fragment's fab and action button. onActionItemClicked removes the adapter's selected
 * entries for the remove item. onDestroyActionMode restores the controls through
 * ProfileSelectionFragment.showAddButton. Either control may be null and is skipped then.
 */
package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Action mode of the on-demand entry list: removes the selected entries. The add controls are
 * hidden while it is open.
 */
public final class OnDemandSelectionCallback implements ActionMode.Callback {
    public final ProfileSelectionFragment fragment;

    public OnDemandSelectionCallback(ProfileSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.remove_selected, menu);
        if (fragment.fab != null) {
            fragment.fab.hide();
        }
        if (fragment.actionButton != null) {
            fragment.actionButton.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False, because the menu built at creation is never changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_remove) {
            fragment.adapter.removeSelected();
            // Finishing the mode ends in onDestroyActionMode, which brings the controls back.
            // Other items return false and leave the mode open.
            mode.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        ProfileSelectionFragment.showAddButton(fragment);
    }
}
