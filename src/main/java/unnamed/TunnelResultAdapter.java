package unnamed;

public final class TunnelResultAdapter<T> implements SelectionAdapter.ItemClickListener<Route3> {
    public final RouteListFragment handler;

    public TunnelResultAdapter(RouteListFragment handler) {
        this.handler = handler;
    }

    /**
     * Passes each list entry and its position on to RouteListFragment.editRouteFor.
     */
    @Override
    public void onItemClick(Route3 entry, int position) {
        RouteListFragment.editRouteFor(this.handler, entry, position);
    }
}
