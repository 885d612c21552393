/*
 * Reacts to each scroll step of the certificate list by hiding or restoring the add controls,
 * reading the fragment's fab, addButton and adapter at every call.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Hides the add controls of a certificate list on scroll down and restores them on scroll up.
 * Selection mode leaves them as they are.
 */
public final class RecyclerScrollListener extends RecyclerView.OnScrollListener {
    public final CertificateListFragment fragment;

    public RecyclerScrollListener(CertificateListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (fragment.adapter.selectionMode) {
            return;
        }
        // Steps within 2 pixels either way leave the controls alone; fab and addButton may each be
        // null and are then skipped.
        if (dy > 2) {
            if (fragment.fab != null) {
                fragment.fab.hide();
            }
            if (fragment.addButton != null) {
                fragment.addButton.setVisibility(View.GONE);
            }
        } else if (dy < -2) {
            // Restoring goes through showAddControl, the same call SelectionCallback makes when
            // its action mode ends.
            CertificateListFragment.showAddControl(fragment);
        }
    }
}
