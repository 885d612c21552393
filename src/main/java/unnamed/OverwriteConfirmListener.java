/*
 * Keeps the picker activity and the chosen file until the confirm dialog answers. A positive click
 * passes the file's path to the static FilePickerActivity.returnPath. Every other answer returns
 * without action.
 */
package unnamed;

import it.valrevan.common.filepicker.FilePickerActivity;

import java.io.File;

/**
 * Answer to "overwrite the existing file?" in the file picker's save mode: OK returns the file's
 * path, Cancel leaves the picker open.
 */
public final class OverwriteConfirmListener implements ResultCallback<ConfirmDialog> {
    public final FilePickerActivity activity;
    public final File file;

    public OverwriteConfirmListener(FilePickerActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onResult(ConfirmDialog dialog) {
        if (dialog.isPositiveClicked()) {
            FilePickerActivity.returnPath(activity, file.getPath());
        }
    }
}
