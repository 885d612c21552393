/*
 * Installs a StateListAnimator that animates a view's elevation between zero and a given value,
 * depending on the view's drawable state.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.view.View;

public class ElevationAnimator {
    private static final int[] STATE_LIST_ANIMATOR_ATTRS = {android.R.attr.stateListAnimator};

    public static void applyElevationStates(View elevatedComponent, float elevation) {
        int duration = elevatedComponent.getResources().getInteger(R.integer.app_bar_elevation_anim_duration);
        StateListAnimator stateListAnimator = new StateListAnimator();
        int[] iArr = {android.R.attr.state_enabled};
        // States are matched in the order they are added. Enabled, liftable and not lifted
        // animates to 0; any other enabled state animates to elevation; a view that is not enabled
        // matches the empty set and drops to 0 with no animation.
        stateListAnimator.addState(new int[]{android.R.attr.state_enabled, R.attr.state_liftable, -R.attr.state_lifted}, ObjectAnimator.ofFloat(elevatedComponent, "elevation", new float[]{0.0f}).setDuration((long) duration));
        stateListAnimator.addState(iArr, ObjectAnimator.ofFloat(elevatedComponent, "elevation", new float[]{elevation}).setDuration((long) duration));
        stateListAnimator.addState(new int[0], ObjectAnimator.ofFloat(elevatedComponent, "elevation", new float[]{0.0f}).setDuration(0L));
        elevatedComponent.setStateListAnimator(stateListAnimator);
    }
}
