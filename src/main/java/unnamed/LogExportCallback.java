/*
 * Acts on an app chooser result to export the log of the fragment's fileSource profile as
 * "<profile name>.log". If the user picked save to storage and the device prefers the system file
 * browser, it launches a CREATE_DOCUMENT picker with request code 1 and returns. Otherwise, or if
 * that launch throws, it copies the profile's log file into cache/logs. It then sends a SEND
 * intent with a file provider content URI to the package and class the chooser selected. Any
 * failure inside that second try shows the log_export_failed toast.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import it.valrevan.common.saveto.SaveToDeviceStorageActivity;

import java.io.File;

public final class LogExportCallback implements ResultCallback {
    public final LogFragment fragment;

    @Override
    public void onResult(Object obj) {
        AppChooserDialog chooser = (AppChooserDialog) obj;
        // A cancelled chooser does nothing.
        if (!chooser.cancelled) {
            VpnProfile vpnProfile = this.fragment.fileSource;
            if (vpnProfile == null) {
                // throw null raises a NullPointerException. This one and the one below are outside
                // the try, so a missing profile or context reaches the caller instead of the
                // toast.
                throw null;
            }
            String fileName = ViewUtils2.concat(vpnProfile.getProfileName(), ".log");
            if (chooser.isSaveToStorageSelected()) {
                LogFragment logFragment = this.fragment;
                Context context = logFragment.getContext();
                if (context == null) {
                    throw null;
                } else if (AppUtils.isUseAndroidFileBrowser(context)) {
                    try {
                        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                        intent.putExtra("android.intent.extra.TITLE", fileName);
                        intent.addCategory("android.intent.category.OPENABLE");
                        intent.setType("application/octet-stream");
                        logFragment.startActivityForResult(intent, 1, null);
                        // Returning here only happens after a successful launch. If
                        // startActivityForResult throws, control falls through to the share path
                        // below.
                        return;
                    } catch (Exception e) {
                    }
                }
            }
            try {
                LogFragment logFragment2 = this.fragment;
                Context context2 = logFragment2.getContext();
                if (context2 != null) {
                    File cacheDir = context2.getCacheDir();
                    File file = new File(cacheDir, "logs");
                    // mkdirs makes sure cache/logs exists before the copy lands in it. Its result
                    // is ignored, so a directory that already exists is fine.
                    file.mkdirs();
                    AppUtils.deleteChildFiles(file);
                    File file2 = new File(file, fileName);
                    Context context3 = this.fragment.getContext();
                    if (context3 == null) {
                        throw null;
                    }
                    // The URI path ends in "logs" and the file name, the same directory and name
                    // used for the cache copy. For example, profile Home gives the path segments
                    // logs and Home.log.
                    Uri.Builder appendPath = new Uri.Builder().scheme("content").authority(context3.getPackageName() + ".fileprovider").appendPath("logs").appendPath(fileName);
                    Uri build = appendPath.build();
                    LogFragment logFragment3 = this.fragment;
                    String absolutePath = file2.getAbsolutePath();
                    VpnProfile vpnProfile2 = logFragment3.fileSource;
                    if (vpnProfile2 != null) {
                        Context context4 = logFragment3.getContext();
                        if (context4 != null) {
                            // The source is the profile's own log file. The target is the cache
                            // file built above, rebuilt from its absolute path.
                            AppUtils.copyFile(vpnProfile2.getLogFile(context4), new File(absolutePath));
                            Intent intent2 = new Intent("android.intent.action.SEND");
                            intent2.setClassName(chooser.getSelectedPackageName(), chooser.getSelectedClassName());
                            intent2.setType("text/plain");
                            intent2.putExtra("android.intent.extra.STREAM", build);
                            // 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving
                            // app read the content URI.
                            intent2.setFlags(1);
                            // The theme resource id is added under "P02" only when the chosen
                            // class is the library's SaveToDeviceStorageActivity.
                            if (SaveToDeviceStorageActivity.class.getName().equals(chooser.getSelectedClassName())) {
                                Context context5 = this.fragment.getContext();
                                if (context5 != null) {
                                    intent2.putExtra("P02", AppUtils.getThemeResId(context5));
                                } else {
                                    throw null;
                                }
                            }
                            this.fragment.startActivity(intent2, null);
                            return;
                        }
                        throw null;
                    }
                    throw null;
                }
                // Inside the try, throw null and every other exception end in the toast rather
                // than a crash.
                throw null;
            } catch (Exception e2) {
                LogFragment logFragment4 = this.fragment;
                // 0 is Toast.LENGTH_SHORT.
                Toast.makeText(logFragment4.getActivity(), R.string.log_export_failed, 0).show();
            }
        }
    }

    public LogExportCallback(LogFragment fragment) {
        this.fragment = fragment;
    }
}
