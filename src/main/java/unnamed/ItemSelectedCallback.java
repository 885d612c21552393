package unnamed;

public final class ItemSelectedCallback extends ot implements et {
    public final ConnectionsListFragment fragment;
    public final int position;

    @Override
    public Object a(Object object) {
        BaseConnection connection = (BaseConnection) object;
        // A position of -1 means a new entry
        if (position == -1) {
            fragment.adapter.addItem(connection);
        } else {
            // Any other position must be a valid adapter index; the entry there is replaced by the
            // result.
            fragment.adapter.setItem(position, connection);
        }
        return rs.a;
    }

    public ItemSelectedCallback(ConnectionsListFragment ctx, int v) {
        super(1);
        fragment = ctx;
        position = v;
    }

}
