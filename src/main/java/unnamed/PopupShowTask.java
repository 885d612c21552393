/*
 * Shows the host's popup window and fades its anchor view in when the host allows animation;
 * otherwise it makes the anchor view visible at once.
 */
package unnamed;

import android.view.View;

public class PopupShowTask implements Runnable {
	public final AnimatedViewHolder host;

	public PopupShowTask(AnimatedViewHolder host) {
		super();
		this.host = host;
	}

	@Override
	public void run() {
		host.popupWindow.showAtLocation(host.anchorView, 55, 0, 0);
		host.prepare();
		if (host.shouldAnimate()) {
			host.anchorView.setAlpha(0);
			ViewPropertyAnimatorCompat animator = ViewUtils.animate(host.anchorView);
			animator.alpha(1f);
			// host.animator holds the running fade until onAnimationEnd clears its listener and
			// sets the field back to null.
			host.animator = animator;
			host.animator.setListener(new AnimatorListenerBase() {
				@Override
				public void onAnimationStart(View view) {
					host.anchorView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(View view) {
					host.anchorView.setAlpha(1f);
					host.animator.setListener((AnimatorListener) null);
					host.animator = null;
				}
			});
		} else {
			host.anchorView.setAlpha(1f);
			host.anchorView.setVisibility(View.VISIBLE);
		}
	}
}
