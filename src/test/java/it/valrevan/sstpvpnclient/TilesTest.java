/*
 * Drives the quick-settings tile services the way System UI does: each is built and created by
 * Robolectric, told it is listening, then tapped. Each test then reads the Tile state, the dialogs
 * shown and the services or activities the app started. Profiles are saved to the shared
 * ConfigStore before the tile reads them. Started service intents are taken off the application's
 * queue one at a time, so each check sees the start that follows the previous one. The VPN tile
 * test uses RunningSession to stand in for the running client service.
 */
package it.valrevan.sstpvpnclient;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import it.valrevan.autoconnect.AutoConnectService;
import it.valrevan.autoconnect.AutoConnectStatusActivity;
import it.valrevan.ondemand.OnDemandService;
import unnamed.AppUtils;
import unnamed.ConfigStore;
import unnamed.SstpProfile;
import it.valrevan.vpnservice.RunningSession;
import unnamed.VpnConnection;
import unnamed.VpnProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The quick-settings tiles as the system runs them: bound, listening, tapped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningSession.ShadowWaitingServerSocket.class)
public class TilesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * In the first test this is the only saved profile, which is why the picker lists one entry.
     */
    private SstpProfile saveProfile(String name) {
        SstpProfile profile = new SstpProfile();
        profile.setProfileName(name);
        ConfigStore.Companion.instance().save(profile);
        return profile;
    }

    /** The binding System UI hands a tile (its IQSService); dialogs of the tile report to it. */
    private static void bindToQuickSettings(TileService service) throws ClassNotFoundException {
        Class<?> qs = Class.forName("android.service.quicksettings.IQSService");
        // Every call on the proxy returns null; a method with a primitive return type would throw
        // on that null, so only calls returning void or an object are served.
        Object host = Proxy.newProxyInstance(qs.getClassLoader(), new Class<?>[] {qs}, (proxy, method, args) -> null);
        // Set by reflection because the field is hidden; it has to be in place before onClick
        // shows the picker.
        ReflectionHelpers.setField(service, "mService", host);
    }

    private Intent nextStart() {
        // Returns and removes the oldest started service intent, or null when none is queued.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void vpnTileAsksForAProfileThenConnectsAndDisconnectsIt() throws Exception {
        saveProfile("Office");
        Vpn2TileService service = Robolectric.buildService(Vpn2TileService.class).create().get();
        bindToQuickSettings(service);
        service.onStartListening();
        Tile tile = service.getQsTile();

        // With no profile chosen, the first tap shows a picker and starts nothing; the looper is
        // idled so the posted dialog exists before it is read.
        service.onClick();
        ShadowLooper.idleMainLooper();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        assertNull(nextStart());
        ListView list = picker.findViewById(unnamed.R.id.select_dialog_listview);
        assertEquals(1, list.getAdapter().getCount());
        // Choosing entry 0 closes the dialog and stores the profile for this tile; the label takes
        // its name, while the state stays inactive because nothing runs.
        shadowOf(list).performItemClick(0);
        assertFalse(picker.isShowing());
        assertEquals("Office", tile.getLabel());
        assertEquals(Tile.STATE_INACTIVE, tile.getState());

        // With a profile chosen and no session, a tap sends the connect intent to the VPN client
        // service, named by class.
        service.onClick();
        Intent connect = nextStart();
        assertEquals(VpnProfile.ACTION_CONNECT, connect.getAction());
        assertEquals("it.valrevan.vpnservice.VpnClientService", connect.getComponent().getClassName());

        // The service reports the session up: the tile turns active, and the next tap disconnects.
        RunningSession session = new RunningSession(ConfigStore.findProfile(service.currentConnection().getUuid(), true));
        session.report(VpnConnection.State.CONNECTED);
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        service.onClick();
        assertEquals(VpnProfile.ACTION_DISCONNECT, nextStart().getAction());
        // Destroys the service so its state does not reach the checks below.
        session.end();

        // Another tile keeps its own choice: it still asks.
        Vpn1TileService other = Robolectric.buildService(Vpn1TileService.class).create().get();
        assertNull(other.currentConnection());

        // Removing the tile forgets the profile.
        service.onTileRemoved();
        assertNull(service.currentConnection());
    }

    @Test
    public void autoConnectTileTogglesTheFlagAndTheWatch() {
        AutoConnectTileService service = Robolectric.buildService(AutoConnectTileService.class).create().get();
        service.onStartListening();
        // No profile: the tap opens the status screen.
        service.onClick();
        assertEquals(AutoConnectStatusActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A profile that connects on mobile networks takes part in auto-connect.
        SstpProfile profile = new SstpProfile();
        profile.setProfileName("Office");
        profile.setBoolOption80030(true);
        ConfigStore.Companion.instance().save(profile);
        // Cleared first, so the tap below toggles from a known state.
        AppUtils.setAutoConnectEnabled(app, false);
        service.onClick();
        assertTrue(AppUtils.isAutoConnectEnabled(app));
        Intent start = nextStart();
        assertEquals(AutoConnectService.class.getName(), start.getComponent().getClassName());
        assertEquals("A01", start.getAction());
        // The service is started with the very intent the tile sent; startCommand(0, 1) passes
        // flags 0 and start id 1, as a first start after create.
        Robolectric.buildService(AutoConnectService.class, start).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(AutoConnectService.controller.isRunning());
        assertEquals(Tile.STATE_ACTIVE, service.getQsTile().getState());

        // The second tap turns auto-connect off: the stored disable flag is set and the controller
        // stops.
        service.onClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppUtils.isDisableAutoConnect(app));
        assertFalse(AutoConnectService.controller.isRunning());
        assertEquals(Tile.STATE_INACTIVE, service.getQsTile().getState());
    }

    @Test
    public void onDemandTileStartsAndStopsTheService() {
        SstpProfile profile = new SstpProfile();
        profile.setProfileName("Office");
        profile.setBoolOption90010(true);
        ConfigStore.Companion.instance().save(profile);
        OnDemandTileService service = Robolectric.buildService(OnDemandTileService.class).create().get();
        service.onStartListening();
        // Disabled first, so the first tap is the one that turns it on.
        AppUtils.setDisableConnectOnDemand(app, true);
        // A null prepare result means VPN consent is already granted, so the tap needs no consent
        // activity.
        ShadowVpnService.setPrepareResult(null);

        service.onClick();
        assertFalse(AppUtils.isDisableConnectOnDemand(app));
        Intent start = nextStart();
        assertEquals(OnDemandService.class.getName(), start.getComponent().getClassName());
        assertEquals("A01", start.getAction());

        // Turning off only flips the flag; no stop intent is started, so the queue stays empty.
        service.onClick();
        assertTrue(AppUtils.isDisableConnectOnDemand(app));
        assertNull(nextStart());
    }
}
