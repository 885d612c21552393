/*
 * Starts VPN profiles automatically in response to system broadcasts. Boot and package-replace
 * broadcasts refresh shortcuts and widgets. They then either connect the first selected profile or
 * start the auto-connect and on-demand services. Connectivity-change broadcasts pass the active
 * network to handleNetworkChange. That method uses pendingConnect, lastType and lastNetwork to
 * remember the network it already handled, so repeated broadcasts for that network do not
 * reconnect. A disconnect schedules disconnectTask to clear this memory after a delay, and a
 * reconnect before the delay ends cancels it, so a brief drop triggers no new connection.
 */
package it.valrevan.autoconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import it.valrevan.main.ShortcutActivity;
import it.valrevan.ondemand.OnDemandService;
import it.valrevan.vpnservice.VpnClientService;

import unnamed.AppUtils;
import unnamed.ConfigStore;
import unnamed.SstpApp;
import unnamed.VpnProfile;
import unnamed.WifiSsid;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * Set once a connected network has been recorded; together with lastType, and lastNetwork for
     * Wi-Fi, it suppresses duplicate connect attempts, and only the delayed reset sets it back to
     * false.
     */
    public boolean pendingConnect;
    /**
     * -1 means no network recorded, the same value handleNetworkChange uses for a null
     * NetworkInfo.
     */
    public int lastType = -1;
    public WifiSsid lastNetwork = new WifiSsid("", "");
    /**
     * Non-null while a reset is scheduled, and also after it has run, because only a later
     * connected event clears it.
     */
    public Runnable disconnectTask;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if ((intent != null) && Intrinsics.areEqual("android.intent.action.BOOT_COMPLETED", intent.getAction())
                || (intent != null) && Intrinsics.areEqual("android.intent.action.MY_PACKAGE_REPLACED", intent.getAction())) {
            try {
                ShortcutActivity.Companion.getHelper().resetDynamicShortcuts(context);
                ShortcutActivity.Companion.getHelper().refreshPinnedShortcuts(context);
                SstpApp.Companion.updateWidgets(SstpApp.companion, context, null, null, null, 14);
                // Boot-time auto connect is attempted only when the VPN client service is not
                // already running; any exception in this block is swallowed.
                if (!VpnClientService.isRunning()) {
                    final VpnProfile profile = CollectionsKt.firstOrNull(ConfigStore.Companion.getSelectedProfiles());
                    // The first selected profile connects directly unless its getBoolOption80010
                    // is TRUE or auto connect is disabled; in those cases, or with no profile, the
                    // auto-connect and on-demand services are started instead.
                    if ((profile != null) && !Intrinsics.areEqual(profile.getBoolOption80010(), Boolean.TRUE) && !AppUtils.isDisableAutoConnect(context)) {
                        profile.connect(context, "Connecting request by auto connect (boot-up)");
                    } else {
                        AutoConnectService.controller.start(context);
                        OnDemandService.Controller.startIfNeeded(context);
                    }
                }
            } catch (Exception e) {
            }
        } else if ((intent != null) && Intrinsics.areEqual("android.net.conn.CONNECTIVITY_CHANGE", intent.getAction())) {
            // A missing or unexpected service yields a null NetworkInfo, which handleNetworkChange
            // treats as a disconnect.
            Object cm = context.getSystemService("connectivity");
            if (!(cm instanceof ConnectivityManager)) {
                cm = null;
            }
            final ConnectivityManager connectivityManager = ((ConnectivityManager) cm);
            handleNetworkChange(context, connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null);
        }
    }

    public final void handleNetworkChange(final Context context, NetworkInfo networkInfo) {
        try {
            final int type;
            final boolean connected;
            // A null NetworkInfo becomes type -1 and not connected, so losing the active network
            // follows the disconnect path.
            if (networkInfo != null) {
                type = networkInfo.getType();
                connected = networkInfo.isConnected();
            } else {
                type = -1;
                connected = false;
            }
            // Connected networks of type 17 return at once, leaving the remembered state and any
            // pending reset untouched.
            if (connected && (type == 17)) {
                return;
            }
            // Example: Wi-Fi drops and the same SSID/BSSID returns within the delay. The reset is
            // cancelled here, and pendingConnect is still true with equal lastType and
            // lastNetwork. The duplicate check below therefore returns without connecting.
            if (connected && (disconnectTask != null)) {
                final SstpApp.Companion companion = SstpApp.companion;
                final Runnable task = this.disconnectTask;
                if (task == null) {
                    Intrinsics.throwNpe();
                }
                companion.removeCallback(task);
                this.disconnectTask = null;
            }
            if (connected && (type == ConnectivityManager.TYPE_WIFI)) {
                final Object wm = context.getApplicationContext().getSystemService("wifi");
                final WifiManager wifiManager = ((WifiManager) (!(wm instanceof WifiManager) ? null : wm));
                if (wifiManager == null) {
                    return;
                }
                final WifiSsid newNetwork = new WifiSsid(wifiManager.getConnectionInfo().getSSID(), wifiManager.getConnectionInfo().getBSSID());
                // Wi-Fi duplicates need both the same type and an equal SSID/BSSID pair, so moving
                // to another access point counts as a new network.
                if (pendingConnect && (lastType == type) && Intrinsics.areEqual(lastNetwork, newNetwork)) {
                    return;
                }
                // State is recorded before the disabled and empty-SSID checks. Those networks are
                // still remembered, and later events for the same network are skipped even if auto
                // connect is re-enabled meanwhile.
                pendingConnect = true;
                this.lastType = ConnectivityManager.TYPE_WIFI;
                this.lastNetwork = newNetwork;
                if (AppUtils.isDisableAutoConnect(context)) {
                    return;
                }
                if (!(!this.lastNetwork.getSsid().isEmpty())) {
                    return;
                }
                // The Wi-Fi profile is chosen per network by findProfileFor; with no match nothing
                // connects.
                final VpnProfile profile = ConfigStore.Companion.findProfileFor(this.lastNetwork);
                if (profile == null) {
                    return;
                }
                profile.connect(context, "Connecting request by auto connect (WiFi - " + this.lastNetwork.getSsid() + ")");
                return;
            }
            if (connected && (type == ConnectivityManager.TYPE_MOBILE)) {
                // Mobile and WiMAX duplicates are matched on type alone, and lastNetwork is
                // cleared because there is no SSID to compare.
                if ((pendingConnect) && (lastType == type)) {
                    return;
                }
                pendingConnect = true;
                this.lastType = ConnectivityManager.TYPE_MOBILE;
                this.lastNetwork = new WifiSsid("", "");
                if (AppUtils.isDisableAutoConnect(context)) {
                    return;
                }
                // Mobile uses the first active profile.
                final VpnProfile profile2 = CollectionsKt.firstOrNull(ConfigStore.Companion.getActiveProfiles());
                if (profile2 == null) {
                    return;
                }
                profile2.connect(context, "Connecting request by auto connect (Mobile)");
                return;
            }
            if (connected && (type == ConnectivityManager.TYPE_WIMAX)) {
                if ((pendingConnect) && (lastType == type)) {
                    return;
                }
                pendingConnect = true;
                this.lastType = ConnectivityManager.TYPE_WIMAX;
                this.lastNetwork = new WifiSsid("", "");
                if (AppUtils.isDisableAutoConnect(context)) {
                    return;
                }
                // WiMAX uses the first favorite profile instead.
                final VpnProfile profile3 = CollectionsKt.firstOrNull(ConfigStore.Companion.getFavoriteProfiles());
                if (profile3 == null) {
                    return;
                }
                profile3.connect(context, "Connecting request by auto connect (WiMAX)");
                return;
            }
            // Any other connected type is only recorded and never triggers a connection.
            if (connected) {
                if ((pendingConnect) && (lastType == type)) {
                    return;
                }
                pendingConnect = true;
                this.lastType = type;
                this.lastNetwork = new WifiSsid("", "");
            } else {
                // Only one reset is scheduled per loss, so repeated disconnect broadcasts do not
                // push the deadline back. Once the reset has run the field stays set, so further
                // disconnects schedule nothing until a connection clears it.
                if (disconnectTask != null) {
                    return;
                }
                // forget the last network unless a connection comes back within 10 seconds
                disconnectTask = new Runnable() {
                    @Override
                    public final void run() {
                        pendingConnect = false;
                        lastType = -1;
                        lastNetwork = new WifiSsid("", "");
                    }
                };
                final SstpApp.Companion companion = SstpApp.companion;
                final Runnable task = this.disconnectTask;
                if (task != null) {
                    companion.postDelayed(10000L, task);
                    return;
                }
                Intrinsics.throwNpe();
            }
        } catch (Exception e) {
        }
    }
}
