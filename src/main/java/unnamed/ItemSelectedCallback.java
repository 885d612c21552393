/*
 * Receives the connection produced by resolveConnection and puts it into the fragment's adapter,
 * as a new entry or as a replacement at the stored position.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ItemSelectedCallback extends Lambda implements Function1 {
    public final ConnectionsListFragment fragment;
    public final int position;

    @Override
    public Object invoke(Object object) {
        // The argument must be a BaseConnection, or the cast fails.
        BaseConnection connection = (BaseConnection) object;
        // A position of -1 means a new entry
        if (position == -1) {
            fragment.adapter.addItem(connection);
        } else {
            // Replaces the entry at that position instead of inserting.
            fragment.adapter.setItem(position, connection);
        }
        return Unit.INSTANCE;
    }

    public ItemSelectedCallback(ConnectionsListFragment ctx, int v) {
        // 1 is the arity of this Function1.
        super(1);
        fragment = ctx;
        position = v;
    }

}
