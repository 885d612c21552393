/*
 * Vertical, non-reversed LinearLayoutManager for the header list that calls showAddControls on its
 * activity whenever a removal leaves the list empty, so the activity's add button or floating
 * button is shown.
 */
package it.valrevan.edit;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class EditHttpHeaderListActivity$setupRecyclerView$layoutManager$1 extends LinearLayoutManager {
    public final EditHttpHeaderListActivity activity;

    public EditHttpHeaderListActivity$setupRecyclerView$layoutManager$1(EditHttpHeaderListActivity editHttpHeaderListActivity, Context context) {
        super(context, RecyclerView.VERTICAL, false);
        this.activity = editHttpHeaderListActivity;
    }

    @Override
    public void onItemsRemoved(RecyclerView view, int positionStart, int itemCount) {
        // The adapter count already reflects the removal. Only emptying the list triggers the
        // call.
        if (getItemCount() == 0) {
            EditHttpHeaderListActivity.showAddControls(this.activity);
        }
    }
}
