/*
 * Animatable with no added members; implementers supply start, stop and isRunning.
 */
package unnamed;

import android.graphics.drawable.Animatable;

public interface AnimatableDrawable extends Animatable {
}
