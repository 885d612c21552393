/*
 * Vertical, non-reversed LinearLayoutManager for a CertificateListFragment list that hands its
 * owning fragment to showAddControl whenever removed items leave the list empty.
 */
package it.valrevan.edit;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.CertificateListFragment;

public final class EditCertificateListFragment$setupRecyclerView$layoutManager$1 extends LinearLayoutManager {
    public final CertificateListFragment fragment;

    public EditCertificateListFragment$setupRecyclerView$layoutManager$1(CertificateListFragment certificateListFragment, Context context) {
        super(context, RecyclerView.VERTICAL, false);
        this.fragment = certificateListFragment;
    }

    @Override
    public void onItemsRemoved(RecyclerView view, int positionStart, int itemCount) {
        // The adapter count here already excludes the removed rows. The hook runs only when the
        // last rows go; partial removals do nothing extra.
        if (getItemCount() == 0) {
            CertificateListFragment.showAddControl(this.fragment);
        }
    }
}
