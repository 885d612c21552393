/*
 * onCreate only launches a picker, and onActivityResult turns the chosen Uri into a profile. It
 * then finishes with RESULT_OK or RESULT_CANCELED. Both pickers use the same request code, so
 * either path ends in the same result handling. readProfile opens the Uri through the content
 * resolver and hands ConfigStore a parser positioned on the root tag.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;

/**
 * The import screen of the add menu: picks a profile file (the system document picker, or the
 * app's file picker when that is chosen in the settings or no document picker exists), reads it
 * and returns the profile as a Serializable under "P01". The caller opens it in the editor.
 */
public class ImportProfileActivity extends BaseActivity {
    private static final int REQUEST_PICK = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.updateLocale(this);
        AppUtils.applyTheme(this);
        // A recreated activity, for example after rotation, must not launch a second picker. The
        // picker already started still delivers its result here.
        if (savedInstanceState != null) {
            return;
        }
        if (!AppUtils.isUseAndroidFileBrowser(this)) {
            openFilePicker();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        try {
            startActivityForResult(intent, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            // Devices with no activity for ACTION_OPEN_DOCUMENT fall back to the app's own picker.
            openFilePicker();
        }
    }

    private void openFilePicker() {
        startActivityForResult(AppUtils.createFilePickerIntent(this, getString(R.string.menu_import_profile), "", null, true, false), REQUEST_PICK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = data != null ? data.getData() : null;
        // Another request code, a cancelled pick or a result without a Uri all end the screen with
        // RESULT_CANCELED.
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || uri == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            Intent result = new Intent();
            result.putExtra("P01", readProfile(uri));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            // Any read or parse failure is shown as a long toast with the exception text, and the
            // caller sees a cancel.
            Toast.makeText(this, getString(R.string.import_failed, e.toString()), Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * A profile file is the XML a profile writes of itself; its root tag names the profile type.
     */
    private VpnProfile readProfile(Uri uri) throws Exception {
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // With namespace processing off, tags are read by their raw names.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take it from the XML declaration or its default.
            parser.setInput(stream, null);
            // nextTag moves past the prolog and whitespace to the root start tag, and throws if
            // other text comes first.
            parser.nextTag();
            return ConfigStore.Companion.parseProfile(parser);
        }
    }
}
