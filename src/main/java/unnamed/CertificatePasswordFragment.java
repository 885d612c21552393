/*
 * Fragment for the key tab. It keeps the key text in the password field and mirrors it into an
 * EditText. The field is filled from the host activity in onCreate, then from typing through the
 * TextWatcher or from a loaded file through setCertificates. refresh pushes it back into the view,
 * and onCreateView rebuilds the views from the field.
 */
package unnamed;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import it.valrevan.certutils.CertUtils;
import it.valrevan.edit.EditCertificatesActivity;

/**
 * Key tab (T02) of EditCertificatesActivity: holds the private key text, typed in or loaded from a
 * file. The text is returned as P03; despite the name of the field, it is the key, not a password.
 */
public final class CertificatePasswordFragment extends Fragment implements EditCertificatesActivity.TabContent {

    /** The current key text, kept in step with passwordField; never null. */
    public String password = "";

    public EditText passwordField;

    /** "Nothing chosen" hint, shown by the activity when the key is missing on save. */
    public View errorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setRetainInstance keeps this object, and with it password, when the activity is
        // recreated. onCreate then runs only once, so the first P03 value is never loaded again
        // over later edits.
        this.setRetainInstance(true);
        // Starts from the key passed to the activity (P03).
        FragmentActivity host = this.getActivity();
        // Under any other host the key starts empty.
        if (host instanceof EditCertificatesActivity) {
            this.password = ((EditCertificatesActivity) host).getPassword();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.certificate_key, container, false);
        this.errorView = fragmentLayout.findViewById(R.id.vKeyPlaceholderText);
        this.passwordField = (EditText) fragmentLayout.findViewById(R.id.vKeyText);
        // Sets the text before the watcher is added, so this first fill does not run
        // afterTextChanged.
        this.passwordField.setText(this.password);
        this.passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including clearing the field, updates password. The hint is hidden
                // once text appears and is left hidden here when the field is emptied.
                CertificatePasswordFragment.this.password = s.toString();
                if (s.length() > 0) {
                    CertificatePasswordFragment.this.errorView.setVisibility(View.GONE);
                }
            }
        });
        fragmentLayout.findViewById(R.id.bKeyBrowse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity host = CertificatePasswordFragment.this.getActivity();
                if (host instanceof EditCertificatesActivity) {
                    // Key files are offered too.
                    ((EditCertificatesActivity) host).pickFile(CertificatePasswordFragment.this.getString(R.string.pick_file), true);
                }
            }
        });
        return fragmentLayout;
    }

    /**
     * Takes the private key of a loaded file; a bundle without a key changes nothing.
     */
    @Override
    public void setCertificates(CertUtils.CertificateBundle bundle) {
        // A null key means the bundle had none, so password stays as it is. For example, a
        // certificate-only file keeps the key already typed.
        String key = bundle.getPrivateKey();
        if (key != null) {
            this.password = key;
            // The view is missing if the tab was never shown. password alone then carries the key
            // to onCreateView.
            if (this.passwordField != null) {
                this.passwordField.setText(key);
            }
        }
    }

    /**
     * Shows the current key text again when the tab becomes active.
     */
    @Override
    public void refresh() {
        // Compares first, so setText runs only when the texts differ. setText triggers the
        // watcher, which writes the same value back into password.
        if (this.passwordField != null && !this.password.equals(this.passwordField.getText().toString())) {
            this.passwordField.setText(this.password);
        }
    }
}
