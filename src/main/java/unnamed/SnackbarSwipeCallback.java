package unnamed;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.snackbar.BaseTransientBottomBar;

public class SnackbarSwipeCallback implements SwipeDismissBehavior.b {
    public final BaseTransientBottomBar<?> snackbar;

    public SnackbarSwipeCallback(BaseTransientBottomBar<?> snackbar) {
      this.snackbar = snackbar;
    }

    // Pauses the snackbar timeout while it is dragged or settling, restores it when idle
    public void a(int state) {
      // States 1 and 2 share the pausing call, and only 0 restores the timeout; any other state
      // changes nothing.
      switch (state) {
        case 1:
        case 2:
          hk.b().f(snackbar.i);
          break;
        case 0:
          hk.b().g(snackbar.i);
          break;
        default:
          // Do nothing
      }
    }
  }
