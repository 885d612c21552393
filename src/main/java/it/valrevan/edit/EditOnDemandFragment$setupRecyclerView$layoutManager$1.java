/*
 * Vertical linear layout manager that tells its profile selection fragment when a removal has
 * emptied the list, so the add button can be shown again.
 */
package it.valrevan.edit;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.ProfileSelectionFragment;

public final class EditOnDemandFragment$setupRecyclerView$layoutManager$1 extends LinearLayoutManager {
    public final ProfileSelectionFragment fragment;

    public EditOnDemandFragment$setupRecyclerView$layoutManager$1(ProfileSelectionFragment to, Context context) {
        super(context, RecyclerView.VERTICAL, false);
        fragment = to;
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        // The count is read after the removal, so only removing the final entry reaches this call.
        if (getItemCount() == 0) {
            ProfileSelectionFragment.showAddButton(fragment);
        }
    }
}
