/*
 * Creates pinned launcher shortcuts through ShortcutActivity's CREATE_SHORTCUT dialog, then
 * relaunches ShortcutActivity with each shortcut's intent and checks what it starts. A connect
 * shortcut sends a connect or disconnect service intent depending on whether the profile's session
 * is connected. An open shortcut starts a MainActivity that shows the profile's card. A
 * package-replaced broadcast to ConnectivityReceiver must relabel pinned shortcuts from the stored
 * profile names.
 */
package it.valrevan.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import it.valrevan.autoconnect.ConnectivityReceiver;
import it.valrevan.vpnservice.RunningSession;
import unnamed.ConfigStore;
import unnamed.ProfileFragment;
import unnamed.R;
import unnamed.SstpProfile;
import unnamed.VpnConnection;
import unnamed.VpnProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launcher shortcuts: made through CREATE_SHORTCUT, then started by the launcher from the pinned shortcut. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningSession.ShadowWaitingServerSocket.class)
public class ShortcutTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The launcher's "add shortcut": picks the profile and the action (0 connect, 1 open) and confirms. */
    private Intent createShortcut(int action) {
        // The dialog fragment tagged CDF holds both pickers; position 1 is selected in the profile
        // spinner and the given position in the action spinner.
        ShortcutActivity activity = Robolectric.buildActivity(ShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        ShadowLooper.idleMainLooper();
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CDF")).getView();
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.action_spinner)).setSelection(action);
        dialog.findViewById(R.id.positive_button).performClick();
        ShadowLooper.idleMainLooper();
        // After confirming, the activity must report RESULT_OK and finish.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // The last pinned shortcut is taken as the one just made.
        return pinned.get(pinned.size() - 1).getIntent();
    }

    private Activity launch(Intent shortcut) {
        // The shortcut must name ShortcutActivity by class, so relaunching it here goes through
        // the activity the launcher would start.
        assertEquals("it.valrevan.sstpvpnclient.ShortcutActivity", shortcut.getComponent().getClassName());
        return Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup().get();
    }

    @Test
    public void connectShortcutTogglesTheProfile() {
        SstpProfile profile = new SstpProfile();
        profile.setProfileName("Office");
        ConfigStore.Companion.instance().save(profile);
        Intent shortcut = createShortcut(0);

        // With no session running, the connect shortcut finishes at once after starting the
        // connect service with the profile's uuid in extra P01.
        assertTrue(launch(shortcut).isFinishing());
        Intent connect = shadowOf(app).getNextStartedService();
        assertEquals(VpnProfile.ACTION_CONNECT, connect.getAction());
        assertEquals(profile.getUuid(), connect.getStringExtra("P01"));

        RunningSession session = new RunningSession(profile);
        // Once the session reports CONNECTED, the same shortcut must ask for a disconnect instead.
        session.report(VpnConnection.State.CONNECTED);
        launch(shortcut);
        assertEquals(VpnProfile.ACTION_DISCONNECT, shadowOf(app).getNextStartedService().getAction());
        session.end();
    }

    /** After an update the app refreshes the pinned shortcuts from the stored profiles. */
    @Test
    public void anAppUpdateRefreshesTheShortcutOfARenamedProfile() {
        SstpProfile profile = new SstpProfile();
        profile.setProfileName("Office");
        ConfigStore.Companion.instance().save(profile);
        createShortcut(0);
        profile.setProfileName("Home");
        ConfigStore.Companion.instance().save(profile);

        // The receiver is called directly with the update broadcast; the new label can only come
        // from the renamed stored profile, since the shortcut was made under the old name.
        new ConnectivityReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals("Home", pinned.get(0).getShortLabel().toString());
    }

    @Test
    public void openShortcutOpensTheProfile() {
        SstpProfile profile = new SstpProfile();
        profile.setProfileName("Office");
        ConfigStore.Companion.instance().save(profile);
        Activity shortcutActivity = launch(createShortcut(1));

        Intent open = shadowOf(shortcutActivity).getNextStartedActivity();
        // An open shortcut starts an activity and no service.
        assertNull(shadowOf(app).getNextStartedService());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // The card in the fragment tagged PF must hold the same profile, compared by uuid.
        ProfileFragment card = (ProfileFragment) main.getSupportFragmentManager().findFragmentByTag("PF");
        assertEquals(profile.getUuid(), card.profile.getUuid());
    }
}
