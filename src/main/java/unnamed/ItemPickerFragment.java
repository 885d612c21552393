/*
 * Shows the global sections as a list of Option entries and reports the chosen section's index to
 * the hosting activity, which must implement OnItemSelectedListener. onCreateView fills the
 * adapter from a string array, and each entry keeps its array position as its index. A click maps
 * the row to that index through selectItem. In dual-pane layouts, selectItem also marks the
 * matching row as checked before it notifies the host.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class ItemPickerFragment extends ListFragment {
    public ArrayAdapter<Option> adapter;
    public HashMap cache;

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {

        try {
            Option item = adapter.getItem(position);

            if (item != null) {
                selectItem(item.index);
                return;
            }
            // A null item throws here, and the catch below swallows it, so the click has no
            // effect.
            Intrinsics.throwNpe();
        } catch (Exception ignored) {
            return;
        }
        throw null;
    }

    public final void selectItem(final int index) {
        if (getResources().getBoolean(R.bool.dual_pane)) {
            // Stays -1 when no row carries the index; the list is still switched to single choice,
            // but no row is checked.
            int selectedItem = -1;
            // a null entry ends the search and fails after it
            boolean nullItem = false;

            try {
                for (int i = 0, len = adapter.getCount(); i < len; i++) {
                    Option item = adapter.getItem(i);

                    if (item == null) {
                        Intrinsics.throwNpe();
                        nullItem = true;
                        break;
                    }
                    // Matches on the stored index, not the row position, because onCreateView can
                    // skip entries. For example, with section 3 dropped, index 4 sits at row 3.
                    if (item.index == index) {
                        selectedItem = i;
                        break;
                    }
                }
            } catch (Exception ignored) {/* ignore, use default */}
            if (nullItem) {
                throw null;
            }
            getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            if (selectedItem != -1) {
                getListView().setItemChecked(selectedItem, true);
            }
        }
        FragmentActivity host = getActivity();
        // A host that does not implement the listener gives null here and fails at the check
        // below, so the host must implement it.
        OnItemSelectedListener listener = (OnItemSelectedListener) (host instanceof OnItemSelectedListener ? host : null);

        if (listener == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        listener.onItemSelected(index);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cache != null) {
            cache.clear();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        Context context = getContext();
        String[] choices;

        if (context == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        // A new adapter is built each time the view is created, so options from an earlier view
        // are not carried over. text1 shows each Option through its toString, which is its label.
        adapter = new ArrayAdapter<Option>(context, R.layout.list_item_checked, android.R.id.text1);
        setListAdapter(adapter);
        choices = getResources().getStringArray(R.array.global_sections);
        for (int i = 0, len = choices.length; i < len; i++) {
            // Before Lollipop the entry at position 3 is left out, while the others keep their
            // array position as their index, so indexes and rows can differ.
            if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && i == 3)) {
                adapter.add(new Option(i, choices[i]));
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    public interface OnItemSelectedListener {
        void onItemSelected(final int index);
    }

    public final class Option {
        public int index;
        public String label;

        public Option(final int index, final String label) {
            super();
            this.index = index;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
