package it.valrevan.edit;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.EditIPv6RoutesFragment;

/**
 * Keeps the owning fragment so the override below can call back into it.
 */
public final class EditIPv6RoutesFragment$setupRecyclerView$layoutManager$1 extends LinearLayoutManager {
    public final EditIPv6RoutesFragment fragment;

    public EditIPv6RoutesFragment$setupRecyclerView$layoutManager$1(EditIPv6RoutesFragment to, Context context) {
        super(1, false);
        fragment = to;
    }

    @Override
    public void b(RecyclerView recyclerView, int positionStart, int itemCount) {
        // The add buttons are shown again only when P() returns 0; other values leave them alone.
        if (P() == 0) {
            EditIPv6RoutesFragment.showAddButtons(fragment);
        }
    }
}
