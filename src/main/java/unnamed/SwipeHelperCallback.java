/*
 * Each onScrolled call first checks the fragment's adapter and selection flag. A downward delta
 * then hides fab and addRouteButton directly, each only if it exists, while an upward delta hands
 * off to the fragment's static showAddButtons.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Hides the add controls of the profile IPv6 route list on scroll down and restores them on
 * scroll up. Selection mode leaves them as they are.
 */
public final class SwipeHelperCallback extends RecyclerView.OnScrollListener {
    public final IPv6RoutesFragment2 fragment;

    public SwipeHelperCallback(IPv6RoutesFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (fragment.adapter == null || fragment.adapter.selectionMode) {
            return;
        }
        // Deltas within 2 px either way are ignored, so slight jitter leaves the buttons as they
        // are.
        if (dy > 2) {
            if (fragment.fab != null) {
                fragment.fab.hide();
            }
            if (fragment.addRouteButton != null) {
                fragment.addRouteButton.setVisibility(View.GONE);
            }
        } else if (dy < -2) {
            IPv6RoutesFragment2.showAddButtons(fragment);
        }
    }
}
