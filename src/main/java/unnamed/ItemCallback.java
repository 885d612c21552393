package unnamed;

/**
 * Forwards row clicks to the fragment's edit dispatch. Items must be RouteEntry, or the cast
 * throws ClassCastException.
 */
public final class ItemCallback<T> implements SelectionAdapter.ItemClickListener {

    @Override
    public void onItemClick(Object o, int position) {
        RouteEntry item = (RouteEntry)o;
        IPv6RoutesFragment.dispatchEdit(fragment, item, position);
    }

    public final IPv6RoutesFragment fragment;

    public ItemCallback(IPv6RoutesFragment fragment) {
        this.fragment = fragment;
    }
}
