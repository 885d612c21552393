/*
 * Launches MainActivity from the launcher intent with one saved profile, opens it and drives its
 * tabs: traffic charts, session status, the profile log, and usage with CSV export, plus the
 * screen that saves a shared file to a folder. openOnTab taps the profile's row and selects a tab
 * by tag. layOut idles the main looper and lays the window out at 480 by 1600, since RecyclerView
 * rows and isShown need a measured layout. Dialogs sit in the child fragment manager of "TH", and
 * share choosers are answered by chooseSaveToDevice.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import it.valrevan.common.saveto.SaveToDeviceStorageActivity;
import it.valrevan.main.MainActivity;
import it.valrevan.vpnservice.RunningSession;
import it.valrevan.vpnservice.VpnClientService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tabs of an opened profile (C10-C14) and the save-to-device-storage screen (C24), from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningSession.ShadowWaitingServerSocket.class)
public class ProfileTabsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openOnTab; every helper below works on it.
     */
    private MainActivity activity;

    /** The app's preference store and ConfigStore outlive a test in this JVM (one process on a device): reset what tests change. */
    @org.junit.After
    public void resetSettings() {
        EncryptedPreferences prefs = AppUtils.getPreferences(app);
        prefs.remove("hide_floating_buttons");
        prefs.remove("use_android_filebrowser");
        prefs.remove("show_log_time");
        prefs.remove("data_unit");
        prefs.save();
        // Resets to name order, whatever the order was before the test.
        ConfigStore.Companion.setSortOrder(ConfigStore.SortOrder.SORT_BY_NAME);
    }

    /** Starts the launcher with one saved profile, opens it and shows the tab with the given tag. */
    private SstpProfile openOnTab(String tag) {
        SstpProfile profile = new SstpProfile();
        profile.setProfileName("Office");
        // Saved before the activity starts, so the session list shows it as the first row.
        ConfigStore.Companion.instance().save(profile);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Rows exist only after measure and layout, hence layOut() before getChildAt(0).
        RecyclerView list = layOut().findViewById(R.id.rv_session_list);
        list.getChildAt(0).performClick();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // Lays out again so the selected tab's views are measured and can report isShown.
        layOut();
        return profile;
    }

    private View layOut() {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs fix the window at 480 by 1600, so visibility checks and row counts do not
        // depend on content size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return root;
    }

    /** The dialog a tab (a child of the tab host "TH") shows under tag. */
    private DialogFragment dialog(String tag) {
        ShadowLooper.idleMainLooper();
        // Dialogs are added to the child fragment manager of "TH", so the activity's own manager
        // would not find them.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TH").getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Picks the app's own save screen in the share chooser shown under tag. */
    private void chooseSaveToDevice(String tag) {
        DialogFragment chooser = dialog(tag);
        ListView targets = chooser.requireView().findViewById(R.id.list);
        // Walks all resolved targets and clicks the one whose activity is
        // SaveToDeviceStorageActivity; if none matches, nothing is clicked and the later
        // getNextStartedActivity check fails.
        for (int i = 0; i < targets.getAdapter().getCount(); i++) {
            if (SaveToDeviceStorageActivity.class.getName().equals(((ResolveInfo) targets.getAdapter().getItem(i)).activityInfo.name)) {
                // A null view is enough here: the list's item click handling gets the position and
                // id.
                targets.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static String row(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.log_line_tv)).getText().toString();
    }

    /** The profile opens on the traffic tab; its unit menu switches both charts to bits/s and stores it. */
    @Test
    public void trafficTabChartsSwitchToBitsPerSecond() {
        openOnTab("T01");
        assertEquals("T01", ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        it.valrevan.datachart.DataChart down = activity.findViewById(R.id.chart_download);
        it.valrevan.datachart.DataChart up = activity.findViewById(R.id.chart_upload);
        assertTrue(down.isShown() && up.isShown());
        // 1500 bytes per second divided by 1000 gives 1.5 kB/s.
        assertEquals(String.format("%.1f kB/s", 1.5), down.formatRate(1500));

        shadowOf(activity).clickMenuItem(R.id.menu_unit_bits);
        // The menu choice is stored as data unit 1, which resetSettings removes again.
        assertEquals(1, AppUtils.getDataUnit(app));
        // In bits the same 1500 bytes per second is 1500 × 8 = 12000 bit/s, shown as 12.0 kbit/s
        // on both charts.
        assertEquals(String.format("%.1f kbit/s", 12.0), down.formatRate(1500));
        assertEquals(String.format("%.1f kbit/s", 12.0), up.formatRate(1500));
    }

    /** The status tab shows the texts of the running session of its profile, and none once it has ended. */
    @Test
    public void statusTabShowsTheSessionOfItsProfile() {
        SstpProfile profile = openOnTab("T02");
        View message = activity.findViewById(R.id.layoutVpnInfo);
        // Hidden until a session of this profile reports a state.
        assertTrue(!message.isShown());
        RunningSession session = new RunningSession(profile);
        try {
            session.report(VpnConnection.State.CONNECTED);
            // layOut idles the looper first, so the update posted by report has run before the
            // check.
            assertTrue(layOut().findViewById(R.id.layoutVpnInfo).isShown());
            assertEquals(VpnClientService.getMessageTitle().toString(),
                    ((TextView) activity.findViewById(R.id.textVpnInfoTitle)).getText().toString());
            session.report(VpnConnection.State.DISCONNECTED);
            assertTrue(!layOut().findViewById(R.id.layoutVpnInfo).isShown());
        } finally {
            // Ends the session even when an assertion fails, so it does not carry into other
            // tests.
            session.end();
        }
    }

    /** The log tab shows the profile's log, the time box adds the time, share saves it to a folder. */
    @Test
    public void logTabShowsTheLogAndSharesItToDeviceStorage() throws Exception {
        // Two lines, each with a date and time prefix. The tab drops the prefix unless the time
        // box is checked, and then keeps only the time.
        String log = "2026-12-15 10:00:00 Connecting\n2026-12-15 10:00:02 Connected\n";
        SstpProfile profile = openOnTab("T03");
        profile.getLogFile(app).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(profile.getLogFile(app))) {
            out.write(log.getBytes("UTF-8"));
        }
        // The log was written after the tab opened: a new selection of the same profile reads it.
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("T02");
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("T03");
        RecyclerView lines = layOut().findViewById(R.id.log_rv);
        assertEquals(2, lines.getAdapter().getItemCount());
        assertEquals("Connecting", row(lines, 0));

        ((CheckBox) activity.findViewById(R.id.cb_show_time)).setChecked(true);
        lines = layOut().findViewById(R.id.log_rv);
        assertEquals("10:00:02 Connected", row(lines, 1));
        assertTrue(AppUtils.getPreferences(app).getBoolean("show_log_time", false));

        shadowOf(activity).clickMenuItem(R.id.menu_share_log);
        // Sharing shows a chooser under "SDF". Picking the save screen starts
        // SaveToDeviceStorageActivity, with a copy of the log in the cache under logs/ named after
        // the profile.
        chooseSaveToDevice("SDF");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveToDeviceStorageActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(log, new String(Files.readAllBytes(new File(app.getCacheDir(), "logs/Office.log").toPath()), "UTF-8"));

        File folder = Files.createTempDirectory("saved").toFile();
        // P01 carries the target folder in, and the result intent hands the same folder back in
        // the same extra.
        send.putExtra("P01", folder.getPath());
        Activity save = Robolectric.buildActivity(SaveToDeviceStorageActivity.class, send).setup().get();
        save.findViewById(R.id.save).performClick();
        assertEquals(log, new String(Files.readAllBytes(new File(folder, "Office.log").toPath()), "UTF-8"));
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
        assertEquals(folder.getPath(), shadowOf(save).getResultIntent().getStringExtra("P01"));

        // A name that leads out of the chosen folder is refused with a message (P03).
        save = Robolectric.buildActivity(SaveToDeviceStorageActivity.class, send).setup().get();
        ((TextView) save.findViewById(R.id.save_as)).setText("../escape.log");
        save.findViewById(R.id.save).performClick();
        assertTrue(shadowOf(save).getResultIntent().hasExtra("P03"));
        assertTrue(!new File(folder.getParentFile(), "escape.log").exists());
    }

    /** A long log shows its last 300 lines; scrolling up loads the older ones and stops following. */
    @Test
    public void aLongLogLoadsOlderLinesWhenScrolledUp() throws Exception {
        SstpProfile profile = openOnTab("T02");
        profile.getLogFile(app).getParentFile().mkdirs();
        try (java.io.PrintWriter out = new java.io.PrintWriter(profile.getLogFile(app), "UTF-8")) {
            // 400 lines, numbered 0 to 399.
            for (int i = 0; i < 400; i++) {
                out.print("line " + i + "\n");
            }
        }
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("T03");
        RecyclerView lines = layOut().findViewById(R.id.log_rv);
        assertEquals(300, lines.getAdapter().getItemCount());
        assertEquals("line 399", row(lines, lines.getChildCount() - 1));

        lines.scrollToPosition(3);
        lines = layOut().findViewById(R.id.log_rv);
        // Near the top of the loaded lines, an upward scroll of 20 pixels makes the list load the
        // 100 older lines, 400 in all, and unchecks the follow box.
        lines.scrollBy(0, -20);
        lines = layOut().findViewById(R.id.log_rv);
        assertEquals(400, lines.getAdapter().getItemCount());
        assertTrue(!((CheckBox) activity.findViewById(R.id.cb_follow_log)).isChecked());
        lines.scrollToPosition(0);
        lines = layOut().findViewById(R.id.log_rv);
        assertEquals("line 0", row(lines, 0));
    }

    /** The usage tab lists the sessions and totals of the chosen period and exports them as CSV. */
    @Test
    public void usageTabListsSessionsAndExportsCsv() throws Exception {
        SstpProfile profile = openOnTab("T01");
        // Sessions are placed relative to now: one a second ago lasting 90500 ms with counters
        // 2048 and 4096, one three days ago lasting 9500 ms.
        long now = System.currentTimeMillis();
        SstpApp.companion.callAndWait(() -> {
            SstpApp.companion.getDatabase().usageStatisticsDao().insert(new UsageRecord(0, profile.getUuid(), now - 1000, 90500, 2048, 4096));
            SstpApp.companion.getDatabase().usageStatisticsDao().insert(new UsageRecord(0, profile.getUuid(), now - 3 * 86400000L, 9500, 1, 1));
            return null;
        });
        // A stored setting, removed again by resetSettings; the export below is expected to go out
        // as ACTION_CREATE_DOCUMENT.
        AppUtils.setUseAndroidFileBrowser(app, true);
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("T04");
        View root = layOut();
        assertEquals(1, ((ListView) root.findViewById(R.id.usage_history)).getAdapter().getCount());
        // The default period is today, so only the recent session counts, total 90500 ms.
        assertEquals(AppUtils.formatDuration(90500), ((TextView) root.findViewById(R.id.total_duration)).getText().toString());
        ((android.widget.Spinner) root.findViewById(R.id.period_spinner)).setSelection(2); // last 7 days
        root = layOut();
        assertEquals(2, ((ListView) root.findViewById(R.id.usage_history)).getAdapter().getCount());
        // Seven days takes in both sessions: 90500 + 9500 = 100000 ms.
        assertEquals(AppUtils.formatDuration(100000), ((TextView) root.findViewById(R.id.total_duration)).getText().toString());
        ((android.widget.Spinner) root.findViewById(R.id.period_spinner)).setSelection(0); // today again
        // Back to today before exporting, so the CSV holds only the recent session.
        layOut();

        shadowOf(activity).clickMenuItem(R.id.menu_export_usage);
        // EUSDF confirms the export; its positive button leads on to the share chooser STDF.
        dialog("EUSDF").requireView()
                .findViewById(R.id.positive_button).performClick();
        chooseSaveToDevice("STDF");
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File csv = File.createTempFile("usage", ".csv");
        // Answering the create request with a file URI makes the app write the CSV into that file.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        String[] rows = new String(Files.readAllBytes(csv.toPath()), "UTF-8").split("\n");
        // A header line and one data row, for today's single session.
        assertEquals(2, rows.length);
        // The recent session's 90500 ms appears as 90, followed by its two counters 2048 and 4096.
        assertTrue(rows[1], rows[1].endsWith(",90,2048,4096"));
        assertEquals(null, dialog("MDF")); // no error shown
    }
}
