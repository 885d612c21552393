/*
 * Routes a click to a target chosen by kind: kinds 0 and 1 both cast the target to
 * AppFilterFragment and start its app loading, and any other kind throws a NullPointerException.
 */
package unnamed;

import android.view.View;

public final class FragmentClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;


    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                AppFilterFragment.access$refreshApps((AppFilterFragment) this.target);
                return;
            case 1:
                AppFilterFragment.access$refreshApps((AppFilterFragment) this.target);
                return;
            default:
                throw null;
        }
    }

    public FragmentClickListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

}
