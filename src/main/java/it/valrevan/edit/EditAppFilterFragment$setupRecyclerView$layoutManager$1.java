/*
 * Vertical, non-reversed LinearLayoutManager for an AppFilterFragment2 list that passes its owning
 * fragment to showFabIfListVisible once a removal leaves the list empty.
 */
package it.valrevan.edit;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.AppFilterFragment2;

public final class EditAppFilterFragment$setupRecyclerView$layoutManager$1 extends LinearLayoutManager {
    public final AppFilterFragment2 fragment;

    public EditAppFilterFragment$setupRecyclerView$layoutManager$1(AppFilterFragment2 appFilterFragment2, Context context) {
        super(context, RecyclerView.VERTICAL, false);
        this.fragment = appFilterFragment2;
    }

    @Override
    public void onItemsRemoved(RecyclerView view, int positionStart, int itemCount) {
        // getItemCount reads the adapter count after the removal. The hook fires only when the
        // last rows go; removals that leave rows behind do nothing extra.
        if (getItemCount() == 0) {
            AppFilterFragment2.showFabIfListVisible(this.fragment);
        }
    }
}
