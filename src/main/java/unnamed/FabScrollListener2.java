/*
 * Hides the fragment's floating button and action button when the list scrolls down by more than 2
 * pixels, and calls showAddButton when it scrolls up by more than 2; moves from -2 to 2 and any
 * scroll in selection mode change nothing.
 */
package unnamed;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FabScrollListener2 extends RecyclerView.OnScrollListener {
    public final ProfileSelectionFragment host;

    public FabScrollListener2(ProfileSelectionFragment fragment) {
        host = fragment;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        if (host.adapter.selectionMode) return;

        if (dy > 2) {
            FloatingActionButton fab = host.fab;
            if (fab != null) fab.hide();

            Button b = host.actionButton;
            if (b != null) b.setVisibility(View.GONE);
        } else if (dy < -2) {
            ProfileSelectionFragment.showAddButton(host);
        }
    }
}
