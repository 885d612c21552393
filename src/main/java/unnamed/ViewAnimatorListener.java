/*
 * Animation listener for a held view. On start it makes the view visible, sends an accessibility
 * window-state event and notifies a View parent of a layout change. On end it restores full alpha,
 * detaches itself from the animator and clears the holder's animator reference.
 */
package unnamed;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

public class ViewAnimatorListener extends AnimatorListenerBase {

	public final AnimatedViewHolder holder;
	
        @Override
	   public void onAnimationEnd(final View animation) {
		this.holder.view.setAlpha(1.0F);
		this.holder.animator.setListener(null);
		this.holder.animator = null;
        }

        @Override
	   public void onAnimationStart(final View animation) {
		this.holder.view.setVisibility(View.VISIBLE);
		this.holder.view.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);

		if(this.holder.view.getParent() instanceof View)
			ViewUtils.notifyLayoutChanged((View) this.holder.view.getParent());
        }

	public ViewAnimatorListener(final AnimatedViewHolder holder) {
		this.holder = holder;
        }

}
