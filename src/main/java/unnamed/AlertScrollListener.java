/*
 * Stores the view above and the view below a scrolling area as final fields, set once in the
 * constructor; nothing else is kept.
 */
package unnamed;

import android.view.View;

import androidx.appcompat.app.AlertController;
import androidx.core.widget.NestedScrollView;

public class AlertScrollListener implements NestedScrollView.b {
    public final View topView;
    public final View bottomView;

    public AlertScrollListener(AlertController controller, View topView, View bottomView) {
        this.topView = topView;
        this.bottomView = bottomView;
    }

}
