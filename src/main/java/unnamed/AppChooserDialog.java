/*
 * Builds a list dialog from the activities that the package manager reports for an ACTION_SEND
 * intent of mimeType, with one row for each that shows its icon and label. create() sets title,
 * mimeType and callback on the new instance, and onCreateView reads mimeType, so it must be set
 * before the dialog is shown. A tap stores the target's package and class names, calls the
 * callback and dismisses the dialog. Callers then read the getters or isSaveToStorageSelected.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.valrevan.common.saveto.SaveToDeviceStorageActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the activities that receive ACTION_SEND of a mime type (this app's save-to-storage screen
 * among them) and reports the one tapped. Cancel leaves cancelled set.
 */
public class AppChooserDialog extends ButtonDialogFragment<AppChooserDialog> implements DialogLauncher {
    public String mimeType;
    public String selectedPackageName;
    public String selectedClassName;

    public static AppChooserDialog create(String title, String mimeType, ResultCallback callback) {
        AppChooserDialog dialog = new AppChooserDialog();
        dialog.title = title;
        dialog.mimeType = mimeType;
        dialog.callback = callback;
        return dialog;
    }

    public String getSelectedPackageName() {
        return selectedPackageName;
    }

    public String getSelectedClassName() {
        return selectedClassName;
    }

    /**
     * Returns the same values as getSelectedPackageName and getSelectedClassName, and both pairs
     * stay null until a row is tapped.
     */
    public String getPackageName() {
        return selectedPackageName;
    }

    public String getClassName() {
        return selectedClassName;
    }

    /**
     * True when the chosen target is the app's own save-to-storage screen, so the caller may write
     * the file through the system's document picker instead.
     */
    public boolean isSaveToStorageSelected() {
        // Compares fully qualified class names. Before any tap selectedClassName is null, and
        // equals then gives false.
        return SaveToDeviceStorageActivity.class.getName().equals(selectedClassName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes a null listener, so this button has no handler of its own here.
        setNegativeButton(android.R.string.cancel, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_app_chooser, container, false);
        final Context context = inflater.getContext();
        final PackageManager pm = context.getPackageManager();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mimeType);
        // Copies the result into a list that the adapter and the click listener share, so row
        // position n is always targets.get(n). An empty result gives an empty list.
        final List<ResolveInfo> targets = new ArrayList<>(pm.queryIntentActivities(send, 0));
        ListView list = view.findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<ResolveInfo>(context, R.layout.item_app_target, targets) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when one is offered. The icon and label are loaded again
                // each time, since the row may have shown another target.
                View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_app_target, parent, false);
                ResolveInfo info = getItem(position);
                ((ImageView) row.findViewById(R.id.icon)).setImageDrawable(info.loadIcon(pm));
                ((TextView) row.findViewById(R.id.label)).setText(info.loadLabel(pm));
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ResolveInfo info = targets.get(position);
                // activityInfo.name is the fully qualified class name that isSaveToStorageSelected
                // compares against.
                selectedPackageName = info.activityInfo.packageName;
                selectedClassName = info.activityInfo.name;
                // Runs the callback before dismiss, so the callback already sees the stored
                // selection.
                notifyCallback();
                dismiss();
            }
        });
        return view;
    }
}
