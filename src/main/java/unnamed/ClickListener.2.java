package unnamed;

import android.view.View;

/**
 * Ids 0 and 1 both deliver the result first and then call a(false, false). Any other id throws
 * NullPointerException.
 */
public final class ClickListener implements View.OnClickListener {
    public final int listenerId;
    public final Object target;

    @Override
    public final void onClick(View view) {
        if (this.listenerId != 0) {
            if (this.listenerId != 1) {
                throw null;
            }
            PasswordDialogFragment.notifyResult((PasswordDialogFragment) this.target);
            ((PasswordDialogFragment) this.target).a(false, false);
            return;
        }
        PasswordDialogFragment.notifyResult((PasswordDialogFragment) this.target);
        ((PasswordDialogFragment) this.target).a(false, false);
    }

    public ClickListener(int listenerId, Object target) {
        this.listenerId = listenerId;
        this.target = target;
    }
}
