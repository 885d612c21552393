/*
 * Base for orientation helpers that wrap a RecyclerView layout manager. The static factory a maps
 * orientation 0 to HorizontalOrientationHelper and 1 to VerticalOrientationHelper, and rejects any
 * other value. Subclasses supply every abstract measurement. h() measures how far g() has moved
 * from the value saved in b.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class xd {
    /**
     * Sentinel marking b as not yet recorded.
     */
    private static final int INVALID_SIZE = Integer.MIN_VALUE;
    public final RecyclerView.n a;
    public int b = INVALID_SIZE;
    public final Rect c = new Rect();

    // The second parameter is not used.
    public xd(RecyclerView.n layoutManager, HorizontalOrientationHelper marker) {
        this.a = layoutManager;
    }

    /**
     * For example, orientation 2 throws IllegalArgumentException instead of picking a default.
     */
    public static xd a(final RecyclerView.n layoutManager, final int orientation) {
        if (orientation == 0) {
            return new HorizontalOrientationHelper(layoutManager);
        }
        if (orientation == 1) {
            return new VerticalOrientationHelper(layoutManager);
        }
        throw new IllegalArgumentException("invalid orientation");
    }

    public abstract int a();

    public abstract int a(View p0);

    public abstract void a(int p0);

    public abstract int b();

    public abstract int b(View p0);

    public abstract int c();

    public abstract int c(View p0);

    public abstract int d();

    public abstract int d(View p0);

    public abstract int e();

    public abstract int e(View p0);

    public abstract int f();

    public abstract int f(View p0);

    public abstract int g();

    // Difference between g() and the value stored in b; 0 while b is unset.
    public int h() {
        // With b = 100 and g() returning 120, this gives 20; before b is set it gives 0.
        return INVALID_SIZE == b ? 0 : g() - b;
    }
}
