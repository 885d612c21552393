/*
 * Vertical, non-reversed LinearLayoutManager for a ConnectionsListFragment list that calls
 * showAddButton with its owning fragment once removed items leave the list empty.
 */
package it.valrevan.edit;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.ConnectionsListFragment;

public final class EditConnectionsListFragment$setupRecyclerView$layoutManager$1 extends LinearLayoutManager {
    public final ConnectionsListFragment fragment;

    public EditConnectionsListFragment$setupRecyclerView$layoutManager$1(ConnectionsListFragment connectionsListFragment, Context context) {
        super(context, RecyclerView.VERTICAL, false);
        this.fragment = connectionsListFragment;
    }

    @Override
    public void onItemsRemoved(RecyclerView view, int positionStart, int itemCount) {
        // The adapter count here already excludes the removed rows. The hook runs only when the
        // last rows are gone; removals that leave rows do nothing extra.
        if (getItemCount() == 0) {
            ConnectionsListFragment.showAddButton(this.fragment);
        }
    }
}
