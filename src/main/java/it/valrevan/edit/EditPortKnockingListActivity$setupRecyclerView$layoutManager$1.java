/*
 * Vertical linear layout manager that asks its activity to refresh the empty state once a removal
 * has left the list with no items.
 */
package it.valrevan.edit;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class EditPortKnockingListActivity$setupRecyclerView$layoutManager$1 extends LinearLayoutManager {
    public final EditPortKnockingListActivity activity;

    public EditPortKnockingListActivity$setupRecyclerView$layoutManager$1(EditPortKnockingListActivity to, Context context) {
        super(context, RecyclerView.VERTICAL, false);
        this.activity = to;
    }

    @Override
    public void onItemsRemoved(RecyclerView recycler, int positionStart, int itemCount) {
        // The adapter count is checked after the removal, so a partial removal skips the refresh.
        if (getItemCount() == 0) {
            EditPortKnockingListActivity.updateEmptyState(this.activity);
        }
    }
}
