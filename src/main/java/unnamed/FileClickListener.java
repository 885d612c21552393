/*
 * Handles a tap on an entry of the save-to-device-storage list. The tap either changes the
 * activity's current directory or fills in the save-as name, then refreshes the options menu. A
 * directory change updates both the adapter and the path label from activity.currentDir.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import it.valrevan.common.saveto.SaveToDeviceStorageActivity;

import java.io.File;

public class FileClickListener implements SelectionAdapter.ItemClickListener {
    public final SaveToDeviceStorageActivity activity;

    public FileClickListener(SaveToDeviceStorageActivity saveToDeviceStorageActivity) {
        this.activity = saveToDeviceStorageActivity;
    }

    @Override // SelectionAdapter.ItemClickListener
    public void onItemClick(Object file, int index) {
        File item = (File) file;
        if (item.getName().equals("..") || item.isDirectory()) {
            if (item.getName().equals("..")) {
                activity.currentDir = new File(activity.currentDir.getParent());
            } else if (item.canExecute() && item.canRead()) {
                activity.currentDir = item;
            } else {
                Toast.makeText(activity, StringIds.error_access_denied, Toast.LENGTH_SHORT).show();
                return;
            }
            SaveToDeviceStorageActivity.getAdapter(activity).setDirectory(activity.currentDir);
            SaveToDeviceStorageActivity saveToDeviceStorageActivity = activity;
            File file2 = saveToDeviceStorageActivity.currentDir;
            saveToDeviceStorageActivity.currentPathView.setText(file2 != null ? file2.getPath() : "");
        } else if (activity.saveAsGroup.getVisibility() == View.VISIBLE) {
            activity.saveAsView.setText(item.getName());
        }
        activity.invalidateOptionsMenu();
    }
}
