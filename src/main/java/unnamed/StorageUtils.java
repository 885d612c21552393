/*
 * Collects readable storage root directories from the EXTERNAL_STORAGE, SECONDARY_STORAGE and
 * EMULATED_STORAGE_TARGET environment variables and, on Android M and later, from the app's
 * external files directories. Candidate paths are gathered into a set, filtered to those that are
 * directories or can be read, and then repeated primary-storage entries are pruned. The result is
 * never empty: it falls back to the external storage directory or to the filesystem root.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class StorageUtils {

    public static final Pattern SLASH_PATTERN = Pattern.compile("/");

    public static File[] getStorageDirectories(Context context) {
        // Final set of paths
        final Set<String> rv = new HashSet<String>();

        // Primary external storage
        final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            // Device has physical external storage; use plain paths.
            if (TextUtils.isEmpty(rawExternalStorage)) {
                // EXTERNAL_STORAGE undefined; falling back to default.
                rv.add("/storage/sdcard0");
            } else {
                rv.add(rawExternalStorage);
            }
        } else {
            // Device has emulated storage; external storage paths should have
            // userId burned into them.
            String rawUserId = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                // For example "/storage/emulated/0" splits into "", "storage", "emulated", "0";
                // the last part "0" parses as an integer and becomes the user id, while a
                // non-numeric last part leaves the id empty.
                final String[] folders = SLASH_PATTERN.split(path);
                final String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }
                rawUserId = isDigit ? lastFolder : "";
            }

            // /storage/emulated/0[1,2,...]
            if (TextUtils.isEmpty(rawUserId)) {
                rv.add(rawEmulatedStorageTarget);
            } else {
                // With a target of "/storage/emulated" and user id 0 this adds
                // "/storage/emulated/0".
                rv.add(StringHelper.newBuilder(rawEmulatedStorageTarget)
                        .append(File.separator)
                        .append(rawUserId)
                        .toString());
            }
        }

        // Add all secondary storages
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            // All Secondary SD-CARDs split into array
            final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
            Collections.addAll(rv, rawSecondaryStorages);
        }

        // Assign a directory (will first check the necessary permissions)
        List<File> list = new ArrayList<>();
        for (String path : rv) {
            File f = new File(path);
            // Either test is enough to keep a path, so an unreadable directory still passes.
            if (f.isDirectory() || f.canRead()) list.add(f);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context != null) {
                try {
                    File[] f = context.getExternalFilesDirs(null);
                    for (File ff : f) {
                        if (ff == null) continue;
                        // Cuts each app-specific path back to its volume root, e.g.
                        // "/storage/sd1/Android/data/app/files" becomes "/storage/sd1"; these
                        // roots are appended without checking for duplicates.
                        File rootPath = new File(ff.getAbsolutePath().split("/Android")[0]);
                        if (rootPath.isDirectory() && rootPath.canRead() && rootPath.canExecute()) {
                            list.add(rootPath);
                        }
                    }
                    boolean containsSdcard0 = false;
                    Iterator<File> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        File ff = iterator.next();
                        // Keeps only the first entry named "sdcard" or "0" in list order and
                        // removes later ones, so a primary volume reached through several paths
                        // appears once; which one survives follows the set's iteration order.
                        if (ff.getName().equals("sdcard") || ff.getName().equals("0")) {
                            if (containsSdcard0) iterator.remove();
                            else containsSdcard0 = true;
                        }
                    }
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }
        if (list.isEmpty()) {
            File fl = Environment.getExternalStorageDirectory();
            if (fl == null || !fl.isDirectory() || !fl.canRead()) fl = new File("/");
            list.add(fl);
        }
        return list.toArray(new File[list.size()]);
    }
}
