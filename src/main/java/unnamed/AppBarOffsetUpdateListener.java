/*
 * Passes each frame of an integer ValueAnimator to the behavior's c method, along with the
 * coordinator layout and app bar that the listener was built with.
 */
package unnamed;

import android.animation.ValueAnimator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class AppBarOffsetUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final AppBarLayout.BaseBehavior behavior;

    public final CoordinatorLayout layout;

    public final AppBarLayout appBar;

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator must produce Integer values. A float or object animator would make this
        // cast throw ClassCastException on the first frame.
        this.behavior.c(
                this.layout, this.appBar, ((Integer) animation.getAnimatedValue()).intValue());
    }

    public AppBarOffsetUpdateListener(AppBarLayout.BaseBehavior behavior, CoordinatorLayout coordinatorLayout,
                                        AppBarLayout appBarLayout) {
        this.behavior = behavior;
        this.layout = coordinatorLayout;
        this.appBar = appBarLayout;
    }
}
