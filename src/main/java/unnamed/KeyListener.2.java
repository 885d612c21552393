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
		// 66 is KEYCODE_ENTER. Enter is consumed after the click, and other keys pass on.
		if (keyCode == 66) {
			view.findViewById(2131296704).performClick();
			return true;
		} else {
			return false;
		}
	}
}
