/*
 * Keeps the BaseTransientBottomBar it is built with in a public final field and implements the
 * bar's j interface.
 */
package unnamed;

import com.google.android.material.snackbar.BaseTransientBottomBar;

public class BarListener implements BaseTransientBottomBar.j {
    public final BaseTransientBottomBar bar;

    public BarListener(BaseTransientBottomBar bar) {
        super();
        this.bar = bar;
    }
}
