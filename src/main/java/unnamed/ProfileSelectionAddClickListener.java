/*
 * Click listener for the add controls of ProfileSelectionFragment. Both kinds call handleSelection
 * with a null entry and position -1, which opens the editor for a new entry.
 */
package unnamed;

import android.view.View;

final class ProfileSelectionAddClickListener implements View.OnClickListener {
    public final int kind;
    public final Object fragment;

    public ProfileSelectionAddClickListener(int kind, Object fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // The stored fragment is cast on each click, so it must be a ProfileSelectionFragment. Any
        // kind other than 0 or 1 throws a NullPointerException.
        switch (this.kind) {
            case 0: {
                ProfileSelectionFragment.handleSelection((ProfileSelectionFragment) this.fragment, null, -1);
                break;
            }
            case 1: {
                ProfileSelectionFragment.handleSelection((ProfileSelectionFragment) this.fragment, null, -1);
                break;
            }
            default: {
                throw null;
            }
        }
    }
}
