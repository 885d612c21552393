/*
 * Tests the automation plug-in end to end. Before each test a fake host package is installed. Each
 * editor activity is launched as if that host called it for a result, the spinner choices are
 * made, and the user saves through the menu. The returned bundle is then sent back to the plug-in
 * receiver as a fire or query broadcast. The edit, fire and query helpers each do one round and
 * idle the main looper, so posted work has run before results are read. Conditions are checked
 * against the saved profile, both with and without a RunningSession behind it.
 */
package it.valrevan.tasker;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import it.valrevan.vpnservice.RunningSession;
import unnamed.ApplicationInfoActivity;
import unnamed.ConfigStore;
import unnamed.R;
import unnamed.SstpProfile;
import unnamed.VpnConnection;
import unnamed.VpnProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The automation plug-in driven by the intents a host app (Tasker, Locale) sends: EDIT_SETTING / EDIT_CONDITION
 * started for a result, then FIRE_SETTING and the ordered QUERY_CONDITION broadcast with the saved bundle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningSession.ShadowWaitingServerSocket.class)
public class PluginTest {

    /**
     * Extra keys of the host protocol: the saved bundle, and the short summary the host shows for
     * it.
     */
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Picks the profile (spinner entry 1) and the action, then saves from the menu as the user does. */
    private Intent edit(Class<? extends ApplicationInfoActivity> editor, String action, int choice) {
        ActivityController<? extends ApplicationInfoActivity> controller = Robolectric.buildActivity(editor, new Intent(action));
        // The caller is set before setup, so onCreate already knows the host and can use its label
        // as the title.
        shadowOf(controller.get()).setCallingPackage("net.example.host");
        ApplicationInfoActivity activity = controller.setup().get();
        // The editor carries the host's name.
        assertEquals("Host", activity.getTitle().toString());
        android.widget.Spinner vpn = activity.findViewById(it.valrevan.sstpvpnclient.R.id.spinnerVpn);
        vpn.setSelection(1);
        // Idled after selecting so the profile spinner's selection callback has run before the
        // second spinner is used.
        ShadowLooper.idleMainLooper();
        // The setting editor offers actions and the condition editor offers states; choice is used
        // as an index into whichever one applies.
        android.widget.Spinner second = activity.findViewById(editor == EditSettingActivity.class
                ? it.valrevan.sstpvpnclient.R.id.spinnerAction : it.valrevan.sstpvpnclient.R.id.spinnerState);
        second.setSelection(choice);
        // clickMenuItem returns false when the item is missing or not handled, and that fails the
        // test here.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_save));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent carries BUNDLE and BLURB for the host to store.
        return shadowOf(activity).getResultIntent();
    }

    @Before
    public void installHost() {
        // Installed before each test so the editors can resolve the caller's label, Host, which
        // edit checks as the title.
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = "net.example.host";
        info.nonLocalizedLabel = "Host";
        PackageInfo host = new PackageInfo();
        host.packageName = info.packageName;
        host.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(host);
    }

    private int query(Bundle bundle) {
        // A one-element array lets the anonymous receiver hand back the code; -1 remains if that
        // receiver never ran.
        int[] code = {-1};
        // Addressed to PluginReceiver by class name, so delivery does not depend on matching an
        // intent filter.
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
                .setClassName(app, PluginReceiver.class.getName()).putExtra(BUNDLE, bundle);
        // Ordered delivery: the plug-in's receiver sets the result code, and the receiver given
        // here runs last to read it; the initial code passed is 0.
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                code[0] = getResultCode();
            }
        }, null, 0, null, null);
        ShadowLooper.idleMainLooper();
        return code[0];
    }

    /** Fires the saved setting as the host does; the service intent it started, if any. */
    private Intent fire(Bundle bundle) {
        app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setClassName(app, PluginReceiver.class.getName()).putExtra(BUNDLE, bundle));
        ShadowLooper.idleMainLooper();
        // Null when firing started no service.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void aSavedConnectSettingConnectsTheProfileWhenFired() {
        SstpProfile profile = new SstpProfile();
        profile.setProfileName("Office");
        ConfigStore.Companion.instance().save(profile);

        // Choice 1 of the setting editor is connect, as the action of the fired intent confirms.
        Intent result = edit(EditSettingActivity.class, "com.twofortyfouram.locale.intent.action.EDIT_SETTING", 1);
        assertTrue(result.getStringExtra(BLURB).endsWith("Office"));

        Intent connect = fire(result.getBundleExtra(BUNDLE));
        assertEquals(VpnProfile.ACTION_CONNECT, connect.getAction());
        // P01 is the extra in which the connect intent names the profile by uuid.
        assertEquals(profile.getUuid(), connect.getStringExtra("P01"));
    }

    @Test
    public void conditionsAnswerForTheProfileWhileNothingRuns() {
        SstpProfile profile = new SstpProfile();
        profile.setProfileName("Office");
        ConfigStore.Companion.instance().save(profile);
        String action = "com.twofortyfouram.locale.intent.action.EDIT_CONDITION";

        // 16 satisfied, 17 unsatisfied.
        assertEquals(16, query(edit(EditConditionActivity.class, action, 0).getBundleExtra(BUNDLE)));
        assertEquals(17, query(edit(EditConditionActivity.class, action, 1).getBundleExtra(BUNDLE)));
        assertEquals(17, query(edit(EditConditionActivity.class, action, 2).getBundleExtra(BUNDLE)));

        // Cancelled: no result for the host.
        ApplicationInfoActivity cancelled = Robolectric.buildActivity(EditConditionActivity.class,
                new Intent(action)).setup().get();
        shadowOf(cancelled).clickMenuItem(R.id.menu_cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertNull(shadowOf(cancelled).getResultIntent());
    }

    /** While the profile's session runs, the conditions follow its state; pause, resume, disconnect act on it. */
    @Test
    public void withTheProfileRunningConditionsFollowItAndSettingsActOnIt() {
        SstpProfile profile = new SstpProfile();
        profile.setProfileName("Office");
        ConfigStore.Companion.instance().save(profile);
        String condition = "com.twofortyfouram.locale.intent.action.EDIT_CONDITION";
        // Indices 0 to 2 give off, on and paused for conditions, and disconnect, connect and pause
        // for settings, as the checks below confirm.
        Bundle off = edit(EditConditionActivity.class, condition, 0).getBundleExtra(BUNDLE);
        Bundle on = edit(EditConditionActivity.class, condition, 1).getBundleExtra(BUNDLE);
        Bundle paused = edit(EditConditionActivity.class, condition, 2).getBundleExtra(BUNDLE);
        String setting = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
        Bundle disconnect = edit(EditSettingActivity.class, setting, 0).getBundleExtra(BUNDLE);
        Bundle connect = edit(EditSettingActivity.class, setting, 1).getBundleExtra(BUNDLE);
        Bundle pause = edit(EditSettingActivity.class, setting, 2).getBundleExtra(BUNDLE);

        // Ended in finally so a failed assertion does not leave the service running.
        RunningSession session = new RunningSession(profile);
        try {
            // Started but not yet connected: neither on nor off.
            assertEquals(17, query(on));
            assertEquals(17, query(off));
            session.report(VpnConnection.State.CONNECTED);
            assertEquals(16, query(on));
            assertEquals(17, query(paused));

            // Firing pause only sends ACTION_PAUSE; the condition changes once the engine reports
            // PAUSED.
            assertEquals(VpnProfile.ACTION_PAUSE, fire(pause).getAction());
            session.report(VpnConnection.State.PAUSED);
            assertEquals(16, query(paused));
            assertEquals(17, query(on));
            assertNull("a paused session is not paused again", fire(pause));

            // Connect fired on a paused session sends resume, not a fresh connect.
            assertEquals(VpnProfile.ACTION_RESUME, fire(connect).getAction());
            Intent stop = fire(disconnect);
            assertEquals(VpnProfile.ACTION_DISCONNECT, stop.getAction());
            assertEquals(profile.getUuid(), stop.getStringExtra("P01"));
        } finally {
            session.end();
        }
    }
}
