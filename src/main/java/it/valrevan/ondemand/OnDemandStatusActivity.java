/*
 * Shows whether the connect-on-demand service runs, lets the user turn it on or off, and lists the
 * profiles with on-demand routes. refresh rebuilds every view from the stored disable flag in
 * AppUtils, OnDemandService.Controller and the ConfigStore profiles; it runs on resume and on each
 * ODS local broadcast, which the activity hears only between onResume and onPause. The switch
 * writes the inverted disable flag and starts or stops the service directly.
 */
package it.valrevan.ondemand;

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

import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.ConfigStore;
import unnamed.VpnProfile;

/**
 * Status of connect-on-demand: whether the watch runs, the switch that turns it on or off (the
 * same flag as the quick-settings tile) and the profiles with on-demand routes. Opened by the
 * tile, the service notification and the settings page.
 */
public final class OnDemandStatusActivity extends BaseActivity {
    public TextView statusText;
    public SwitchCompat enableSwitch;
    public TextView emptyText;
    public ArrayAdapter<String> profileAdapter;

    /**
     * Any of the three actions registered in onResume leads to a full refresh; the intent's extras
     * are not read.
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
        // The shared service-status layout gets its on-demand texts in the lines below.
        setContentView(R.layout.activity_service_status);
        setTitle(R.string.on_demand_status_title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        statusText = (TextView) findViewById(R.id.service_status);
        enableSwitch = (SwitchCompat) findViewById(R.id.service_switch);
        emptyText = (TextView) findViewById(R.id.service_profiles_empty);
        enableSwitch.setText(R.string.on_demand_switch);
        ((TextView) findViewById(R.id.service_profiles_title)).setText(R.string.on_demand_profiles);
        emptyText.setText(R.string.on_demand_no_profiles);
        profileAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) findViewById(R.id.service_profiles)).setAdapter(profileAdapter);
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The same flag and calls as the tile: the stored flag says "disabled".
                if (isChecked != AppUtils.isDisableConnectOnDemand(OnDemandStatusActivity.this)) {
                    // refresh calls setChecked, which calls this listener; when the switch already
                    // agrees with the stored flag (checked and not disabled, or unchecked and
                    // disabled) nothing is done. Example: stored disabled is true and the user
                    // checks the switch, so true differs from true is false and the change goes
                    // ahead.
                    return;
                }
                AppUtils.setDisableConnectOnDemand(OnDemandStatusActivity.this, !isChecked);
                if (isChecked) {
                    // The stop request is cleared before startIfNeeded is called.
                    OnDemandService.Controller.setStopRequested(false);
                    OnDemandService.Controller.startIfNeeded(OnDemandStatusActivity.this);
                } else {
                    OnDemandService.Controller.stopService();
                }
                // The status line is read again at once; later changes of the service arrive as
                // ODS broadcasts.
                refresh();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ODS.S01");
        filter.addAction("ODS.S02");
        filter.addAction("ODS.S03");
        // Registered only while the screen is in the foreground; the refresh right after covers
        // any change missed while paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
        refresh();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onPause();
    }

    public void refresh() {
        // This setChecked runs the listener above, which returns at once because the switch now
        // agrees with the stored flag.
        enableSwitch.setChecked(!AppUtils.isDisableConnectOnDemand(this));
        statusText.setText(OnDemandService.Controller.isRunning() ? R.string.on_demand_running : R.string.on_demand_stopped);
        // The list is rebuilt from scratch on every refresh, so deleted or renamed profiles never
        // linger.
        profileAdapter.clear();
        // The profiles whose on-demand routes the service routes into its tunnel.
        for (VpnProfile profile : ConfigStore.Companion.getProfiles()) {
            if (!profile.getOnDemandRoutes().isEmpty()) {
                profileAdapter.add(profile.getProfileName());
            }
        }
        profileAdapter.notifyDataSetChanged();
        // The empty text shows only when no profile has on-demand routes.
        emptyText.setVisibility(profileAdapter.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to whichever screen opened this one, since it can be opened from
            // several places.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
