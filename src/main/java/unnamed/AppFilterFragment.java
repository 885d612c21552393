/*
 * Lets the user choose an app filter mode from a spinner and, for the two list modes, build a list
 * of apps, with both kept in encrypted preferences. expand copies the stored mode and package
 * names into the spinner and adapter. From API 21 on, isCollapsed refuses a list mode that has no
 * apps, and collapse writes the spinner position and the adapter's package names back. The spinner
 * listener shows or hides the list and the add button, and that button opens an app picker whose
 * chosen packages join the adapter. The instance is retained, so preferences and adapter are built
 * only on the first view creation.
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
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.valrevan.main.GlobalAppFilterFragment$setupRecyclerView$layoutManager$1;
import it.valrevan.main.GlobalOptionsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class AppFilterFragment extends Fragment implements Expandable {

    public RecyclerView recyclerView;
    public AppAdapter adapter;
    public Spinner filterSpinner;
    public View listContainer;
    public FloatingActionButton fab;
    public Button doneButton;
    /**
     * Backs isExpanded and setExpanded; nothing else in this class reads or writes it.
     */
    public boolean dirty;
    /**
     * Taken from the host activity's getOptionsStore on the first onCreateView; a non-null value
     * tells later view creations that setup already ran.
     */
    public EncryptedPreferences preferences;
    /**
     * FilterPrefs has no fields, so one static instance serves every fragment.
     */
    public static final FilterPrefs prefsHelper = new FilterPrefs();
    public HashMap viewCache;

    public AppFilterFragment() {
        // Retaining the instance keeps preferences and adapter across configuration changes, so
        // onCreateView reuses them instead of reloading from storage.
        setRetainInstance(true);
    }

    public static final class FilterPrefs {
        private FilterPrefs() {
        }

        /**
         * Returns the stored mode, or 0 when none was saved; 0 means no list, and 1 and 2 match
         * spinner positions 1 and 2.
         */
        public final int getMode(EncryptedPreferences encryptedPreferences) {
            return encryptedPreferences.getInt("0401", 0);
        }

        public final void setMode(EncryptedPreferences encryptedPreferences, int i) {
            encryptedPreferences.putInt("0401", i);
        }

        /**
         * Wraps the stored list, or an empty one, in a new ArrayList so the caller gets a mutable
         * list of its own.
         */
        public final ArrayList<String> getPackageList(EncryptedPreferences encryptedPreferences) {
            return new ArrayList<>(encryptedPreferences.getStringList("0402", new ArrayList()));
        }

        /**
         * Names are stored in the order given; collapse passes them in adapter order.
         */
        public final void setPackageList(EncryptedPreferences encryptedPreferences, List<String> list) {
            encryptedPreferences.putStringList("0402", list);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_app_filter, viewGroup, false);
        this.filterSpinner = (Spinner) inflate.findViewById(R.id.filterSpinner);
        this.listContainer  = inflate.findViewById(R.id.listContainer);
        this.recyclerView = (RecyclerView) inflate.findViewById(R.id.recyclerView);
        Context context = getContext();
        // A null context at this check or the next one ends in a NullPointerException.
        if (context != null) {
            // Exactly one of the two add buttons is shown and wired; the other field stays null,
            // which is why hideActions and showActions null-check both.
            if (AppUtils.isHideFloatingButtons(context)) {
                Button button = (Button) inflate.findViewById(R.id.doneButton);
                this.doneButton = button;
                if (button != null) {
                    button.setVisibility(View.VISIBLE);
                }
                Button button2 = this.doneButton;
                if (button2 != null) {
                    // Kinds 0 and 1 both end in loadApps, so the done button and the floating
                    // button behave the same.
                    button2.setOnClickListener(new FragmentClickListener(0, this));
                }
            } else {
                FloatingActionButton floatingActionButton = (FloatingActionButton) inflate.findViewById(R.id.fab);
                this.fab = floatingActionButton;
                if (floatingActionButton != null) {
                    floatingActionButton.show();
                }
                FloatingActionButton floatingActionButton2 = this.fab;
                if (floatingActionButton2 != null) {
                    floatingActionButton2.setOnClickListener(new FragmentClickListener(1, this));
                }
            }
            String[] stringArray = getResources().getStringArray(R.array.apps_filter_modes);
            Context context2 = getContext();
            if (context2 != null) {
                // The first entry of the resource array is dropped, so a four-entry array gives a
                // three-item spinner with positions 0 to 2, the values collapse stores.
                Object[] copyOfRange = Arrays.copyOfRange(stringArray, 1, stringArray.length);
                ArrayAdapter arrayAdapter = new ArrayAdapter<>(context2, android.R.layout.simple_spinner_item, android.R.id.text1, copyOfRange);
                Spinner spinner = this.filterSpinner;
                spinner.setAdapter(arrayAdapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view2, int position, long id) {
                        // Positions 1 and 2 are the list modes; any other position hides the list,
                        // leaves selection mode and hides the add button.
                        switch (position) {
                            case 1:
                            case 2:
                                // The container must be visible before showActions runs, because
                                // showActions only shows the buttons while the list is visible.
                                AppFilterFragment.this.listContainer.setVisibility(View.VISIBLE);
                                showActions(AppFilterFragment.this);
                                return;
                            default:
                                AppFilterFragment.this.listContainer.setVisibility(View.GONE);
                                AppFilterFragment.this.adapter.setSelectionMode(false);
                                hideActions(AppFilterFragment.this);
                                return;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Runs only on the first view creation; the retained instance keeps preferences
                // and adapter on later ones.
                if (this.preferences == null) {
                    Context context3 = getContext();
                    // Any host that is not a GlobalOptionsActivity ends in a NullPointerException,
                    // since the preferences come only from that activity.
                    if (!(context3 instanceof GlobalOptionsActivity)) {
                        context3 = null;
                    }
                    GlobalOptionsActivity globalOptionsActivity = (GlobalOptionsActivity) context3;
                    if (globalOptionsActivity != null) {
                        this.preferences = globalOptionsActivity.getOptionsStore();
                        this.adapter = new AppAdapter();
                        // Loads the stored mode and apps; expand needs listContainer and
                        // filterSpinner, which are already bound above.
                        expand();
                    } else {
                        throw new NullPointerException();
                    }
                }
                RecyclerView recyclerView2 = this.recyclerView;
                GlobalAppFilterFragment$setupRecyclerView$layoutManager$1 layoutManager = new GlobalAppFilterFragment$setupRecyclerView$layoutManager$1(this, getContext());
                recyclerView2.setAdapter(this.adapter);
                recyclerView2.setLayoutManager(layoutManager);
                RecyclerView recyclerView3 = this.recyclerView;
                // 1 is DividerItemDecoration.VERTICAL, so a line is drawn between rows.
                recyclerView3.addItemDecoration(new DividerItemDecoration(recyclerView3.getContext(), 1));
                this.recyclerView.addOnScrollListener(new ScrollHandler(this));
                this.adapter.attachToRecyclerView(this.recyclerView);
                SelectionAdapter<?> selectionAdapter = this.adapter;
                RecyclerView recyclerView4 = this.recyclerView;
                ActionModeCallback6 callback = new ActionModeCallback6(this);
                // These writes run on every view creation, so a recreated RecyclerView replaces
                // the one the retained adapter held.
                selectionAdapter.recyclerView = recyclerView4;
                selectionAdapter.callback = callback;
            } else {
                throw null;
            }
        } else {
            throw null;
        }
        return inflate;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptied so the retained fragment holds nothing from the destroyed view.
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Reports the dirty flag, which only setExpanded changes.
     */
    @Override
    public boolean isExpanded() {
        return this.dirty;
    }

    @Override
    public void setExpanded(boolean z) {
        this.dirty = z;
    }

    /**
     * Hides whichever add button this view uses; both are null-checked because only one is bound.
     */
    public static final void hideActions(AppFilterFragment fragment) {
        FloatingActionButton floatingActionButton = fragment.fab;
        if (floatingActionButton != null) {
            floatingActionButton.hide();
        }
        Button button = fragment.doneButton;
        if (button != null) {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the add button only while the app list is visible, so position 0 keeps it hidden.
     */
    public static final void showActions(AppFilterFragment fragment) {
        if (fragment.listContainer.getVisibility() == View.VISIBLE) {
            FloatingActionButton floatingActionButton = fragment.fab;
            if (floatingActionButton != null) {
                floatingActionButton.show();
            }
            Button button = fragment.doneButton;
            if (button != null) {
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean isCollapsed() {
        // Below API 21 the check is skipped and true is returned; collapse and expand do nothing
        // there either.
        if (Build.VERSION.SDK_INT < 21) {
            return true;
        }
        // Position 0 needs no apps; position 1 or 2 with an empty list shows a warning and returns
        // false instead.
        if (filterSpinner.getSelectedItemPosition() == 0 || !adapter.isEmpty()) {
            return true;
        }
        DialogUtils.showMessage(this, R.string.misc_warning_title, R.string.apps_list_empty);
        return false;
    }

    @Override
    public void collapse() {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        // Positions 1 and 2 are stored as-is; any other position stores 0.
        switch (this.filterSpinner.getSelectedItemPosition()) {
            case 1:
                prefsHelper.setMode(this.preferences, 1);
                break;
            case 2:
                prefsHelper.setMode(this.preferences, 2);
                break;
            default:
                prefsHelper.setMode(this.preferences, 0);
                break;
        }
        ArrayList arrayList = new ArrayList();
        // Only position 0 saves an empty list; every other position, including any beyond 2, saves
        // the adapter's package names in list order.
        if (this.filterSpinner.getSelectedItemPosition() != 0) {
            for (AppPickerFragment.AppInfo appInfo : this.adapter.items) {
                arrayList.add(appInfo.packageName);
            }
        }
        prefsHelper.setPackageList(this.preferences, arrayList);
    }

    @Override
    public void expand() {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        // Hidden first; the spinner listener shows it again when the selection lands on position 1
        // or 2.
        this.listContainer.setVisibility(View.GONE);
        // Stored modes other than 1 and 2 select position 0.
        int mode = prefsHelper.getMode(this.preferences);
        switch (mode) {
            case 1:
                this.filterSpinner.setSelection(1);
                break;
            case 2:
                this.filterSpinner.setSelection(2);
                break;
            default:
                this.filterSpinner.setSelection(0);
                break;
        }
        // Mode 0 leaves the adapter's items as they are.
        if (mode != 0) {
            ArrayList arrayList = new ArrayList();
            for (String str : prefsHelper.getPackageList(this.preferences)) {
                // A package whose AppInfo cannot be built is skipped without notice; the
                // null-context NullPointerException is thrown inside this try as well, so with no
                // context every entry is dropped.
                try {
                    Context context = getContext();
                    if (context != null) {
                        arrayList.add(new AppPickerFragment.AppInfo(context, str));
                    } else {
                        throw null;
                    }
                } catch (Exception ignored) {
                }
            }
            // Sorted by AppInfo's natural order, so the shown list need not match the stored
            // order.
            if (arrayList.size() > 1) {
                Collections.sort(arrayList);
            }
            this.adapter.dismissSnackbar();
            AppAdapter appAdapter = this.adapter;
            // The adapter's list is replaced outright, so items present before expand are dropped.
            appAdapter.items = arrayList;
            appAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the app picker dialog with the packages already listed; when it returns uncancelled,
     * each selected package becomes an AppInfo added to the adapter.
     */
    public final void loadApps() {
        ArrayList arrayList = new ArrayList();
        for (AppPickerFragment.AppInfo appInfo : this.adapter.items) {
            arrayList.add(appInfo.packageName);
        }
        // A null fragment manager ends in a NullPointerException instead of showing the picker.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            AppPickerFragment.Companion.newInstance(arrayList, new ResultCallback() {
                @Override
                public void onResult(Object obj) {
                    AppPickerFragment picker = (AppPickerFragment) obj;
                    if (!picker.cancelled) {
                        for (String str : picker.getSelectedPackages()) {
                            // Entries are added one by one in the picker's order, without the sort
                            // that expand applies.
                            adapter.addItem(new AppPickerFragment.AppInfo(getContext(), str));
                        }
                    }
                }
            }).show(fragmentManager, "ALDF");
            return;
        }
        throw null;
    }

    /**
     * Static entry point that FragmentClickListener uses to start loadApps.
     */
    public static final void access$refreshApps(AppFilterFragment fragment) {
        fragment.loadApps();
    }

    /**
     * items, addItem, isEmpty and selection mode come from SelectionAdapter; this class supplies
     * only the row holder.
     */
    public final class AppAdapter extends SelectionAdapter<AppPickerFragment.AppInfo> {
        @Override
        public SelectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = ViewUtils2.inflateLayout(parent, R.layout.item_app, parent, false);
            return new AppViewHolder(view);
        }

        public final class AppViewHolder extends SelectionHolder {
            public final ImageView icon;
            public final TextView label;
            public final TextView packageName;

            @Override
            public void bindView() {
                ImageView imageView = this.icon;
                imageView.setImageDrawable(((AppPickerFragment.AppInfo) item).icon);
                this.label.setText(((AppPickerFragment.AppInfo) item).label);
                this.packageName.setText(((AppPickerFragment.AppInfo) item).packageName);
            }

            /**
             * Looks up the three row views once per holder, so binding does no view searches.
             */
            public AppViewHolder(View view) {
                super(view);
                this.icon = (ImageView) view.findViewById(R.id.icon);
                this.label = (TextView) view.findViewById(R.id.label);
                this.packageName = (TextView) view.findViewById(R.id.package_name);
            }
        }
    }

}
