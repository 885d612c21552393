/*
 * Forwards the tapped Route3 and its adapter position unchanged to
 * StaticRoutesFragment.showRouteDialog, which handles the click.
 */
package unnamed;

/**
 * A click on a global IPv4 route row opens it in the route dialog.
 */
public final class ItemClickListener implements SelectionAdapter.ItemClickListener<Route3> {
    public final StaticRoutesFragment fragment;

    public ItemClickListener(StaticRoutesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(Route3 item, int position) {
        fragment.showRouteDialog(item, position);
    }
}
