/*
 * Vertical linear layout manager that refreshes its IPv6 routes fragment's buttons after a
 * removal, when the list shows its first row fully.
 */
package it.valrevan.main;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.IPv6RoutesFragment;

public final class GlobalIPv6RoutesFragment$setupRecyclerView$layoutManager$1 extends LinearLayoutManager {
    public final IPv6RoutesFragment fragment;

    public GlobalIPv6RoutesFragment$setupRecyclerView$layoutManager$1(IPv6RoutesFragment to, Context context) {
        super(context, RecyclerView.VERTICAL, false);
        fragment = to;
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        // This checks the scroll position, not the count, so an empty list returns NO_POSITION
        // (-1) and refreshes nothing.
        if (findFirstCompletelyVisibleItemPosition() == 0) {
             IPv6RoutesFragment.refreshButtons(fragment);
        }
    }
}
