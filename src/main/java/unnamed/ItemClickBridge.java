/*
 * Forwards a row click to ConnectionsListFragment.showEditDialog with the clicked item cast to
 * BaseConnection and its position. Any other item type makes the cast throw.
 */
package unnamed;

public final class ItemClickBridge<T> implements SelectionAdapter.ItemClickListener {
    public final ConnectionsListFragment owner;

    public ItemClickBridge(ConnectionsListFragment connectionsListFragment) {
        this.owner = connectionsListFragment;
    }

    @Override
    public void onItemClick(Object obj, int i) {
        BaseConnection baseConnection = (BaseConnection) obj;
        ConnectionsListFragment.showEditDialog(this.owner, baseConnection, i);
    }
}
