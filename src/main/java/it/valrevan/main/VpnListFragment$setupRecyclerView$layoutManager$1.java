/*
 * Vertical linear layout manager that shows its VPN list fragment's floating action button again
 * after a removal, when the list is scrolled to its first row.
 */
package it.valrevan.main;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import unnamed.VpnListFragment2;

public final class VpnListFragment$setupRecyclerView$layoutManager$1 extends LinearLayoutManager {
    public final VpnListFragment2 fragment;

    public VpnListFragment$setupRecyclerView$layoutManager$1(VpnListFragment2 to, Context context) {
        super(context, RecyclerView.VERTICAL, false);
        fragment = to;
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        // Position 0 fully visible means the list is at the top; an empty list gives NO_POSITION
        // (-1), so the button stays as it was.
        if (findFirstCompletelyVisibleItemPosition() == 0) {
            FloatingActionButton floatingActionButton = fragment.fab;
            // The fragment's fab may be null, and in that case nothing is shown.
            if (floatingActionButton != null) {
                floatingActionButton.show();
            }
        }
    }
}
