/*
 * Checks each scroll step of the global app filter list and leaves the hiding and showing to
 * AppFilterFragment's static helpers.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Hides the add buttons of the global app filter page while its list scrolls down and shows them
 * again when it scrolls up; nothing changes while rows are being selected.
 */
public final class ScrollHandler extends RecyclerView.OnScrollListener {
    public final AppFilterFragment fragment;

    public ScrollHandler(AppFilterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        // In selection mode scrolling never touches the buttons, so they stay as the selection
        // left them.
        if (fragment.adapter.selectionMode) return;

        // The 2-pixel dead zone either way ignores tiny scroll jitter.
        if (dy > 2) {
            AppFilterFragment.hideActions(fragment);
        } else if (dy < -2) {
            AppFilterFragment.showActions(fragment);
        }
    }
}
