package it.valrevan.openvpn;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.Checks;

public final class EditCustomOptionsListFragment$setupRecyclerView$layoutManager$1 extends LinearLayoutManager {
    protected EditCustomOptionsListFragment$setupRecyclerView$layoutManager$1() {
        // Orientation 0 lays items out horizontally, and false keeps them in non-reversed order.
        super(0, false);
    }

    @Override
    public void b(RecyclerView recyclerView, int i, int i2) {
        if (P() == 0) {
            Checks.fail();
            throw null;
        }
    }
}
