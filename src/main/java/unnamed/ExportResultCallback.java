/*
 * Handles the choice made in an app chooser when exporting a profile's usage statistics as CSV for
 * a time range. If saving to storage was chosen and the system file browser is enabled, it opens a
 * create-document picker and leaves the writing to the fragment's activity result. In every other
 * case, or if launching the picker throws, it writes the CSV into a cache subdirectory under a
 * file provider content URI and sends that URI to the chosen app. Any exception on that share path
 * is shown in an error dialog.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import it.valrevan.common.saveto.SaveToDeviceStorageActivity;

import java.io.File;

public final class ExportResultCallback implements ResultCallback {

    public final UsageFragment fragment;
    public final long rangeStart;
    public final long rangeEnd;

    public ExportResultCallback(UsageFragment fragment, long rangeStart, long rangeEnd) {
        this.fragment = fragment;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    @Override
    public void onResult(Object result) {
        AppChooserDialog target = (AppChooserDialog) result;
        // A cancelled chooser leaves everything unchanged.
        if (!target.cancelled) {
            VpnProfile profile = this.fragment.profile;
            if (profile == null) {
                throw null;
            }

            // The file name is built from the profile name and a fixed CSV suffix. Both paths
            // below use it, as the picker's suggested title or as the last URI segment.
            String fileName = ViewUtils2.concat(profile.getProfileName(), "_usage_statistics.csv");
            if (target.isSaveToStorageSelected()) {
                Context context = this.fragment.getContext();
                if (context == null) {
                    throw null;
                }

                if (AppUtils.isUseAndroidFileBrowser(context)) {
                    try {
                        // The picker's answer comes back later through the fragment with request
                        // code 1. The range is therefore stored on the fragment first, because
                        // this callback will be gone by then.
                        this.fragment.exportStart = this.rangeStart;
                        this.fragment.exportEnd = this.rangeEnd;
                        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                        intent.putExtra("android.intent.extra.TITLE", fileName);
                        intent.addCategory("android.intent.category.OPENABLE");
                        intent.setType("application/octet-stream");
                        this.fragment.startActivityForResult(intent, 1, null);
                        return;
                    } catch (Exception error) {
                        // fall back to sharing a cached copy below
                    }
                }
            }

            try {
                Context context = this.fragment.getContext();
                if (context == null) {
                    throw null;
                }

                // The csv subdirectory is created if it is missing, and deleteChildFiles is run on
                // it before the new export is written.
                File cacheDir = context.getCacheDir();
                File csvDir = new File(cacheDir, "csv");
                csvDir.mkdirs();
                AppUtils.deleteChildFiles(csvDir);

                Uri.Builder builder = (new Uri.Builder()).scheme("content");
                StringBuilder authority = new StringBuilder();
                Context packageContext = this.fragment.getContext();
                if (packageContext == null) {
                    throw null;
                }

                Uri uri = builder.authority(authority.append(packageContext.getPackageName()).append(".fileprovider").toString())
                        .appendPath("csv").appendPath(fileName).build();
                this.fragment.writeCsv(uri, rangeStart, rangeEnd);
                Intent intent = new Intent("android.intent.action.SEND");
                // setClassName sends the intent straight to the component picked in the chooser,
                // so no second chooser appears.
                intent.setClassName(target.getPackageName(), target.getClassName());
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.STREAM", uri);
                // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app
                // read the content URI.
                intent.setFlags(1);
                // When the target is SaveToDeviceStorageActivity, the current theme resource id is
                // also passed under the P02 extra.
                if (SaveToDeviceStorageActivity.class.getName().equals(target.getClassName())) {
                    Context themeContext = this.fragment.getContext();
                    if (themeContext == null) {
                        throw null;
                    }

                    intent.putExtra("P02", AppUtils.getThemeResId(themeContext));
                }

                this.fragment.startActivity(intent, null);
                return;
            } catch (Exception error) {
                Fragment owner = this.fragment;
                DialogUtils.showError(owner, owner.getString(R.string.error), error.toString());
            }
        }
    }
}
