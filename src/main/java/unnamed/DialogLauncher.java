/*
 * Lets callers show and dismiss dialogs without naming the concrete fragment type; both static
 * factories return a ConfirmDialog.
 */
package unnamed;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A dialog that can be shown under a tag and dismissed again. Implemented by the app's dialog
 * fragments; the factories build the plain message and confirmation dialogs.
 */
public interface DialogLauncher {
    void show(FragmentManager manager, String tag);

    /**
     * Dismisses without failing when the state of the host was already saved.
     */
    default void dismissQuietly() {
        ((DialogFragment) this).dismissAllowingStateLoss();
    }

    static DialogLauncher createMessage(String title, String message) {
        // With a null callback, no one is told when OK is pressed.
        return ConfirmDialog.createAlert(title, message, null);
    }

    static DialogLauncher createConfirm(String title, String message, ResultCallback callback) {
        return ConfirmDialog.create(title, message, callback);
    }
}
