/*
 * Shows the connection entries of a profile as a list that can be checked, reordered by dragging
 * and edited, and writes the result back to that profile. onCreateView wires the add control,
 * takes the profile from the hosting SettingsHost, and loads it through expand on first creation;
 * setupRecyclerView then attaches the adapter and its helpers. collapse writes the check box and
 * the adapter's list back to the profile, and isCollapsed checks the list and can warn the user.
 * Adding and editing both go through showEditDialog, whose ItemSelectedCallback puts the result
 * into the adapter.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.valrevan.edit.EditConnectionsListFragment$setupRecyclerView$layoutManager$1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class ConnectionsListFragment extends Fragment implements Expandable {
    public HashMap viewCache;
    /**
     * Profile from the hosting SettingsHost; expand reads from it and collapse writes to it.
     */
    public VpnProfile presenter;
    /**
     * Set through setExpanded; while false, isCollapsed shows no dialog.
     */
    public boolean userVisible;
    /**
     * Outlives view recreation because the instance is retained, see the constructor.
     */
    public ConnectionsAdapter adapter;

    public FloatingActionButton addFab;
    public Button addButton;
    public RecyclerView recyclerView;
    /**
     * Mirrors a boolean profile option; collapse stores true when checked and null otherwise.
     */
    public CheckBox selectAllCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_edit_list, container, false);
        selectAllCheck = view.findViewById(R.id.select_all_check);
        recyclerView = view.findViewById(R.id.rv_listitems);
        Context context = getContext();
        if (context == null) {
            Intrinsics.throwNpe();
            throw null;
        }

        // Either a plain button or a floating action button is used to add entries
        if (AppUtils.isHideFloatingButtons(context)) {
            addButton = view.findViewById(R.id.add_button);
            Button button = addButton;
            if (button != null)
                button.setVisibility(View.VISIBLE);
            Button button2 = addButton;
            if (button2 != null)
                button2.setOnClickListener(new ConnectionsAddClickListener(0, this));
        } else {
            addFab = view.findViewById(R.id.add_fab);
            FloatingActionButton fab = addFab;
            if (fab != null)
                fab.show();
            ImageButton imageButton = addFab;
            if (imageButton != null)
                imageButton.setOnClickListener(new ConnectionsAddClickListener(1, this));
        }
        // On a restore, presenter and adapter keep the values they already hold, unless the
        // fragment was rebuilt after the process was killed. setupRecyclerView below needs adapter
        // to be non-null.
        if (savedInstanceState == null || adapter == null) {
            Context context1 = getContext();
            // A host that does not implement SettingsHost casts to null, which ends in a
            // NullPointerException.
            SettingsHost settingsHost = (SettingsHost) (!(context1 instanceof SettingsHost) ? null : context1);
            if (settingsHost == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            presenter = settingsHost.getProfile();
            adapter = new ConnectionsAdapter();

            // expand needs presenter, adapter and selectAllCheck, so it must run after the
            // assignments above.
            expand();
        }
        // Runs on every view creation because recyclerView is a new view each time, even when the
        // adapter is reused.
        setupRecyclerView();

        return view;
    }

    public ConnectionsListFragment() {
        // Keeps this object, and with it presenter and adapter, across configuration changes,
        // which is how adapter can already be non-null when state is restored.
        setRetainInstance(true);
    }

    private void setupRecyclerView() {
        final Context ctx;
        ctx = getContext();
        EditConnectionsListFragment$setupRecyclerView$layoutManager$1 layoutManager = new EditConnectionsListFragment$setupRecyclerView$layoutManager$1(this, ctx);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        // 1 is DividerItemDecoration.VERTICAL.
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), 1));
        recyclerView.addOnScrollListener(new FileListScrollListener(this));

        // Row clicks are routed back to this fragment through the bridge.
        adapter.clickListener = new ItemClickBridge<>(this);

        adapter.attachToRecyclerView(recyclerView);
        // Enables reordering of the entries by dragging
        ItemTouchCallback touchCallback = new ItemTouchCallback(this);
        // Stored after attaching, so the adapter holds the list and the drag callback that each
        // row's handle triggers through startDrag.
        adapter.recyclerView = recyclerView;
        adapter.callback = touchCallback;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (viewCache != null)
            viewCache.clear();
    }

    @Override
    public final void setExpanded(boolean z) {
        userVisible = z;
        // Leaving the user's view also ends selection mode, so no selection remains.
        if (!userVisible)
            adapter.setSelectionMode(false);
    }

    @Override
    public boolean isExpanded() {
        return userVisible;
    }

    @Override
    public void collapse() {
        VpnProfile vpnProfile;
        // An unchecked box is stored as null, not false.
        Boolean selectAllVal = selectAllCheck.isChecked() ? true : null;
        vpnProfile = presenter;
        vpnProfile.setBoolOption20010(selectAllVal);
        // Hands over the adapter's own list, including reorders and toggled checks.
        presenter.setConnections(adapter.items);
    }

    @Override
    public boolean isCollapsed() {
        int stringRes;
        // Returns true only for a non-empty list with at least one entry not checked; e.g. [true,
        // null] gives true, [true, true] gives false with the forced warning, and an empty list
        // gives false with the no-selection warning, the warnings only while userVisible.
        boolean allItemsEnabled = !adapter.isEmpty();
        if (allItemsEnabled) {
            allItemsEnabled = true;
            Iterator iterator = adapter.items.iterator();
            while (iterator.hasNext()) {
                BaseConnection item = (BaseConnection) iterator.next();
                // Both null and false count as unchecked here.
                if (!Intrinsics.areEqual(item.getChecked(), Boolean.valueOf(true))) {
                    allItemsEnabled = false;
                    break;
                }
            }
            if (!allItemsEnabled) {
                return true;
            } else if (!userVisible) {
                return false;
            }
            stringRes = R.string.warning_use_ca_forced;
        } else if (!userVisible) {
            return false;
        } else {
            stringRes = R.string.warning_no_ca_selected;
        }
        DialogUtils.showMessage(this, R.string.input_error, stringRes);
        return false;
    }

    @Override
    public final void expand() {
        CheckBox checkBox = selectAllCheck;
        // Restores the check box from the option that collapse writes.
        ViewUtils2.setCheckedFromBoolean(true, presenter.getBoolOption20010(), checkBox);
        ConnectionsAdapter connectionsAdapter = adapter;
        // A copy, so adapter edits reach the profile only when collapse writes them back.
        ArrayList list = new ArrayList<>(presenter.getConnections());
        // Any selection is cleared before the list is replaced.
        connectionsAdapter.clearSelection();
        connectionsAdapter.items = list;
        connectionsAdapter.notifyDataSetChanged();
    }

    public static final void showPopupMenu(ConnectionsListFragment fragment, View anchorView) {
        // With no entries there is nothing to choose from, so the editor opens straight away for a
        // new entry (position -1).
        if (fragment.adapter.isEmpty())
            fragment.showEditDialog(null, -1);
        else {
            PopupMenu popupMenu = new PopupMenu(fragment.getContext(), anchorView);
            android.view.Menu menu = popupMenu.getMenu();
            popupMenu.getMenuInflater().inflate(R.menu.new_ovpn_profile_menu, menu);
            popupMenu.setOnMenuItemClickListener(new MenuItemListener(fragment));
            popupMenu.show();
        }
    }

    /**
     * Static counterpart of the instance showEditDialog below, with the same behaviour.
     */
    public static final void showEditDialog(ConnectionsListFragment fragment, BaseConnection connection, int adapterPosition) {
        VpnProfile vpnProfile = fragment.presenter;
        FragmentManager fm = fragment.getFragmentManager();
        if (fm == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        vpnProfile.resolveConnection(fm, connection, new ItemSelectedCallback(fragment, adapterPosition));
    }

    public static final void showAddButton(ConnectionsListFragment fragment) {
        // Only one of the two controls was looked up in onCreateView, so the other stays null and
        // is skipped.
        FloatingActionButton fab = fragment.addFab;
        if (fab != null)
            fab.show();
        Button button = fragment.addButton;
        if (button != null)
            button.setVisibility(View.VISIBLE);
    }

    /**
     * Passing null with -1 creates a new entry; an existing entry with its position edits it in
     * place.
     */
    public final void showEditDialog(BaseConnection connection, int adapterPosition) {
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        // The callback applies whatever resolveConnection yields to the adapter at
        // adapterPosition.
        presenter.resolveConnection(fm, connection, new ItemSelectedCallback(this, adapterPosition));
    }


    public final class ConnectionsAdapter extends SelectionAdapter<BaseConnection> {

        public final class ConnectionViewHolder extends SelectionAdapter<BaseConnection>.SelectionHolder {

            public final ImageView iconView;
            public final TextView titleView;
            public final TextView subtitleView;
            public final ImageButton toggleButton;

            @Override
            public void bindView() {
                TextView textView;
                // With no name, the summary moves up into the title and the second line is hidden.
                if (((BaseConnection) item).getName() == null) {
                    titleView.setText(((BaseConnection) item).getSummary());
                    textView = subtitleView;
                    textView.setVisibility(View.GONE);
                } else {
                    titleView.setText(((BaseConnection) item).getName());
                    subtitleView.setText(((BaseConnection) item).getSummary());
                    textView = subtitleView;
                    textView.setVisibility(View.VISIBLE);
                }
                // Only an exact true shows the checked icon; null and false both show unchecked.
                if (Intrinsics.areEqual(((BaseConnection) item).getChecked(), Boolean.valueOf(true))) {
                    iconView.setImageDrawable(DialogUtils.getDrawable((Context) ConnectionsListFragment.this.getContext(), (int) R.attr.ic_check_box_checked));
                } else {
                    iconView.setImageDrawable(DialogUtils.getDrawable((Context) ConnectionsListFragment.this.getContext(), (int) R.attr.ic_check_box_unchecked));
                }
            }

            @SuppressLint("ClickableViewAccessibility")
            public ConnectionViewHolder(View inflate) {
                super(inflate);
                iconView = inflate.findViewById(R.id.check_icon);
                titleView = inflate.findViewById(R.id.topLineTxt);
                subtitleView = inflate.findViewById(R.id.bottomLineTxt);
                toggleButton = inflate.findViewById(R.id.drag_icon);
                // Tapping the icon toggles the checked state of the entry
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Toggles between true and null, the same convention collapse uses for the
                        // select-all option.
                        if (Intrinsics.areEqual(((BaseConnection) item).getChecked(), Boolean.valueOf(true))) {
                            ((BaseConnection) item).setChecked(null);
                        } else {
                            ((BaseConnection) item).setChecked(true);
                        }
                        // Only this row is rebound, so bindView redraws its icon.
                        ConnectionsListFragment.this.adapter.notifyItemChanged(getAdapterPosition());
                    }
                });
                // Touching the handle starts dragging the entry
                toggleButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public final boolean onTouch(View view, MotionEvent motionEvent) {
                        // Every touch action starts a drag, and returning true consumes the event.
                        ConnectionsListFragment.this.adapter.startDrag(ConnectionViewHolder.this);
                        return true;
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflateLayout;

            // Not attached to parent here; the RecyclerView adds the row itself.
            inflateLayout = ViewUtils2.inflateLayout(parent, R.layout.edit_profile_connection_item, parent, false);
            return new ConnectionViewHolder(inflateLayout);
        }

    }
}
