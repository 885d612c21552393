/*
 * Contextual action mode for multi-select in the file picker. It inflates the action menu and,
 * when the open item is clicked, turns the adapter's selected files into the activity's result.
 */
package unnamed;

import android.net.Uri;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import it.valrevan.common.filepicker.FilePickerActivity;

import java.io.File;
import java.util.ArrayList;

public class FilePickerActionCallback implements ActionMode.Callback {
    public final FilePickerActivity activity;

    public FilePickerActionCallback(FilePickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.open) {
            return false;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        // Selected files are keyed in a SparseArray, and keyAt walks the keys in ascending order,
        // so uris follow that order.
        SparseArray<File> array = this.activity.adapter.getSelectedItems();
        for (int i = 0; i < array.size(); i++) {
            uris.add(Uri.fromFile((File) array.get(array.keyAt(i))));
        }
        // The action mode is finished before the activity finishes with the result.
        actionMode.finish();
        FilePickerActivity filePickerActivity = this.activity;
        if (filePickerActivity.allowMultiple) {
            filePickerActivity.finishWithUris(uris);
        } else if (array.size() == 1) {
            File f = (File) array.get(array.keyAt(0));
            this.activity.finishWithPath(f.getAbsolutePath());
        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        actionMode.getMenuInflater().inflate(R.menu.file_picker_multiple_action, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returns false because the menu needs no change after it is created.
        return false;
    }
}
