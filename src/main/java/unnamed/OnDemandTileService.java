/*
 * Quick Settings tile that shows whether the on-demand service is running and starts or stops it
 * on tap. While listening it registers a local broadcast receiver for three status actions, each
 * of which re-reads the running state into the tile; onStopListening drops the tile and
 * unregisters the receiver. With no profiles configured, a tap opens the status activity instead
 * of toggling. On a secure, locked device the tile is marked unavailable and no receiver is
 * registered.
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

import java.util.List;

import it.valrevan.ondemand.OnDemandService;
import it.valrevan.ondemand.OnDemandStatusActivity;

@TargetApi(Build.VERSION_CODES.N)
public abstract class OnDemandTileService extends TileService {
    
    /**
     * Set only between onStartListening and onStopListening; refreshTile does nothing while it is
     * null, so broadcasts arriving after stop have no effect.
     */
    public Tile tile;
    /**
     * Non-null only after the receiver has been registered; onStopListening uses it to decide
     * whether there is anything to unregister.
     */
    public LocalBroadcastManager broadcastManager;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or a null action falls through without refreshing.
            final String action = intent != null ? intent.getAction() : null;

            if (action != null) switch (action) {
                case "ODS.S01":
                case "ODS.S02":
                case "ODS.S03":
                    refresh(OnDemandTileService.this);
                    break;
            }
        }
    };

    // Static entry point used by the broadcast receiver
    public static final void refresh(OnDemandTileService tileService) {
        tileService.refreshTile();
    }

    /**
     * Maps OnDemandService.Controller.isRunning to the active or inactive state and pushes it with
     * updateTile; the label is left as it is.
     */
    public final void refreshTile() {
        if (tile == null) {
            return;
        }

        if (OnDemandService.Controller.isRunning()) {
            Tile currentTile = tile;
            if (currentTile == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            currentTile.setState(Tile.STATE_ACTIVE);
        } else {
            Tile currentTile = tile;
            if (currentTile == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            currentTile.setState(Tile.STATE_INACTIVE);
        }

        Tile currentTile = tile;
        if (currentTile == null) {
            Intrinsics.throwNpe();
            throw null;
        }

        currentTile.updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        List list = ConfigStore.Companion.getProfiles();
        if (list.isEmpty()) {
            // NEW_TASK is added because the activity is started from a service context, not from
            // an activity.
            Intent startIntent = new Intent(this, OnDemandStatusActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityAndCollapse(startIntent);
        } else {
            // Each click flips the stored flag. It is set false when starting and true when
            // stopping.
            if (AppUtils.isDisableConnectOnDemand(this)) {
                // A start by the user lifts a stop from the notification.
                OnDemandService.Controller.setStopRequested(false);
                AppUtils.setDisableConnectOnDemand(this, false);
                OnDemandService.Controller.startIfNeeded(this);
            } else {
                AppUtils.setDisableConnectOnDemand(this, true);
                OnDemandService.Controller.stopService();
            }

            // Re-reads the running state right after the toggle instead of waiting for a status
            // broadcast.
            refreshTile();
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        tile = getQsTile();

        try {
            Object service = getSystemService("keyguard");
            KeyguardManager keyguardManager = (KeyguardManager) (service instanceof KeyguardManager ? service : null);
            // Only a device that is both secure and currently locked gets the unavailable state;
            // an exception from the keyguard check is swallowed and the normal path runs.
            if (keyguardManager != null && keyguardManager.isDeviceSecure() && keyguardManager.isDeviceLocked()) {
                Tile lockedTile = tile;
                if (lockedTile == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }

                lockedTile.setState(Tile.STATE_UNAVAILABLE);
                Tile updatedTile = tile;
                if (updatedTile == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }

                updatedTile.updateTile();
                // Returning here skips both refreshTile and receiver registration, so
                // broadcastManager stays null for this listening period.
                return;
            }
        } catch (Exception e) {
            // ignore
        }

        refreshTile();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        // These three actions match the ones handled in the receiver's switch.
        filter.addAction("ODS.S01");
        filter.addAction("ODS.S03");
        filter.addAction("ODS.S02");
        LocalBroadcastManager manager = broadcastManager;
        if (manager != null) {
            manager.registerReceiver(receiver, filter);
        } else {
            Intrinsics.throwNpe();
            throw null;
        }
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        tile = null;
        LocalBroadcastManager manager = broadcastManager;
        if (manager != null) {
            if (manager != null) {
                manager.unregisterReceiver(receiver);
            } else {
                Intrinsics.throwNpe();
                throw null;
            }

            broadcastManager = null;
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
