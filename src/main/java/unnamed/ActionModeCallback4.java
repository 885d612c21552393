/*
 * Runs the contextual action mode for selecting routes in a RouteListFragment. On creation it
 * inflates the selection menu and hides the fragment's floating and action buttons. The delete
 * item removes the selected routes through the fragment's adapter and ends the mode. On destroy
 * the fragment's static helper shows the action button again.
 */
package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActionModeCallback4 implements ActionMode.Callback {
    public final RouteListFragment owner;

    public ActionModeCallback4(RouteListFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.menu_delete) {
            RouteListFragment.RouteAdapter adapter = owner.getAdapter();
            adapter.removeSelected();
            // Finishing the mode makes the framework call onDestroyActionMode, so the action
            // button comes back after a delete.
            mode.finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        android.view.MenuInflater mif = mode.getMenuInflater();
        mif.inflate(R.menu.route_list_selection, menu);
        FloatingActionButton fab = owner.getFab();
        if (fab != null) {
            fab.hide();
        }
        Button button = owner.getActionButton();
        if (button != null) {
            Button button2 = button;
            button2.setVisibility(8);
        }
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        RouteListFragment.showActionButton(owner);
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed, so the items inflated at
        // creation stay as they are.
        return false;
    }
}
