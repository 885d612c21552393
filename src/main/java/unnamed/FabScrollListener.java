/*
 * Hides the add controls of an IPv6RoutesFragment while its list scrolls down and restores them
 * through refreshButtons while it scrolls up. In selection mode the controls are left alone.
 */
package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public final class FabScrollListener extends RecyclerView.OnScrollListener {
    public final IPv6RoutesFragment fragment;

    public FabScrollListener(IPv6RoutesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        if (fragment.adapter.selectionMode) {
            return;
        }
        // Moves of 2 pixels or less in either direction are ignored, so small jitter does not
        // toggle the buttons.
        if (dy > 2) {
            if (fragment.getAddButton() != null) {
                fragment.getAddButton().hide();
            }
            if (fragment.getActionButton() != null) {
                fragment.getActionButton().setVisibility(View.GONE);
            }
        } else if (dy < -2) {
            IPv6RoutesFragment.Companion.refreshButtons(fragment);
        }
    }
}
