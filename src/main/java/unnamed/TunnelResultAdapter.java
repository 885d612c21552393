package unnamed;

public final class TunnelResultAdapter<T> implements ItemListAdapter.OnItemListener {
    public final ItemHandler handler;

    public TunnelResultAdapter(ItemHandler handler) {
        this.handler = handler;
    }

    /**
     * Passes each list entry and its position on to ItemHandler.handleItem.
     */
    @Override
    public void onItem(Object obj, int position) {
        ListEntry entry = (ListEntry) obj;
        ItemHandler.handleItem(this.handler, entry, position);
    }
}
