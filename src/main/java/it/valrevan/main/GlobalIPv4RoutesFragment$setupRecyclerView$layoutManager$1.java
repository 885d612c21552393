/*
 * Vertical linear layout manager that has its static routes fragment reveal its actions after a
 * removal, when the first row is fully on screen.
 */
package it.valrevan.main;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.StaticRoutesFragment;

public final class GlobalIPv4RoutesFragment$setupRecyclerView$layoutManager$1 extends LinearLayoutManager {
    public final StaticRoutesFragment fragment;

    public GlobalIPv4RoutesFragment$setupRecyclerView$layoutManager$1(StaticRoutesFragment to, Context context) {
        super(context, RecyclerView.VERTICAL, false);
        fragment = to;
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        // An empty list gives NO_POSITION (-1), so the actions are only revealed while a row is
        // shown at the top.
        if (findFirstCompletelyVisibleItemPosition() == 0) {
             fragment.revealActions();
        }
    }
}
