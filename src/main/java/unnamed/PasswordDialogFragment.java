/*
 * Password prompt built on ButtonDialogFragment and created through Companion.newInstance, which
 * stores the title, both flags and the result callback before any view exists. onCreateView
 * inflates the layout and binds the password field and two checkboxes. The credentials_remember
 * box is shown only when keyfileEnabled. The credentials_always_on box is shown only when
 * fingerprint is available, and a fingerprintLocked dialog then hides the first box and pins the
 * second checked and disabled. The positive and neutral buttons get ClickListener with codes 0 and
 * 1. Enter in the password field clicks positive_button, and the soft keyboard is forced visible.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.HashMap;

public final class PasswordDialogFragment extends ButtonDialogFragment<PasswordDialogFragment> {
    /**
     * The Factory constructor ignores its marker argument, so null is passed.
     */
    public static final PasswordDialogFragment.Factory Companion = new PasswordDialogFragment.Factory(null);
    public boolean fingerprintLocked;
    public EditText passwordField;
    public CheckBox keyfileCheckBox;
    public boolean keyfileEnabled;
    public CheckBox fingerprintCheckBox;
    public HashMap viewCache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_password, container);
        this.passwordField = (EditText) view.findViewById(R.id.credentials_password);
        // keyfileCheckBox is bound to credentials_remember and fingerprintCheckBox to
        // credentials_always_on. The field names and ids differ, so go by the ids when changing
        // the layout.
        this.keyfileCheckBox = (CheckBox) view.findViewById(R.id.credentials_remember);
        this.fingerprintCheckBox = (CheckBox) view.findViewById(R.id.credentials_always_on);
        if (this.keyfileEnabled) {
            // 0 is View.VISIBLE and 8 is View.GONE. Listener variant 0 is attached only when the
            // box is shown.
            this.keyfileCheckBox.setVisibility(0);
            this.keyfileCheckBox.setOnCheckedChangeListener(new PasswordCheckedChangeListener(0, this));
        } else {
            this.keyfileCheckBox.setVisibility(8);
        }
        if (FeatureUtils.isFingerprintAvailable(getActivity())) {
            this.fingerprintCheckBox.setVisibility(0);
            this.fingerprintCheckBox.setOnCheckedChangeListener(new PasswordCheckedChangeListener(1, this));
            // This runs after the keyfileEnabled branch, so the lock hides the remember box even
            // when keyfileEnabled is true. Without fingerprint availability, fingerprintLocked has
            // no effect.
            if (this.fingerprintLocked) {
                this.keyfileCheckBox.setVisibility(8);
                this.fingerprintCheckBox.setChecked(true);
                this.fingerprintCheckBox.setEnabled(false);
            }
        }
        setPositiveButton(R.string.ok, new ClickListener(0, this));
        // As in InputDialogFragment: the negative button (no listener) cancels, which reaches the
        // callback as BUTTON_NEGATIVE; the neutral one notifies and dismisses.
        setNegativeButton(R.string.dialog_disconnect, (View.OnClickListener) null);
        setNeutralButton(R.string.dialog_later, new ClickListener(1, this));
        // The listener gets the inflated root so it can find positive_button in this layout.
        this.passwordField.setOnKeyListener(new KeyListener(view));
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not hosted as a dialog. In that case the
        // keyboard step is skipped.
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // 5 is SOFT_INPUT_STATE_ALWAYS_VISIBLE, which shows the keyboard whenever the
                // window gains focus.
                window.setSoftInputMode(5);
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // viewCache is cleared here if present, after the superclass has torn down the view.
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    public static final void notifyResult(PasswordDialogFragment fragment) {
        // Static entry point that forwards to the instance's notifyCallback.
        fragment.notifyCallback();
    }

    public static final class Factory {
        public Factory(kotlin.jvm.internal.DefaultConstructorMarker marker) {
        }

        public final PasswordDialogFragment newInstance(String title, boolean keyfileEnabled, boolean fingerprintLocked, ResultCallback<PasswordDialogFragment> callback) {
            // All four values go straight into fields, not into an arguments Bundle.
            PasswordDialogFragment fragment = new PasswordDialogFragment();
            fragment.title = title;
            fragment.keyfileEnabled = keyfileEnabled;
            fragment.fingerprintLocked = fingerprintLocked;
            fragment.callback = callback;
            return fragment;
        }
    }
}
