package unnamed;

import android.widget.CompoundButton;

/**
 * Shared by InputDialogFragment and VpnCredentialsDialog (by owner type).
 * Checking either box unchecks the other. Unchecking changes nothing, so both boxes may end up
 * clear.
 */
public final class CheckedChangeListener implements android.widget.CompoundButton.OnCheckedChangeListener {
	
    public final int index;
	public final Object fragment;
	
	@Override
	public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // VpnCredentialsDialog: 0 watches the remember box and 1 the always-on box.
        if (fragment instanceof VpnCredentialsDialog) {
            switch (index) {
                case 0:
                    if (isChecked)
                        ((VpnCredentialsDialog) fragment).alwaysOnCheckBox.setChecked(false);
                    break;
                case 1:
                    if (isChecked)
                        ((VpnCredentialsDialog) fragment).rememberCheckBox.setChecked(false);
                    break;
                default:
                    // Any other which throws NullPointerException.
                    throw null;
            }
            return;
        }
		switch(index) {
            case 0: {
                if(isChecked)
                    ((InputDialogFragment) fragment).secondCheckBox.setChecked(false);
				
                break;
            }
            case 1: {
                if(isChecked)
                    ((InputDialogFragment) fragment).checkBox.setChecked(false);
				
                break;
            }
            default:
                // Only indices 0 and 1 are valid. Any other value throws a NullPointerException.
                throw null;
        }
	}

	public CheckedChangeListener(final int index, final Object fragment) {
		this.index = index;
		this.fragment = fragment;
	}

}
