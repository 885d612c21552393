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

/**
 * Asks for a username and password. The remember option and the always-on option can never both be
 * checked.
 */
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
		View view = inflater.inflate(2131493020, container);

		usernameField = view.findViewById(2131296942);
		passwordField = view.findViewById(2131296685);
		rememberCheckBox = view.findViewById(2131296746);
		alwaysOnCheckBox = view.findViewById(2131296933);
		// When a username is prefilled, focus goes straight to the password field.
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

		// The always-on option appears only when fingerprint is available. forceEnabled takes
		// effect only inside this branch.
		if (FeatureUtils.isFingerprintAvailable(getActivity())) {
			alwaysOnCheckBox.setVisibility(View.VISIBLE);
			alwaysOnCheckBox.setOnCheckedChangeListener(new CheckedChangeListener(1, this));
			// Forcing always-on hides the remember option and locks always-on as checked.
			if (this.forceEnabled) {
				rememberCheckBox.setVisibility(View.GONE);
				alwaysOnCheckBox.setChecked(true);
				alwaysOnCheckBox.setEnabled(false);
			}
		}

		// Positive and neutral both notify the callback, then dismiss. Negative has no listener of
		// its own.
		setPositiveButton(2131689845, new CredentialsClickListener(0, this));
		setNegativeButton(2131689758, (View.OnClickListener) null);
		this.setNeutralButton(2131689630, new CredentialsClickListener(1, this));
		// Enter in the password field clicks a button in this view.
		passwordField.setOnKeyListener(new KeyListener(view));
		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				// 5 is SOFT_INPUT_STATE_ALWAYS_VISIBLE, so the keyboard opens with the dialog.
				window.setSoftInputMode(5);
			}
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// viewCache is null until something fills it, so it is checked before clearing.
		if (viewCache != null) {
			viewCache.clear();
		}
	}

	public final boolean isNegative() {
		return pressedButton == BUTTON_NEGATIVE;
	}

	/**
	 * Only notifies the callback. Callers must dismiss the dialog themselves.
	 */
	public static final void dismissDialog(VpnCredentialsDialog dialog) {
		dialog.notifyCallback();
	}

	public static final class Companion {
		public Companion(DefaultConstructorMarker $constructor_marker) {
		}

		/**
		 * alwaysOnEnabled becomes forceEnabled. The values are stored in fields that onCreateView
		 * reads.
		 */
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
