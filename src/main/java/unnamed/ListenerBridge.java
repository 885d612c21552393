/*
 * Forwards a list item click to the owner's openEditor, passing the item as a Route3 with its
 * position.
 */
package unnamed;

public final class ListenerBridge<T> implements SelectionAdapter.ItemClickListener {

    public final IPv6RoutesFragment2 owner;

    public ListenerBridge(IPv6RoutesFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(Object item, final int position) {
        Route3 route = (Route3) item;
        owner.openEditor(route, position);
    }

}
