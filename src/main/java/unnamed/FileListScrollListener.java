/*
 * Hides the add button and add FAB when the connections list scrolls down, and shows them again on
 * scroll up; it does nothing while the adapter is in selection mode.
 */
package unnamed;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FileListScrollListener extends RecyclerView.OnScrollListener {
    public final ConnectionsListFragment fragment;

    public FileListScrollListener(ConnectionsListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int i, int i2) {
        if (!this.fragment.adapter.selectionMode) {
            // i2 is the vertical scroll delta. The dead zone of 2 pixels either way stops jitter
            // from toggling the controls: a delta of 2 or -2 changes nothing, while 3 hides them.
            if (i2 > 2) {
                FloatingActionButton addFab = this.fragment.addFab;
                if (addFab != null) {
                    addFab.hide();
                }
                Button button = this.fragment.addButton;
                if (button != null) {
                    button.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (i2 < -2) {
                ConnectionsListFragment.showAddButton(this.fragment);
            }
        }
    }
}
