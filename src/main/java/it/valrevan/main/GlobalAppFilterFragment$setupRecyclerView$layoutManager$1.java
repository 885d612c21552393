/*
 * Vertical linear layout manager that asks its app filter fragment to show its actions when a
 * removal leaves the list scrolled to the very top.
 */
package it.valrevan.main;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.AppFilterFragment;

public final class GlobalAppFilterFragment$setupRecyclerView$layoutManager$1 extends LinearLayoutManager {
    public final AppFilterFragment fragment;

    public GlobalAppFilterFragment$setupRecyclerView$layoutManager$1(AppFilterFragment to, Context context) {
        super(context, RecyclerView.VERTICAL, false);
        fragment = to;
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        // Position 0 fully visible means the top of the list is showing; an empty list gives
        // NO_POSITION (-1) and skips the call.
        if (findFirstCompletelyVisibleItemPosition() == 0) {
             AppFilterFragment.showActions(fragment);
        }
    }
}
