/*
 * Quick Settings tile bound to one stored VPN profile, whose uuid is saved in the tile preferences
 * under the concrete subclass's simple name, so each subclass keeps its own choice. A tap with no
 * stored profile opens a dialog listing all configured connections through ConnectionAdapter, with
 * ConnectionPickListener handling the pick; otherwise the tap connects or disconnects that
 * profile. While listening, a lazily created ConfigChangeReceiver is registered with this tile as
 * its listener, and onProfileSelectedWithType redraws the tile. Removing the tile forgets the
 * stored profile.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

@TargetApi(Build.VERSION_CODES.N)
@SuppressLint("Registered")
public abstract class VpnQuickSettingsTile extends TileService
        implements ConfigChangeReceiver.ConfigChangeListener {

    /**
     * Holds the Kotlin property reference for the lazily built receiver; onStartListening and
     * onStopListening read its single entry, but the receiver itself comes from receiverLazy.
     */
    public static final KProperty[] PROPERTIES;

    public Tile tile;

    /**
     * Builds the ConfigChangeReceiver on the first getValue and returns that same instance
     * afterwards, so register and unregister act on one object.
     */
    public final Lazy receiverLazy;

    static {
        KProperty[] properties = new KProperty[1];
        PropertyReference1Impl property = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(VpnQuickSettingsTile.class), "mBroadcastReceiver",
                "getMBroadcastReceiver()Lit/valrevan/vpnservice/VpnClientServiceBroadcastReceiver;");
        Reflection.property1(property);
        properties[0] = property;
        PROPERTIES = properties;
    }

    public VpnQuickSettingsTile() {
        final class ReceiverInitializer extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                return new ConfigChangeReceiver(VpnQuickSettingsTile.this, VpnQuickSettingsTile.this);
            }

            public ReceiverInitializer() {
                super(0);
            }
        }
        receiverLazy = LazyKt.lazy(new ReceiverInitializer());
    }

    @Override
    public void onClick() {
        super.onClick();
        VpnProfile current = currentConnection();

        if (current == null) {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            final View view = LayoutInflater.from(this).inflate(R.layout.app_chooser, null);

            View toolbar = view.findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
            }

            ListView listView = (ListView) view.findViewById(R.id.select_dialog_listview);
            // A null banned list keeps every configured connection in the dialog.
            listView.setAdapter(new ConnectionAdapter(this, null));
            dialogBuilder.setView(view);
            dialogBuilder.setTitle(getString(R.string.configured_vpns));
            dialogBuilder.setNegativeButton(R.string.cancel_dialog, NoOpClickListener.INSTANCE);
            final AlertDialog dialog = dialogBuilder.create();
            // The item listener is attached after create because it needs the built dialog
            // instance.
            listView.setOnItemClickListener(new ConnectionPickListener(this, dialog));
            showDialog(dialog);
        } else {
            // The tracked connection state decides the direction of the toggle: a connected
            // profile is disconnected, any other state starts a connect.
            if (current.getStateTracker().isConnected()) {
                current.disconnect(this, "Disconnecting request by user (Quick setting tile)");
            } else {
                current.connect(this, "Connecting request by user (Quick setting tile)");
            }
        }

        // Runs after both branches, so the label and state are redrawn even when only the picker
        // dialog was shown.
        refreshTile();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        tile = getQsTile();

        try {
            Object service = getSystemService("keyguard");
            KeyguardManager keyguardManager = (KeyguardManager) (service instanceof KeyguardManager ? service : null);
            // On a secure, locked device the tile is shown unavailable and the method returns
            // before the receiver is registered or the tile refreshed; a failing keyguard lookup
            // falls through to the normal path.
            if (keyguardManager != null && keyguardManager.isDeviceSecure() && keyguardManager.isDeviceLocked()) {
                if (tile != null) {
                    tile.setState(Tile.STATE_UNAVAILABLE);
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }

                if (tile != null) {
                    tile.updateTile();
                    return;
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            }
        } catch (Exception e) {
            // ignore
        }

        Lazy lazy = receiverLazy;
        KProperty property = PROPERTIES[0];
        ((ConfigChangeReceiver) lazy.getValue()).register(false);
        refreshTile();
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        Lazy lazy = receiverLazy;
        KProperty property = PROPERTIES[0];
        ((ConfigChangeReceiver) lazy.getValue()).unregister();
        tile = null;
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        // Clearing the stored uuid means a re-added tile starts with no profile, and its first tap
        // opens the picker.
        saveSelectedConnection(null);
    }

    // Static entry point used by the connection picker
    public static final void storeSelectedConnection(VpnQuickSettingsTile tileService, VpnProfile profile) {
        tileService.saveSelectedConnection(profile);
    }

    /**
     * Looks up the uuid stored under the class's simple name, using an empty string when none is
     * saved, and resolves it through ConfigStore.findProfile; a null result makes onClick show the
     * picker.
     */
    public final VpnProfile currentConnection() {
        String profile = AppUtils.getTilesPreferences(this)
                .getString(getClass().getSimpleName(), "");
        return ConfigStore.findProfile(profile, true);
    }

    public final void saveSelectedConnection(VpnProfile profile) {
        EncryptedPreferences prefs = AppUtils.getTilesPreferences(this);
        // A null profile removes the key instead of storing an empty value; save writes either
        // change.
        if (profile != null) {
            prefs.putString(getClass().getSimpleName(), profile.getUuid());
        } else {
            prefs.remove(getClass().getSimpleName());
        }

        prefs.save();
    }

    public final void refreshTile() {
        if (tile == null) {
            return;
        }

        VpnProfile currentProfile = currentConnection();
        // Without a profile only the state becomes inactive; the label keeps whatever it showed
        // before.
        if (currentProfile == null) {
            tile.setState(Tile.STATE_INACTIVE);
        } else {
            Tile currentTile = tile;
            if (currentTile == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            // Shows the profile name as the label and marks the tile active only when the state
            // tracker reports connected.
            currentTile.setLabel(currentProfile.getProfileName());
            if (currentProfile.getStateTracker().isConnected()) {
                tile.setState(Tile.STATE_ACTIVE);
            } else {
                tile.setState(Tile.STATE_INACTIVE);
            }
        }

        if (tile != null) {
            tile.updateTile();
        } else {
            Intrinsics.throwNpe();
            throw null;
        }
    }

    @Override
    public void onProfileSelected(VpnProfile profile) {
    }

    @Override
    public void onProfileSelectedWithType(VpnProfile profile, VpnConnection.State state) {
        refreshTile();
    }

    @Override
    public void onServiceUpdate() {
    }

    /**
     * Lists configured connection records for the picker, minus those whose uuid appears in the
     * banned list.
     */
    public static final class ConnectionAdapter extends BaseAdapter {

        public Context context;
        /**
         * A separate copy of ConfigStore's records, so removing banned entries changes only this
         * list.
         */
        public List<VpnProfileDbItem> connections;

        @Override
        public int getCount() {
            return connections.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the profile with details rather than the record, so a click listener using
            // getItemAtPosition receives a profile.
            return connections.get(position).getVpnProfileWithDetails();
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they are not stable across changes to the list.
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled row reuses the ViewHolder stored as its tag instead of looking up the
            // three text views again.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.app_list_item, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
                holder.detailView = (TextView) convertView.findViewById(R.id.detail);
                convertView.setTag(holder);
            } else {
                Object tag = convertView.getTag();
                holder = (ViewHolder) (tag instanceof ViewHolder ? tag : null);
                if (holder == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
            }

            VpnProfileDbItem connection = connections.get(position);
            holder.titleView.setText(connection.name);
            holder.subtitleView.setText(connection.primaryText);
            holder.detailView.setText(connection.secondaryText);
            return convertView;
        }

        public ConnectionAdapter(Context context, List<String> bannedConnections) {
            this.context = context;
            connections = new ArrayList<>(ConfigStore.Companion.getRecords());

            if (bannedConnections != null) {
                for (Iterator<VpnProfileDbItem> iterator = connections.iterator(); iterator.hasNext(); ) {
                    VpnProfileDbItem record = iterator.next();
                    // Matches by uuid; for example with banned ["a"], the record whose uuid is "a"
                    // is dropped and all others stay.
                    boolean isBanned = bannedConnections.contains(record.uuid);
                    if (isBanned) {
                        iterator.remove();
                    }
                }
            }
        }

        public static final class ViewHolder {
            public TextView titleView;
            public TextView subtitleView;
            public TextView detailView;
        }
    }
}
