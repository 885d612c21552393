/*
 * Lets several buttons share one click listener class, told apart by kind, with the fragment kept
 * as Object and cast on each click. Every handled kind first calls the static
 * ProfileSelectFragment.dismissDialog. It then calls complete(false, false) on the same fragment,
 * so the dialog is closed before completion runs.
 */
package unnamed;

import android.view.View;

/**
 * kind is fixed at construction and picks the branch taken in onClick.
 */
final class ProfileSelectClickListener implements View.OnClickListener {
    public final int kind;
    public final Object fragment;

    public ProfileSelectClickListener(int kind, Object fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 and 1 are edit and delete as wired by ProfileSelectFragment; fragment must be
        // that type or the cast fails.
        switch (this.kind) {
            case 0: {
                ProfileSelectFragment.dismissDialog((ProfileSelectFragment) this.fragment);
                ((ProfileSelectFragment) this.fragment).complete(false, false);
                return;
            }
            case 1: {
                ProfileSelectFragment.dismissDialog((ProfileSelectFragment) this.fragment);
                ((ProfileSelectFragment) this.fragment).complete(false, false);
                return;
            }
            default:
                // Any other kind throws a NullPointerException.
                throw null;
        }
    }
}
