/*
 * Exercises the App from the manifest under Robolectric, with waitForStart polling its initialized
 * flag before any check. The first test checks what a normal start sets up: the SSTP type, its
 * editor and sandbox service in the ConfigStore singleton, the two widget providers,
 * database_version 2 and an empty store. The second test rebuilds an older layout and runs
 * onCreate again. That layout has a profile in the files folder, its log in the cache folder, a
 * damaged file, no config folder and version 1. The test then checks that the files moved, one
 * profile loaded and the version was raised to 2.
 */
package unnamed;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.valrevan.sstpvpn.EditActivity;
import it.valrevan.sstpvpn.SstpSandBoxService;
import it.valrevan.sstpvpnclient.App;
import it.valrevan.sstpvpnclient.AppWidget1x1;
import it.valrevan.sstpvpnclient.AppWidgetSmall;
import it.valrevan.widgets.AppWidget1x1Config;
import it.valrevan.widgets.AppWidgetSmallConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The Application from the manifest: its start and the one-time move of the old config files. */
@RunWith(RobolectricTestRunner.class)
public class SstpAppTest {

    /**
     * Polls up to 200 times with 10 ms sleeps, so a start that finishes late gets about two
     * seconds; if the flag is still false, the assert fails the test.
     */
    private static App waitForStart() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        for (int i = 0; i < 200 && !app.initialized; i++) {
            Thread.sleep(10);
        }
        assertTrue(app.initialized);
        return app;
    }

    @Test
    public void theStartBuildsTheStoreRegistersTheSstpTypeAndTheWidgets() throws Exception {
        App app = waitForStart();
        assertSame(app, SstpApp.companion.getApp());
        ConfigStore store = ConfigStore.Companion.instance();
        assertSame(SstpProfile.class, store.profileTypes.get("sstp"));
        assertSame(EditActivity.class, store.editActivities.get(SstpProfile.class));
        assertSame(SstpSandBoxService.class, store.sandboxServices.get(SstpProfile.class));
        assertTrue(ConfigStore.Companion.createProfile("sstp") instanceof SstpProfile);
        try {
            // fail() throws an AssertionError, which catch (Exception) does not catch, so an
            // unregistered type that does not throw still fails the test.
            ConfigStore.Companion.createProfile("ovpn");
            fail("only sstp is registered");
        } catch (Exception e) {
            assertTrue(e instanceof ParseException);
        }
        Map<Object, Object> widgets = new HashMap<>();
        widgets.put(AppWidget1x1.class, AppWidget1x1Config.class);
        widgets.put(AppWidgetSmall.class, AppWidgetSmallConfig.class);
        // Copying into a HashMap compares entries only, whatever map type providerMap is.
        assertEquals(widgets, new HashMap<Object, Object>(app.providerMap));
        // A finished start leaves version 2; the second test lowers it to 1 so that the next start
        // runs the move.
        assertEquals(2, AppUtils.getLocalPreferences(app).getInt("database_version", 0));
        assertEquals(0, ConfigStore.Companion.getCount());
        // once started, work queued for "when ready" runs at once
        final List<String> ran = new ArrayList<>();
        SstpApp.companion.executeWhenReady(() -> {
            ran.add("ran");
            return Unit.INSTANCE;
        });
        assertEquals(Collections.singletonList("ran"), ran);
    }

    @Test
    public void oldConfigFilesAreMovedAndLoadedOnceAndADamagedOneIsSkipped() throws Exception {
        App app = waitForStart();
        ConfigStore store = ConfigStore.Companion.instance();
        Context context = store.context;
        // an install before the config folder: <files>/<uuid>.cfg, logs in the cache folder
        SstpProfile old = (SstpProfile) ConfigStore.Companion.createProfile("sstp");
        old.setProfileName("Old");
        store.save(old);
        File saved = new File(AppUtils.getConfigDir(context), old.getUuid() + ".cfg");
        byte[] cfg = Files.readAllBytes(saved.toPath());
        store.delete(old);
        Files.write(new File(context.getFilesDir(), old.getUuid() + ".cfg").toPath(), cfg);
        Files.write(new File(context.getCacheDir(), old.getUuid() + ".log").toPath(), "log".getBytes(StandardCharsets.UTF_8));
        // Content that is not a readable profile, so the test can show that one bad file does not
        // stop the others from being moved and loaded.
        Files.write(new File(context.getFilesDir(), "broken.cfg").toPath(), "vpnc\0\0\0\4garbage".getBytes(StandardCharsets.UTF_8));
        // File.delete removes a folder only when it is empty, so this also proves store.delete
        // removed the saved file.
        assertTrue(AppUtils.getConfigDir(context).delete());
        EncryptedPreferences local = AppUtils.getLocalPreferences(context);
        local.putInt("database_version", 1);
        local.save();

        final List<ConfigStore.ChangeType> heard = new ArrayList<>();
        ConfigStore.ChangeListener listener = (profile, type) -> heard.add(type);
        ConfigStore.Companion.addListener(listener);
        try {
            // the next start of the process
            app.initialized = false;
            app.onCreate();
            waitForStart();
            // Runs tasks queued on the main looper, so change notices delivered there are in heard
            // before the asserts.
            ShadowLooper.idleMainLooper();
        } finally {
            // Removed in finally so the listener cannot outlive this test on the shared store.
            ConfigStore.Companion.removeListener(listener);
        }
        assertTrue(saved.exists());
        assertFalse(new File(context.getFilesDir(), old.getUuid() + ".cfg").exists());
        assertEquals("log", new String(Files.readAllBytes(
                new File(AppUtils.getLogDir(context), old.getUuid() + ".log").toPath()), StandardCharsets.UTF_8));
        assertEquals(1, ConfigStore.Companion.getCount());
        assertEquals("Old", ConfigStore.Companion.getRecords().get(0).getVpnProfileWithDetails().getProfileName());
        // Exactly one LOADED notice: the damaged file gives no event and the moved profile is not
        // reported as added.
        assertEquals(Collections.singletonList(ConfigStore.ChangeType.LOADED), heard);
        assertEquals(2, AppUtils.getLocalPreferences(context).getInt("database_version", 0));
    }
}
