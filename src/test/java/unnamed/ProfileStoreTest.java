/*
 * Exercises ConfigStore as the started app uses it. Profiles are kept as encrypted ".cfg" files in
 * the config directory, listed through Room rows, held in a cache that findProfile returns from,
 * and announced to ChangeListeners. started() waits for SstpApp to finish initialising, since
 * ConfigStore and the database come from it. Database work goes through
 * SstpApp.companion.callAndWait, which runs a block and hands its value back to the test thread.
 * The tests cover saving and deleting, listener events, the two sort orders and auto-connect
 * lists, reading an older file format, and migrating a version 1 database.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import it.valrevan.certutils.CertUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Profiles kept by ConfigStore (files and the Room table) as the started app joins them. */
@RunWith(RobolectricTestRunner.class)
public class ProfileStoreTest {

    private Context context;

    @Before
    public void started() throws Exception {
        SstpApp app = (SstpApp) RuntimeEnvironment.getApplication();
        // Waits up to 200 rounds of 10 ms and then asserts, so a start that never finishes fails
        // here rather than inside a test body.
        for (int i = 0; i < 200 && !app.initialized; i++) {
            Thread.sleep(10);
        }
        assertTrue(app.initialized);
        context = ConfigStore.Companion.instance().context;
    }

    private SstpProfile profile(String name) throws Exception {
        // createProfile returns a VpnProfile; for type "sstp" it is an SstpProfile, which the cast
        // relies on.
        SstpProfile p = (SstpProfile) ConfigStore.Companion.createProfile("sstp");
        p.setProfileName(name);
        return p;
    }

    private static List<String> names(List<VpnProfileDbItem> rows) {
        List<String> names = new ArrayList<>();
        for (VpnProfileDbItem row : rows) {
            names.add(row.getVpnProfileWithDetails().getProfileName());
        }
        return names;
    }

    @Test
    public void aProfileIsSavedReadBackListedAndDeleted() throws Exception {
        SstpProfile p = profile("Office");
        p.setUsername("bob-the-user");
        // refreshState writes the file checked below.
        p.refreshState(context);

        File file = new File(AppUtils.getConfigDir(context), p.getUuid() + ".cfg");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The file starts with the four bytes "vpnc". The username must not appear in plain text,
        // so the body is encrypted.
        assertEquals("vpnc", new String(bytes, 0, 4, StandardCharsets.UTF_8));
        assertFalse(new String(bytes, StandardCharsets.ISO_8859_1).contains("bob-the-user"));

        // what a lookup that misses the cache reads: the file
        VpnProfile read = ConfigStore.Companion.instance().load(p.getUuid());
        assertTrue(read instanceof SstpProfile);
        assertEquals("Office", read.getProfileName());
        assertEquals("bob-the-user", read.getUsername());
        assertSame(p, ConfigStore.findProfile(p.getUuid(), true));

        assertEquals(1, ConfigStore.Companion.getCount());
        assertTrue(ConfigStore.Companion.hasProfiles());
        assertEquals(Collections.singletonList("Office"), names(ConfigStore.Companion.getRecords()));

        // its log and a usage record go with it
        File log = p.getLogFile(context);
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "log".getBytes(StandardCharsets.UTF_8));
        // The insert runs through callAndWait, whose block must return a value, hence
        // Unit.INSTANCE.
        UsageStatisticsDao usage = SstpApp.companion.getDatabase().usageStatisticsDao();
        SstpApp.companion.callAndWait(() -> {
            // After id 0 and the uuid come a start time, a duration in milliseconds and two data
            // counters, the fields the migration test reads back as startTime, duration, sent and
            // received.
            usage.insert(new UsageRecord(0, p.getUuid(), 1000, 60000, 1, 2));
            return Unit.INSTANCE;
        });

        p.delete2(context);
        // File and log are gone as soon as delete2 returns, but the usage rows are removed later,
        // so the loop polls for up to two seconds.
        assertFalse(file.exists());
        assertFalse(log.exists());
        int left = 1;
        for (int i = 0; i < 200 && left > 0; i++) {
            Thread.sleep(10);
            left = SstpApp.companion.callAndWait(() -> usage.querySessions(p.getUuid(), 0, Long.MAX_VALUE)).size();
        }
        assertEquals(0, left);
        assertEquals(0, ConfigStore.Companion.getCount());
        assertNull(ConfigStore.findProfile(p.getUuid(), true));
    }

    @Test
    public void listenersHearAddedUpdatedRemovedAndSortChanges() throws Exception {
        final List<String> heard = new ArrayList<>();
        ConfigStore.ChangeListener listener = (profile, type) ->
                heard.add(type + (profile != null ? " " + profile.getProfileName() : ""));
        ConfigStore.Companion.addListener(listener);
        ConfigStore.SortOrder order = ConfigStore.Companion.getSortOrder();
        try {
            SstpProfile p = profile("Home");
            // The first save of a new uuid is reported as ADDED, the save of the edited clone as
            // UPDATED.
            ConfigStore.Companion.instance().save(p);
            VpnProfile edited = p.clone2();
            edited.setProfileName("Home 2");
            ConfigStore.Companion.instance().save(edited);
            // the cached instance took the edit
            assertEquals("Home 2", p.getProfileName());
            ConfigStore.Companion.instance().delete(p);
            // Switches to whichever order is not current, so this is a real change; the next line
            // sets the order it already has. The expected list holds a single LOADED, so the two
            // calls together must produce exactly one.
            ConfigStore.Companion.setSortOrder(order == ConfigStore.SortOrder.SORT_BY_NAME
                    ? ConfigStore.SortOrder.SORT_BY_USAGE : ConfigStore.SortOrder.SORT_BY_NAME);
            ConfigStore.Companion.setSortOrder(ConfigStore.Companion.getSortOrder());
            assertEquals(Arrays.asList("ADDED Home", "UPDATED Home 2", "REMOVED Home 2", "LOADED"), heard);
        } finally {
            // In finally, so a failed assertion does not leave the listener registered or the sort
            // order changed for later tests.
            ConfigStore.Companion.removeListener(listener);
            ConfigStore.Companion.setSortOrder(order);
        }
    }

    @Test
    public void listsForTheScreenAndForAutoConnectFollowOptionsAndSortOrder() throws Exception {
        ConfigStore store = ConfigStore.Companion.instance();
        SstpProfile alpha = profile("Alpha");
        // Usage timestamps 100, 300 and 200 give the usage order Bravo, Charlie, Alpha before
        // preference is taken into account.
        alpha.setUsageTimestamp(100);
        alpha.setBoolOption80020(true);        // connect on boot
        alpha.setBoolOption80030(true);        // connect on mobile
        SstpProfile bravo = profile("Bravo");
        bravo.setUsageTimestamp(300);
        bravo.setBoolOption80020(true);
        bravo.setBoolOption80010(true);        // auto-connect off
        bravo.setBoolOption80060(true);        // connect on WiMAX
        bravo.setBoolOption90010(true);        // connect on demand
        SstpProfile charlie = profile("Charlie");
        charlie.setUsageTimestamp(200);
        // Preferred puts Charlie first in both orders, ahead of what the order alone would decide.
        charlie.setPreferred(true);
        charlie.setBoolOption80090(true);      // connect on the listed Wi-Fi
        charlie.setWifiSsids(Collections.singletonList(new WifiSsid("Cafe", null)));
        for (SstpProfile p : Arrays.asList(alpha, bravo, charlie)) {
            store.save(p);
        }
        ConfigStore.SortOrder order = ConfigStore.Companion.getSortOrder();
        try {
            ConfigStore.Companion.setSortOrder(ConfigStore.SortOrder.SORT_BY_NAME);
            // By name: preferred Charlie first, then Alpha before Bravo.
            assertEquals(Arrays.asList("Charlie", "Alpha", "Bravo"), names(ConfigStore.Companion.getRecords()));
            List<VpnProfile> sorted = new ArrayList<>(Arrays.asList(bravo, alpha, charlie));
            // compareProfiles follows the current sort order, the same as the stored records.
            sorted.sort(ConfigStore.Companion::compareProfiles);
            assertEquals(Arrays.asList(charlie, alpha, bravo), sorted);

            ConfigStore.Companion.setSortOrder(ConfigStore.SortOrder.SORT_BY_USAGE);
            // By usage: Charlie is still first as preferred, then Bravo at 300 before Alpha at
            // 100, the larger timestamp first.
            assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), names(ConfigStore.Companion.getRecords()));
            sorted.sort(ConfigStore.Companion::compareProfiles);
            assertEquals(Arrays.asList(charlie, bravo, alpha), sorted);
        } finally {
            ConfigStore.Companion.setSortOrder(order);
        }
        // Only Alpha and Bravo have option 80020 set, and they form the selected set. Bravo, with
        // option 80010 set as well, is missing from the active list.
        assertEquals(new java.util.HashSet<>(Arrays.asList(alpha, bravo)),
                new java.util.HashSet<>(ConfigStore.Companion.getSelectedProfiles()));
        assertEquals(Collections.singletonList(alpha), ConfigStore.Companion.getActiveProfiles());
        assertEquals(Collections.singletonList(bravo), ConfigStore.Companion.getFavoriteProfiles());
        assertEquals(Collections.singletonList(bravo), ConfigStore.Companion.getProfiles());
        assertEquals(new java.util.HashSet<>(Arrays.asList(alpha, charlie)),
                new java.util.HashSet<>(ConfigStore.Companion.getAllProfiles()));
        // The SSID written in quotes still matches "Cafe", so quotes around the name are not part
        // of the comparison.
        assertSame(charlie, ConfigStore.Companion.findProfileFor(new WifiSsid("\"Cafe\"", null)));
        assertNull(ConfigStore.Companion.findProfileFor(new WifiSsid("Airport", null)));
    }

    @Test
    public void aFileOfAnOlderFormatIsReadAndRewrittenInTheCurrentOne() throws Exception {
        // The profile is never saved; its file is written by hand below in the older layout.
        SstpProfile p = profile("Legacy");
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        XmlSerializer out = XmlPullParserFactory.newInstance().newSerializer();
        out.setOutput(xml, "utf-8");
        out.startDocument("utf-8", true);
        p.writeXml(out);
        out.endDocument();
        // type 2: an 8-byte IV, always parameter 2
        byte[] iv = new byte[8];
        byte[] data = CertUtils.encryptWithContext(context, 2, 2, iv, xml.toByteArray());
        File file = new File(AppUtils.getConfigDir(context), p.getUuid() + ".cfg");
        try (FileOutputStream f = new FileOutputStream(file)) {
            // A 12-byte header: the "vpnc" bytes, the format number 2 as a big-endian int, then an
            // int 0. The IV and the encrypted XML follow.
            f.write(ByteBuffer.allocate(12).put("vpnc".getBytes(StandardCharsets.UTF_8)).putInt(2).putInt(0).array());
            f.write(iv);
            f.write(data);
        }
        // Reading the file makes the store rewrite it: the int at offset 4 becomes 4, and the
        // profile appears among the Room records.
        VpnProfile read = ConfigStore.findProfile(p.getUuid(), true);
        assertEquals("Legacy", read.getProfileName());
        assertEquals(4, ByteBuffer.wrap(Files.readAllBytes(file.toPath())).getInt(4));
        assertEquals(Collections.singletonList("Legacy"), names(ConfigStore.Companion.getRecords()));
    }

    @Test
    public void aVersion1DatabaseIsMigratedKeepingTheUsageRecords() throws Exception {
        // the app's database before version 2, as an older install left it
        File path = RuntimeEnvironment.getApplication().getDatabasePath("database");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The file the app's database opens, created with the old table and set to version 1, so
        // the app's migration must run on first use.
        old.execSQL("CREATE TABLE usage_statistics (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, vpn_id TEXT NOT NULL, start_time INTEGER NOT NULL, duration INTEGER NOT NULL, data_sent INTEGER NOT NULL, data_received INTEGER NOT NULL)");
        old.execSQL("INSERT INTO usage_statistics (vpn_id, start_time, duration, data_sent, data_received) VALUES ('u1', 1000, 60000, 111, 222)");
        old.setVersion(1);
        old.close();

        // The first getDatabase call here opens and migrates the file, so the row must survive the
        // migration.
        List<UsageRecord> sessions = SstpApp.companion.callAndWait(() ->
                SstpApp.companion.getDatabase().usageStatisticsDao().querySessions("u1", 0, Long.MAX_VALUE));
        assertEquals(1, sessions.size());
        UsageRecord r = sessions.get(0);
        assertEquals(Arrays.asList(1000L, 60000L, 111L, 222L), Arrays.asList(r.startTime, r.duration, r.sent, r.received));
        // the profile table is there too
        SstpProfile p = profile("After migration");
        // This save depends on the profile table that the migrated database must now contain.
        ConfigStore.Companion.instance().save(p);
        assertEquals(1, ConfigStore.Companion.getCount());
    }
}
