/*
 * Edits host network options kept in an EncryptedPreferences store taken from
 * GlobalOptionsActivity, and validates them before saving. onCreateView binds the views and
 * attaches CheckedToggleListener to three toggles; on first creation it loads stored values with
 * expand. isCollapsed checks the MAC, the addresses and the retry count, and marks errors only
 * while validationEnabled is set. collapse writes every field back through the Settings2 accessors
 * in SETTINGS. expand and collapse pair each view with the same accessor, so a save followed by a
 * load restores the screen.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.valrevan.main.GlobalOptionsActivity;

import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Regex;

public final class HostOptionsFragment extends Fragment implements Expandable {
    /**
     * Stateless accessor object shared by all instances; each property is read and written under
     * its own fixed key in the store that is passed in.
     */
    public final static Settings2 SETTINGS = new Settings2(null);

    /**
     * Set through setExpanded. When false, isCollapsed still reports validity but leaves the MAC
     * and address fields without error marks.
     */
    public boolean validationEnabled;
    /**
     * Taken from the host activity in each onCreateView; expand and collapse throw
     * NullPointerException if they run before it is set.
     */
    public EncryptedPreferences settingsStore;
    public TextView macEdit;
    public CheckBox randomMacCheck;
    public CheckBox persistentCheck;
    public CheckBox ipv4Check;
    /**
     * ipv4Container, retriesContainer and limitContainer are shown or hidden by
     * CheckedToggleListener kinds 0, 1 and 2.
     */
    public View ipv4Container;
    public TextView ipv4Edit;
    public TextView ipv6Edit;
    public CheckBox retriesCheck;
    public View retriesContainer;
    public TextView retriesEdit;
    public TextView timeoutEdit;
    public CheckBox limitCheck;
    public View limitContainer;
    public CheckBox verboseCheck;
    public CheckBox enabledCheck;
    public CheckBox hiddenCheck;
    public TextView limitEdit;
    public CheckBox activeCheck;
    public CheckBox secureCheck;
    public HashMap viewCache;

    public HostOptionsFragment() {
        // Keeps the instance and its fields across configuration changes. The views are still
        // rebuilt, which is why onCreateView rebinds every field.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View v = inflater.inflate(R.layout.access_host_options, container, false);

        macEdit = v.findViewById(R.id.mac_address);
        randomMacCheck = v.findViewById(R.id.enable_mac);
        persistentCheck = v.findViewById(R.id.persist_mac);
        ipv4Check = v.findViewById(R.id.enable_ipv4);
        ipv4Container = v.findViewById(R.id.ipv4_container);
        ipv4Edit = v.findViewById(R.id.ipv4);
        ipv6Edit = v.findViewById(R.id.ipv6);
        retriesCheck = v.findViewById(R.id.enable_retry);
        retriesContainer = v.findViewById(R.id.retry_container);
        retriesEdit = v.findViewById(R.id.retry);
        timeoutEdit = v.findViewById(R.id.timeout);
        limitCheck = v.findViewById(R.id.enable_limit);
        limitContainer = v.findViewById(R.id.limit_container);
        // From here the bindings do not follow the names: verboseCheck reads R.id.dhcp,
        // enabledCheck R.id.server_auth, hiddenCheck R.id.compress, activeCheck R.id.verbose and
        // secureCheck R.id.persistent.
        verboseCheck = v.findViewById(R.id.dhcp);
        enabledCheck = v.findViewById(R.id.server_auth);
        hiddenCheck = v.findViewById(R.id.compress);
        limitEdit = v.findViewById(R.id.limit);
        activeCheck = v.findViewById(R.id.verbose);
        secureCheck = v.findViewById(R.id.persistent);

        // Listeners are attached before expand runs, so a checked state loaded through setChecked
        // also shows the matching container.
        ipv4Check.setOnCheckedChangeListener(new CheckedToggleListener(0, this));
        retriesCheck.setOnCheckedChangeListener(new CheckedToggleListener(1, this));
        limitCheck.setOnCheckedChangeListener(new CheckedToggleListener(2, this));

        // settingsStore is assigned on every creation. When savedInstanceState is present,
        // nothing is loaded from the store.
        if (savedInstanceState == null) {
            Object host = getActivity();
            // Any host other than GlobalOptionsActivity is treated as missing, and the branch
            // below then throws NullPointerException.
            if (!(host instanceof GlobalOptionsActivity)) {
                host = null;
            }

            GlobalOptionsActivity activity = (GlobalOptionsActivity) host;
            if (activity != null) {
                settingsStore = activity.getOptionsStore();
                expand();
                return v;
            } else {
                throw null;
            }
        } else {
            // Here the host is cast directly, so a host of another type throws ClassCastException
            // instead.
            settingsStore = ((GlobalOptionsActivity) getActivity()).getOptionsStore();
            return v;
        }
    }

    @Override
    public void setExpanded(boolean value) {
        // Turns error marking on or off for the next isCollapsed call.
        validationEnabled = value;
    }

    @Override
    public boolean isExpanded() {
        return validationEnabled;
    }

    @Override
    public boolean isCollapsed() {
        // Six pairs of hex digits joined by colons. For example 0a:1B:2c:3D:4e:5F passes, while
        // 0a-1b-2c-3d-4e-5f or 0a:1b:2c:3d:4e fails.
        String macPattern = "^([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})$";
        Regex regex = new Regex(macPattern);

        // Becomes false at the first failed check and stays false. Later checks use it so that
        // only the first bad field requests focus.
        boolean valid = true;
        String mac = macEdit.getText().toString();
        if (!regex.matches(mac)) {
            valid = false;
            if (validationEnabled) {
                macEdit.setError(getResources().getString(R.string.invalid_mac));
                AppUtils.requestFocusOnParent(macEdit);
            }
        }
        if (ipv4Check.isChecked()) {
            CharSequence charSequence = ipv4Edit.getText().toString();
            // The first address is accepted if either AddressUtils check accepts it. Unlike the
            // second address below, an empty value gets no exemption.
            if (!AddressUtils.isIpv4((String) charSequence) && !AddressUtils.isIpv6((String) charSequence)) {
                if (validationEnabled) {
                    ipv4Edit.setError(getResources().getString(R.string.invalid_address));
                    if (valid) {
                        AppUtils.requestFocusOnParent((View) ipv4Edit);
                    }
                }
                valid = false;
            }

            // Trim leading and trailing characters up to the space character
            CharSequence ipv6Text = ipv6Edit.getText().toString();
            // Trace for "  ::1 ": start moves forward to 2 at ':', then end steps back from 5 to 4
            // at '1', leaving "::1". An empty or all-blank field gives an empty string.
            int end = ipv6Text.length() - 1;
            boolean startFound = false;
            int start = 0;

            while (start <= end) {
                boolean whitespace = ipv6Text.charAt(startFound ? end : start) <= '\u0020';

                if (startFound) {
                    if (!whitespace) {
                        break;
                    }

                    --end;
                } else if (whitespace) {
                    ++start;
                } else {
                    startFound = true;
                }
            }

            String ipv6 = ipv6Text.subSequence(start, end + 1).toString();
            // An empty second address is allowed; only non-empty text that is neither IPv4 nor
            // IPv6 fails.
            if (ipv6.length() != 0 && !AddressUtils.isIpv4(ipv6) && !AddressUtils.isIpv6(ipv6)) {
                if (validationEnabled) {
                    ipv6Edit.setError(getResources().getString(R.string.invalid_address));
                    if (valid) {
                        AppUtils.requestFocusOnParent((View) ipv6Edit);
                    }
                }
                valid = false;
            }
        }

        if (retriesCheck.isChecked()) {
            // Text that does not parse leaves 0, so "abc", "", "0" and "-2" all fail while "3"
            // passes.
            int retries = 0;
            try {
                retries = Integer.parseInt(this.retriesEdit.getText().toString());
            } catch (Exception e) {
            }
            if (retries <= 0) {
                // This error mark is set even while validationEnabled is false.
                retriesEdit.setError(getString(R.string.invalid_number));
                if (valid) {
                    AppUtils.requestFocusOnParent(retriesEdit);
                }
                valid = false;
            }
        }
        return valid;
    }

    @Override
    public void collapse() {
        // Writes every field without calling isCollapsed itself.
        SETTINGS.setMacAddress(settingsStore, macEdit.getText().toString());
        // randomMacCheck is saved with setEnabled and persistentCheck with setRandomMac, and
        // expand reads them back the same way.
        SETTINGS.setEnabled(settingsStore, randomMacCheck.isChecked());
        SETTINGS.setRandomMac(settingsStore, persistentCheck.isChecked());
        if (ipv4Check.isChecked()) {
            SETTINGS.setIpv4Address(settingsStore, ipv4Edit.getText().toString());
            SETTINGS.setIpv6Address(settingsStore, ipv6Edit.getText().toString());
        } else {
            // Clearing both addresses when the toggle is off is what lets expand derive the toggle
            // from an empty IPv4 value.
            SETTINGS.setIpv4Address(settingsStore, "");
            SETTINGS.setIpv6Address(settingsStore, "");
        }

        SETTINGS.setActive(settingsStore, retriesCheck.isChecked());
        // Both values are parsed whatever retriesCheck says, and isCollapsed does not check
        // timeoutEdit, so unparsable text is saved as 0 as for the limit below.
        try {
            // retriesEdit is saved under the timeout accessor and timeoutEdit under the retries
            // accessor. expand does the same, so each value returns to the field it came from.
            SETTINGS.setTimeout(settingsStore, Integer.parseInt(retriesEdit.getText().toString()));
        } catch (Exception e) {
            SETTINGS.setTimeout(settingsStore, 0);
        }
        try {
            SETTINGS.setRetries(settingsStore, Integer.parseInt(timeoutEdit.getText().toString()));
        } catch (Exception e) {
            SETTINGS.setRetries(settingsStore, 0);
        }
        // limitCheck is saved only as a boolean; the number in limitEdit below is saved whether or
        // not it is checked.
        SETTINGS.setLocked(settingsStore, limitCheck.isChecked());
        SETTINGS.setDhcp(settingsStore, verboseCheck.isChecked());
        SETTINGS.setSecure(settingsStore, enabledCheck.isChecked());
        SETTINGS.setHidden(settingsStore, hiddenCheck.isChecked());
        try {
            SETTINGS.setLimit(settingsStore, Integer.parseInt(limitEdit.getText().toString()));
        } catch (Exception e) {
            SETTINGS.setLimit(settingsStore, 0);
        }
        SETTINGS.setVerbose(settingsStore, activeCheck.isChecked());
        SETTINGS.setPersistent(settingsStore, secureCheck.isChecked());
    }

    @Override
    public void expand() {
        // Fills every view from the store. Settings2 asks the store with defaults of empty text,
        // false and 0.
        macEdit.setText(SETTINGS.getMacAddress(settingsStore));
        randomMacCheck.setChecked(SETTINGS.isEnabled(settingsStore));
        persistentCheck.setChecked(SETTINGS.isRandomMac(settingsStore));
        ipv4Check.setChecked(SETTINGS.getIpv4Address(settingsStore).length() != 0);
        ipv4Edit.setText(SETTINGS.getIpv4Address(settingsStore));
        ipv6Edit.setText(SETTINGS.getIpv6Address(settingsStore));
        retriesCheck.setChecked(SETTINGS.isActive(settingsStore));
        // Numbers come back as decimal text, so a stored 0 shows as "0"; isCollapsed rejects that
        // for retries while the toggle is on.
        retriesEdit.setText(String.valueOf(SETTINGS.getTimeout(settingsStore)));
        timeoutEdit.setText(String.valueOf(SETTINGS.getRetries(settingsStore)));
        limitCheck.setChecked(SETTINGS.isLocked(settingsStore));
        verboseCheck.setChecked(SETTINGS.isDhcp(settingsStore));
        enabledCheck.setChecked(SETTINGS.isSecure(settingsStore));
        hiddenCheck.setChecked(SETTINGS.isHidden(settingsStore));
        limitEdit.setText(String.valueOf(SETTINGS.getLimit(settingsStore)));
        activeCheck.setChecked(SETTINGS.isVerbose(settingsStore));
        secureCheck.setChecked(SETTINGS.isPersistent(settingsStore));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.viewCache != null) {
            // The map is emptied each time the view is torn down, while the retained fragment
            // itself lives on.
            this.viewCache.clear();
        }
    }

    /**
     * A getter and its setter must use the same key string, or values written by collapse would
     * not be the ones expand reads.
     */
    public static final class Settings2 {
        /**
         * The marker argument is ignored; SETTINGS passes null.
         */
        public Settings2(DefaultConstructorMarker marker) {
        }

        public final int getLimit(EncryptedPreferences store) {
            return store.getInt("0109", 0);
        }

        public final void setLimit(EncryptedPreferences store, int value) {
            store.putInt("0109", value);
        }

        public final boolean isEnabled(EncryptedPreferences store) {
            return store.getBoolean("0105", false);
        }

        public final void setEnabled(EncryptedPreferences store, boolean value) {
            store.putBoolean("0105", value);
        }

        public final boolean isHidden(EncryptedPreferences store) {
            return store.getBoolean("0108", false);
        }

        public final void setHidden(EncryptedPreferences store, boolean value) {
            store.putBoolean("0108", value);
        }

        public final String getMacAddress(EncryptedPreferences store) {
            return store.getString("0101", "");
        }

        public final void setMacAddress(EncryptedPreferences store, String value) {
            store.putString("0101", value);
        }

        public final boolean isDhcp(EncryptedPreferences store) {
            return store.getBoolean("0107", false);
        }

        public final void setDhcp(EncryptedPreferences store, boolean value) {
            store.putBoolean("0107", value);
        }

        public final boolean isLocked(EncryptedPreferences store) {
            return store.getBoolean("0106", false);
        }

        public final void setLocked(EncryptedPreferences store, boolean value) {
            store.putBoolean("0106", value);
        }

        public final String getIpv4Address(EncryptedPreferences store) {
            return store.getString("0103", "");
        }

        public final void setIpv4Address(EncryptedPreferences store, String value) {
            store.putString("0103", value);
        }

        public final boolean isSecure(EncryptedPreferences store) {
            return store.getBoolean("0115", false);
        }

        public final void setSecure(EncryptedPreferences store, boolean value) {
            store.putBoolean("0115", value);
        }

        public final String getIpv6Address(EncryptedPreferences store) {
            return store.getString("0104", "");
        }

        public final void setIpv6Address(EncryptedPreferences store, String value) {
            store.putString("0104", value);
        }

        public final boolean isRandomMac(EncryptedPreferences store) {
            return store.getBoolean("0102", false);
        }

        public final void setRandomMac(EncryptedPreferences store, boolean value) {
            store.putBoolean("0102", value);
        }

        public final int getRetries(EncryptedPreferences store) {
            return store.getInt("0114", 0);
        }

        public final void setRetries(EncryptedPreferences store, int value) {
            store.putInt("0114", value);
        }

        public final int getTimeout(EncryptedPreferences store) {
            return store.getInt("0113", 0);
        }

        public final void setTimeout(EncryptedPreferences store, int value) {
            store.putInt("0113", value);
        }

        public final boolean isVerbose(EncryptedPreferences store) {
            return store.getBoolean("0110", false);
        }

        public final void setVerbose(EncryptedPreferences store, boolean value) {
            store.putBoolean("0110", value);
        }

        public final boolean isPersistent(EncryptedPreferences store) {
            return store.getBoolean("0111", false);
        }

        public final void setPersistent(EncryptedPreferences store, boolean value) {
            store.putBoolean("0111", value);
        }

        public final boolean isActive(EncryptedPreferences store) {
            return store.getBoolean("0112", false);
        }

        public final void setActive(EncryptedPreferences store, boolean value) {
            store.putBoolean("0112", value);
        }

    }
}
