/*
 * Shows and controls the auto-connect watch. refresh rebuilds the whole screen from stored state:
 * the switch from the enabled flag, the status text from Controller.isRunning, and the list from
 * every stored profile. It runs on resume, after each switch change, and whenever the service
 * broadcasts a start or stop. The receiver for those broadcasts is registered only between
 * onResume and onPause. Moving the switch writes the flag first, then starts or stops the service
 * through the controller.
 */
package it.valrevan.autoconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import it.valrevan.sstpvpnclient.R;
import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.ConfigStore;
import unnamed.VpnProfile;

/**
 * Status of the auto-connect watch: whether it runs, the switch that turns it on or off (the same
 * flag as the quick-settings tile) and the profiles that connect automatically. Opened by the
 * tile, the service notification and the settings page.
 */
public final class AutoConnectStatusActivity extends BaseActivity {
    public TextView statusText;
    public SwitchCompat enableSwitch;
    public TextView emptyText;
    public ArrayAdapter<String> profileAdapter;

    /**
     * Either status action triggers a full refresh; the intent's content is never read.
     */
    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.updateLocale(this);
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_service_status);
        setTitle(R.string.auto_connect_status_title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        statusText = (TextView) findViewById(R.id.service_status);
        enableSwitch = (SwitchCompat) findViewById(R.id.service_switch);
        emptyText = (TextView) findViewById(R.id.service_profiles_empty);
        enableSwitch.setText(R.string.auto_connect_switch);
        ((TextView) findViewById(R.id.service_profiles_title)).setText(R.string.auto_connect_profiles);
        emptyText.setText(R.string.auto_connect_no_profiles);
        profileAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) findViewById(R.id.service_profiles)).setAdapter(profileAdapter);
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The same flag and calls as the tile: written first, then the service follows.
                if (isChecked == AppUtils.isAutoConnectEnabled(AutoConnectStatusActivity.this)) {
                    return;
                }
                AppUtils.setAutoConnectEnabled(AutoConnectStatusActivity.this, isChecked);
                if (isChecked) {
                    AutoConnectService.controller.start(AutoConnectStatusActivity.this);
                } else {
                    AutoConnectService.controller.stop(AutoConnectStatusActivity.this);
                }
                // Right after a start the status may still read stopped, since the service starts
                // asynchronously; its ACS.S01 broadcast triggers another refresh once the watch
                // runs.
                refresh();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACS.S01");
        filter.addAction("ACS.S02");
        // Registered before the first refresh, so a status change that happens during it still
        // reaches the screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
        refresh();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so no refreshes run while the screen is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onPause();
    }

    public void refresh() {
        enableSwitch.setChecked(AppUtils.isAutoConnectEnabled(this));
        statusText.setText(AutoConnectService.controller.isRunning() ? R.string.auto_connect_running : R.string.auto_connect_stopped);
        List<VpnProfile> profiles = ConfigStore.Companion.getAllProfiles();
        // Cleared and refilled each time, so removed or renamed profiles disappear.
        profileAdapter.clear();
        for (VpnProfile profile : profiles) {
            profileAdapter.add(profile.getProfileName());
        }
        profileAdapter.notifyDataSetChanged();
        // The empty text shows only when no profile is stored, which is also when the list is
        // empty.
        emptyText.setVisibility(profiles.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
