/*
 * Calls callback.onAnimationFinished when an animator ends, then removes itself from that
 * animator, so later runs of the same animator do not call back again.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class AnimationEndListener extends AnimatorListenerAdapter {
    public final AnimationCallback2 callback;

    public AnimationEndListener(AnimationCallback2 animationCallback2) {
        callback = animationCallback2;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        this.callback.onAnimationFinished();
        animator.removeListener(this);
    }
}
