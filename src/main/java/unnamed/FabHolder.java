package unnamed;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A {@link FabHelper.Callback} that holds a {@link FloatingActionButton}.
 */
public class FabHolder implements FabHelper.Callback {
    /**
     * Fixed at construction; the reference is never replaced.
     */
    public final FloatingActionButton fab;

    public FabHolder(FloatingActionButton fab) {
        this.fab = fab;
    }
}
