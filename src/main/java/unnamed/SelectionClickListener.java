/*
 * Forwards the tapped OnDemandEntry and its adapter position unchanged to the fragment's static
 * handleSelection.
 */
package unnamed;

/**
 * A tap on an on-demand entry opens it in the entry dialog.
 */
public final class SelectionClickListener implements SelectionAdapter.ItemClickListener<OnDemandEntry> {
    public final ProfileSelectionFragment fragment;

    public SelectionClickListener(ProfileSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(OnDemandEntry item, int position) {
        ProfileSelectionFragment.handleSelection(fragment, item, position);
    }
}
