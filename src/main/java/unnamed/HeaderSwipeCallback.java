/*
 * Reads the activity's adapter and add controls again on every scroll event. Both controls may be
 * null and are checked before hiding. Showing is handed to the activity's static showAddControls.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import it.valrevan.edit.EditHttpHeaderListActivity;

/**
 * Hides the add controls of the header list on scroll down and restores them on scroll up.
 * Selection mode leaves them as they are.
 */
public final class HeaderSwipeCallback extends RecyclerView.OnScrollListener {
    public final EditHttpHeaderListActivity activity;

    public HeaderSwipeCallback(EditHttpHeaderListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (activity.headerAdapter.selectionMode) {
            return;
        }
        // dy is the scroll delta in pixels, and moves of 2 px or less in either direction change
        // nothing. For example, dy 2 leaves the controls as they are, while dy 3 hides them.
        if (dy > 2) {
            if (activity.addFab != null) {
                activity.addFab.hide();
            }
            if (activity.addButton != null) {
                activity.addButton.setVisibility(View.GONE);
            }
        } else if (dy < -2) {
            EditHttpHeaderListActivity.showAddControls(activity);
        }
    }
}
