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
		// 66 is KEYCODE_ENTER. Enter clicks once on key up and is always consumed, and other keys pass on.
		if (keyCode == 66) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				view.findViewById(2131296704).performClick();
			}
			return true;
		} else {
			return false;
		}
	}
}
