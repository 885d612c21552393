/*
 * Button handler for InputDialogFragment. Index 0 (positive) and index 1 (neutral) do the same
 * thing: they notify the dialog's callback through dismissFragment and only then dismiss it. The
 * callback therefore runs while the dialog is still showing. Any other index throws.
 */
package unnamed;

import android.view.View;

public final class ButtonClickListener implements android.view.View.OnClickListener {

	public final int index;
	public final Object fragment;
	
	@Override
	public final void onClick(final View view) {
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
                throw null;
        }
	}

	public ButtonClickListener(final int index, final Object fragment) {
		this.index = index;
		this.fragment = fragment;
	}

}
