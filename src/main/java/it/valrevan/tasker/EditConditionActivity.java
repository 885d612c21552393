/*
 * An editor screen for a plug-in condition: the user picks a VPN entry and one of three states,
 * and the choice goes back to the host as an extras bundle plus a readable blurb. onCreate checks
 * the incoming intent and fills both spinners. On first creation only, it restores the earlier
 * choice from the bundle. The state spinner's listener renames the generic first VPN entry in the
 * shared vpnList. When isSaved() is true, finish turns the two spinner positions into id, state
 * and pause and sets the result before the activity closes.
 */
package it.valrevan.tasker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

import unnamed.AppUtils;
import unnamed.ApplicationInfoActivity;
import unnamed.ExtrasChecker;
import unnamed.PluginExtras;
import unnamed.VpnEntry;

public class EditConditionActivity extends ApplicationInfoActivity
{
	public Spinner vpnSpinner = null;
	public Spinner stateSpinner = null;
	public List<VpnEntry> vpnList = null;
	public ArrayAdapter<VpnEntry> vpnAdapter = null;
	public ArrayAdapter<String> stateAdapter = null;
	
	/**
	 * State positions map as 0 off, 1 on, 2 paused, and a pause also counts as on. Position 2
	 * therefore gives state=true and pause=true, and its blurb uses the resume wording after the
	 * name.
	 */
	@Override
	public void finish()
	{
		if (isSaved() == true)
		{
			String id = vpnAdapter.getItem(vpnSpinner.getSelectedItemPosition()).id;
			String name = vpnAdapter.getItem(vpnSpinner.getSelectedItemPosition()).name;
			// True for positions 1 and 2, so only position 0 yields state=false.
			boolean state = stateSpinner.getSelectedItemPosition() == 2 || stateSpinner.getSelectedItemPosition() == 1;
			boolean pause = stateSpinner.getSelectedItemPosition() == 2;
			Intent intent = new Intent();
			intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", PluginExtras.buildExtras(getApplicationContext(), id, state, pause));
			intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", pause ? name + " " + getApplicationContext().getString(R.string.off_connection_blurb_to_resume) :
						name + " " + (state ? getApplicationContext().getString(R.string.on_connection_blurb_to_activate) : getApplicationContext().getString(R.string.off_connection_blurb_to_activate)));
			setResult(RESULT_OK, intent);
		}
		super.finish();
	}

	// Position 0 is the generic entry, so the search starts at 1
	public int findVpnPosition(ArrayAdapter<VpnEntry> adapter, String id)
	{
		// A null or empty id, or an id that matches no entry, selects position 0.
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

		Bundle extras = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

		ExtrasChecker.check(extras);

		setContentView(R.layout.activity_condition);

		vpnSpinner = (Spinner)findViewById(R.id.spinnerVpn);
		stateSpinner = (Spinner)findViewById(R.id.spinnerState);

		// Kept as a field because the listener renames element 0 in place; the adapter shows this
		// same list, so notifyDataSetChanged redraws the new label.
		vpnList = VpnEntry.getAll(this);

		vpnAdapter = new ArrayAdapter<VpnEntry>(this, android.R.layout.simple_spinner_item, vpnList);
		vpnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		vpnSpinner.setAdapter(vpnAdapter);

		stateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.state_condition));
		stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stateSpinner.setAdapter(stateAdapter);

		stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			// The label of the generic entry depends on the selected state
			@Override
			public void onItemSelected(AdapterView<?> adapter, View v, int position, long id)
			{
				// State position 0 uses the none_connection label and every other state uses
				// any_connection.
				vpnList.get(0).name = getString(position == 0 ? R.string.none_connection : R.string.any_connection);
				vpnAdapter.notifyDataSetChanged();
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapter)
			{
			}
		});

		// On recreation the spinners keep their own selection, so the saved bundle is applied only
		// on first creation.
		if (savedInstanceState == null && PluginExtras.isValidExtras(extras) == true)
		{
			String id = extras.getString("it.example.sstpvpnclient.plugin.extra.STRING_VPN_ID");
			boolean state = extras.getBoolean("it.example.sstpvpnclient.plugin.extra.BOOLEAN_STATE");
			boolean pause = extras.getBoolean("it.example.sstpvpnclient.plugin.extra.BOOLEAN_PAUSE");
			vpnSpinner.setSelection(findVpnPosition(vpnAdapter, id));
			// This is the inverse of finish, and pause wins over state: state=true with pause=true
			// selects 2, state=true alone selects 1, and neither selects 0.
			stateSpinner.setSelection(pause == true ? 2 : (state == true ? 1 : 0));
		}
	}
}
