/*
 * Shows the edit sections for a VPN profile, read from the edit_sections string array and filtered
 * by profile type and API level. Each row keeps its index in that array, so hidden entries do not
 * shift the number sent to the host. A tap maps the row back to that index, may mark the row
 * checked, and passes the index to the host activity, which must implement
 * OnOptionSelectedListener.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.HashMap;

import androidx.fragment.app.ListFragment;

import kotlin.jvm.internal.Intrinsics;

public final class VpnListFragment extends ListFragment {

    /**
     * Read in onCreateView. Any type other than OVPN, including null, hides array entries 2 and 6.
     */
    public VpnProfile.ProfileType vpnType;

    public ArrayAdapter<Option> adapter;
    public HashMap savedViews;

    public interface OnOptionSelectedListener {
        void onItemSelected(int position);
    }

    public final class Option {
        /**
         * Index in the edit_sections array. It can differ from the row index once entries are
         * filtered out.
         */
        public int position;
        public String text;

        public Option(int position, String text) {
            this.position = position;
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    @Override
    public void onListItemClick(ListView list, View v, int position, long id) {
        // taps that cannot be resolved to an option are ignored
        try {
            // Any exception here, including the one raised for a null option, is caught, and the
            // tap is dropped.
            Option option = this.adapter.getItem(position);
            if (option != null) {
                this.selectItem(option.position);
                return;
            }
            Intrinsics.throwNpe();
        } catch (Exception error) {
            return;
        }
        throw null;
    }

    public final void selectItem(int position) {
        // The checked_list_rows resource decides whether the tapped option stays visibly checked.
        if (this.getResources().getBoolean(R.bool.checked_list_rows)) {
            // keep the chosen option checked in the list
            int checkedIndex = -1;
            try {
                int count = this.adapter.getCount();
                for (int i = 0; i < count; i++) {
                    Option option = this.adapter.getItem(i);
                    if (option == null) {
                        throw null;
                    }
                    if (option.position == position) {
                        checkedIndex = i;
                        break;
                    }
                }
            } catch (Exception error) {
                // If the search fails for any reason, no row is checked.
                checkedIndex = -1;
            }

            // Choice mode 1 is ListView.CHOICE_MODE_SINGLE, so checking one row unchecks the row
            // checked before.
            this.getListView().setChoiceMode(1);
            if (checkedIndex != -1) {
                this.getListView().setItemChecked(checkedIndex, true);
            }
        }

        Object host = getActivity();
        // If the activity does not implement OnOptionSelectedListener, this throws a
        // NullPointerException.
        OnOptionSelectedListener listener = (OnOptionSelectedListener) (!(host instanceof OnOptionSelectedListener) ? null : host);
        if (listener == null) {
            throw null;
        }
        listener.onItemSelected(position);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HashMap views = this.savedViews;
        if (views != null) {
            views.clear();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = this.getContext();
        if (context == null) {
            throw null;
        }

        // A new adapter is built each time the view is created, even though the fragment is
        // retained, so the rows always match the current vpnType and resources.
        this.adapter = new ArrayAdapter<>(context, R.layout.list_item_checked, android.R.id.text1);
        this.setListAdapter(this.adapter);
        String[] names = this.getResources().getStringArray(R.array.edit_sections);
        int length = names.length;

        for (int i = 0; i < length; ++i) {
            // Entry i is kept unless it is 2 or 6 on a non-OVPN profile, or it is 10 below API 21.
            // For example, a non-OVPN profile on API 19 drops 2, 6 and 10.
            if ((this.vpnType == VpnProfile.ProfileType.OVPN || i != 2 && i != 6) && (Build.VERSION.SDK_INT >= 21 || i != 10)) {
                ArrayAdapter<Option> options = this.adapter;
                String name = names[i];

                options.add(new Option(i, name));
            }
        }

        // ListFragment's default layout provides the ListView that the adapter attached above
        // fills.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps vpnType across configuration changes.
        this.setRetainInstance(true);
    }
}
