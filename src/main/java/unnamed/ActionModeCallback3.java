/*
 * Runs the contextual selection mode for an IPv6RoutesFragment. Starting the mode inflates the
 * route selection menu and hides the fragment's add and action buttons. A delete click tells the
 * fragment's adapter to remove the selected routes and then ends the mode. When the mode ends,
 * control passes to IPv6RoutesFragment.Companion.refreshButtons.
 */
package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActionModeCallback3 implements ActionMode.Callback {
    public final IPv6RoutesFragment fragment;

    public ActionModeCallback3(IPv6RoutesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        // Any item other than delete returns false, so the click is left unconsumed for other
        // handlers.
        if (item.getItemId() != R.id.menu_delete) {
            return false;
        }
        this.fragment.adapter.removeSelected();
        // Finishing the mode makes the framework call onDestroyActionMode, which is where
        // refreshButtons runs.
        actionMode.finish();
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        actionMode.getMenuInflater().inflate(R.menu.ipv6_route_selection, menu);
        IPv6RoutesFragment routesFragment = this.fragment;
        FloatingActionButton floatingActionButton = routesFragment.getAddButton();
        if (floatingActionButton != null) {
            floatingActionButton.hide();
        }
        Button button = routesFragment.getActionButton();
        if (button != null) {
            // 8 is View.GONE, so the button also gives up its layout space while the mode is
            // active.
            button.setVisibility(8);
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        IPv6RoutesFragment.Companion.refreshButtons(this.fragment);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the framework that the menu was not changed.
        return false;
    }
}
