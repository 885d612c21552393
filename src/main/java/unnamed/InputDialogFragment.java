/*
 * A dialog with a text field and two check boxes, configured through FACTORY.create before it is
 * shown. onCreateView shows the first box only when hasCheckBox is set. It shows the second only
 * when fingerprint support is reported; with forceChecked it then hides the first box and locks
 * the second checked. Positive and neutral buttons notify the callback, then dismiss.
 * CheckedChangeListener unchecks the other box whenever one is checked, and Enter in the field
 * clicks the positive button.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.HashMap;

public final class InputDialogFragment extends ButtonDialogFragment<InputDialogFragment> {

	public static final Factory FACTORY = new Factory(null);

	public EditText input;

	public CheckBox checkBox;

	public CheckBox secondCheckBox;
	public boolean hasCheckBox;
	/**
	 * Only takes effect when fingerprint support is reported, since it is read inside that branch.
	 */
	public boolean forceChecked;
	public HashMap viewCache;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		final View root = inflater.inflate(R.layout.dialog_input_checks, container);

		this.input = (EditText) root.findViewById(R.id.input_edit_text);
		this.checkBox = (CheckBox) root.findViewById(R.id.first_check_box);
		this.secondCheckBox = (CheckBox) root.findViewById(R.id.second_check_box);

		if (this.hasCheckBox) {
			this.checkBox.setVisibility(View.VISIBLE);

			// Index 0 unchecks the second box whenever this one becomes checked.
			this.checkBox.setOnCheckedChangeListener(new CheckedChangeListener(0, this));
		}
		else {
			this.checkBox.setVisibility(View.GONE);
		}

		if (FeatureUtils.isFingerprintAvailable(getContext())) {
			this.secondCheckBox.setVisibility(View.VISIBLE);
			this.secondCheckBox.setOnCheckedChangeListener(new CheckedChangeListener(1, this));

			if (this.forceChecked) {
				// Hides the first box even when hasCheckBox is set.
				checkBox.setVisibility(View.GONE);

				// The listener is already attached, so this check also clears the first box.
				this.secondCheckBox.setChecked(true);
				this.secondCheckBox.setEnabled(false);
			}
		}

		super.setPositiveButton(R.string.ok, new ButtonClickListener(0, this));
		// No listener is passed for the negative button here.
		super.setNegativeButton(R.string.dialog_disconnect, null);
		super.setNeutralButton(R.string.dialog_later, new ButtonClickListener(1, this));

		this.input.setOnKeyListener(new EnterKeyListener(root));
		
		// getDialog is null when the fragment is not shown as a dialog; otherwise the soft
		// keyboard is kept visible for the input.
		if (getDialog() != null) {
			Window window = getDialog().getWindow();

			if(window != null)
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		final HashMap cache = this.viewCache;

		if (cache != null)
			cache.clear();
	}
	
	/**
	 * Called by both ButtonClickListener cases just before dismiss.
	 */
	public static final void dismissFragment(final InputDialogFragment fragment) {

		fragment.notifyCallback();
	}

    public static final class Factory {

		public Factory(final kotlin.jvm.internal.DefaultConstructorMarker marker) {
			
		}
		
		/**
		 * Sets the fields that onCreateView reads, so they are in place before any view is built.
		 */
		public final InputDialogFragment create(final String title, final boolean hasCheckBox, final boolean forceChecked, final ResultCallback<InputDialogFragment> callback) {
			final InputDialogFragment inputDialogFragment = new InputDialogFragment();
			inputDialogFragment.title = title;
			inputDialogFragment.hasCheckBox = hasCheckBox;
			inputDialogFragment.forceChecked = forceChecked;
			inputDialogFragment.callback = callback;
			return inputDialogFragment;
	}
		
    }

}
