/*
 * Handles checkbox changes in an SsidFilterFragment, with one switch case per box chosen by index.
 * It keeps paired options mutually exclusive, shows the SSID text of the list mode that is chosen,
 * and undoes a security option when another profile already holds it. Unchecking a partner box
 * runs that box's own listener with z false, which in the paired cases just returns, so the chain
 * stops after one step. The owner must be an SsidFilterFragment whose views are already bound.
 */
package unnamed;

import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class OptionCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final int index;
    public final Object owner;

    public OptionCheckListener(int index, Object owner) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        TextView textView;
        switch (index) {
            case 0:
                // Index 0 is the block-list box. 0 is View.VISIBLE and 8 is View.GONE, so checking
                // it shows the block-list text and unchecks the allow-list box; that box's
                // listener (index 10, false) then hides the allow-list text.
                textView = ((SsidFilterFragment) owner).textBlockList;
                if (z) {
                    textView.setVisibility(0);
                    ((SsidFilterFragment) owner).checkAllowList.setChecked(false);
                    return;
                }
                textView.setVisibility(8);
                return;
            // Indices 1 and 2 pair the PSK-only and EAP-only boxes; checking EAP-only also shows
            // an error dialog.
            case 1:
                if (z) {
                    ((SsidFilterFragment) owner).checkEapOnly.setChecked(false);
                    return;
                }
                return;
            case 2:
                if (z) {
                    ((SsidFilterFragment) owner).checkPskOnly.setChecked(false);
                    DialogUtils.showMessage(((SsidFilterFragment) owner), R.string.title_error, R.string.fixme_enterprise_like);
                    return;
                }
                return;
            // Index 3 guards the WEP box. The first profile from getSelectedProfiles, if there is
            // one, must share the edited profile's uuid; otherwise the box is unchecked again and
            // a dialog names the other profile. An empty list lets the check stand.
            case 3:
                if (z) {
                    List<VpnProfile> vpnProfiles = ConfigStore.Companion.getSelectedProfiles();
                    VpnProfile p = CollectionsKt.firstOrNull(vpnProfiles);
                    if ((p != null) && !Intrinsics.areEqual(p.getUuid(), ((SsidFilterFragment) owner).settings.getUuid())) {
                        ((SsidFilterFragment) owner).checkWep.setChecked(false);
                        Fragment fragment = (SsidFilterFragment) owner;
                        DialogUtils.showMessage(fragment, fragment.getString(R.string.already_selected), ((SsidFilterFragment) owner).getString(R.string.fm_wep_usedby_prof, p.getProfileName()));
                        return;
                    }
                    return;
                }
                return;
            // Index 4 applies the same rule to the WPA box using getActiveProfiles, and index 7
            // below applies it to the EAP box using getFavoriteProfiles.
            case 4:
                if (z) {
                    List<VpnProfile> vpnProfiles2 = ConfigStore.Companion.getActiveProfiles();
                    VpnProfile p2 = CollectionsKt.firstOrNull(vpnProfiles2);
                    if ((p2 != null) && !Intrinsics.areEqual(p2.getUuid(), ((SsidFilterFragment) owner).settings.getUuid())) {
                        ((SsidFilterFragment) owner).checkWpa.setChecked(false);
                        Fragment fragment2 = (SsidFilterFragment) owner;
                        DialogUtils.showMessage(fragment2, fragment2.getString(R.string.already_selected), ((SsidFilterFragment) owner).getString(R.string.fm_wpa_usedby_prof, p2.getProfileName()));
                        return;
                    }
                    return;
                }
                return;
            // Indices 5 and 6 pair WPA2 with WPA3, and indices 8 and 9 pair EAP-TLS with EAP-PEAP;
            // checking WPA3 or EAP-PEAP also shows the error dialog.
            case 5:
                if (z) {
                    ((SsidFilterFragment) owner).checkWpa3.setChecked(false);
                    return;
                }
                return;
            case 6:
                if (z) {
                    ((SsidFilterFragment) owner).checkWpa2.setChecked(false);
                    DialogUtils.showMessage(((SsidFilterFragment) owner), R.string.title_error, R.string.fixme_enterprise_like);
                    return;
                }
                return;
            case 7:
                if (z) {
                    List<VpnProfile> vpnProfiles3 = ConfigStore.Companion.getFavoriteProfiles();
                    VpnProfile p3 = CollectionsKt.firstOrNull(vpnProfiles3);
                    if ((p3 != null) && !Intrinsics.areEqual(p3.getUuid(), ((SsidFilterFragment) owner).settings.getUuid())) {
                        ((SsidFilterFragment) owner).checkEap.setChecked(false);
                        Fragment fragment3 = (SsidFilterFragment) owner;
                        DialogUtils.showMessage(fragment3, fragment3.getString(R.string.already_selected), ((SsidFilterFragment) owner).getString(R.string.fm_eap_usedby_prof, p3.getProfileName()));
                        return;
                    }
                    return;
                }
                return;
            case 8:
                if (z) {
                    ((SsidFilterFragment) owner).checkEapPeap.setChecked(false);
                    return;
                }
                return;
            case 9:
                if (z) {
                    ((SsidFilterFragment) owner).checkEapTls.setChecked(false);
                    DialogUtils.showMessage(((SsidFilterFragment) owner), R.string.title_error, R.string.fixme_enterprise_like);
                    return;
                }
                return;
            // Index 10 mirrors index 0 for the allow list.
            case 10:
                textView = ((SsidFilterFragment) owner).textAllowList;
                if (z) {
                    textView.setVisibility(0);
                    ((SsidFilterFragment) owner).checkBlockList.setChecked(false);
                    return;
                }
                textView.setVisibility(8);
                return;
            default:
                throw null;
        }
    }
}
