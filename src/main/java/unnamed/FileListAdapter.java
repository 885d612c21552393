/*
 * Builds the rows for one folder each time setDirectory is called, replacing the items and
 * clearing any selection; FileHolder then draws each row and lets only files be selected. The
 * folder on show is kept in directory, which also decides whether rows show full paths (at the
 * roots) or bare names. Moving between folders is up to the caller, which passes the next folder,
 * or null for the roots, to setDirectory.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Rows of a folder for the file picker and the save-to-storage screen: ".." when the folder has a
 * parent, then the subfolders and the files whose name ends with one of the suffixes (all files
 * when there are none), folders first, by name. A null folder lists the storage roots.
 */
public class FileListAdapter extends SelectionAdapter<File> {
    public final Context context;
    public final String[] suffixes;
    public File directory;

    public FileListAdapter(Context context, File directory, String[] suffixes) {
        this.context = context;
        this.suffixes = suffixes;
        // Called from the constructor, so context and suffixes must already be assigned;
        // storageRoots reads context.
        setDirectory(directory);
    }

    public void setDirectory(File directory) {
        this.directory = directory;
        ArrayList<File> list = new ArrayList<>();
        if (directory == null) {
            list.addAll(storageRoots());
        } else {
            // A root such as "/" has no parent and gets no ".." row; that row is a File named ".."
            // inside the folder, not the parent itself.
            if (directory.getParent() != null) {
                list.add(new File(directory, ".."));
            }
            // listFiles gives null when the folder cannot be read, which leaves only the ".." row.
            File[] files = directory.listFiles();
            if (files != null) {
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        // Folders come first, then names compare ignoring case; for example,
                        // folder "z", file "a.ovpn" and folder "B" sort as B, z, a.ovpn.
                        if (a.isDirectory() != b.isDirectory()) {
                            return a.isDirectory() ? -1 : 1;
                        }
                        return a.getName().compareToIgnoreCase(b.getName());
                    }
                });
                for (File file : files) {
                    if (file.isDirectory() || matches(file.getName())) {
                        list.add(file);
                    }
                }
            }
        }
        // Selections point at the old rows, so they are dropped before the new list goes in.
        selectedItems.clear();
        setItems(list);
    }

    private boolean matches(String name) {
        if (suffixes == null || suffixes.length == 0) {
            return true;
        }
        // Both sides are lower-cased in Locale.ROOT, so "X.OVPN" matches the suffix ".ovpn"
        // whatever the device language.
        String lower = name.toLowerCase(Locale.ROOT);
        for (String suffix : suffixes) {
            if (lower.endsWith(suffix.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The shared storage and the root of every other mounted volume (the part of its app folder
     * before "/Android/").
     */
    private ArrayList<File> storageRoots() {
        ArrayList<File> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory());
        for (File appDir : ContextCompat.getExternalFilesDirs(context, null)) {
            // getExternalFilesDirs has null entries for volumes that are not currently available.
            if (appDir == null) {
                continue;
            }
            String path = appDir.getAbsolutePath();
            int end = path.indexOf("/Android/");
            // For example, "/storage/X/Android/data/pkg/files" gives "/storage/X"; a path without
            // "/Android/" is kept whole.
            File root = new File(end > 0 ? path.substring(0, end) : path);
            // File.equals compares paths, so a trimmed root equal to one already listed is not
            // added twice.
            if (!roots.contains(root)) {
                roots.add(root);
            }
        }
        return roots;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file, parent, false));
    }

    public final class FileHolder extends SelectionHolder {
        public final ImageView icon;
        public final TextView name;

        public FileHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.label);
        }

        /**
         * Only files can be selected; folders are opened.
         */
        @Override
        public boolean isSelectable() {
            return !item.isDirectory();
        }

        @Override
        public void bindView() {
            // At the roots the full path tells the volumes apart; inside a folder the bare name is
            // enough.
            name.setText(directory == null ? item.getAbsolutePath() : item.getName());
            // A ".." row always gets the folder icon, as real folders do.
            icon.setImageResource(item.isDirectory() || item.getName().equals("..") ? R.drawable.ic_folder : R.drawable.ic_file);
        }
    }
}
