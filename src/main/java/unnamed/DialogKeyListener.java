/*
 * Makes Enter in a field act as a click on the positive button of the given dialog view.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

final class DialogKeyListener implements View.OnKeyListener {
	public final View view;

	public DialogKeyListener(View view) {
		this.view = view;
	}

	@Override
	public final boolean onKey(View source, int keyCode, KeyEvent event) {
		// Enter clicks once on key up and is always consumed, and other keys pass on.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// The button is looked up in view on every press, so view must contain a
				// positive_button or the lookup gives null and this throws.
				view.findViewById(R.id.positive_button).performClick();
			}
			return true;
		} else {
			return false;
		}
	}
}
