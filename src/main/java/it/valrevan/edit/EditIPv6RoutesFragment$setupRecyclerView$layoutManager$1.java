/*
 * Vertical, non-reversed linear layout manager that tells its fragment when a removal has emptied
 * the list, so the add buttons reappear once the last route is gone.
 */
package it.valrevan.edit;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.IPv6RoutesFragment2;

public final class EditIPv6RoutesFragment$setupRecyclerView$layoutManager$1 extends LinearLayoutManager {
    public final IPv6RoutesFragment2 fragment;

    public EditIPv6RoutesFragment$setupRecyclerView$layoutManager$1(IPv6RoutesFragment2 to, Context context) {
        super(context, RecyclerView.VERTICAL, false);
        fragment = to;
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        // getItemCount reads the adapter's count after the removal, so any removal that leaves an
        // item behind changes nothing.
        if (getItemCount() == 0) {
            IPv6RoutesFragment2.showAddButtons(fragment);
        }
    }
}
