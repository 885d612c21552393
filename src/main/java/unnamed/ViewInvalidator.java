package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

import com.google.android.material.transformation.FabTransformationBehavior;

/**
 * The {@link ValueAnimator.AnimatorUpdateListener} that invalidates the given {@link View} on every animation update.
 */
public class ViewInvalidator implements ValueAnimator.AnimatorUpdateListener {
    public final View view;

    public ViewInvalidator(FabTransformationBehavior t, View view) {
        super();
        this.view = view;
    }

    /**
     * Redraws the view on every frame so its drawing follows the animator's current value.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        view.invalidate();
    }
}
