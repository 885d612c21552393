package it.valrevan.autoconnect;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;

import it.valrevan.ondemand.OnDemandService;
import unnamed.AppUtils;
import unnamed.ConfigStore;
import unnamed.SstpProfile;
import unnamed.VpnProfile;
import unnamed.WifiSsid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boot, app update and network changes, as the system delivers them to the app. */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static SstpProfile save(String name, SstpProfile profile) {
        profile.setProfileName(name);
        ConfigStore.Companion.instance().save(profile);
        return profile;
    }

    private void deliver(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    /** The shadow's WifiInfo quotes the SSID as Android does. */
    private void joinNetwork(int type, String ssid) {
        if (ssid != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID("00:11:22:33:44:" + ssid.length());
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        }
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        deliver(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    private Intent nextStart() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootConnectsTheBootProfile() {
        SstpProfile boot = new SstpProfile();
        boot.setBoolOption80020(true);
        save("Boot", boot);

        deliver(Intent.ACTION_BOOT_COMPLETED);
        Intent connect = nextStart();
        assertEquals(VpnProfile.ACTION_CONNECT, connect.getAction());
        assertEquals(boot.getUuid(), connect.getStringExtra("P01"));
        assertNull(nextStart());
    }

    @Test
    public void updateWithoutBootProfileStartsTheWatchAndOnDemand() {
        SstpProfile mobile = new SstpProfile();
        mobile.setBoolOption80030(true);
        mobile.setBoolOption90010(true);
        save("Mobile", mobile);
        ShadowVpnService.setPrepareResult(null);

        deliver(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(AutoConnectService.class.getName(), nextStart().getComponent().getClassName());
        assertEquals(OnDemandService.class.getName(), nextStart().getComponent().getClassName());
        assertNull(nextStart());
    }

    @Test
    public void theWatchConnectsTheProfileOfTheNetworkWhileEnabled() {
        SstpProfile home = new SstpProfile();
        home.setBoolOption80090(true);
        home.setWifiSsids(Collections.singletonList(new WifiSsid("Home", "")));
        save("Home", home);
        SstpProfile mobile = new SstpProfile();
        mobile.setBoolOption80030(true);
        save("Mobile", mobile);

        AutoConnectService.controller.start(app);
        Intent start = nextStart();
        assertEquals("A01", start.getAction());
        Robolectric.buildService(AutoConnectService.class, start).create().startCommand(0, 1);
        assertTrue(AutoConnectService.controller.isRunning());

        joinNetwork(ConnectivityManager.TYPE_WIFI, "Elsewhere");
        assertNull(nextStart());
        joinNetwork(ConnectivityManager.TYPE_WIFI, "Home");
        Intent connect = nextStart();
        assertEquals(VpnProfile.ACTION_CONNECT, connect.getAction());
        assertEquals(home.getUuid(), connect.getStringExtra("P01"));
        // The same network again: no second connect.
        deliver(ConnectivityManager.CONNECTIVITY_ACTION);
        assertNull(nextStart());

        joinNetwork(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals(mobile.getUuid(), nextStart().getStringExtra("P01"));

        // Toggled off: a network change connects nothing, and the watch stops.
        AppUtils.setAutoConnectEnabled(app, false);
        joinNetwork(ConnectivityManager.TYPE_WIFI, "Home");
        assertNull(nextStart());
        AutoConnectService.controller.stop(app);
        assertFalse(AutoConnectService.controller.isRunning());
    }
}
