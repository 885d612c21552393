/*
 * Runs PromotionsActivity under Robolectric in two setups and drives it by clicking buttons looked
 * up by numeric id. With no companion package installed, button 2131296566 tries to open a market:
 * page, showing an error dialog when nothing resolves it, while button 2131296517 is disabled.
 * With the companion package installed, button 2131296517 sends a promotions intent carrying a
 * freshly written encrypted backup of the stored profiles. The backup's password travels in the
 * same intent.
 */
package it.valrevan.main;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.ConfigStore;
import unnamed.ProfileBackup;
import unnamed.VpnProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The promotions screen, with and without the companion app. */
@RunWith(RobolectricTestRunner.class)
public class PromotionsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start and resume, so the enabled state of the
     * buttons can be checked right away.
     */
    private static PromotionsActivity open() {
        return Robolectric.buildActivity(PromotionsActivity.class).setup().get();
    }

    private static Button button(Activity activity, int id) {
        return (Button) activity.findViewById(id);
    }

    @Test
    public void getOpensTheStorePageOrShowsTheError() {
        // With checkActivities on, startActivity throws when no activity resolves the intent,
        // which is how the first click reaches the error dialog.
        shadowOf(app).checkActivities(true);
        PromotionsActivity screen = open();
        assertFalse(button(screen, 2131296517).isEnabled());
        button(screen, 2131296566).performClick();
        ShadowLooper.idleMainLooper();
        // No app opens market: URIs: the code's error dialog.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // An activity with a VIEW filter for the market scheme and the DEFAULT category makes the
        // second click resolve, so it is recorded as a started activity instead of failing.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
        button(screen, 2131296566).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.vpnpro"), started.getData());
    }

    @Test
    public void giftWritesABackupThatRestoresWithTheGivenPassword() throws Exception {
        VpnProfile profile = ConfigStore.Companion.createProfile("sstp");
        profile.setProfileName("Home");
        profile.refreshState(app);
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.example.vpnpro";
        // Installing a package under the companion name reverses which button is enabled: the
        // store button is now off.
        shadowOf(app.getPackageManager()).installPackage(companion);

        PromotionsActivity screen = open();
        assertFalse(button(screen, 2131296566).isEnabled());
        button(screen, 2131296517).performClick();
        // The intent is read from the for-result queue, which requires it to have been sent with
        // startActivityForResult.
        Intent sent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.example.vpnpro.promotions", sent.getAction());
        assertEquals("com.example.vpnpro", sent.getPackage());
        assertEquals("sub.premium.promo1y", sent.getStringExtra("sku"));
        String password = sent.getStringExtra("backup_pwd");
        assertNotNull("the backup was not written", password);
        // Masking with the flag checks that it is set, whatever other flag bits the intent
        // carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        assertTrue(ProfileBackup.INSTANCE.isBackupEncrypted(app, sent.getData()));
        // Deleting the only profile empties the store, so the count and first record checked later
        // can only come from the restore.
        profile.delete2(app);
        assertEquals(0, ConfigStore.Companion.getCount());
        // A password with one extra character must make restoreBackup throw; any Exception type is
        // accepted.
        try {
            ProfileBackup.INSTANCE.restoreBackup(app, sent.getData(), password + "x", false);
            fail("a wrong password must be refused");
        } catch (Exception expected) {
        }
        ProfileBackup.INSTANCE.restoreBackup(app, sent.getData(), password, false);
        assertEquals("Home", ConfigStore.Companion.getRecords().get(0).getVpnProfileWithDetails().getProfileName());
    }
}
