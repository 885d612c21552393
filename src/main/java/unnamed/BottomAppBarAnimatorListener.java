/*
 * Listens to a bottom app bar animation and, when it ends normally, hands the stored bar, menu
 * view, translation and flag to BottomAppBar.a. Animator delivers onAnimationEnd after
 * onAnimationCancel too, so the cancelled flag is what stops that follow-up call on a cancelled
 * run.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.appcompat.widget.ActionMenuView;

import com.google.android.material.bottomappbar.BottomAppBar;

public class BottomAppBarAnimatorListener extends AnimatorListenerAdapter {

    /**
     * Set only by onAnimationCancel and never cleared, so each listener instance serves a single
     * run.
     */
    public boolean cancelled;
    public final BottomAppBar bottomAppBar;
    public final ActionMenuView menuView;
    public final int translationX;
    public final boolean animateMenu;

    public BottomAppBarAnimatorListener(BottomAppBar bottomAppBar, ActionMenuView menuView, int translationX, boolean animateMenu) {
        this.bottomAppBar = bottomAppBar;
        this.menuView = menuView;
        this.translationX = translationX;
        this.animateMenu = animateMenu;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        if (!this.cancelled) {
            BottomAppBar.a(this.bottomAppBar, this.menuView, this.translationX, this.animateMenu);
        }

    }

    @Override
    public void onAnimationCancel(Animator animator) {
        this.cancelled = true;
    }
}
