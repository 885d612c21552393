/*
 * Click listener that puts one saved item back into a selection adapter's list at a fixed
 * position.
 */
package unnamed;

import android.view.View;

public class ClickForwarder implements View.OnClickListener {

    public final SelectionAdapter adapter;
    public final Object item;
    public final int position;

    public ClickForwarder(SelectionAdapter adapter, Object item, int position) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // Any action mode is ended before the list changes. Only the one inserted row is reported,
        // so the list animates a single insert instead of rebinding every row.
        adapter.finishActionMode();
        adapter.items.add(position, item);
        adapter.notifyItemRangeInserted(position, 1);
    }
}
