/*
 * Passes the tapped NameValuePair and its list position straight to the activity's editHeader. The
 * listener keeps no state beyond the activity reference.
 */
package unnamed;

import it.valrevan.edit.EditHttpHeaderListActivity;

/**
 * A click on a header row opens that header in the edit dialog.
 */
public final class ItemSelectListener<T> implements SelectionAdapter.ItemClickListener<NameValuePair> {
    public final EditHttpHeaderListActivity activity;

    public ItemSelectListener(EditHttpHeaderListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(NameValuePair item, int position) {
        activity.editHeader(item, position);
    }
}
