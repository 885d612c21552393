/*
 * Routes a button click to VpnCredentialsDialog.dismissDialog and then closes the dialog; which
 * and dialog are fixed at construction.
 */
package unnamed;

import android.view.View;

/**
 * which 0 serves the positive button and 1 the neutral one. Both notify the callback before
 * dismissing with (false, false).
 */
final class CredentialsClickListener implements View.OnClickListener {
	public final int which;
	public final Object dialog;

	@Override
	public final void onClick(View view) {
		switch (which) {
			case 0:
				// dismissDialog runs before dismiss, so its work happens while the dialog is still
				// attached.
				VpnCredentialsDialog.dismissDialog((VpnCredentialsDialog) dialog);
				((VpnCredentialsDialog) dialog).dismiss();
				break;
			case 1:
				VpnCredentialsDialog.dismissDialog((VpnCredentialsDialog) dialog);
				((VpnCredentialsDialog) dialog).dismiss();
				break;
			default:
				// Any other which throws NullPointerException.
				throw null;
		}
	}

	public CredentialsClickListener(int which, Object dialog) {
		this.which = which;
		this.dialog = dialog;
	}
}
