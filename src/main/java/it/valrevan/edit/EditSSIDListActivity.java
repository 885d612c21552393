/*
 * Lets the user tick Wi-Fi networks from the device's saved networks plus the list passed in extra
 * P01, and returns the ticked ones. onCreate restores the selection from saved state S01 or from
 * P01, then loadSsids builds, merges and sorts the rows, optionally puts an any-network row first,
 * and re-ticks the selection. A receiver registered between onStart and onStop reloads once Wi-Fi
 * becomes enabled after a load found it off. Save returns the ticked rows except the any-network
 * row under P01 with RESULT_OK, and cancel returns RESULT_CANCELED.
 */
package it.valrevan.edit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import unnamed.AppUtils;
import unnamed.BaseActivity;
import kotlin.jvm.internal.Intrinsics;
import unnamed.WifiSsid;

public final class EditSSIDListActivity extends BaseActivity {
    public ListView listView;
    /**
     * Set when Wi-Fi was not enabled or the query failed; it hides the save item and tells the
     * receiver that a reload is due.
     */
    public boolean wifiDisabled;
    public TextView statusText;
    public ArrayAdapter<WifiSsid> adapter;
    /**
     * Must be set before loadSsids runs, since a null value makes its throwNpe check fail.
     */
    public ArrayList<WifiSsid> selectedList;
    /**
     * Read from extra P02 on each load; when true, row 0 is the any-network entry, which is never
     * returned.
     */
    public boolean includeAllOption;
    public final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intrinsics.areEqual("android.net.wifi.WIFI_STATE_CHANGED", intent.getAction())) {
                return;
            }
            // 4 is WIFI_STATE_UNKNOWN, the value used when the extra is missing; only 3,
            // WIFI_STATE_ENABLED, after a disabled load triggers a reload.
            int wifiState = intent.getIntExtra("wifi_state", 4);
            if (wifiDisabled && wifiState == 3) {
                loadSsids();
            }
        }
    };

    public final void loadSsids() {
        Intent intent = getIntent();
        this.includeAllOption = intent.getBooleanExtra("P02", false);
        Serializable serializableExtra = getIntent().getSerializableExtra("P01");
        // A missing extra, or one that is not an ArrayList, becomes an empty list, so only the
        // saved networks are shown.
        ArrayList<WifiSsid> arrayList = (ArrayList) (serializableExtra instanceof ArrayList ? serializableExtra : null);
        if (arrayList == null) {
            arrayList = new ArrayList<>();
        }
        ArrayList<WifiSsid> reader = new ArrayList<>();
        try {
            Object systemService = getApplicationContext().getSystemService("wifi");
            if (!(systemService instanceof WifiManager)) {
                systemService = null;
            }
            WifiManager wifiManager = (WifiManager) systemService;
            if (wifiManager != null) {
                // When Wi-Fi is off, the method returns early with the status shown and the list
                // hidden, and sets no adapter or ticks; the receiver reloads later.
                wifiDisabled = wifiManager.getWifiState() != 3;
                if (wifiDisabled) {
                    TextView textView2 = this.statusText;
                    textView2.setVisibility(0);
                    ListView listView = this.listView;
                    listView.setVisibility(8);
                    return;
                }
                TextView textView3 = this.statusText;
                textView3.setVisibility(8);
                ListView listView2 = this.listView;
                listView2.setVisibility(0);
                // Rebuilds the options menu so save reappears after an earlier disabled state.
                invalidateOptionsMenu();
                if (wifiManager.getConfiguredNetworks() != null) {
                    for (WifiConfiguration wifiConfiguration : wifiManager.getConfiguredNetworks()) {
                        reader.add(new WifiSsid(wifiConfiguration.SSID, ""));
                    }
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        } catch (Exception e) {
            this.wifiDisabled = true;
            TextView textView8 = this.statusText;
            textView8.setText(e.toString());
            TextView textView9 = this.statusText;
            textView9.setVisibility(0);
        }
        // Passed-in entries not among the saved networks are appended, so they stay selectable;
        // matching uses WifiSsid.equals.
        for (WifiSsid wifiSsid : arrayList) {
            if (!reader.contains(wifiSsid)) {
                reader.add(wifiSsid);
            }
        }
        if (reader.size() > 1) {
            Collections.sort(reader);
        }
        // Added after sorting, so the any-network row sits at position 0, which onItemClick and
        // save rely on.
        if (this.includeAllOption) {
            reader.add(0, new WifiSsid(getString(R.string.any_network), ""));
        }
        this.adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, reader);
        ListView listView3 = this.listView;
        ArrayAdapter<WifiSsid> arrayAdapter = this.adapter;
        listView3.setAdapter(arrayAdapter);
        ListView listView4 = this.listView;
        // Drops ticks from an earlier load before the selection is applied again.
        listView4.clearChoices();
        ArrayList<WifiSsid> arrayList2 = this.selectedList;
        if (arrayList2 == null) {
            Intrinsics.throwNpe();
        }
        // Example: selection [B] and rows [any, A, B] ticks only row 2; with an empty selection
        // and the any row shown, row 0 is ticked instead.
        if (!arrayList2.isEmpty()) {
            ArrayAdapter<WifiSsid> arrayAdapter2 = this.adapter;
            int n = arrayAdapter2.getCount();
            for (int i = 0; i < n; i++) {
                ArrayList<WifiSsid> arrayList3 = this.selectedList;
                if (arrayList3 == null) {
                    Intrinsics.throwNpe();
                }
                ArrayAdapter<WifiSsid> arrayAdapter3 = this.adapter;
                WifiSsid item = arrayAdapter3.getItem(i);
                if (item == null) {
                    Intrinsics.throwNpe();
                }
                if (arrayList3.contains(item)) {
                    ListView listView5 = this.listView;
                    listView5.setItemChecked(i, true);
                }
            }
            return;
        }
        if (this.includeAllOption) {
            ListView listView6 = this.listView;
            listView6.setItemChecked(0, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.updateLocale(this);
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_edit_ssids);
        View findViewById = findViewById(R.id.ssid_status);
        this.statusText = (TextView) findViewById;
        View findViewById2 = findViewById(R.id.ssid_list);
        this.listView = (ListView) findViewById2;
        ListView listView = this.listView;
        // 2 is CHOICE_MODE_MULTIPLE, so each tapped row keeps its own checked state.
        listView.setChoiceMode(2);
        ListView listView2 = this.listView;
        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // With the any row present, ticking row 0 or unticking the last row leaves only
                // row 0 ticked, and ticking any other row unticks row 0, so the two kinds of
                // choice never mix.
                if (includeAllOption) {
                    SparseBooleanArray checked = listView.getCheckedItemPositions();
                    if ((pos == 0 && checked.valueAt(0)) || EditSSIDListActivity.this.listView.getCheckedItemCount() == 0) {
                        EditSSIDListActivity.this.listView.clearChoices();
                        EditSSIDListActivity.this.listView.setItemChecked(0, true);
                    } else if (pos != 0) {
                        EditSSIDListActivity.this.listView.setItemChecked(0, false);
                    }
                }
            }
        });
        // A restored instance reads S01, while a fresh start takes the caller's P01 list, which
        // loadSsids also merges into the rows.
        Serializable savedSelectedList = savedInstanceState == null ? getIntent().getSerializableExtra("P01") : savedInstanceState.getSerializable("S01");
        this.selectedList = (ArrayList) (savedSelectedList instanceof ArrayList ? savedSelectedList : null);
        if (this.selectedList == null) {
            this.selectedList = new ArrayList<>();
        }
        loadSsids();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("S01", this.selectedList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.edit_ssid_menu, menu);
        // Hidden while Wi-Fi is off or the query failed; loadSsids rebuilds the menu once networks
        // load.
        menu.findItem(R.id.menu_save).setVisible(!this.wifiDisabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // cancel
            case R.id.menu_cancel:
                // 0 is RESULT_CANCELED.
                setResult(0);
                finish();
                return true;
            // save
            case R.id.menu_save:
                ArrayList selecteds = new ArrayList();
                ListView listView = this.listView;
                SparseBooleanArray checkeds = listView.getCheckedItemPositions();
                // The sparse array can hold false entries for unticked rows, so each value is
                // tested as well as its key.
                int n = checkeds.size();
                for (int i = 0; i < n; i++) {
                    // list position 0 is the extra first entry when it is shown
                    if (checkeds.valueAt(i) && !(this.includeAllOption && checkeds.keyAt(i) == 0)) {
                        ArrayAdapter<WifiSsid> arrayAdapter = this.adapter;
                        WifiSsid item2 = arrayAdapter.getItem(checkeds.keyAt(i));
                        if (item2 == null) {
                            Intrinsics.throwNpe();
                        }
                        selecteds.add(item2);
                    }
                }
                // Returned under P01, the key the caller uses, with -1 being RESULT_OK; an empty
                // list means nothing, or only the any row, was ticked.
                Intent data = new Intent();
                data.putExtra("P01", selecteds);
                setResult(-1, data);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop so the receiver only reacts while the activity is visible;
        // unregistering a receiver that is not registered throws.
        registerReceiver(this.wifiStateReceiver, new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(this.wifiStateReceiver);
    }
}
