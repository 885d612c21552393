package it.valrevan.edit;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.EditOnDemandFragment;

/**
 * Keeps the owning fragment so the override below can call back into it.
 */
public final class EditOnDemandFragment$setupRecyclerView$layoutManager$1 extends LinearLayoutManager {
    public final EditOnDemandFragment fragment;

    public EditOnDemandFragment$setupRecyclerView$layoutManager$1(EditOnDemandFragment to, Context context) {
        super(1, false);
        fragment = to;
    }

    @Override
    public void b(RecyclerView recyclerView, int positionStart, int itemCount) {
        // The actions are shown again only when P() returns 0.
        if (P() == 0) {
            EditOnDemandFragment.showActions(fragment);
        }
    }
}
