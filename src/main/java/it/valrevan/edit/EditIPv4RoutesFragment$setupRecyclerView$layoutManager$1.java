/*
 * Vertical, non-reversed LinearLayoutManager for a RouteListFragment list that calls
 * showActionButton with its owning fragment once a removal leaves the list empty.
 */
package it.valrevan.edit;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.RouteListFragment;

public final class EditIPv4RoutesFragment$setupRecyclerView$layoutManager$1 extends LinearLayoutManager {
    public final RouteListFragment fragment;

    public EditIPv4RoutesFragment$setupRecyclerView$layoutManager$1(RouteListFragment routeListFragment, Context context) {
        super(context, RecyclerView.VERTICAL, false);
        this.fragment = routeListFragment;
    }

    @Override
    public void onItemsRemoved(RecyclerView view, int positionStart, int itemCount) {
        // getItemCount gives the adapter count after the removal. The hook fires only when the
        // last rows go; removals that leave rows do nothing extra.
        if (getItemCount() == 0) {
            RouteListFragment.showActionButton(this.fragment);
        }
    }
}
