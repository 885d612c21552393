/*
 * Handles a tap on a file-picker row. The ".." entry and any directory that is both readable and
 * executable change activity.currentDir, then refresh the adapter and the path label. A plain file
 * fills the save-name field in save mode or, unless the picker is read-only, finishes the activity
 * with the file's absolute path. In directory-selection mode the directory being left is pushed
 * onto the activity's stack before moving.
 */
package unnamed;

import android.widget.Toast;

import it.valrevan.common.filepicker.FilePickerActivity;

import java.io.File;

public class FilePickerItemClickListener implements SelectionAdapter.ItemClickListener<File> {
    public final FilePickerActivity activity;

    public FilePickerItemClickListener(FilePickerActivity filePickerActivity) {
        this.activity = filePickerActivity;
    }

    @Override
    public void onItemClick(File file, int i) {
        if (file.getName().equals("..") || file.isDirectory()) {
            if (file.getName().equals("..")) {
                if (FilePickerActivity.isSelectDirectory(this.activity) && this.activity.currentDir != null) {
                    FilePickerActivity.getDirStack(this.activity).add(this.activity.currentDir);
                }
                if (this.activity.currentDir != null) {
                    // Moves up by taking currentDir's parent, not by using the tapped ".." file
                    // itself.
                    this.activity.currentDir = new File(this.activity.currentDir.getParent());
                }
            } else if (!file.canExecute() || !file.canRead()) {
                Toast.makeText(this.activity, StringIds.error_access_denied, Toast.LENGTH_SHORT).show();
                return;
            } else {
                if (FilePickerActivity.isSelectDirectory(this.activity) && this.activity.currentDir != null) {
                    FilePickerActivity.getDirStack(this.activity).add(this.activity.currentDir);
                }
                this.activity.currentDir = file;
            }
            this.activity.adapter.setDirectory(this.activity.currentDir);
            if (this.activity.currentDir != null) {
                this.activity.currentPathView.setText(this.activity.currentDir.getAbsolutePath());
            } else {
                this.activity.currentPathView.setText("");
            }
        } else if (this.activity.saveMode) {
            // In save mode tapping a file only copies its name into the input and does not finish
            // the activity.
            this.activity.fileNameInput.setText(file.getName());
        } else if (!this.activity.readOnly) {
            this.activity.finishWithPath(file.getAbsolutePath());
        }
        // Reached on every path except the access-denied return.
        this.activity.invalidateOptionsMenu();
    }
}
