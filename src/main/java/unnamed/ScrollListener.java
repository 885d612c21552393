/*
 * Hides the route list's floating button and action button when the list scrolls down by more than
 * 2 pixels, and shows them again when it scrolls up by more than 2. It does nothing while the
 * adapter is in selection mode.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ScrollListener extends RecyclerView.OnScrollListener {

    public final RouteListFragment actionBarHost;

    public ScrollListener(RouteListFragment actionBarHost) {
        super();
        this.actionBarHost = actionBarHost;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (actionBarHost.getAdapter().selectionMode) {
            // Don't hide action button bar
            return;
        }

        // A dy between -2 and 2 changes nothing, so small scroll jitter does not toggle the
        // buttons.
        if (dy > 2) {
            // Scroll down
            if (actionBarHost.getFab() != null) {
                actionBarHost.getFab().hide();
            }
            if (actionBarHost.getActionButton() != null) {
                actionBarHost.getActionButton().setVisibility(View.GONE);
            }
        } else if (dy < -2) {
            // Scroll up
            RouteListFragment.showActionButton(actionBarHost);
        }

    }
}
