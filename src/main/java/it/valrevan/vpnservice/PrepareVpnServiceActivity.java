/*
 * Obtains the system's VPN consent and then acts on the launch intent. When a profile name ("P01")
 * or the "P03" flag is present, onCreate calls VpnService.prepare. If prepare returns a consent
 * intent, that screen is launched with request code 1; a null return means consent is already
 * held, so onActivityResult is called directly. onActivityResult connects the named profile,
 * asking first if a different one is active. With no such profile and "P03" set, it starts the
 * on-demand service; on a cancel it starts the client without a profile. It then finishes the
 * activity, except that a shown dialog delays finishing until its callback runs.
 */
package it.valrevan.vpnservice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import it.valrevan.ondemand.OnDemandService;

import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.ConfigStore;
import unnamed.ConfirmDialog;
import unnamed.DialogUtils;
import unnamed.DialogLauncher;
import unnamed.ResultCallback;
import unnamed.VpnPrepareCallback;
import unnamed.VpnProfile;

public final class PrepareVpnServiceActivity extends BaseActivity {
	
    /**
     * Time the consent screen was launched; a cancel arriving under 1000 ms later gets an error
     * dialog, e.g. launched at t and cancelled at t+400 gives 400 < 1000.
     */
    public long startTime;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
	
        super.onCreate(savedInstanceState);

	AppUtils.updateLocale(this);
	AppUtils.applyTheme(this);

	final int dialogTheme = DialogUtils.resolveAttribute(this, android.R.attr.dialogTheme);

	// A zero from the attribute lookup leaves the theme set by applyTheme in place.
	if(dialogTheme != 0)
            setTheme(dialogTheme);

	if(getIntent().getStringExtra("P01") != null || getIntent().getBooleanExtra("P03", false)) {
		
            try {
                final Intent intent = VpnService.prepare(this);
			
		if(intent != null) {
                    startTime = System.currentTimeMillis();
                    startActivityForResult(intent, 1);
		} else { 
		    // Null from prepare means consent is already granted, so the success path runs without
		    // showing anything.
		    onActivityResult(1, Activity.RESULT_OK, null);
		}
			
            } catch(final ActivityNotFoundException e) {
      // Raised when no activity can show the consent screen; a warning dialog is shown instead.
      ResultCallback callback = new VpnPrepareCallback(this);
      ConfirmDialog.createAlert(getString(R.string.warning), getString(R.string.vpn_consent_unavailable), callback).show(getSupportFragmentManager(), "MDF");
            }
		
        } else {
            // With neither extra there is no consent to ask for; the handler then finishes the
            // activity, and the return skips the service start below.
            onActivityResult(1, Activity.RESULT_OK, null);
            return;
        }
	
        // Reached after each outcome of the prepare attempt, including the direct result call and
        // a launched consent screen.
        VpnClientService.Companion.startWithoutProfile(this, null);
    }

    @Override
    public void onActivityResult(final int request, final int result, final Intent data) {
	
        super.onActivityResult(request, result, data);
		
        switch(request) {
            case 1: {
                if(result == RESULT_OK) {
		    final Intent intent = getIntent();
		    final String profileName = intent.getStringExtra("P01");
				
		    final VpnProfile profile = ConfigStore.findProfile(profileName, false);

				if(profile == null) {
					// Without a matching profile, only the "P03" flag leads to any action here.
					if(intent.getBooleanExtra("P03", false))
					                    OnDemandService.Controller.startIfNeeded(this);
				} else {
					final VpnProfile activeProfile = VpnClientService.Companion.getCurrentProfile();
					
					// Switching away from a different active profile needs confirmation; the same
					// profile, or none active, connects at once.
					if(activeProfile != null && !activeProfile.equals(profile)) {
						final ResultCallback callback = new ResultCallback() {							
							@Override
							public void onResult(final Object result) {
								// The dialog itself is passed as the result; the connection using
								// the "P02" extra happens only on a positive click, and the
								// activity finishes either way.
								if(((ConfirmDialog) result).isPositiveClicked())
						                            VpnClientService.Companion.connectProfile(PrepareVpnServiceActivity.this, profile, intent.getStringExtra("P02"), false);
								
								finish();
							}
						};

						final DialogLauncher dialog = ConfirmDialog.create(getString(R.string.confirm), 
                                                    getString(R.string.switch_profile_message, activeProfile.getProfileName()), callback);
							
                                                dialog.show(getSupportFragmentManager(), "MDF");
						
						// Returning skips the finish below, so the activity stays up until the
						// dialog answers.
						return;
					}
					                    VpnClientService.Companion.connectProfile(this, profile, intent.getStringExtra("P02"), false);
				}
		} else {
                // Cancelled within a second of the request
                if(System.currentTimeMillis() - startTime < 1000) {
				
					ResultCallback callback = new ResultCallback() {							
						@Override
						public void onResult(final Object result) {
						                VpnClientService.Companion.startWithoutProfile(PrepareVpnServiceActivity.this, null);
							
							finish();
						}
					};

					// Once the alert is acknowledged, the client starts without a profile and the
					// activity finishes, as for a slower cancel.
					ConfirmDialog.createAlert(getString(R.string.error), getString(R.string.vpn_consent_cancelled), callback).show(getSupportFragmentManager(), "MDF");
				
					return;
                }

				VpnClientService.Companion.startWithoutProfile(this, null);
			}
				
            finish();
				
                break;
            }
            // Any other request code starts the client without a profile and closes.
            default: {
                VpnClientService.Companion.startWithoutProfile(this, null);
                finish();
                break;
            }

        }
    }

}
