/*
 * Lets the user browse folders to pick a file or directory, or to name a file for saving. onCreate
 * reads mode flags, filters, title and start path from the launching intent. It settles currentDir
 * to a readable directory or null, then wires a FileListAdapter to the RecyclerView with action
 * and click callbacks. The options menu handles the home, confirm and new-folder actions. Confirm
 * validates a save name and ends through finishWithPath. currentDir is saved under S01 so
 * recreation reopens the same folder, and in directory mode back pops dirStack.
 */
package it.valrevan.common.filepicker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;

import unnamed.BaseActivity;
import unnamed.BoolIds;
import unnamed.ConfirmDialogFragment;
import unnamed.DialogLauncher;
import unnamed.FileListAdapter;
import unnamed.FilePickerActionCallback;
import unnamed.FilePickerItemClickListener;
import unnamed.LayoutIds;
import unnamed.MenuIds;
import unnamed.OverwriteConfirmListener;
import unnamed.ResultCallback;
import unnamed.SelectionAdapter;
import unnamed.StringIds;
import unnamed.ViewIds;
import unnamed.ViewUtils2;

public class FilePickerActivity extends BaseActivity {

    public boolean selectDirectory;

    public boolean saveMode;
    public boolean readOnly;
    public boolean allowMultiple;

    /**
     * Created only in directory mode and null otherwise; onBackPressed checks selectDirectory
     * before touching it.
     */
    public ArrayDeque<File> dirStack;
    public ArrayList<String> filters;

    /**
     * Null means no folder is open: the path view shows empty text and the confirm and new-folder
     * actions stay hidden.
     */
    public File currentDir;
    public TextView currentPathView;
    public String title;

    public View saveModeGroup;
    public EditText fileNameInput;

    public RecyclerView recyclerView;
    public FileListAdapter adapter;

    /**
     * Returns the path in P03 and the file Uri as data, and copies P08 from the launching intent
     * so the caller gets back whatever it sent.
     */
    public final void finishWithPath(String str) {
        Intent intent = new Intent();
        intent.putExtra("P03", str);
        intent.putExtra("P08", getIntent().getSerializableExtra("P08"));
        intent.setData(Uri.fromFile(new File(str)));
        setResult(-1, intent);
        finish();
    }

    /**
     * uris must hold at least one element: the first one's path fills P03, while the whole list
     * goes in P11.
     */
    public final void finishWithUris(ArrayList<Uri> uris) {
        Intent intent = new Intent();
        intent.putExtra("P03", uris.get(0).getPath());
        intent.putParcelableArrayListExtra("P11", uris);
        intent.putExtra("P08", getIntent().getSerializableExtra("P08"));
        setResult(-1, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // In directory mode back returns to the previous folder from dirStack, and leaves the
        // activity only when the stack is empty.
        if (!this.selectDirectory) {
            super.onBackPressed();
        } else if (!this.dirStack.isEmpty()) {
            this.currentDir = this.dirStack.poll();
            this.adapter.setDirectory(this.currentDir);
            File file = this.currentDir;
            if (file != null) {
                this.currentPathView.setText(file.getAbsolutePath());
            } else {
                this.currentPathView.setText("");
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        String string;
        super.onCreate(bundle);
        // Request code 1 is matched in onRequestPermissionsResult, which closes the picker if
        // access is refused.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 1);
        }
        try {
            // A nonzero P09 is applied as the theme before setContentView so the layout inflates
            // with it; if applying it throws, the default theme stays.
            int intExtra = getIntent().getIntExtra("P09", 0);
            if (intExtra != 0) {
                setTheme(intExtra);
            }
        } catch (Exception e) {
        }
        setContentView(LayoutIds.file_picker);
        currentPathView = (TextView) findViewById(ViewIds.current_path);
        fileNameInput = (EditText) findViewById(ViewIds.file_name);
        saveModeGroup = findViewById(ViewIds.save_mode_grp);
        recyclerView = (RecyclerView) findViewById(ViewIds.recycler_view);
        Intent intent = getIntent();
        selectDirectory = intent.getBooleanExtra("P05", false);
        saveMode = intent.getBooleanExtra("P06", false);
        readOnly = intent.getBooleanExtra("P07", false);
        allowMultiple = intent.getBooleanExtra("P10", false);
        filters = intent.getStringArrayListExtra("P04");
        title = intent.getStringExtra("P01");
        if (filters == null) {
            filters = new ArrayList<>();
        }
        // On recreation the saved S01 folder replaces the P02 start path, even when S01 is absent.
        if (bundle == null) {
            string = intent.getStringExtra("P02");
        } else {
            string = bundle.getString("S01");
        }
        if (string != null) {
            currentDir = new File(string);
        }
        // Example: in save mode, P02 "/sdcard/Download/a.txt" is not a directory but its parent
        // is, so the name field gets "a.txt" and currentDir becomes "/sdcard/Download".
        if (saveMode) {
            File file = currentDir;
            if (file != null && !file.isDirectory()) {
                File parentFile = currentDir.getParentFile();
                if (parentFile != null && parentFile.isDirectory()) {
                    fileNameInput.setText(currentDir.getName());
                    currentDir = currentDir.getParentFile();
                }
            }
            saveModeGroup.setVisibility(0);
        } else {
            saveModeGroup.setVisibility(8);
        }
        // Outside save mode a file path is replaced by its parent, and a path that is still not a
        // readable directory becomes null.
        File startDir = currentDir;
        if (startDir != null && !startDir.isDirectory()) {
            currentDir = currentDir.getParentFile();
        }
        File checkedDir = currentDir;
        if (checkedDir != null && (!checkedDir.isDirectory() || !currentDir.canRead())) {
            currentDir = null;
        }
        String str = title;
        if (str != null) {
            setTitle(str);
        }
        File shownDir = currentDir;
        if (shownDir != null) {
            currentPathView.setText(shownDir.getAbsolutePath());
        } else {
            currentPathView.setText("");
        }
        // An absent P04 was replaced by an empty list above, so the adapter and the confirm check
        // always get non-null filters.
        adapter = new FileListAdapter(this, currentDir, filters.toArray(new String[0]));
        LinearLayoutManager linearLayoutManager;
        // Large layouts get a four-column grid; others get a vertical list with dividers.
        if (getResources().getBoolean(BoolIds.large_layout)) {
            linearLayoutManager = new GridLayoutManager(this, 4);
        } else {
            linearLayoutManager = new LinearLayoutManager(this, 1, false);
            RecyclerView listView = recyclerView;
            listView.addItemDecoration(new DividerItemDecoration(listView.getContext(), 1));
        }
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        if (!allowMultiple) {
            adapter.singleSelect = true;
        }
        SelectionAdapter selectionAdapter = adapter;
        RecyclerView listView = recyclerView;
        FilePickerActionCallback actionCallback = new FilePickerActionCallback(this);
        selectionAdapter.recyclerView = listView;
        selectionAdapter.callback = actionCallback;
        adapter.clickListener = new FilePickerItemClickListener(this);
        if (selectDirectory) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            dirStack = new ArrayDeque<>();
        }
        getWindow().setSoftInputMode(2);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.file_picker, menu);
        // Confirm and new-folder are shown only in save or read-only mode, and only while
        // currentDir is a writable folder. The home action calls invalidateOptionsMenu so this is
        // re-evaluated.
        boolean hideActions = !saveMode && !readOnly;
        if (!hideActions) {
            File file = currentDir;
            hideActions = file == null || !file.canWrite();
        }
        menu.findItem(ViewIds.confirm).setVisible(!hideActions);
        menu.findItem(ViewIds.new_folder).setVisible(!hideActions);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Up closes the picker only in directory mode; the event is consumed either way.
        if (itemId == android.R.id.home) {
            if (selectDirectory) {
                finish();
            }
            return true;
        } else if (itemId == ViewIds.home) {
            // Clears the open folder; the adapter receives null and the path view goes blank.
            currentDir = null;
            adapter.setDirectory(currentDir);
            currentPathView.setText("");
            invalidateOptionsMenu();
            return true;
        } else if (itemId == ViewIds.confirm) {
            String str;
            if (saveMode) {
                // The save name is trimmed, must be non-empty, and currentDir must be writable;
                // each failure shows an error and keeps the picker open.
                String trim = fileNameInput.getText().toString().trim();
                if (trim.isEmpty()) {
                    fileNameInput.setError(getString(StringIds.error_mandatory_field));
                    return true;
                } else if (!currentDir.canWrite()) {
                    DialogLauncher.createMessage(getString(StringIds.error), getString(StringIds.error_readonly_directory)).show(getSupportFragmentManager(), "MDF");
                    return true;
                } else {
                    // Only the first filter is enforced. Example: with filters [".txt"], the name
                    // "report" lacks that ending, so it goes with ".txt" through ViewUtils2.concat
                    // and the result replaces the field text.
                    if (!filters.isEmpty() && !trim.endsWith(filters.get(0))) {
                        trim = ViewUtils2.concat(trim, filters.get(0));
                        fileNameInput.setText(trim);
                    }
                    File file = new File(currentDir.getAbsolutePath() + "/" + trim);
                    // An existing file is never returned directly: a writable one waits for
                    // OverwriteConfirmListener after confirmation, and a read-only one shows an
                    // error.
                    if (file.exists()) {
                        (file.canWrite() ? DialogLauncher.createConfirm(getString(StringIds.confirm), getString(StringIds.confirm_file_overwrite, trim), new OverwriteConfirmListener(this, file)) : DialogLauncher.createMessage(getString(StringIds.error), getString(StringIds.error_readonly_file))).show(getSupportFragmentManager(), "MDF");
                        return true;
                    }
                    str = file.getAbsolutePath();
                }
            } else {
                // Outside save mode, confirm returns the open folder itself.
                str = currentDir.getAbsolutePath();
            }
            finishWithPath(str);
            return true;
        } else if (itemId != ViewIds.new_folder) {
            return false;
        } else {
            // The new folder is created inside currentDir; on success the picker moves into it,
            // and if mkdir fails (for example when the name already exists) an error is shown.
            ConfirmDialogFragment.newInstance(getString(StringIds.new_folder), getString(StringIds.folder_name), new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    ConfirmDialogFragment dialog = (ConfirmDialogFragment) result;
                    if (dialog.isPositiveClicked()) {
                        File file = new File(currentDir, dialog.getInputText());
                        boolean mkdir = file.mkdir();
                        if (mkdir) {
                            currentDir = file;
                            currentPathView.setText(currentDir.getAbsolutePath());
                            adapter.setDirectory(currentDir);
                            return;
                        }
                        DialogLauncher.createMessage(getString(StringIds.error), getString(StringIds.error_cant_create_folder)).show(getSupportFragmentManager(), "MDF");
                    }
                }
            }).show(getSupportFragmentManager(), "IDF");
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The picker closes when the result for request 1 has no entries or its first entry is not
        // 0.
        if (requestCode == 1 && (grantResults.length <= 0 || grantResults[0] != 0)) {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // With no folder open nothing is stored, and on recreation the missing S01 leaves
        // currentDir null rather than falling back to P02.
        File file = currentDir;
        if (file != null) {
            bundle.putString("S01", file.getAbsolutePath());
        }
    }

    /**
     * Static forms of finishWithPath and two field reads, taking the activity as an argument.
     */
    public static void returnPath(FilePickerActivity activity, String path) {
        activity.finishWithPath(path);
    }

    public static boolean isSelectDirectory(FilePickerActivity activity) {
        return activity.selectDirectory;
    }

    public static ArrayDeque getDirStack(FilePickerActivity activity) {
        return activity.dirStack;
    }
}
