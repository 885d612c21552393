/*
 * Listens on the app-local broadcast bus for two profile actions and one service action, and turns
 * each into a call on a ConfigChangeListener. register builds the intent filter and unregister
 * removes it. The registered flag makes repeated calls to either one do nothing. For the profile
 * actions, onReceive reads the profile UUID extra, looks the profile up in ConfigStore and passes
 * it on; one of these actions also carries a connection state.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class ConfigChangeReceiver extends BroadcastReceiver {
    public final ConfigChangeListener listener;
    public final LocalBroadcastManager manager;
    /**
     * True from register until unregister. It stops the receiver from being registered twice or
     * unregistered while not registered.
     */
    public boolean registered;

    public ConfigChangeReceiver(Context context, ConfigChangeListener listener) {
        this.listener = listener;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        this.manager = broadcastManager;
    }

    public final void unregister() {
        if (this.registered) {
            this.manager.unregisterReceiver((BroadcastReceiver) this);
            this.registered = false;
        }
    }

    /**
     * The two profile actions are always subscribed, and the service-update action only when
     * registerAll is true. A call made while already registered is ignored even if registerAll
     * differs, so to change the set, call unregister first.
     */
    public final void register(boolean registerAll) {
        if (!this.registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("VCS.B01");
            filter.addAction("VCS.B03");
            if (registerAll) {
                filter.addAction("VCS.B02");
            }

            this.manager.registerReceiver(this, filter);

            this.registered = true;
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null) {
            String action = intent.getAction();
            if (action != null) {
                // A switch on a String compares with equals, so only exact action names match; any
                // other action falls to default and is ignored.
                switch (action) {
                    case "VCS.B02":
                        this.listener.onServiceUpdate();
                        break;
                    case "VCS.B01": {
                        String profileUUID = intent.getStringExtra("P02");
                        // The int extra is an ordinal into State.values(). A missing extra gives
                        // 0, which is the first state, and a value out of range throws
                        // ArrayIndexOutOfBoundsException.
                        VpnConnection.State state = VpnConnection.State.values()[intent.getIntExtra("P01", 0)];
                        VpnProfile profile = ConfigStore.findProfile(profileUUID, true);
                        this.listener.onProfileSelectedWithType(profile, state);
                        break;
                    }
                    case "VCS.B03": {
                        String profileUUID = intent.getStringExtra("P02");
                        VpnProfile profile = ConfigStore.findProfile(profileUUID, true);
                        this.listener.onProfileSelected(profile);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    public interface ConfigChangeListener {
        void onProfileSelected(VpnProfile profile);

        void onProfileSelectedWithType(VpnProfile profile, VpnConnection.State state);

        void onServiceUpdate();
    }
}
