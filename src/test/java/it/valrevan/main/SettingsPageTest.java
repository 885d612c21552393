/*
 * Launches MainActivity from the package's launch intent, opens the settings pane through its menu
 * item, and checks that choices made there are written to preferences and take effect once the
 * page is left. The sort order reorders the profile list, look choices recreate the activity, and
 * backup and restore run through document intents backed by a cache file. The shared controller
 * field lets a test detect recreation by comparing the activity it holds. Before each test the
 * preferences cache is cleared by reflection. The RunningSession shadow named in @Config is active
 * for every test.
 */
package it.valrevan.main;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import androidx.fragment.app.DialogFragment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import android.app.Activity;
import org.robolectric.shadows.ShadowContentResolver;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import it.valrevan.vpnservice.RunningSession;
import unnamed.AppUtils;
import unnamed.ConfigStore;
import unnamed.R;
import unnamed.SstpProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings page as the user reaches it: the launcher screen, then its settings menu item. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningSession.ShadowWaitingServerSocket.class)
public class SettingsPageTest {

    /**
     * Holds the controller of the latest launch; after a recreate, controller.get() returns the
     * new instance, which is how the look test tells whether the screen was rebuilt.
     */
    private ActivityController<MainActivity> controller;

    /** The stores are cached for the life of the process, which spans the tests of this class. */
    @org.junit.Before
    public void freshStores() throws Exception {
        // Setting the static instances field to null makes each test build its preferences objects
        // anew instead of reusing ones made for an earlier test's Application.
        java.lang.reflect.Field cache = unnamed.EncryptedPreferences.class.getDeclaredField("instances");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    private MainActivity launchAndOpenSettings() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // The assertion requires the activity to handle the settings menu item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_settings));
        // Idling the main looper runs posted work, such as showing the pane, before isShown is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.settings_pane).isShown());
        return activity;
    }

    private static String firstRow(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out the decor view at a fixed 480 by 800 makes the RecyclerView
        // attach its rows, so getChildAt(0) is the topmost row.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        RecyclerView list = activity.findViewById(R.id.rv_session_list);
        assertTrue(list.isShown());
        return firstText(list.getChildAt(0));
    }

    /**
     * Depth-first search in child order for the first TextView with non-empty text. A TextView
     * passed in directly is returned even if its text is empty, but the loop skips empty results
     * from children. Null means no text was found.
     */
    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                String s = firstText(((android.view.ViewGroup) view).getChildAt(i));
                if (s != null && !s.isEmpty()) {
                    return s;
                }
            }
        }
        return null;
    }

    /** The version is shown, and the sort order picked on the page reorders the list. */
    @Test
    public void sortOrderPickedOnTheSettingsPageReordersTheList() {
        // Usage timestamps of 1000 and 2000 make the two orders disagree: by usage Zulu (2000)
        // must come first, by name Alpha.
        SstpProfile alpha = new SstpProfile();
        alpha.setProfileName("Alpha");
        alpha.setUsageTimestamp(1000L);
        SstpProfile zulu = new SstpProfile();
        zulu.setProfileName("Zulu");
        zulu.setUsageTimestamp(2000L);
        ConfigStore.Companion.instance().save(alpha);
        ConfigStore.Companion.instance().save(zulu);

        MainActivity activity = launchAndOpenSettings();
        assertTrue(((TextView) activity.findViewById(R.id.sstp_version)).getText().toString().contains("3.00.13"));

        Spinner sort = activity.findViewById(R.id.vpn_sort_mode);
        // The spinner position is taken from the enum ordinal, so the spinner entries must follow
        // the SortOrder declaration order.
        sort.setSelection(ConfigStore.SortOrder.SORT_BY_USAGE.ordinal());
        ShadowLooper.idleMainLooper();
        // The choice is already stored after one idle, before the page is left.
        assertEquals(ConfigStore.SortOrder.SORT_BY_USAGE, AppUtils.getVpnListSortMode(activity));

        // Going back closes the pane, and the list shown afterwards must reflect the new order in
        // its first row.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("Zulu", firstRow(activity));

        // Reopens the page and switches to name order, to check that the change works in both
        // directions.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        ShadowLooper.idleMainLooper();
        ((Spinner) activity.findViewById(R.id.vpn_sort_mode)).setSelection(ConfigStore.SortOrder.SORT_BY_NAME.ordinal());
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("Alpha", firstRow(activity));
    }

    /**
     * Opening and leaving the page untouched changes nothing; the theme and the hide-buttons box
     * are saved and recreate the screen when the page is left; the keystore and file-browser boxes
     * and the close-tunnel choice are saved.
     */
    @Test
    public void choicesAreSavedAndLookChangesRecreateTheScreenOnLeaving() {
        MainActivity activity = launchAndOpenSettings();
        // Leaving the page untouched must neither recreate the activity nor write a theme key.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertSame(activity, controller.get());
        assertFalse(AppUtils.getPreferences(activity).contains("theme"));

        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        ShadowLooper.idleMainLooper();
        ((Spinner) activity.findViewById(R.id.theme)).setSelection(6);
        ((CheckBox) activity.findViewById(R.id.hide_floating_buttons)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.do_not_use_android_keystore)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.use_android_filebrowser)).setChecked(true);
        ((Spinner) activity.findViewById(R.id.close_tun_before_open)).setSelection(0);
        // All five controls are changed before a single idle; the asserts that follow run before
        // leaving, so each choice is stored when it changes.
        ShadowLooper.idleMainLooper();
        // Entry 6 of the theme spinner is stored as dark_small.
        assertEquals("dark_small", AppUtils.getTheme(activity, ""));
        assertTrue(AppUtils.isHideFloatingButtons(activity));
        assertTrue(AppUtils.isDoNotUseKeyStore(activity));
        assertTrue(AppUtils.isUseAndroidFileBrowser(activity));
        assertTrue(AppUtils.shouldCloseTunBeforeOpen(activity));

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // A look change recreates the activity on leaving, so the controller now holds a different
        // instance.
        assertNotSame(activity, controller.get());
    }
    /**
     * Fills the password field of the dialog fragment tagged IDF and presses its positive button.
     * The first idle lets the dialog appear, and the second runs whatever the confirmation posts.
     */
    private static void confirmWithPassword(MainActivity activity, String password) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("IDF");
        ((TextView) dialog.getDialog().findViewById(R.id.input)).setText(password);
        dialog.getDialog().findViewById(R.id.positive_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Profiles cannot be restored while a session runs. */
    @Test
    public void restoreIsDisabledWhileASessionRuns() {
        SstpProfile office = new SstpProfile();
        office.setProfileName("Office");
        ConfigStore.Companion.instance().save(office);
        // Creating the RunningSession makes the profile count as running until end() is called in
        // the finally block.
        RunningSession session = new RunningSession(office);
        try {
            // btnBackupConnection is the button that starts the open-document restore flow in the
            // last test.
            assertFalse(launchAndOpenSettings().findViewById(R.id.btnBackupConnection).isEnabled());
        } finally {
            session.end();
        }
    }

    /** The backup written from the page with a password is read back from the page with it. */
    @Test
    public void backupWrittenFromThePageIsRestoredFromIt() {
        MainActivity activity = launchAndOpenSettings();
        SstpProfile office = new SstpProfile();
        office.setProfileName("Office");
        ConfigStore.Companion.instance().save(office);
        // Both resolver streams for the content URI go to this one cache file, so the restore
        // later reads exactly what the backup wrote.
        File file = new File(activity.getCacheDir(), "profiles.bak");
        Uri uri = Uri.parse("content://test/profiles.bak");
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        resolver.registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });

        assertTrue(activity.findViewById(R.id.btnBackupConnection).isEnabled());
        // btnImportConnection starts the backup: it asks for a password first, then requests a
        // document to create.
        activity.findViewById(R.id.btnImportConnection).performClick();
        confirmWithPassword(activity, "pw");
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // Returning RESULT_OK with the URI lets the activity write the backup to it; a non-empty
        // file shows it did.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
        assertTrue(file.length() > 0);

        // The count is read rather than assumed, so the checks hold whatever else is in the store.
        int saved = ConfigStore.Companion.getCount();
        office.delete2(activity);
        assertEquals(saved - 1, ConfigStore.Companion.getCount());

        activity.findViewById(R.id.btnBackupConnection).performClick();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // In the restore flow the file is picked before the password is asked for, the reverse of
        // the backup order.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(uri));
        confirmWithPassword(activity, "pw");
        // The count must return exactly to its value before the deletion, so the restore added
        // back only the deleted row.
        assertEquals(saved, ConfigStore.Companion.getCount());
        boolean listed = false;
        for (unnamed.VpnProfileDbItem row : ConfigStore.Companion.getRecords()) {
            listed |= "Office".equals(row.getVpnProfileWithDetails().getProfileName());
        }
        assertTrue(listed);
    }
}
