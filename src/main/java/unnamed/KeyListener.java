package unnamed;

import android.view.KeyEvent;
import android.view.View;

public final class KeyListener implements View.OnKeyListener {
    public final View rootView;

    public KeyListener(View rootView) {
        this.rootView = rootView;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Enter presses the button of the dialog layout
        if (keyCode != KeyEvent.KEYCODE_ENTER) {
            // Only Enter is consumed. Other keys reach the field unchanged.
            return false;
        }
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            this.rootView.findViewById(R.id.positive_button).performClick();
        }
        return true;
    }
}
