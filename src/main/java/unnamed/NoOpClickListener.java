package unnamed;

import android.content.DialogInterface;

/**
 * Button listener that only lets the dialog close itself.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
    /**
     * One shared instance is enough because the listener has no state. Its only action is
     * dismissing the dialog, whichever button was pressed.
     */
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    private NoOpClickListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
