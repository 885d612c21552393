/*
 * Hides or shows the fragment's floating button as its RecyclerView scrolls, unless the adapter is
 * in selection mode.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public final class ScrollVisibilityListener extends RecyclerView.OnScrollListener {
    public final AppFilterFragment2 fragment;

    public ScrollVisibilityListener(AppFilterFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        AppFilterFragment2 fragment = this.fragment;
        if (fragment.adapter.selectionMode) {
            return;
        }

        // Scrolls with dy from -2 to 2 change nothing. A positive dy hides the button and a
        // negative dy asks for it to be shown again.
        if (dy > 2) {
            AppFilterFragment2.hideFabAndButton(fragment);
        } else if (dy < -2) {
            AppFilterFragment2.showFabIfListVisible(fragment);
        }
    }
}
