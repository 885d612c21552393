/*
 * Writes backups of all profiles and preference stores to a content URI and restores them,
 * checking what comes back and which restores are refused. started() waits for SstpApp to finish
 * initialising, then points the test's content resolver at a cache file for the backup URI.
 * writeBackup and restoreBackup therefore go through the resolver while the test can read or
 * overwrite the bytes directly. saved() persists a profile, listed() reads the stored rows back as
 * "name/user", and refusal() runs a restore that must throw and returns its message.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Backups of all profiles and preference stores, and the encrypted preference files. */
@RunWith(RobolectricTestRunner.class)
public class ProfileBackupTest {

    private Context context;
    private Uri backup;
    private File file;

    @Before
    public void started() throws Exception {
        SstpApp app = (SstpApp) RuntimeEnvironment.getApplication();
        // Initialisation runs off the test thread; this waits up to 200 rounds of 10 ms, two
        // seconds, for the flag.
        for (int i = 0; i < 200 && !app.initialized; i++) {
            Thread.sleep(10);
        }
        // Uses the context ConfigStore holds, so the shadow content resolver set up below is the
        // one ProfileBackup reaches through it.
        context = ConfigStore.Companion.instance().context;
        // the app's own backup address; the test's content resolver serves it from a file
        backup = Uri.parse("content://it.valrevan.sstpvpnclient.fileprovider/backups/backup.bak");
        file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup.bak");
        ShadowContentResolver resolver = Shadows.shadowOf(context.getContentResolver());
        // Each output request opens a fresh FileOutputStream, which truncates the file, so every
        // writeBackup replaces the previous backup. A supplier cannot throw a checked exception,
        // hence the UncheckedIOException wrapper.
        resolver.registerOutputStreamSupplier(backup, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        resolver.registerInputStreamSupplier(backup, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private VpnProfile saved(String name, String user) throws Exception {
        VpnProfile p = ConfigStore.Companion.createProfile("sstp");
        p.setProfileName(name);
        p.setUsername(user);
        // refreshState writes the profile to its file and store, as ProfileStoreTest shows by the
        // .cfg file it leaves.
        p.refreshState(context);
        return p;
    }

    private static List<String> listed() {
        List<String> names = new ArrayList<>();
        for (VpnProfileDbItem row : ConfigStore.Companion.getRecords()) {
            VpnProfile p = row.getVpnProfileWithDetails();
            names.add(p.getProfileName() + "/" + p.getUsername());
        }
        return names;
    }

    private String refusal(String password) {
        try {
            ProfileBackup.INSTANCE.restoreBackup(context, backup, password, false);
            // fail() throws AssertionError, an Error and not an Exception, so the catch below does
            // not swallow it. The return null is there only because Java requires a return on this
            // path.
            fail("the restore must be refused");
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test
    public void aBackupWithAPasswordRestoresProfilesAndSettingsIntoAnEmptyStore() throws Exception {
        VpnProfile home = saved("Home", "ann");
        VpnProfile office = saved("Office", "bob");
        EncryptedPreferences prefs = AppUtils.getPreferences(context);
        prefs.putString("backup_check", "kept");
        prefs.save();

        ProfileBackup.INSTANCE.writeBackup(context, backup, "pw");
        // isBackupEncrypted is true for a backup written with a password and false for one written
        // with null.
        assertTrue(ProfileBackup.INSTANCE.isBackupEncrypted(context, backup));

        home.delete2(context);
        office.delete2(context);
        prefs.remove("backup_check");
        prefs.save();
        // The store is empty before the restore, so the list checked next must come entirely from
        // the backup.
        assertEquals(0, ConfigStore.Companion.getCount());

        ProfileBackup.INSTANCE.restoreBackup(context, backup, "pw", false);
        assertEquals(Arrays.asList("Home/ann", "Office/bob"), listed());
        assertEquals("kept", AppUtils.getPreferences(context).getString("backup_check", ""));
    }

    @Test
    public void aWrongPasswordOrAnotherDevicesKeyIsRefusedAndTheStoreKept() throws Exception {
        VpnProfile office = saved("Office", "bob");
        ProfileBackup.INSTANCE.writeBackup(context, backup, "pw");
        // A wrong password is refused before anything changes: the one saved profile is still
        // listed afterwards.
        assertEquals(context.getString(R.string.wrong_password), refusal("bad"));
        assertEquals(Arrays.asList("Office/bob"), listed());

        // without a password the backup is bound to this device's key
        ProfileBackup.INSTANCE.writeBackup(context, backup, null);
        assertFalse(ProfileBackup.INSTANCE.isBackupEncrypted(context, backup));
        EncryptedPreferences local = AppUtils.getLocalPreferences(context);
        String deviceKey = local.getString("device_key", "");
        // With any other value as the stored device key, the device-bound backup cannot be read,
        // and restore reports incorrect_device_key.
        local.putString("device_key", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        assertEquals(context.getString(R.string.incorrect_device_key), refusal(null));
        // Put back before the next restore, which needs the original key.
        local.putString("device_key", deviceKey);
        // the restore takes the store back to the backup: the edit undone, a newer profile gone
        office.setUsername("changed");
        office.refreshState(context);
        saved("Extra", "eve");
        ProfileBackup.INSTANCE.restoreBackup(context, backup, null, false);
        assertEquals(Arrays.asList("Office/bob"), listed());
        // The cached office object itself holds "bob" again, so the restore updates profile
        // objects already in memory, not only the stored rows.
        assertEquals("bob", office.getUsername());

        Files.write(file.toPath(), "not a backup at all, just text".getBytes(StandardCharsets.UTF_8));
        // Text that is no backup yields bad_backup_file even though a password is given.
        assertEquals(context.getString(R.string.bad_backup_file), refusal("pw"));
    }

    @Test
    public void preferencesAreStoredEncryptedAndReadBackFromTheirFile() throws Exception {
        EncryptedPreferences prefs = AppUtils.getTilesPreferences(context);
        prefs.putString("label", "secret-label");
        prefs.putInt("count", 3);
        prefs.putBoolean("on", true);
        prefs.putStringList("ids", Arrays.asList("a", "b"));
        prefs.save();
        File file = EncryptedPreferences.PreferencesFactory.getFile(context,
                UUID.nameUUIDFromBytes("tiles".getBytes()).toString());
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals("pref", new String(bytes, 0, 4, StandardCharsets.UTF_8));
        // ISO-8859-1 maps each byte to one character, so this search runs over the raw bytes and
        // shows that the value is not stored as plain text.
        assertFalse(new String(bytes, StandardCharsets.ISO_8859_1).contains("secret-label"));

        prefs.putString("label", "unsaved");
        prefs.remove("count");
        // load() replaces the unsaved in-memory edits with what is on disk: the label edit is
        // dropped and the removed count comes back as 3.
        prefs.load(file);
        assertEquals("secret-label", prefs.getString("label", ""));
        assertEquals(3, prefs.getInt("count", 0));
        assertTrue(prefs.getBoolean("on", false));
        assertEquals(Arrays.asList("a", "b"), prefs.getStringList("ids", new ArrayList<>()));
    }
}
