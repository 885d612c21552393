/*
 * Turns Enter in a view into a click on positive_button under the given root. The click fires only
 * on key release, but both press and release are consumed, so the view does not also handle Enter;
 * other keys pass through.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

public final class EnterKeyListener implements android.view.View.OnKeyListener {
	
	public final View view;
	
	@Override
	public final boolean onKey(final View view, final int i, final KeyEvent keyEvent) {
		if(i == KeyEvent.KEYCODE_ENTER) {
			if(keyEvent.getAction() == KeyEvent.ACTION_UP) {
				this.view.findViewById(R.id.positive_button).performClick();
			}

			return true;
		}

		return false;
	}

	public EnterKeyListener(final View view) {
		this.view = view;
	}

}
