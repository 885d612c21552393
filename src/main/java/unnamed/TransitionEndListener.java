/*
 * When the animator ends, calls the callback's onAnimationEnd with the view given at construction.
 * On Android, cancelling an animator also ends it, so the callback runs in that case too.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class TransitionEndListener extends AnimatorListenerAdapter {

    public final AnimationCallback listener;

    public final View view;

    public TransitionEndListener(TransitionContext context, AnimationCallback callback, View view) {
        super();
        this.listener = callback;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.listener.onAnimationEnd(this.view);
    }
}
