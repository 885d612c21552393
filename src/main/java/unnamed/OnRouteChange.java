/*
 * Creation inflates route_list_selection and hides the add and import controls returned by the
 * fragment's getters. menu_delete removes the adapter's selected routes and finishes the mode.
 * Destruction calls revealActions to show the controls again. Each getter is called twice, once
 * for the null check and once for the use.
 */
package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Action mode for deleting selected global IPv4 routes. The add controls are hidden while it is
 * open.
 */
public final class OnRouteChange implements ActionMode.Callback {
    public final StaticRoutesFragment fragment;

    public OnRouteChange(StaticRoutesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.route_list_selection, menu);
        if (fragment.getAddButton() != null) {
            fragment.getAddButton().hide();
        }
        if (fragment.getImportButton() != null) {
            fragment.getImportButton().setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu is not changed after creation, so this returns false.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.menu_delete) {
            fragment.getAdapter().removeSelected();
            mode.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode ends, after a delete or for example on the back key, so the
        // controls always come back.
        fragment.revealActions();
    }
}
