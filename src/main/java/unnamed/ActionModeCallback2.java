/*
 * Runs the contextual action mode for selecting VPN profiles in VpnListFragment2's list. Creating
 * the mode inflates the selection menu, hides the fragment's floating button and installs an
 * adapter selection listener that shows the edit item only while at most one profile is selected.
 * Destroying the mode removes that listener and shows the button again. Menu clicks read the
 * adapter's current selection and then do one of three things: pass profiles to the hosting
 * activity through VpnListCallbacks, select every row, or open a text dialog whose result sets a
 * user name and password on each selected profile.
 */
package unnamed;

import android.content.Context;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public final class ActionModeCallback2 implements ActionMode.Callback {
    /**
     * Host fragment; every callback reaches its adapter, floating button, activity and context
     * through this reference.
     */
    public final VpnListFragment2 fragment;

    public ActionModeCallback2(VpnListFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
        // Returning true at the end of this method is what lets the action mode start with this
        // menu.
        mode.getMenuInflater().inflate(R.menu.profile_list_selection, menu);

        FloatingActionButton fab = this.fragment.fab;
        if (fab != null) {
            fab.hide();
        }
        // The anonymous listener captures mode so it can find menu_edit on each change; it
        // replaces any earlier listener and is cleared in onDestroyActionMode.
        this.fragment.adapter.selectionListener = new SelectionAdapter.ItemSelectionListener<VpnProfileDbItem>() {

            @Override
            public void onSelectionChanged(VpnProfileDbItem item, int position, boolean selected) {
                VpnProfileDbItem vpnProfileDbItem = (VpnProfileDbItem) item;
                // Only shown while at most one item is selected
                MenuItem findItem = mode.getMenu().findItem(R.id.menu_edit);
                // Reads the adapter's current selection count, e.g. two selected rows give size 2,
                // so edit is hidden; dropping back to one row shows it again.
                boolean singleSelection = true;
                if (fragment.adapter.getSelectedItems().size() > 1) {
                    singleSelection = false;
                }
                findItem.setVisible(singleSelection);
            }
        };
        // Forces every bound row to rebind once the listener is in place.
        this.fragment.adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the framework the menu was not changed here.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // Handled items return true; any other id returns false so the click is passed on.
        switch (menuItem.getItemId()) {
            case R.id.menu_delete:
                // Hand all selected profiles to the host
                SparseArray<VpnProfileDbItem> selectedItems = this.fragment.adapter.getSelectedItems();
                // Profiles whose getVpnProfileWithDetails is null are skipped, so the list can be
                // shorter than the selection; an empty selection passes an empty list.
                ArrayList<VpnProfile> arrayList = new ArrayList<>();
                int size = selectedItems.size();
                for (int i = 0; i < size; i++) {
                    VpnProfile vpnProfileWithDetails = selectedItems.valueAt(i).getVpnProfileWithDetails();
                    if (vpnProfileWithDetails != null) {
                        arrayList.add(vpnProfileWithDetails);
                    }
                }
                Object host = this.fragment.getActivity();
                // The activity must implement VpnListCallbacks; if it does not, or the fragment
                // has no activity, a NullPointerException is thrown.
                VpnListFragment2.VpnListCallbacks vpnListCallbacks = (VpnListFragment2.VpnListCallbacks) (host instanceof VpnListFragment2.VpnListCallbacks ? host : null);
                if (vpnListCallbacks == null) {
                    throw new NullPointerException();
                }
                vpnListCallbacks.onProfilesLoaded(arrayList);
                // Finishing the mode triggers onDestroyActionMode, which restores the floating
                // button.
                actionMode.finish();
                return true;
            case R.id.menu_edit:
                // Hand the first selected profile to the host
                SparseArray<VpnProfileDbItem> selectedItems2 = this.fragment.adapter.getSelectedItems();
                // SparseArray keeps keys in ascending order, so valueAt(0) is the entry with the
                // smallest key; with nothing selected no editor opens, but the mode still
                // finishes.
                if (selectedItems2.size() > 0) {
                    Object host2 = this.fragment.getActivity();
                    VpnListFragment2.VpnListCallbacks vpnListCallbacks2 = (VpnListFragment2.VpnListCallbacks) (host2 instanceof VpnListFragment2.VpnListCallbacks ? host2 : null);
                    if (vpnListCallbacks2 == null) {
                        throw new NullPointerException();
                    }
                    // The profile passed here can be null if the item has no details.
                    vpnListCallbacks2.onOpenEditor(selectedItems2.valueAt(0).getVpnProfileWithDetails(), false);
                }
                actionMode.finish();
                return true;
            case R.id.menu_select_all:
                // Select all items
                SessionListAdapter adapter = this.fragment.adapter;
                // Rebuilds the selection with row positions 0..n-1 as keys, appended in ascending
                // order; e.g. five rows give keys 0 to 4 and the title "5". The mode stays open.
                adapter.selectedItems.clear();
                int size2 = adapter.items.size();
                for (int i2 = 0; i2 < size2; i2++) {
                    adapter.selectedItems.append(i2, adapter.items.get(i2));
                }
                ActionMode actionMode2 = adapter.actionMode;
                if (actionMode2 != null) {
                    actionMode2.setTitle(Integer.toString(adapter.selectedItems.size()));
                }
                adapter.notifyDataSetChanged();
                return true;
            case R.id.menu_set_name_value:
                // Ask for a user name and password and set them on the selected profiles
                DialogLauncher dialogLauncher = TextDialogFragment.Companion.create(this.fragment.getString(R.string.set_name_value), new ResultCallback() {
                    @Override
                    public void onResult(Object obj) {
                        TextDialogFragment textDialogFragment = (TextDialogFragment) obj;
                        if (textDialogFragment.isPositiveClicked()) {
                            SparseArray<VpnProfileDbItem> selectedItems = fragment.adapter.getSelectedItems();
                            int size = selectedItems.size();
                            for (int i = 0; i < size; i++) {
                                VpnProfile vpnProfileWithDetails = selectedItems.valueAt(i).getVpnProfileWithDetails();
                                if (vpnProfileWithDetails != null) {
                                    boolean hasValue = true;
                                    // An empty user name clears both. A user name with an empty
                                    // password sets the name and clears the password.
                                    if (textDialogFragment.getName().length() > 0) {
                                        vpnProfileWithDetails.setUsername(textDialogFragment.getName());
                                        if (textDialogFragment.getValue().length() <= 0) {
                                            hasValue = false;
                                        }
                                        if (hasValue) {
                                            vpnProfileWithDetails.setPassword(textDialogFragment.getValue());
                                        } else {
                                            vpnProfileWithDetails.setPassword((String) null);
                                        }
                                    } else {
                                        vpnProfileWithDetails.setUsername((String) null);
                                        vpnProfileWithDetails.setPassword((String) null);
                                    }
                                    // Throws if the fragment has lost its context by the time the
                                    // dialog returns.
                                    Context context = fragment.getContext();
                                    if (context == null) {
                                        throw new NullPointerException();
                                    }
                                    vpnProfileWithDetails.refreshState(context);
                                }
                            }
                        }
                        // Runs for positive and negative results alike, so the mode always closes
                        // after the dialog.
                        actionMode.finish();
                    }
                });
                FragmentManager fragmentManager2 = this.fragment.getParentFragmentManager();
                // Shown on the parent fragment manager under a fixed tag.
                dialogLauncher.show(fragmentManager2, "UADF");
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Drops the listener so later selection changes no longer touch the finished mode's menu.
        this.fragment.adapter.selectionListener = null;
        FloatingActionButton fab = this.fragment.fab;
        if (fab != null) {
            fab.show();
        }

    }
}
