/*
 * Lets the user choose how a profile filters apps and edit the list of packages it applies to.
 * onCreateView builds the mode spinner and a list of pinned preset entries from the global server
 * list. On first creation only, it also loads a user list from the profile supplied by the hosting
 * SettingsHost and calls expand, which copies the profile's stored mode into the spinner and picks
 * the list to show. Each spinner change swaps the adapter's items and toggles the list and the
 * import buttons. collapse writes the spinner position and the user's package names back to the
 * profile, and isCollapsed refuses positions 2 and 3 while the list is empty.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.valrevan.edit.EditAppFilterFragment$setupRecyclerView$layoutManager$1;
import it.valrevan.main.GlobalOptionsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

public final class AppFilterFragment2 extends Fragment implements Expandable {

    /**
     * Profile being edited; it is fetched from the host only while null, so a retained instance
     * keeps the same profile when its view is re-created.
     */
    public VpnProfile filterSettings;

    /**
     * Stored by setExpanded and returned by isExpanded; nothing else in this class reads it.
     */
    public boolean changed;

    public Spinner modeSpinner;

    public View listContainer;

    public RecyclerView recyclerView;

    public AppListAdapter adapter;

    public FloatingActionButton fab;

    public Button actionButton;

    /**
     * Default app filter mode from the global options: 1 and 2 make spinner position 0 show the
     * preset list, and any other value hides the list at that position.
     */
    public int filterMode;

    /**
     * Pinned entries built from the global server list; they are shown at spinner position 0 and
     * never saved to the profile.
     */
    public ArrayList<AppPickerFragment.AppInfo> presetAppList;
    /**
     * Entries loaded from the profile's app filters; shown at positions 2 and 3 and extended by
     * importApps.
     */
    public ArrayList<AppPickerFragment.AppInfo> userAppList;

    /**
     * Cleared in onDestroyView; no code in this class puts anything into it.
     */
    public HashMap viewCache;

    /**
     * Rows show icon, label and package name; pinned rows also show the state label and refuse
     * selection and swipes.
     */
    public final class AppListAdapter extends SelectionAdapter<AppPickerFragment.AppInfo> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View itemView = ViewUtils2.inflateLayout(parent, R.layout.app_list2, parent, false);
            return new AppViewHolder(itemView);
        }

        public final class AppViewHolder extends SelectionAdapter<AppPickerFragment.AppInfo>.SelectionHolder {
            public final ImageView iconView;
            public final TextView stateView;
            public final TextView nameView;
            public final TextView packageView;

            public AppViewHolder(final View itemView) {
                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.icon);
                stateView = (TextView) itemView.findViewById(R.id.state);
                nameView = (TextView) itemView.findViewById(R.id.name);
                packageView = (TextView) itemView.findViewById(R.id.package_name);
            }

            // Preset entries cannot be selected
            @Override
            public boolean isSelectable()
            {
                return !item.pinned;
            }

            // Preset entries cannot be moved
            @Override
            public boolean isSwipeable() {
                return !item.pinned;
            }

            @Override
            public void bindView()
            {
                iconView.setImageDrawable(item.icon);
                // The label is set on every bind, but both visibility branches are needed because
                // a recycled holder may keep the visibility from an earlier item.
                stateView.setText(AppFilterFragment2.this.getString(R.string.apply_to_mode, ""));
                if (item.pinned)
                    this.stateView.setVisibility(View.VISIBLE);
                else
                    this.stateView.setVisibility(View.GONE);

                this.nameView.setText(item.label);
                this.packageView.setText(item.packageName);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_filter2, container, false);

        this.modeSpinner = (Spinner)view.findViewById(R.id.mode_spinner);

        this.listContainer =  view.findViewById(R.id.list_container);
        this.recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);

        // When floating buttons are hidden, the inline action button is used instead of the FAB.
        // Only the chosen view is looked up, so the other field stays null, which the static
        // helpers check for.
        if (AppUtils.isHideFloatingButtons(Objects.requireNonNull(getContext()))) {

            actionButton = (Button)view.findViewById(R.id.action);
            if (actionButton != null) {
                actionButton.setVisibility(View.VISIBLE);
            }

            Button button = actionButton;
            if (button != null) {
                button.setOnClickListener(new AppImportClickListener(0, this));
            }

        } else {
            fab = (FloatingActionButton)view.findViewById(R.id.fab);
            ImageButton fabButton = AppFilterFragment2.this.fab;
            if (fabButton != null) {
                fabButton.setOnClickListener(new AppImportClickListener(1, this));
            }
        }


        // Only entry 0 is rewritten below. For example, filterMode 2 turns it into the
        // apply_to_mode text with the addresses label.
        String[] modeValues = getResources().getStringArray(R.array.filter_mode_values);

        this.filterMode = GlobalOptionsActivity.Companion.getDefaultAppFilterMode(Objects.requireNonNull(getContext()));
        // The first entry names the mode taken from the global options
        switch (this.filterMode) {
            case 1:
                modeValues[0] = getString(R.string.apply_to_mode, getString(R.string.all_value));
                break;
            case 2:
                modeValues[0] = getString(R.string.apply_to_mode, getString(R.string.addresses_value));
                break;
            default:
                modeValues[0] = getString(R.string.apply_to_mode, getString(R.string.servers_value));
                break;
        }

        ArrayAdapter arrayAdapter = new ArrayAdapter(Objects.requireNonNull(getContext()), R.layout.spinner_item_2, R.id.spinner_text, modeValues);
        this.modeSpinner.setAdapter(arrayAdapter);

        ArrayList<AppPickerFragment.AppInfo> m = new ArrayList<AppPickerFragment.AppInfo>();
        // A package whose AppInfo constructor throws is skipped silently, so the preset list can
        // be shorter than the server list.
        for (final String packageName : GlobalOptionsActivity.Companion.getServerList(Objects.requireNonNull(getContext()))) {
            try
            {
                AppPickerFragment.AppInfo appInfo = new AppPickerFragment.AppInfo(Objects.requireNonNull(getContext()), packageName);
                // Pinned marks these rows as presets: they are not selectable or swipeable, and
                // collapse leaves them out of the saved filters.
                appInfo.pinned = true;
                m.add(appInfo);
            }
            catch (Exception ignored)
            {
            }
        }
        presetAppList = m;

        // Position 0 follows the global mode, positions 2 and 3 show the editable user list with
        // the import buttons, and any other position hides the list. Case 0 and the default case
        // break and then hide the buttons, while cases 2 and 3 return early after showing them.
        this.modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {

                switch (position)
                {
                    case 0:
                        // Follow the mode of the global options
                        if (AppFilterFragment2.this.filterMode != 1) {
                            if (AppFilterFragment2.this.filterMode != 2) {
                                listContainer.setVisibility(View.GONE);
                                // Turning off selection mode while the list is hidden keeps a
                                // selection from surviving when the list comes back.
                                adapter.setSelectionMode(false);
                            }
                            else {
                                AppFilterFragment2.this.adapter.setItems(presetAppList);

                                listContainer.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            AppFilterFragment2.this.adapter.setItems(presetAppList);

                            listContainer.setVisibility(View.VISIBLE);
                        }
                        break;

                    case 2:

                        AppFilterFragment2.this.adapter.setItems(userAppList);

                        listContainer.setVisibility(View.VISIBLE);

                        // The buttons appear here because the container was made visible just
                        // above.
                        AppFilterFragment2.showFabIfListVisible(AppFilterFragment2.this);
                        return;

                    case 3:

                        AppFilterFragment2.this.adapter.setItems(userAppList);

                        listContainer.setVisibility(View.VISIBLE);

                        AppFilterFragment2.showFabIfListVisible(AppFilterFragment2.this);
                        return;

                    default:
                        listContainer.setVisibility(View.GONE);
                        adapter.setSelectionMode(false);
                }

                AppFilterFragment2.hideFabAndButton(AppFilterFragment2.this);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        // Runs only on the first view creation. With setRetainInstance(true), a re-created view
        // reuses the existing profile, adapter and both lists, and the spinner is not reset from
        // the profile.
        if (AppFilterFragment2.this.filterSettings == null) {

            // The host context must implement SettingsHost; otherwise this throws
            // NullPointerException and the view is never built.
            final SettingsHost host = (SettingsHost)((getContext() instanceof SettingsHost) ? getContext() : null);
            if (host == null) {
                throw new NullPointerException();
            }
            AppFilterFragment2.this.filterSettings = host.getProfile();
            AppFilterFragment2.this.adapter = new AppListAdapter();
            // As with the presets, packages whose AppInfo cannot be built are dropped from the
            // user list.
            final ArrayList<AppPickerFragment.AppInfo> m2 = new ArrayList<AppPickerFragment.AppInfo>();
            for (final String packageName2 : AppFilterFragment2.this.filterSettings.getAppFilters()) {
                try {
                    m2.add(new AppPickerFragment.AppInfo(Objects.requireNonNull(getContext()), packageName2));
                }
                catch (Exception ignored) {
                }
            }
            // userAppList must be set before expand, which may hand it to the adapter.
            AppFilterFragment2.this.userAppList = m2;

            // Restore the spinner and the list from the profile
            expand();
        }

        // The recycler view is wired up on every view creation, reusing the retained adapter when
        // there is one.
        final EditAppFilterFragment$setupRecyclerView$layoutManager$1 layoutManager = new EditAppFilterFragment$setupRecyclerView$layoutManager$1(this, getContext());
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(layoutManager);

        final RecyclerView listView = this.recyclerView;
        final Context listContext = listView.getContext();
        // 1 is DividerItemDecoration.VERTICAL, so a divider is drawn between stacked rows.
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listContext, 1);
        listView.addItemDecoration(dividerItemDecoration);

        this.recyclerView.addOnScrollListener(new ScrollVisibilityListener(this));
        this.adapter.attachToRecyclerView(this.recyclerView);

        AppListAdapter listAdapter = AppFilterFragment2.this.adapter;
        RecyclerView attachedView = this.recyclerView;
        SelectionListener afterToggle = new SelectionListener(this);
        // After attaching, the adapter keeps a reference to this list and uses a SelectionListener
        // built on this fragment as its callback.
        listAdapter.recyclerView = attachedView;
        listAdapter.callback = afterToggle;

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HashMap viewMap = this.viewCache;
        if (viewMap != null) {
            viewMap.clear();
        }
    }

    public AppFilterFragment2() {

        // Retaining the instance keeps filterSettings, the adapter and both lists across
        // configuration changes; the null check in onCreateView relies on this.
        setRetainInstance(true);
    }

    @Override
    public void setExpanded(boolean expanded)
    {
        this.changed = expanded;
    }

    @Override
    public boolean isExpanded() {
        return this.changed;
    }

    @Override
    public void expand() {
        // Below API 21, the spinner and list are not restored from the profile.
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }

        listContainer.setVisibility(View.GONE);

        // The stored mode maps to a spinner position: 1 to 2, 2 to 3, any other non-null value to
        // 1, and null to 0. For example, a stored 0 selects position 1, which shows no list.
        Integer mode = this.filterSettings.getIntOption110010();
        int intValue;
        if (mode != null) {
            intValue = mode;
        } else {
            intValue = 0;
        }
        switch (intValue)
        {
            case 1:
                this.modeSpinner.setSelection(2);
                break;
            case 2:
                this.modeSpinner.setSelection(3);
                break;
            default:
                mode = this.filterSettings.getIntOption110010() != null ? 1 : 0;
                modeSpinner.setSelection(mode);
                break;
        }

        ArrayList currentAppList = new ArrayList();
        // Position 1 gets a fresh empty list, position 0 gets the preset list, and every other
        // position gets the user list.
        if (modeSpinner.getSelectedItemPosition() != 1) {
            if (modeSpinner.getSelectedItemPosition() == 0) {
                currentAppList = AppFilterFragment2.this.presetAppList;
            }
            else {
                currentAppList = AppFilterFragment2.this.userAppList;
            }
        }
        // Sorting works in place, so presetAppList or userAppList itself is reordered, not a copy
        // of it.
        Collections.sort(currentAppList);
        this.adapter.setItems(currentAppList);
    }

    @Override
    public void collapse()
    {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }

        // Both values are cleared first, so position 0 leaves the profile with no mode and no
        // filters.
        filterSettings.setIntOption110010((Integer) null);
        filterSettings.clearAppFilters();

        // This reverses the mapping in expand: position 1 stores 0, 2 stores 1, 3 stores 2, and
        // position 0 stores nothing.
        switch (modeSpinner.getSelectedItemPosition())
        {
            case 1:
                this.filterSettings.setIntOption110010(0);
                break;

            case 2:
                this.filterSettings.setIntOption110010(1);
                break;
            case 3:
                this.filterSettings.setIntOption110010(2);
                break;
        }

        // Only user entries are saved; preset entries are skipped
        if(modeSpinner.getSelectedItemPosition() != 1)
        {
            final ArrayList<String> list = new ArrayList<>();
            // Reads whatever the adapter currently holds, so picks added through importApps are
            // saved along with the loaded entries.
            for (final Object next : this.adapter.items) {
                final AppPickerFragment.AppInfo appInfo = (AppPickerFragment.AppInfo)next;
                if (!appInfo.pinned) {
                    list.add(appInfo.packageName);
                }
            }
            this.filterSettings.setAppFilters(list);
        }
    }

    @Override
    public boolean isCollapsed() {
        if (Build.VERSION.SDK_INT < 21) {
            return true;
        }

        // Positions 2 and 3 need at least one app. For example, position 3 with an empty list
        // shows a required-field error and returns false; positions 0 and 1 always pass.
        if(modeSpinner.getSelectedItemPosition() != 0 &&
                modeSpinner.getSelectedItemPosition() != 1 &&
                adapter.isEmpty())
        {
            DialogUtils.showError(this, R.string.this_value, R.string.required_field);
            return false;
        }

        return true;
    }
    /**
     * Hides the floating button and the action button.
     */
    public static final void hideFabAndButton(AppFilterFragment2 fragment) {
        // Either button may be null, because onCreateView looks up only one of them.
        if(fragment.fab != null) {
            fragment.fab.hide();
        }

        if(fragment.actionButton != null) {
            fragment.actionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the floating button and the action button while the list is visible.
     *
     * @param fragment the fragment that owns the buttons
     */
    public static final void showFabIfListVisible(AppFilterFragment2 fragment) {
        // If the list container is hidden, both buttons keep their current state.
        if (fragment.listContainer.getVisibility() == View.VISIBLE) {

            if(fragment.fab != null) {
                fragment.fab.show();
            }

            if(fragment.actionButton != null) {
                fragment.actionButton.setVisibility(View.VISIBLE);
            }

        }
    }


    /**
     * Opens the app picker with the packages already in the list and adds the
     * picked packages to the list.
     */
    public final void importApps() {

        // Every current entry, pinned ones included, is passed to the picker.
        ArrayList<String> packageList = new ArrayList<String>();

        for(AppPickerFragment.AppInfo appData : this.adapter.items)
        {
            packageList.add(appData.packageName);
        }


        AppPickerFragment.Companion.newInstance(packageList,
                new ResultCallback() {

                    @Override
                    public void onResult(final Object result) {

                        AppPickerFragment appPicker = ((AppPickerFragment)result);

                        // A cancelled picker adds nothing; otherwise each selected package is
                        // added to the adapter as a new AppInfo.
                        if (!appPicker.cancelled) {

                            for (final String packageName : appPicker.getSelectedPackages()) {
                                AppFilterFragment2.this.adapter.addItem(new AppPickerFragment.AppInfo(Objects.requireNonNull(getContext()), packageName));
                            }
                        }
                    }
                }).show(getParentFragmentManager(), "ALDF");
    }

    /**
     * Static entry point that forwards to importApps.
     */
    public static final void onImportClick(AppFilterFragment2 fragment)
    {
        fragment.importApps();
    }
}
