/*
 * Edits the Wi-Fi filter of a VpnProfile taken from the host activity: the open, WEP, WPA, WPA2,
 * WPA3 and EAP boxes, PSK-only or EAP-only, and an optional allow list or block list of SSIDs.
 * onCreateView binds the views and attaches the listeners, then expand copies the profile into
 * them. collapse writes the views back into the profile. isCollapsed validates the list choice and
 * shows a dialog when it rejects it. selectedSsids is the working list; expand and the editor
 * result replace it, and updateSsidText renders it.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SsidFilterFragment extends Fragment implements Expandable {

    /**
     * The profile being edited, filled from the host in onCreateView; expand, collapse and
     * isCollapsed all need it to be non-null.
     */
    public VpnProfile settings;
    public CheckBox checkOpen;
    public CheckBox checkWep;
    public CheckBox checkWpa;
    public CheckBox checkWpa2;
    public CheckBox checkWpa3;
    public CheckBox checkEap;
    public CheckBox checkEapTls;
    public CheckBox checkEapPeap;
    public CheckBox checkAllowList;
    public TextView textAllowList;
    public CheckBox checkBlockList;
    public TextView textBlockList;
    public CheckBox checkPskOnly;
    public CheckBox checkEapOnly;
    /**
     * Working copy of the SSID list; expand builds it as a new ArrayList from the profile's list.
     */
    public ArrayList<WifiSsid> selectedSsids;

    /**
     * Only setExpanded and isExpanded use this flag; expand and collapse leave it alone.
     */
    public boolean menuVisible;

    public SsidFilterFragment() {
        super();
        // Retaining the instance keeps settings and selectedSsids across configuration changes,
        // and the check further down relies on that.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ssid_filter2, container, false);
        checkOpen = view.findViewById(R.id.check_open);
        checkWep = view.findViewById(R.id.check_wep);
        checkWpa = view.findViewById(R.id.check_wpa);
        checkWpa2 = view.findViewById(R.id.check_wpa2);
        checkWpa3 = view.findViewById(R.id.check_wpa3);
        checkEap = view.findViewById(R.id.check_eap);
        checkEapTls = view.findViewById(R.id.check_eap_tls);
        checkEapPeap = view.findViewById(R.id.check_eap_peap);
        checkAllowList = view.findViewById(R.id.check_allow_list);
        textAllowList = view.findViewById(R.id.text_allow_list);
        checkBlockList = view.findViewById(R.id.check_block_list);
        textBlockList = view.findViewById(R.id.text_block_list);
        checkPskOnly = view.findViewById(R.id.check_psk_only);
        checkEapOnly = view.findViewById(R.id.check_eap_only);
        // These indices must match the switch cases in OptionCheckListener and
        // EditSsidClickListener, for example 3 for WEP and 0 for the block-list box; the open box
        // gets no listener.
        checkWep.setOnCheckedChangeListener(new OptionCheckListener(3, this));
        checkWpa.setOnCheckedChangeListener(new OptionCheckListener(4, this));
        checkWpa2.setOnCheckedChangeListener(new OptionCheckListener(5, this));
        checkWpa3.setOnCheckedChangeListener(new OptionCheckListener(6, this));
        checkEap.setOnCheckedChangeListener(new OptionCheckListener(7, this));
        checkEapTls.setOnCheckedChangeListener(new OptionCheckListener(8, this));
        checkEapPeap.setOnCheckedChangeListener(new OptionCheckListener(9, this));
        checkAllowList.setOnCheckedChangeListener(new OptionCheckListener(10, this));
        textAllowList.setOnClickListener(new EditSsidClickListener(1, this));
        checkBlockList.setOnCheckedChangeListener(new OptionCheckListener(0, this));
        textBlockList.setOnClickListener(new EditSsidClickListener(0, this));
        checkPskOnly.setOnCheckedChangeListener(new OptionCheckListener(1, this));
        checkEapOnly.setOnCheckedChangeListener(new OptionCheckListener(2, this));
        // Only on first creation, or after the process was killed, is the profile taken from the
        // host and pushed into the views.
        if (savedInstanceState == null || settings == null) {
            Object host = getActivity();
            // If the host is not a SettingsHost, hostActivity stays null and the fragment fails
            // with a NullPointerException.
            SettingsHost hostActivity = host instanceof SettingsHost ? (SettingsHost) host : null;
            if (hostActivity == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            settings = hostActivity.getProfile();
            // The listeners are already attached, so each box that expand checks directly with
            // setChecked runs its OptionCheckListener case, which can uncheck a partner box or
            // show a dialog.
            expand();
        }
        return view;
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // -1 is Activity.RESULT_OK; any other result keeps the previous selection, and the request
        // code is ignored.
        if (result == (-1)) {
            Serializable s = (data != null) ? data.getSerializableExtra("P01") : null;
            // A missing P01 extra, or one that is not an ArrayList, replaces the selection with an
            // empty list.
            if (s instanceof ArrayList) {
                selectedSsids = (ArrayList<WifiSsid>) s;
            } else {
                selectedSsids = new ArrayList<>();
            }
            updateSsidText();
        }
    }

    public final void updateSsidText() {
        // Both texts show the same list joined by newlines, so SSIDs home and lab appear on two
        // lines. An empty list puts the no-SSID string in the allow text and leaves the block text
        // blank.
        if (selectedSsids.isEmpty()) {
            textAllowList.setText(R.string.no_ssid_selected);
            textBlockList.setText("");
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(selectedSsids.get(0).getSsid());
        int k = selectedSsids.size();
        for (int i = 1; i < k; i++) {
            builder.append("\n").append(selectedSsids.get(i).getSsid());
        }
        textAllowList.setText(builder.toString());
        textBlockList.setText(builder.toString());
    }

    @Override
    public void setExpanded(boolean expanded) {
        menuVisible = expanded;
    }

    @Override
    public boolean isExpanded() {
        return menuVisible;
    }

    @Override
    public void expand() {
        CheckBox checkBox;
        ViewUtils2.setCheckedFromBoolean(true, settings.getBoolOption80010(), checkOpen);
        ViewUtils2.setCheckedFromBoolean(true, settings.getBoolOption80020(), checkWep);
        ViewUtils2.setCheckedFromBoolean(true, settings.getBoolOption80030(), checkWpa);
        ViewUtils2.setCheckedFromBoolean(true, settings.getBoolOption80040(), checkWpa2);
        ViewUtils2.setCheckedFromBoolean(true, settings.getBoolOption80050(), checkWpa3);
        ViewUtils2.setCheckedFromBoolean(true, settings.getBoolOption80060(), checkEap);
        ViewUtils2.setCheckedFromBoolean(true, settings.getBoolOption80070(), checkEapTls);
        ViewUtils2.setCheckedFromBoolean(true, settings.getBoolOption80080(), checkEapPeap);
        // Option 80090 marks that an SSID list is in use and 80120 makes it a block list; if 80090
        // is not true, neither list box is checked.
        if (Intrinsics.areEqual(settings.getBoolOption80090(), true)) {
            checkBox = (Intrinsics.areEqual(settings.getBoolOption80120(), true)) ? checkBlockList : checkAllowList;
            checkBox.setChecked(true);
        }
        ViewUtils2.setCheckedFromBoolean(true, settings.getBoolOption80100(), checkPskOnly);
        // A null option counts as unchecked, because areEqual compares it with true.
        checkEapOnly.setChecked(Intrinsics.areEqual(settings.getBoolOption80110(), true));
        selectedSsids = new ArrayList<>(settings.getWifiSsids());
        updateSsidText();
    }

    @Override
    public void collapse() {
        // Every option is reset to null first, so an unchecked box is stored as null, never false,
        // and only checked boxes write true.
        settings.setBoolOption80010(null);
        settings.setBoolOption80020(null);
        settings.setBoolOption80030(null);
        settings.setBoolOption80040(null);
        settings.setBoolOption80050(null);
        settings.setBoolOption80060(null);
        settings.setBoolOption80070(null);
        settings.setBoolOption80080(null);
        settings.setBoolOption80090(null);
        settings.setBoolOption80100(null);
        settings.setBoolOption80110(null);
        settings.setBoolOption80120(null);
        if (checkOpen.isChecked()) settings.setBoolOption80010(true);
        if (checkWep.isChecked()) settings.setBoolOption80020(true);
        if (checkWpa.isChecked()) settings.setBoolOption80030(true);
        if (checkWpa2.isChecked()) settings.setBoolOption80040(true);
        if (checkWpa3.isChecked()) settings.setBoolOption80050(true);
        if (checkEap.isChecked()) settings.setBoolOption80060(true);
        if (checkEapTls.isChecked()) settings.setBoolOption80070(true);
        if (checkEapPeap.isChecked()) settings.setBoolOption80080(true);
        // Allow list stores 80090 and the SSIDs; block list stores 80090, 80120 and the SSIDs;
        // with neither box checked, the SSIDs are cleared and both flags stay null. If both boxes
        // were checked, the allow list wins.
        if (checkAllowList.isChecked()) {
            settings.setBoolOption80090(true);
            settings.setWifiSsids(selectedSsids);
        } else if (!checkBlockList.isChecked()) {
            settings.clearWifiSsids();
        } else {
            settings.setBoolOption80090(true);
            settings.setBoolOption80120(true);
            settings.setWifiSsids(selectedSsids);
        }
        if (checkPskOnly.isChecked()) settings.setBoolOption80100(true);
        if (checkEapOnly.isChecked()) settings.setBoolOption80110(true);
    }

    @Override
    public boolean isCollapsed() {
        Fragment f;
        // Returns false after a dialog when a block list has no SSIDs, or when an allow list
        // matches another profile; otherwise returns true, including when neither list is chosen.
        if (checkBlockList.isChecked()) {
            if (selectedSsids.isEmpty()) {
                DialogUtils.showMessage(this, R.string.already_selected, R.string.fixme_select_ssid);
                return false;
            }
        } else if (checkAllowList.isChecked()) {
            // Only the first match from findMatching with a different uuid is reported; a match
            // with the edited profile's own uuid is skipped.
            for (VpnProfile p : ConfigStore.Companion.findMatching(selectedSsids)) {
                if (!Intrinsics.areEqual(p.getUuid(), settings.getUuid())) {
                    String wifiList = getString(R.string.no_ssid_selected);
                    // That profile's SSIDs are joined with commas, so home and lab become
                    // home,lab; an empty list falls back to the no-SSID string.
                    if (!p.getWifiSsids().isEmpty()) {
                        List<WifiSsid> ssids = p.getWifiSsids();
                        StringBuilder builder = new StringBuilder();
                        builder.append(ssids.get(0).getSsid());
                        int k = ssids.size();
                        for (int i = 1; i < k; i++) {
                            builder.append(",").append(ssids.get(i).getSsid());
                        }
                        wifiList = builder.toString();
                    }
                    f = this;
                    String title = f.getString(R.string.already_selected);
                    // The wording of the message depends on whether the conflicting profile uses
                    // its list as a block list.
                    boolean blocklist = Intrinsics.areEqual(p.getBoolOption80120(), true);
                    String message =
                            blocklist ? f.getString(R.string.fm_ssid_usedby_prof_prof_block, p.getProfileName(), wifiList)
                                    : f.getString(R.string.fm_ssid_usedby_prof_prof_allow, p.getProfileName(), wifiList)
                            ;
                    DialogUtils.showMessage(this, title, message);
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // viewCache can be null; when it is set, it is emptied along with the destroyed view.
        HashMap hashMap = this.viewCache;
        if (hashMap != null) hashMap.clear();
    }

    public HashMap viewCache;
}
