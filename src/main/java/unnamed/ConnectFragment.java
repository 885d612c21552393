/*
 * Lets the user pick one of the stored VPN profiles from a spinner. The factory sets the title,
 * the preselected profile and the callback; onCreateView builds the list from the config store and
 * wires the buttons. Connect copies the spinner's current item into profile before notifying the
 * callback, so the callback reads that field and not selected.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Picks a profile to connect (service dialog 5). profile is the one chosen with Connect, null when
 * the dialog was cancelled or there is none.
 */
public final class ConnectFragment extends ButtonDialogFragment<ConnectFragment> implements DialogLauncher {
    public static final Factory FACTORY = new Factory();
    /**
     * Only used to preselect a spinner row; the user's choice never overwrites it.
     */
    public VpnProfile selected;
    public VpnProfile profile;
    public Spinner spinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.service_connect_dialog, container);
        spinner = root.findViewById(R.id.prompt_profiles);
        // Records whose profile cannot be read (getVpnProfile returns null) are left out, so the
        // list can be shorter than the stored records.
        ArrayList<VpnProfile> profiles = new ArrayList<>();
        for (VpnProfileDbItem item : ConfigStore.Companion.getRecords()) {
            VpnProfile vpnProfile = item.getVpnProfile();
            if (vpnProfile != null) {
                profiles.add(vpnProfile);
            }
        }
        ArrayAdapter<VpnProfile> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, profiles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // indexOf relies on VpnProfile.equals; a selected profile that is not in the list leaves
        // the spinner on its first row.
        if (selected != null && profiles.indexOf(selected) >= 0) {
            spinner.setSelection(profiles.indexOf(selected));
        }
        setPositiveButton(R.string.vcs_connect, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty list the spinner has no selected item, so the callback then sees a
                // null profile.
                profile = (VpnProfile) spinner.getSelectedItem();
                notifyCallback();
                // Allowing state loss keeps a click that arrives after the host saved its state
                // from throwing.
                dismissAllowingStateLoss();
            }
        });
        setNegativeButton(R.string.cancel_dialog, null);
        return root;
    }

    public static final class Factory {
        /** selected: the profile shown first (null: the first of the list). */
        public final ConnectFragment newInstance(String title, VpnProfile selected, ResultCallback<ConnectFragment> callback) {
            ConnectFragment fragment = new ConnectFragment();
            fragment.title = title;
            fragment.selected = selected;
            fragment.callback = callback;
            return fragment;
        }
    }
}
