/*
 * One class serves both boxes: listenerId picks the branch, and target is cast to
 * PasswordDialogFragment on every event. Only checking a box clears the other one; unchecking
 * leaves it alone. Clearing the other box fires its listener with isChecked false, which does
 * nothing, so the two listeners do not loop.
 */
package unnamed;

import android.widget.CompoundButton;

/**
 * Keeps the keyfile and fingerprint boxes exclusive. Id 0 clears fingerprint when checked, and id
 * 1 clears keyfile. Any other id throws NullPointerException.
 */
final class PasswordCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int listenerId;
    public final Object target;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (this.listenerId != 0) {
            if (this.listenerId != 1) {
                throw null;
            }
            if (isChecked) {
                ((PasswordDialogFragment) this.target).keyfileCheckBox.setChecked(false);
            }
        } else if (isChecked) {
            ((PasswordDialogFragment) this.target).fingerprintCheckBox.setChecked(false);
        }
    }

    public PasswordCheckedChangeListener(int listenerId, Object target) {
        this.listenerId = listenerId;
        this.target = target;
    }
}
