package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal counterpart of OrientationHelper, built from the given layout manager. Its per-view
 * overrides combine a value read from field a with the view's RecyclerView.o margins: a adds the
 * right margin, d subtracts the left one, b adds both side margins and c adds the top and bottom
 * margins. e and f pass the shared rectangle c to this.a.a and then return its right or left edge.
 */
public final class HorizontalOrientationHelper extends OrientationHelper {
    public HorizontalOrientationHelper(RecyclerView.n layoutManager) {
        super(layoutManager, null);
    }

    @Override
    public int e(View view) {
        this.a.a(view, true, this.c);
        return this.c.right;
    }

    @Override
    public int a(View view) {
        RecyclerView.o params = (RecyclerView.o)view.getLayoutParams();
        // Example: if a.i returns 500 and rightMargin is 16, the result is 516.
        return a.i(view) + params.rightMargin;
    }

    @Override
    public int f(View view) {
        this.a.a(view, true, this.c);
        return this.c.left;
    }

    @Override
    public int b(View view) {
        RecyclerView.o params = (RecyclerView.o)view.getLayoutParams();
        // Example: a.h of 300 with margins of 8 on each side gives 316.
        return a.h(view) + params.leftMargin + params.rightMargin;
    }

    @Override
    public int c(View view) {
        RecyclerView.o params = (RecyclerView.o)view.getLayoutParams();
        return a.g(view) + params.topMargin + params.bottomMargin;
    }

    @Override
    public int d(View view) {
        RecyclerView.o params = (RecyclerView.o)view.getLayoutParams();
        return a.f(view) - params.leftMargin;
    }

    @Override
    public int b() {
        // Example: with r() at 1080 and o() at 48 this returns 1032. g also subtracts n(), so an
        // n() of 48 gives 984.
        return a.r() - this.a.o();
    }

    @Override
    public int c() {
        return a.o();
    }

    @Override
    public void a(int offset) {
        a.f(offset);
    }

    @Override
    public int a() {
        return a.r();
    }

    @Override
    public int f() {
        return a.n();
    }

    @Override
    public int d() {
        return a.s();
    }

    @Override
    public int g() {
        return this.a.r() - this.a.n() - this.a.o();
    }

    @Override
    public int e() {
        return a.i();
    }
}
