/*
 * Fragment that edits a profile's on-demand route list together with an enable check box.
 * onCreateView loads the profile from the SettingsHost activity and fills the adapter through
 * expand. collapse writes the check box and the adapter's entries back to the profile. isCollapsed
 * rejects an enabled but empty list with an error dialog. Adding or editing goes through pickItem:
 * it opens an editor dialog whose result appends a new entry or replaces an existing one. The
 * instance is retained, so the adapter and profile outlive view recreation.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.valrevan.edit.EditOnDemandFragment$setupRecyclerView$layoutManager$1;

import java.util.ArrayList;
import java.util.HashMap;

public final class ProfileSelectionFragment extends Fragment implements Expandable {

    public HashMap viewCache;
    public RecyclerView recyclerView;
    public FloatingActionButton fab;
    public Button actionButton;
    public CheckBox checkBox;
    public SelectionAdapter adapter;
    /**
     * Backing field for isExpanded and setExpanded; nothing else here reads it.
     */
    public boolean flagged;
    public VpnProfile settings;

    /**
     * Shows whichever add control exists. onCreateView assigns only one of fab and actionButton,
     * so the other is null and is skipped.
     */
    public static final void showAddButton(ProfileSelectionFragment fragment) {
        FloatingActionButton addButton = fragment.fab;
        if (addButton != null) {
            addButton.show();
        }
        Button button = fragment.actionButton;
        if (button != null) {
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ProfileSelectionAddClickListener passes a null entry and position -1, which means adding a
     * new entry.
     */
    public static final void handleSelection(ProfileSelectionFragment fragment, OnDemandEntry entry, int position) {
        fragment.pickItem(entry, position);
    }

    /**
     * Row adapter for OnDemandEntry items. Each row inflates item_ondemand and shows the entry's
     * toString text.
     */
    public final class SelectionAdapter extends unnamed.SelectionAdapter<OnDemandEntry> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = ViewUtils2.inflateLayout(parent, R.layout.item_ondemand, parent, false);
            return new SelectionViewHolder(v);
        }

        public final class SelectionViewHolder extends unnamed.SelectionAdapter<OnDemandEntry>.SelectionHolder {

            public final TextView title;

            @Override
            public void bindView() {
                // The entry's toString output is the whole visible text of the row.
                String routeContent = ((OnDemandEntry) this.item).toString();
                this.title.setText(routeContent);
            }

            public SelectionViewHolder(View itemView)
            {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.ondemand_entry);
            }
        }
    }

    /**
     * Position -1 stands for a new entry, which is appended with addItem. Any other position
     * replaces that row with setItem. Nothing changes unless the positive button was clicked and
     * the dialog returned an entry.
     */
    public final void pickItem(OnDemandEntry entry, int position) {
        ButtonDialogFragment dialog = EditEntryFragment.FACTORY.create(entry, new ResultCallback() {
            @Override
            public void onResult(Object o) {
                EditEntryFragment entryFragment = (EditEntryFragment) o;
                if (entryFragment.isPositiveClicked() && entryFragment.entry != null) {
                    if (position == -1) {
                        adapter.addItem(entryFragment.entry);
                    } else {
                        adapter.setItem(position, entryFragment.entry);
                    }
                }
            }
        });
        // The dialog goes on the parent fragment manager under the tag ECDF. The callback uses the
        // position captured when the dialog was opened.
        dialog.show(getParentFragmentManager(), "ECDF");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ondemand, container, false);

        checkBox = v.findViewById(R.id.ondemand_enable);
        recyclerView = v.findViewById(R.id.ondemand_list);
        Context context = getContext();
        if (context == null) {
            throw null;
        }
        // Only one add control is wired up: the plain button when floating buttons are hidden,
        // otherwise the FAB. Both open the editor for a new entry.
        boolean hideFloatingButtons = AppUtils.isHideFloatingButtons(context);
        if (hideFloatingButtons) {
            actionButton = v.findViewById(R.id.ondemand_add_button);
            if (actionButton != null) {
                actionButton.setVisibility(View.VISIBLE);
            }
            if (actionButton != null) {
                actionButton.setOnClickListener(new ProfileSelectionAddClickListener(0, this));
            }
        } else {
            fab = v.findViewById(R.id.ondemand_add_fab);
            FloatingActionButton addButton = fab;
            if (addButton != null) {
                addButton.show();
            }
            if (fab != null) {
                FloatingActionButton fabButton = fab;

                fabButton.setOnClickListener(new ProfileSelectionAddClickListener(1, this));
            }
        }
        // Settings and the adapter come from the host when there is no saved state or no retained
        // adapter. The host context must implement SettingsHost, or this path ends in an exception.
        if(savedInstanceState==null || adapter==null){
            Context hostContext = this.getContext();
            SettingsHost settingsHost = (SettingsHost)(!(hostContext instanceof SettingsHost) ? null : hostContext);
            if (settingsHost == null) {
                throw null;
            }

            this.settings = settingsHost.getProfile();
            this.adapter = new SelectionAdapter();
            // expand reads checkBox and settings, so it must run after both are assigned above.
            this.expand();
        }
        EditOnDemandFragment$setupRecyclerView$layoutManager$1 layoutManager =
                new EditOnDemandFragment$setupRecyclerView$layoutManager$1(this, this.getContext());

        // This setup runs on every view creation, so a retained adapter is attached to the new
        // RecyclerView.
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this.recyclerView.getContext(), 1));
        recyclerView.addOnScrollListener(new FabScrollListener2(this));
        // The click listener and selection callback are rebuilt each time, so they refer to this
        // fragment's current views.
        adapter.clickListener = new SelectionClickListener(this);
        adapter.attachToRecyclerView(this.recyclerView);
        unnamed.SelectionAdapter selectionAdapter = adapter;

        RecyclerView list = recyclerView;
        OnDemandSelectionCallback callback = new OnDemandSelectionCallback(this);

        selectionAdapter.recyclerView = list;
        selectionAdapter.callback = callback;
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    @Override
    public void expand() {
        CheckBox box = this.checkBox;

        ViewUtils2.setCheckedFromBoolean(true, settings.getBoolOption90010(), box);

        SelectionAdapter selectionAdapter = this.adapter;
        // The adapter gets a new list copied from the profile's routes, so edits stay local until
        // collapse writes them back. The selection is cleared first, so no selected index from the
        // old list is left pointing into the new one.
        ArrayList list = new ArrayList<>(settings.getOnDemandRoutes());

        selectionAdapter.clearSelection();
        selectionAdapter.items = list;
        selectionAdapter.notifyDataSetChanged();
    }

    @Override
    public void collapse() {
        // The option is reset to null and set to true only when the box is checked, so an
        // unchecked box stores null, not false.
        settings.setBoolOption90010((Boolean) null);
        if (checkBox.isChecked()) {
            settings.setBoolOption90010(Boolean.valueOf(true));
        }
        // The adapter's own list object is handed to the profile; no copy is made here.
        settings.setOnDemandRoutes(adapter.items);
    }

    @Override
    public boolean isCollapsed() {
        final boolean valid;
        // Returns false, after an error message, only when the box is checked and the list is
        // empty; every other case returns true.
        if (checkBox.isChecked() && adapter.isEmpty()) {
            DialogUtils.showMessage(this, R.string.error, R.string.ondemand_list_empty);
            valid = false;
        } else {
            valid = true;
        }
        return valid;
    }

    @Override
    public boolean isExpanded() {
        return flagged;
    }

    @Override
    public void setExpanded(boolean newValue) {
        flagged = newValue;
    }

    public ProfileSelectionFragment() {
        // Retaining the instance keeps adapter and settings across configuration changes. The null
        // check in onCreateView relies on this.
        setRetainInstance(true);
    }

}
