/*
 * An editor screen for a plug-in action: the user picks a VPN entry and an action, and the choice
 * goes back as an extras bundle plus a blurb. The action list is itemList, shared by itemAdapter
 * and the VPN spinner's listener. The listener drops the second option while the generic entry is
 * chosen and puts it back from optionNames otherwise. Because of this, finish and the restore step
 * in onCreate each map action positions in two ways, depending on whether a specific VPN is
 * selected.
 */
package it.valrevan.tasker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.AppUtils;
import unnamed.ApplicationInfoActivity;
import unnamed.ExtrasChecker;
import unnamed.PluginExtras;
import unnamed.VpnEntry;

public class EditSettingActivity extends ApplicationInfoActivity
{
	public ArrayAdapter<VpnEntry> vpnAdapter = null;
	/**
	 * Holds the full state_setting array, so the removed second option can be inserted again by
	 * value.
	 */
	public String[] optionNames = null;
	/**
	 * Backs itemAdapter directly; the VPN listener edits it in place, so the action spinner
	 * follows.
	 */
	public ArrayList<String> itemList = new ArrayList<String>();
	public ArrayAdapter<String> itemAdapter = null;
	public Spinner vpnSpinner = null, actionSpinner = null;
	
	@Override
	public void finish()
	{
		if (isSaved() == true)
		{
			String id = vpnAdapter.getItem(vpnSpinner.getSelectedItemPosition()).id;
			String name = vpnAdapter.getItem(vpnSpinner.getSelectedItemPosition()).name;
			boolean state = false, pause = false;
			// With a specific VPN, positions 0, 1 and 2 mean off, on and paused, and paused also
			// sets state. Position 2 gives pause=true and state=true.
			if (vpnSpinner.getSelectedItemPosition() > 0)
			{
				pause = (actionSpinner.getSelectedItemPosition() == 2);
				state = pause || (actionSpinner.getSelectedItemPosition() == 1);
			}
			else
			{
				// Without a specific VPN the action list has no connect entry
				pause = (actionSpinner.getSelectedItemPosition() == 1);
				// In the short list, position 1 gives state=pause=true and position 0 gives both
				// false.
				state = pause;
			}
			Intent intent = new Intent();
			intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", PluginExtras.buildExtras(getApplicationContext(), id, state, pause));
			// Here the action phrase comes before the VPN name.
			intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", pause ? getApplicationContext().getString(R.string.off_connection_blurb_to_pause) + " " + name :
				(state ? getApplicationContext().getString(R.string.on_connection_blurb) : getApplicationContext().getString(R.string.off_connection_blurb)) + " " + name);
			setResult(RESULT_OK, intent);
		}
		super.finish();
	}

	// Position 0 is the generic entry, so the search starts at 1
	public int findVpnPosition(ArrayAdapter<VpnEntry> adapter, String id)
	{
		if (id != null && id.isEmpty() == false)
		{
			for (int i = 1; i < adapter.getCount(); i++)
			{
				if (id.equals(adapter.getItem(i).id))
					return i;
			}
		}
		return 0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppUtils.applyTheme(this);

		ExtrasChecker.check(getIntent());

		final Bundle extras = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

		ExtrasChecker.check(extras);

		setContentView(R.layout.activity_setting);

		vpnSpinner = (Spinner)findViewById(R.id.spinnerVpn);
		actionSpinner = (Spinner)findViewById(R.id.spinnerAction);

		vpnAdapter = new ArrayAdapter<VpnEntry>(this, android.R.layout.simple_spinner_item, VpnEntry.getAll(this));
		vpnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		vpnSpinner.setAdapter(vpnAdapter);
		vpnSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			// The second action is only offered when a specific VPN is selected
			@Override
			public void onItemSelected(AdapterView<?> adapter, View v, int position, long id)
			{
				if (position == 0)
				{
					// Size 2 means the option is already gone, so choosing the generic entry again
					// removes nothing more.
					if (itemList.size() <= 2)
						return;
					itemList.remove(1);
				}
				else
				{
					// Insert only while the list is shortened. With three options, choosing the
					// generic entry leaves two, and choosing a specific VPN restores three without
					// duplicates.
					if (itemList.size() != 2)
						return;
					itemList.add(1, optionNames[1]);
				}
				itemAdapter.notifyDataSetChanged();
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapter)
			{
			}
		});

		optionNames = getResources().getStringArray(R.array.state_setting);
		// Starts with every option, which is the layout for a specific VPN.
		itemList.addAll(Arrays.asList(optionNames));
		itemAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, itemList);
		itemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		actionSpinner.setAdapter(itemAdapter);

		if (savedInstanceState == null && PluginExtras.isValidExtras(extras) == true)
		{
			String id = extras.getString("it.example.sstpvpnclient.plugin.extra.STRING_VPN_ID");
			boolean state = extras.getBoolean("it.example.sstpvpnclient.plugin.extra.BOOLEAN_STATE");
			boolean pause = extras.getBoolean("it.example.sstpvpnclient.plugin.extra.BOOLEAN_PAUSE");
			vpnSpinner.setSelection(findVpnPosition(vpnAdapter, id));
			// The VPN selection was just set, so its position decides which mapping applies. For
			// the generic entry a pause maps to 1, the same index finish reads back for the short
			// list.
			if (vpnSpinner.getSelectedItemPosition() > 0)
				actionSpinner.setSelection(pause == true ? 2 : (state == true ? 1 : 0));
			else
				actionSpinner.setSelection(pause == true ? 1 : 0);
		}
	}
}
