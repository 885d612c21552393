/*
 * Quick Settings tile that turns the auto-connect service on and off, and shows whether its
 * controller is running. While the tile is listening, onStartListening caches the tile, paints it
 * once and registers statusReceiver for two local broadcasts, and each broadcast repaints the tile
 * through updateTile. onStopListening clears the cached tile and unregisters the receiver, so
 * updateTile does nothing between listening periods. A tap flips the saved enabled flag and starts
 * or stops the controller, or opens the status activity when there are no profiles. On a secure,
 * locked device the tile is shown as unavailable and no receiver is registered.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kotlin.jvm.internal.Intrinsics;

import it.valrevan.autoconnect.AutoConnectService;
import it.valrevan.autoconnect.AutoConnectStatusActivity;

@TargetApi(Build.VERSION_CODES.N)
public abstract class AutoConnectTileService extends TileService {
    /**
     * Set only between onStartListening and onStopListening and null otherwise, which turns
     * updateTile into a no-op.
     */
    public Tile tile;
    public LocalBroadcastManager localBroadcast;
    /**
     * Repaints the tile on either status action; a null intent, a missing action or any other
     * action is ignored.
     */
    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            if (action == null) {
                return;
            }
            switch (action) {
                case "ACS.S01":
                case "ACS.S02":
                    updateTile();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Maps the controller state to a tile state and pushes it with tile.updateTile(): running
     * gives 2 (Tile.STATE_ACTIVE) and stopped gives 1 (Tile.STATE_INACTIVE).
     */
    public final void updateTile() {
        if (this.tile == null) {
            return;
        }
        if (AutoConnectService.controller.isRunning()) {
            Tile tile = this.tile;
            if (tile != null) {
                tile.setState(2);
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        } else {
            Tile tile2 = this.tile;
            if (tile2 != null) {
                tile2.setState(1);
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        Tile tile3 = this.tile;
        if (tile3 != null) {
            tile3.updateTile();
        } else {
            Intrinsics.throwNpe();
            throw null;
        }
    }

    @Override
    public void onClick() {
        super.onClick();
        // With no auto-connect profiles, a tap opens the status activity instead of toggling. The saved flag is
        // written before the service is started or stopped.
        if (!ConfigStore.Companion.getAllProfiles().isEmpty()) {
            if (AppUtils.isAutoConnectEnabled(this)) {
                AppUtils.setAutoConnectEnabled(this, false);
                AutoConnectService.controller.stop(this);
            } else {
                AppUtils.setAutoConnectEnabled(this, true);
                AutoConnectService.controller.start();
            }
            // Repaints straight from the controller state instead of waiting for a status
            // broadcast.
            updateTile();
            return;
        }
        Intent intent = new Intent(this, (Class<?>) AutoConnectStatusActivity.class);
        // The new-task flag is needed because the activity is started from a service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityAndCollapse(intent);
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // getQsTile is fetched again on each listening period, because the cached reference is
        // dropped in onStopListening.
        this.tile = getQsTile();
        try {
            // If the lookup throws or returns something other than a KeyguardManager,
            // keyguardManager is null and the lock check is skipped.
            Object systemService = getSystemService("keyguard");
            if (!(systemService instanceof KeyguardManager)) {
                systemService = null;
            }
            KeyguardManager keyguardManager = (KeyguardManager) systemService;
            // On a locked secure device the tile is marked unavailable and the method returns
            // early, so localBroadcast stays null for this listening period.
            if (keyguardManager != null && keyguardManager.isDeviceSecure() && keyguardManager.isDeviceLocked()) {
                Tile tile = this.tile;
                if (tile != null) {
                    tile.setState(Tile.STATE_UNAVAILABLE);
                    Tile tile2 = this.tile;
                    if (tile2 != null) {
                        tile2.updateTile();
                        return;
                    } else {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                }
                Intrinsics.throwNpe();
                throw null;
            }
        } catch (Exception e) {
            // Keyguard state unavailable: show the normal tile state instead.
        }
        updateTile();
        // The receiver is registered only after the first paint, and it is removed again in
        // onStopListening.
        this.localBroadcast = LocalBroadcastManager.getInstance((Context) this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACS.S01");
        intentFilter.addAction("ACS.S02");
        LocalBroadcastManager localBroadcastManager = this.localBroadcast;
        if (localBroadcastManager != null) {
            localBroadcastManager.registerReceiver(this.statusReceiver, intentFilter);
        } else {
            Intrinsics.throwNpe();
            throw null;
        }
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        this.tile = null;
        // localBroadcast is null when onStartListening returned early for a locked device, so in
        // that case there is nothing to unregister.
        if (this.localBroadcast != null) {
            LocalBroadcastManager localBroadcastManager = this.localBroadcast;
            if (localBroadcastManager != null) {
                localBroadcastManager.unregisterReceiver(this.statusReceiver);
                this.localBroadcast = null;
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
    }
}
