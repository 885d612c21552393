/*
 * Keeps two boxes of a VpnCredentialsDialog mutually exclusive, with which choosing the box being
 * watched.
 */
package unnamed;

import android.widget.CompoundButton;

/**
 * which 0 watches the remember box and 1 the always-on box. Checking either one unchecks the
 * other, while unchecking changes nothing.
 */
final class CredentialsCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
	public final int which;
	public final Object dialog;

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		switch (which) {
			case 0:
				// Unchecking the other box fires that box's listener with checked false, which
				// does nothing, so the two listeners cannot trigger each other in a loop.
				if (checked)
					((VpnCredentialsDialog) dialog).alwaysOnCheckBox.setChecked(false);
				break;
			case 1:
				if (checked)
					((VpnCredentialsDialog) dialog).rememberCheckBox.setChecked(false);
				break;
			default:
				// Any other which throws NullPointerException.
				throw null;
		}
	}

	public CredentialsCheckedChangeListener(int which, Object dialog) {
		this.which = which;
		this.dialog = dialog;
	}
}
