/*
 * Dispatches the two menu items by id and returns false for any other id, so the menu can handle
 * it elsewhere. Copying shows ItemPickerDialog over the adapter's current items. Its callback then
 * opens the editor with a new BaseConnection built from the picked one.
 */
package unnamed;

import android.view.MenuItem;
import android.widget.PopupMenu;

/**
 * Add menu of the connection list (new_ovpn_profile_menu): a new empty entry, or a new entry copied
 * from one picked among the existing ones. Both open the editor at position -1, so the result is
 * added as a new entry.
 */
public final class MenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final ConnectionsListFragment fragment;

    public MenuItemListener(ConnectionsListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.new_connection:
                fragment.showEditDialog(null, -1);
                return true;
            case R.id.copy_connection:
                ItemPickerDialog.Companion.create(fragment.getString(R.string.copy_connection), fragment.adapter.items,
                        new ResultCallback<ItemPickerDialog>() {
                            @Override
                            public void onResult(ItemPickerDialog dialog) {
                                BaseConnection picked = dialog.getSelected();
                                // If the picker closes with no selection, no editor is opened.
                                if (picked != null) {
                                    fragment.showEditDialog(new BaseConnection(picked), -1);
                                }
                            }
                        }).show(fragment.getParentFragmentManager(), "ECDF");
                return true;
            default:
                return false;
        }
    }
}
