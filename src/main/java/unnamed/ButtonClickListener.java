package unnamed;

import android.view.View;

/**
 * Button handler for InputDialogFragment (and, by owner type, CertificateListFragment). Both indices notify the callback before dismissing, so
 * the callback runs while the dialog is still shown.
 */
public final class ButtonClickListener implements android.view.View.OnClickListener {

	public final int index;
	public final Object fragment;
	
	@Override
	public final void onClick(final View view) {
        // CertificateListFragment: kind 0 serves the bottom button and kind 1 the floating button.
        // Both open the import-certificate picker with false as the second argument.
        if (this.fragment instanceof CertificateListFragment) {
            int i = index;
            if (i != 0) {
                // Any other kind throws a NullPointerException when clicked.
                if (i != 1) {
                    throw null;
                }
                CertificateListFragment.editActivityOf((CertificateListFragment) fragment)
                        .pickFile(((CertificateListFragment) fragment).getString(R.string.import_certificate), false);
                return;
            }
            CertificateListFragment.editActivityOf((CertificateListFragment) fragment)
                    .pickFile(((CertificateListFragment) fragment).getString(R.string.import_certificate), false);
            return;
        }
		switch(this.index) {
            case 0: {
                InputDialogFragment.dismissFragment((InputDialogFragment) this.fragment);
                ((InputDialogFragment) this.fragment).dismiss();
                break;
            }
            case 1: {
                InputDialogFragment.dismissFragment((InputDialogFragment) this.fragment);
                ((InputDialogFragment) this.fragment).dismiss();
                break;
            }
            default:
                // Only indices 0 and 1 are valid. Any other value throws a NullPointerException.
                throw null;
        }
	}

	public ButtonClickListener(final int index, final Object fragment) {
		this.index = index;
		this.fragment = fragment;
	}

}
