/*
 * Dialog that asks for a VPN username and password, with optional remember and always-on check
 * boxes. Companion.newInstance sets the title, the prefilled username, the option flags and the
 * callback. onCreateView reads these when it inflates and wires the views, so they must be set
 * before the view is created. The pressed button is read back through isNegative.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class VpnCredentialsDialog extends ButtonDialogFragment<VpnCredentialsDialog> {
	public static final Companion Companion = new Companion(null);
	public boolean forceEnabled;
	public EditText passwordField;
	public CheckBox rememberCheckBox;
	public String prefillUsername;
	public boolean showRememberOption;
	public CheckBox alwaysOnCheckBox;
	public EditText usernameField;
	public HashMap viewCache;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.vpn_credentials_dialog, container);

		// Views are looked up again on every onCreateView, which replaces the references to any
		// earlier view.
		usernameField = view.findViewById(R.id.credentials_username);
		passwordField = view.findViewById(R.id.credentials_password);
		rememberCheckBox = view.findViewById(R.id.credentials_remember);
		alwaysOnCheckBox = view.findViewById(R.id.credentials_always_on);
		// With a prefilled username, focus moves straight to the password field.
		if (!TextUtils.isEmpty((CharSequence) prefillUsername)) {
			usernameField.setText((CharSequence) prefillUsername);
			passwordField.requestFocus();
		}

		if (showRememberOption) {
			rememberCheckBox.setVisibility(View.VISIBLE);
			rememberCheckBox.setOnCheckedChangeListener(
					new CheckedChangeListener(0, (VpnCredentialsDialog) this));
		} else {
			rememberCheckBox.setVisibility(View.GONE);
		}

		// The always-on box is set up only when fingerprint support is available; otherwise it
		// keeps its inflated visibility. forceEnabled acts only here: it hides the remember box
		// and locks always-on as checked.
		if (FeatureUtils.isFingerprintAvailable(getActivity())) {
			alwaysOnCheckBox.setVisibility(View.VISIBLE);
			alwaysOnCheckBox.setOnCheckedChangeListener(new CheckedChangeListener(1, this));
			if (this.forceEnabled) {
				rememberCheckBox.setVisibility(View.GONE);
				alwaysOnCheckBox.setChecked(true);
				alwaysOnCheckBox.setEnabled(false);
			}
		}

		setPositiveButton(R.string.ok, new CredentialsClickListener(0, this));
		// The negative button has no listener of its own; isNegative later reports whether it was
		// pressed.
		setNegativeButton(R.string.dialog_disconnect, (View.OnClickListener) null);
		this.setNeutralButton(R.string.dialog_later, new CredentialsClickListener(1, this));
		passwordField.setOnKeyListener(new KeyListener(view));
		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setSoftInputMode(5);
			}
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// viewCache may never have been created, so it is cleared only when present.
		if (viewCache != null) {
			viewCache.clear();
		}
	}

	public final boolean isNegative() {
		return pressedButton == BUTTON_NEGATIVE;
	}

	/**
	 * Only notifies the callback; it does not dismiss the dialog.
	 */
	public static final void dismissDialog(VpnCredentialsDialog dialog) {
		dialog.notifyCallback();
	}

	public static final class Companion {
		public Companion(DefaultConstructorMarker $constructor_marker) {
		}

		public final VpnCredentialsDialog newInstance(
				String title,
				String username,
				boolean showRememberCheckBox,
				boolean alwaysOnEnabled,
				ResultCallback<VpnCredentialsDialog> callback
		) {
			VpnCredentialsDialog dialog = (VpnCredentialsDialog)(new VpnCredentialsDialog());
			dialog.title = title;
			dialog.prefillUsername = username;
			dialog.showRememberOption = showRememberCheckBox;
			dialog.forceEnabled = alwaysOnEnabled;
			dialog.callback = callback;
			return dialog;
		}
	}
}
