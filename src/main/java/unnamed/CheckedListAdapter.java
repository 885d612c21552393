/*
 * Array adapter for the rows of a dialog list: each row built by getView is marked checked in the
 * list view when the dialog's flag for that position is set.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertController;

public class CheckedListAdapter extends ArrayAdapter<CharSequence> {
    public final AlertController.AlertParams dialogParams;
    public final AlertController.RecycleListView listView;

    public CheckedListAdapter(AlertController.AlertParams dialogParams, Context context, int resource,
                              int textViewResourceId, CharSequence[] objects, AlertController.RecycleListView list) {

        super(context, resource, textViewResourceId, objects);
        this.dialogParams = dialogParams;
        this.listView = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = super.getView(position, convertView, parent);
        // Rows are only ever set checked. A false flag leaves the list's state for that position
        // unchanged, and a null array skips the check entirely.
        if (this.dialogParams.mCheckedItems != null && this.dialogParams.mCheckedItems[position])
            this.listView.setItemChecked(position, true);
        return v;
    }
}
