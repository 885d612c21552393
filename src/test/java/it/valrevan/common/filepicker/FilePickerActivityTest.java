package it.valrevan.common.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import unnamed.AppUtils;
import unnamed.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C23 save mode: a new folder, the name gets the filter's suffix, an existing file is overwritten only after OK. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {

    private static FilePickerActivity open(File dir) {
        Intent intent = AppUtils.createFilePickerIntent(RuntimeEnvironment.getApplication(), "Export", dir.getPath(),
                new ArrayList<>(Collections.singletonList(".txt")), true, false);
        intent.putExtra("P06", true);
        return Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
    }

    private static void answer(FilePickerActivity picker, String tag, String input, int button) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) picker.getSupportFragmentManager().findFragmentByTag(tag);
        if (input != null) {
            ((EditText) dialog.requireView().findViewById(R.id.input)).setText(input);
        }
        dialog.requireView().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void saveModeMakesAFolderAddsTheSuffixAndAsksBeforeOverwriting() throws Exception {
        File dir = Files.createTempDirectory("picker").toFile();
        FilePickerActivity picker = open(dir);
        shadowOf(picker).clickMenuItem(R.id.new_folder);
        answer(picker, "IDF", "sub", R.id.positive_button);
        File sub = new File(dir, "sub");
        assertTrue(sub.isDirectory());
        ((EditText) picker.findViewById(R.id.file_name)).setText("routes");
        shadowOf(picker).clickMenuItem(R.id.confirm);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(new File(sub, "routes.txt").getPath(), shadowOf(picker).getResultIntent().getStringExtra("P03"));

        assertTrue(new File(sub, "routes.txt").createNewFile());
        picker = open(sub);
        ((EditText) picker.findViewById(R.id.file_name)).setText("routes.txt");
        shadowOf(picker).clickMenuItem(R.id.confirm);
        answer(picker, "MDF", null, R.id.negative_button);
        assertFalse(picker.isFinishing());
        shadowOf(picker).clickMenuItem(R.id.confirm);
        answer(picker, "MDF", null, R.id.positive_button);
        assertTrue(picker.isFinishing());
        assertEquals(new File(sub, "routes.txt").getPath(), shadowOf(picker).getResultIntent().getStringExtra("P03"));
    }
}
