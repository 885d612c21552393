/*
 * Copies content shared through EXTRA_STREAM into a folder on device storage that the user picks
 * by browsing. The URIs come from an ACTION_SEND intent (one URI) or from a list extra for any
 * other action. The browsed folder lives in currentDir, is shown in the path label and is passed
 * to the adapter. It is seeded from the "P01" extra, or from "S01" after recreation. Saving
 * returns RESULT_OK with either the folder path under "P01" or an error message under "P03". A
 * "P02" extra, if non-zero, is applied as the theme before the layout is inflated.
 */
package it.valrevan.common.saveto;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import unnamed.ConfirmDialogFragment;
import unnamed.BaseActivity;
import unnamed.FileListAdapter;
import unnamed.FileClickListener;
import unnamed.ResultCallback;
import unnamed.StringIds;
import unnamed.R;

public class SaveToDeviceStorageActivity extends BaseActivity {

    /**
     * Null means no folder is selected. The save button is then disabled and new folders cannot be
     * created.
     */
    public File currentDir;
    public TextView currentPathView;
    public View saveAsGroup;
    public TextView saveAsView;
    public RecyclerView recyclerView;
    public FileListAdapter adapter;
    public Button saveButton;
    public Button cancelButton;
    /**
     * Null when the intent carried no stream. In that case save just finishes without setting a
     * result.
     */
    public ArrayList<Uri> selectedUris;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request code 1 is matched in onRequestPermissionsResult, and a refusal there closes the
        // activity.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }

        try {
            // The theme has to be set before setContentView for the inflated views to use it. Any
            // failure is swallowed and the current theme is kept.
            final int theme = getIntent().getIntExtra("P02", 0);
            if (theme != 0) {
                setTheme(theme);
            }
        } catch (final Exception ignored) {
        }

        setContentView(R.layout.send_to_sdcard);

        currentPathView = findViewById(R.id.current_path);
        saveAsGroup = findViewById(R.id.save_as_grp);
        saveAsView = findViewById(R.id.save_as);
        recyclerView = findViewById(R.id.recycler_view);
        saveButton = findViewById(R.id.save);
        cancelButton = findViewById(R.id.cancel);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (selectedUris == null) {
                    finish();
                    return;
                }

                // One 1 KB buffer is reused for every file in the loop.
                final byte[] buffer = new byte[1024];
                for (final Uri uri : selectedUris) {
                    try {
                        final String name;
                        // With exactly one URI, the file name comes from the editable "save as"
                        // field. With several URIs, each file keeps its own last path segment.
                        if (selectedUris.size() == 1) {
                            name = saveAsView.getText().toString();
                            if (name.isEmpty()) {
                                saveAsView.setError(getString(StringIds.error_mandatory_field));
                                // Returning here keeps the activity open and leaves any result
                                // unset, so the user can type a name.
                                return;
                            }
                        } else {
                            name = uri.getLastPathSegment();
                        }
                        final File dstFile = new File(currentDir, name);
                        // Rejects names that resolve outside the folder, such as "../x". The
                        // exception is caught below and reported under "P03".
                        if (!isInsideDirectory(currentDir, dstFile)) {
                            throw new IOException("Invalid file name: " + name);
                        }
                        final InputStream src = getContentResolver().openInputStream(uri);
                        final FileOutputStream dst = new FileOutputStream(dstFile);
                        int bytesLeft;
                        while ((bytesLeft = src.read(buffer)) != -1) {
                            dst.write(buffer, 0, bytesLeft);
                        }
                        src.close();
                        dst.close();
                        final Intent data = new Intent();
                        data.putExtra("P01", currentDir.getAbsolutePath());
                        // Each URI replaces the previous result intent. For example, if the first
                        // copy succeeds and the second fails, the activity returns only the "P03"
                        // error.
                        setResult(RESULT_OK, data);
                    } catch (final Exception e) {
                        final Intent data = new Intent();
                        data.putExtra("P03", e.getMessage());
                        // A failed copy still ends as RESULT_OK, so callers have to look for "P03"
                        // to tell the outcomes apart.
                        setResult(RESULT_OK, data);
                    }
                }
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });

        setTitle(StringIds.save_to_device_storage);

        final Intent intent = getIntent();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                selectedUris = new ArrayList<>();
                selectedUris.add(uri);
            }
        } else {
            selectedUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }

        // The "save as" row is shown only for a single URI and is prefilled with its last path
        // segment. For several URIs it is hidden and cleared.
        if (selectedUris != null && selectedUris.size() == 1) {
            saveAsGroup.setVisibility(View.VISIBLE);
            final Uri uri = selectedUris.get(0);
            saveAsView.setText(uri.getLastPathSegment());
        } else {
            saveAsGroup.setVisibility(View.GONE);
            saveAsView.setText("");
        }

        String path = null;
        // On a fresh start the folder comes from the caller's "P01". On recreation it comes from
        // "S01", which onSaveInstanceState writes.
        if (savedInstanceState == null) {
            currentDir = null;
            path = intent.getStringExtra("P01");
        } else {
            path = savedInstanceState.getString("S01");
        }

        if (path != null) {
            currentDir = new File(path);
        }

        // A path that names a file falls back to its parent. For example, "/sd/a/b.txt" becomes
        // "/sd/a".
        if (currentDir != null && !currentDir.isDirectory()) {
            currentDir = currentDir.getParentFile();
        }

        // A missing or unreadable folder leaves nothing selected.
        if (currentDir == null || !currentDir.isDirectory() || !currentDir.canRead()) {
            currentDir = null;
        }

        if (currentDir != null) {
            saveButton.setEnabled(currentDir.canWrite());
            currentPathView.setText(currentDir.getPath());
        } else {
            saveButton.setEnabled(false);
            currentPathView.setText("");
        }

        adapter = new FileListAdapter(this, currentDir, null);

        RecyclerView.LayoutManager layoutManager;
        // Large layouts get a four-column grid. Other layouts get a vertical list with divider
        // lines, where 1 is DividerItemDecoration's vertical orientation.
        if (getResources().getBoolean(R.bool.large_layout)) {
            layoutManager = new GridLayoutManager(this, 4);
        } else {
            layoutManager = new LinearLayoutManager(this, LinearLayout.VERTICAL, false);
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), 1));
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        adapter.clickListener = new FileClickListener(this);

        // Keeps the keyboard closed on entry, even though the "save as" field can be edited.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.save_to, menu);
        // This runs again on every invalidateOptionsMenu, so the save button and "new folder" item
        // follow the writability of the current folder.
        final boolean writable = currentDir != null && currentDir.canWrite();
        saveButton.setEnabled(writable);
        menu.findItem(R.id.new_folder).setVisible(writable);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.home) {
            // Leaves every folder and shows the adapter's view for a null directory.
            currentDir = null;
            currentPathView.setText("");
            adapter.setDirectory(currentDir);
            invalidateOptionsMenu();
        } else if (itemId == R.id.new_folder) {
            final ConfirmDialogFragment cdf = ConfirmDialogFragment.newInstance(getString(StringIds.new_folder), getString(StringIds.folder_name), new ResultCallback() {
                @Override
                public void onResult(final Object dialog) {
                    final ConfirmDialogFragment idf = (ConfirmDialogFragment) dialog;
                    // A cancelled dialog or an empty name does nothing. If mkdir fails, for
                    // example because the folder exists or cannot be written, the view silently
                    // stays where it is.
                    if (idf.isPositiveClicked() && !idf.getInputText().isEmpty()) {
                        final File file = new File(currentDir, idf.getInputText());
                        if (file.mkdir()) {
                            currentDir = file;
                            currentPathView.setText(currentDir.getPath());
                            // Called through the static accessor because this code runs inside the
                            // anonymous callback.
                            getAdapter(SaveToDeviceStorageActivity.this).setDirectory(currentDir);
                        }
                    }
                }
            });
            cdf.show(getSupportFragmentManager(), "IDF");
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == 1) {
            // Only the first result is checked, and that is WRITE_EXTERNAL_STORAGE. An empty
            // array, as happens when the request is interrupted, also finishes the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                return;
            }
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored when no folder is selected, so a recreated activity starts with no
        // folder too.
        if (currentDir != null) {
            outState.putString("S01", currentDir.getAbsolutePath());
        }
    }

    public static FileListAdapter getAdapter(final SaveToDeviceStorageActivity activity) {
        return activity.adapter;
    }

    /**
     * Canonical paths resolve "." and "..". The trailing separator keeps a sibling like "/sd/dlx"
     * from matching base "/sd/dl/". Trace: "/sd/dl/../x" becomes "/sd/x", which is rejected. A
     * name of "." resolves to "/sd/dl" itself and is rejected as well.
     */
    private static boolean isInsideDirectory(final File dir, final File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
}
