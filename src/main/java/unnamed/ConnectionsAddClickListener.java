/*
 * One listener class serves two add controls of a ConnectionsListFragment, told apart by kind, and
 * each click opens the fragment's popup menu anchored on the control that was used.
 */
package unnamed;

import android.view.View;
import android.widget.Button;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Opens the add menu for a ConnectionsListFragment. Kind 0 anchors it on addButton, kind 1 on
 * addFab; any other kind throws.
 */
final class ConnectionsAddClickListener implements View.OnClickListener {
    /**
     * Fixed at construction; picks which control of target anchors the menu.
     */
    public final int kind;
    /**
     * Held as Object and cast to ConnectionsListFragment on each click, so any other type fails
     * with ClassCastException only when clicked.
     */
    public final Object target;

    @Override
    public final void onClick(View v) {
        Button button;
        switch (kind) {
            case 0:
                button = ((ConnectionsListFragment) target).addButton;
                // The control for this kind must already be set; otherwise the click does not
                // return normally.
                if (button == null) {
                    throw null;
                }
                ConnectionsListFragment.showPopupMenu((ConnectionsListFragment) target, button);
                return;
            case 1:
                FloatingActionButton floatingActionButton = ((ConnectionsListFragment) target).addFab;
                if (floatingActionButton == null) {
                    throw null;
                }
                ConnectionsListFragment.showPopupMenu((ConnectionsListFragment) target, floatingActionButton);
                return;
            default:
                throw null;
        }
    }

    /**
     * z is stored as kind unchecked, so a value other than 0 or 1 shows up only when the control
     * is clicked.
     */
    public ConnectionsAddClickListener(int z, Object obj) {
        this.kind = z;
        this.target = obj;
    }
}
