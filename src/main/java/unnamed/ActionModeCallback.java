/*
 * Runs the contextual action bar for EditHttpHeaderListActivity's header list. While the mode is
 * active the add controls are hidden. The delete item removes the selected headers through the
 * activity's adapter and ends the mode. Ending the mode by any path puts the add controls back.
 */
package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import it.valrevan.edit.EditHttpHeaderListActivity;

public final class ActionModeCallback implements ActionMode.Callback {
    public final EditHttpHeaderListActivity activity;

    public ActionModeCallback(EditHttpHeaderListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.action_mode, menu);

        // Either add control can be null, so each one is checked before it is hidden.
        if (activity.addFab != null) {
            activity.addFab.hide();
        }

        if (activity.addButton != null) {
            activity.addButton.setVisibility(View.GONE);
        }

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed, so it is not redrawn.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                activity.headerAdapter.removeSelected();
                // Finishing the mode calls onDestroyActionMode, which shows the add controls
                // again.
                mode.finish();
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        EditHttpHeaderListActivity.showAddControls(activity);
    }
}
