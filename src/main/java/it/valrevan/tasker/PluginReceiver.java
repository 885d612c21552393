/*
 * Answers two host requests. A condition query reports through the result code whether the VPN
 * service matches a saved state, and a fire-setting request pauses, resumes, connects or
 * disconnects a profile. Both branches check the intent and bundle, then read the same id, state
 * and pause extras that the editor screens write. An empty id stands for any or the current
 * connection instead of a named profile. Each decision is made from VpnClientService's static
 * queries, and the receiver keeps no state between calls.
 */
package it.valrevan.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import it.valrevan.vpnservice.VpnClientService;

import unnamed.ConfigStore;
import unnamed.ExtrasChecker;
import unnamed.PluginExtras;
import unnamed.VpnConnection;
import unnamed.VpnProfile;

public class PluginReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		ExtrasChecker.check(intent);

		final Bundle extras = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

		ExtrasChecker.check(extras);

		if ("com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction()))
		{
			if (PluginExtras.isValidExtras(extras) == true)
			{
				String vpnId = extras.getString("it.example.sstpvpnclient.plugin.extra.STRING_VPN_ID", "");
				// Looked up even for an empty id, but isEmpty() short-circuits before the profile
				// is used in this branch.
				VpnProfile vpnProfile = ConfigStore.findProfile(vpnId, true);
				boolean on = extras.getBoolean("it.example.sstpvpnclient.plugin.extra.BOOLEAN_STATE");
				boolean paused = extras.getBoolean("it.example.sstpvpnclient.plugin.extra.BOOLEAN_PAUSE");
				// Result code 16: condition satisfied, 17: condition unsatisfied
				if (on == true && paused == true)
				{
					// Paused holds only while the service runs and is paused, for any VPN or for
					// the saved profile.
					if (VpnClientService.isRunning() && VpnClientService.isPaused())
					{
						if (vpnId.isEmpty() || VpnClientService.isCurrentProfile(vpnProfile))
						{
							setResultCode(16);
							return;
						}
					}
				}
				else if (on == true && paused == false)
				{
					// On requires running, not paused and CONNECTED. A connection that is still
					// being set up does not satisfy it.
					if (VpnClientService.isRunning() && !VpnClientService.isPaused() && VpnClientService.getCurrentState() == VpnConnection.State.CONNECTED)
					{
						if (vpnId.isEmpty() || VpnClientService.isCurrentProfile(vpnProfile))
						{
							setResultCode(16);
							return;
						}
					}
				}
				else if (on == false && paused == false)
				{
					// Off holds when nothing runs, or when a named VPN is not the one running. For
					// example, saved id X while Y is connected gives 16.
					if (VpnClientService.isRunning() == false)
					{
						setResultCode(16);
						return;
					}
					if (vpnId.isEmpty() == false && VpnClientService.isCurrentProfile(vpnProfile) == false)
					{
						setResultCode(16);
						return;
					}
				}
				// Also reached for on=false with pause=true, which neither editor writes.
				setResultCode(17);
			}
		}
		else if ("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
		{
			if (PluginExtras.isValidExtras(extras) == true)
			{
				final String vpnId = extras.getString("it.example.sstpvpnclient.plugin.extra.STRING_VPN_ID", "");
				VpnProfile vpnProfile = ConfigStore.findProfile(vpnId, true);
				final boolean on = extras.getBoolean("it.example.sstpvpnclient.plugin.extra.BOOLEAN_STATE");
				final boolean paused = extras.getBoolean("it.example.sstpvpnclient.plugin.extra.BOOLEAN_PAUSE");
				// Without a VPN id the action applies to the current connection
				if (vpnId.isEmpty())
				{
					// Only pause and off act here. An on request without pause has no branch, so
					// it does nothing.
					VpnProfile currentVpnProfile = VpnClientService.getCurrentProfile();
					if (paused == true)
					{
						if (VpnClientService.isRunning())
						{
							if (currentVpnProfile != null)
								currentVpnProfile.pause(context, "Pausing request by Tasker/Locale plug-in");
						}
					}
					else if (on == false)
					{
						if (VpnClientService.isRunning())
						{
							if (currentVpnProfile != null)
								currentVpnProfile.disconnect(context, "Disconnecting request by Tasker/Locale plug-in");
						}
					}
					return;
				}
				if (paused == true)
				{
					// Pauses only a running, unpaused service whose current profile is the saved
					// one; any other case does nothing.
					if (VpnClientService.isRunning() == true && VpnClientService.isPaused() == false)
					{
						if (VpnClientService.isCurrentProfile(vpnProfile))
						{
							if (vpnProfile != null)
								vpnProfile.pause(context, "Pausing request by Tasker/Locale plug-in");
							return;
						}
					}
				}
				else if (on == true)
				{
					// If a different profile is running, nothing is resumed or connected.
					if (VpnClientService.isRunning() == true)
					{
						if (VpnClientService.isCurrentProfile(vpnProfile))
						{
							if (vpnProfile != null)
								vpnProfile.resume(context, "Resuming request by Tasker/Locale plug-in");
							return;
						}
					}
					else
					{
						// The service is idle, so the saved profile is connected. An id with no
						// matching profile gives null and nothing happens.
						vpnProfile = ConfigStore.findProfile(vpnId, true);
						if (vpnProfile != null)
							vpnProfile.connect(context, "Connecting request by Tasker/Locale plug-in");
						return;
					}
				}
				else
				{
					// Disconnects only when the saved profile is the one running; another running
					// VPN is left alone.
					if (VpnClientService.isRunning())
					{
						if (VpnClientService.isCurrentProfile(vpnProfile))
						{
							if (vpnProfile != null)
								vpnProfile.disconnect(context, "Disconnecting request by Tasker/Locale plug-in");
						}
					}
				}
			}
		}
	}
}
