/*
 * Forwards a click on a Route3 row to IPv6RoutesFragment.Companion.dispatchEdit, passing the
 * fragment, the item and its position.
 */
package unnamed;

public final class ItemCallback implements SelectionAdapter.ItemClickListener<Route3> {

    @Override
    public void onItemClick(Route3 o, int position) {
        Route3 item = (Route3)o;
        IPv6RoutesFragment.Companion.dispatchEdit(fragment, item, position);
    }

    public final IPv6RoutesFragment fragment;

    public ItemCallback(IPv6RoutesFragment fragment) {
        this.fragment = fragment;
    }
}
