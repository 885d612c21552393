package it.valrevan.openvpn;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class EditCustomOptionsListFragment$setupRecyclerView$layoutManager$1 extends LinearLayoutManager {
    protected EditCustomOptionsListFragment$setupRecyclerView$layoutManager$1() {
        // Orientation 0 lays items out horizontally, and false keeps them in non-reversed order.
        // The context is not used by LinearLayoutManager.
        super(null, 0, false);
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int i, int i2) {
        if (findFirstCompletelyVisibleItemPosition() == 0) {
            Intrinsics.throwNpe();
            throw null;
        }
    }
}
