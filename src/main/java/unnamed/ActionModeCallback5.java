/*
 * Drives the contextual action bar for row selection in an IPv6RoutesFragment2. While the mode is
 * open, the host's fab and addRouteButton are hidden. The delete item removes the selected rows
 * from host.adapter, and closing the mode hands the host to IPv6RoutesFragment2.showAddButtons.
 */
package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public final class ActionModeCallback5 implements ActionMode.Callback {
    public final IPv6RoutesFragment2 host;

    public ActionModeCallback5(IPv6RoutesFragment2 host) {
        this.host = host;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.ipv6_route_selection, menu);
        if (host.fab != null) {
            host.fab.hide();
        }
        if (host.addRouteButton != null) {
            host.addRouteButton.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells Android the menu was left unchanged, so the menu inflated at
        // creation stays as is.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_delete: {
                host.adapter.removeSelected();
                // Finishing closes the bar once the rows are gone, and that in turn reaches
                // onDestroyActionMode below.
                actionMode.finish();
            }
            return true;
            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        IPv6RoutesFragment2.showAddButtons(host);
    }
}
