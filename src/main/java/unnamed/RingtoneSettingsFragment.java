/*
 * Edits the notification options of a VpnProfile: vibrate, lights and sound for password requests,
 * connection and disconnection, plus two further boolean options. onCreateView binds the views,
 * attaches a CheckedListener and a ClickListener to each ringtone row, and calls expand to copy
 * the host's profile into the views. The ringtone picker reports back through onActivityResult,
 * which updates the matching URI and title. collapse writes the view state back into settings.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class RingtoneSettingsFragment extends Fragment implements Expandable
{
	/* Members */

	public boolean dirty = false;
	public final boolean retainInstance = true;
	/**
	 * Profile edited by this page, taken from the host activity; expand reads it and collapse
	 * writes it back.
	 */
	public VpnProfile settings;

	/**
	 * checkOne and checkTwo hold BoolOption120010 and BoolOption120020; ringtoneOneEnabled and
	 * ringtoneOne hold the password-request sound.
	 */
	public CheckBox checkOne;
	public CheckBox checkTwo;
	public CheckBox ringtoneOneEnabled;
	public TextView ringtoneOneTitle;
	/**
	 * Last loaded or picked URI, kept even while its checkbox is off; collapse stores it only
	 * while the box is checked.
	 */
	public Uri ringtoneOne;

	/**
	 * checkThree and checkFour hold password-request vibrate and lights; this ringtone is the
	 * connected sound.
	 */
	public CheckBox checkThree;
	public CheckBox checkFour;
	public CheckBox ringtoneTwoEnabled;
	public TextView ringtoneTwoTitle;
	public Uri ringtoneTwo;

	/**
	 * checkFive and checkSix hold connected vibrate and lights; this ringtone is the disconnected
	 * sound.
	 */
	public CheckBox checkFive;
	public CheckBox checkSix;
	public CheckBox ringtoneThreeEnabled;
	public TextView ringtoneThreeTitle;
	public Uri ringtoneThree;

	public CheckBox checkSeven;
	public CheckBox checkEight;

	/* Constructor */

	public RingtoneSettingsFragment()
	{
		// Keeps this instance across configuration changes, so settings and the ringtone URIs
		// survive and onCreateView can skip reloading them.
		setRetainInstance(true);
	}

	/* Overrides */

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_ringtone_settings, container, false);

		checkOne = view.findViewById(R.id.checkBox1);
		checkTwo = view.findViewById(R.id.checkBox2);
		ringtoneOneEnabled = view.findViewById(R.id.ringtone1_enable);
		ringtoneOneTitle = view.findViewById(R.id.ringtone1_title);

		checkThree = view.findViewById(R.id.checkBox3);
		checkFour = view.findViewById(R.id.checkBox4);
		ringtoneTwoEnabled = view.findViewById(R.id.ringtone2_enable);
		ringtoneTwoTitle = view.findViewById(R.id.ringtone2_title);

		checkFive = view.findViewById(R.id.checkBox5);
		checkSix = view.findViewById(R.id.checkBox6);
		ringtoneThreeEnabled = view.findViewById(R.id.ringtone3_enable);
		ringtoneThreeTitle = view.findViewById(R.id.ringtone3_title);

		checkSeven = view.findViewById(R.id.checkBox7);
		checkEight = view.findViewById(R.id.checkBox8);

		// Each listener pair gets its row index: rows 0, 1 and 2 lead to request codes 1, 2 and 3
		// in onActivityResult.
		ringtoneOneEnabled.setOnCheckedChangeListener(new CheckedListener(0, this));
		ringtoneOneTitle.setOnClickListener(new ClickListener(0, this));

		ringtoneTwoEnabled.setOnCheckedChangeListener(new CheckedListener(1, this));
		ringtoneTwoTitle.setOnClickListener(new ClickListener(1, this));

		ringtoneThreeEnabled.setOnCheckedChangeListener(new CheckedListener(2, this));
		ringtoneThreeTitle.setOnClickListener(new ClickListener(2, this));

		// The profile is read from the host and shown only on a fresh creation, or after the
		// process was killed; on other restores settings and the ringtone fields are kept.
		if (savedInstanceState == null || settings == null) {
			final Activity activity = getActivity();
			final SettingsHost host = activity instanceof SettingsHost ? (SettingsHost) activity : null;

			if(host != null) {
				settings = host.getProfile();
			} else {
				// Without a SettingsHost activity there is no profile to show, so creation fails
				// here.
				throw new NullPointerException();
			}

			// Must run after settings is assigned and every view is found, since it reads both.
			expand();
		}

		return view;
	}

	@Override
	public void onActivityResult(final int code, final int result, final Intent data)
	{
		// A cancelled picker leaves the stored URI and title unchanged; RESULT_OK without data
		// clears the ringtone, and the title then shows R.string.none.
		if (result == Activity.RESULT_OK)
		{
			// Codes other than 1 to 3 are ignored.
			switch (code)
			{
			case 1:
				ringtoneOne = data != null ? data.<Uri>getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) : null;
				ringtoneOneTitle.setText(getRingtoneTitle(ringtoneOne));
				break;

			case 2:
				ringtoneTwo = data != null ? data.<Uri>getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) : null;
				ringtoneTwoTitle.setText(getRingtoneTitle(ringtoneTwo));
				break;

			case 3:
				ringtoneThree = data != null ? data.<Uri>getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) : null;
				ringtoneThreeTitle.setText(getRingtoneTitle(ringtoneThree));
				break;
			}
		}
	}

	/**
	 * The expanded flag serves as the dirty field; only setExpanded changes it.
	 */
	@Override
	public void setExpanded(final boolean dirty)
	{
		this.dirty = dirty;
	}

	@Override
	public boolean isExpanded()
	{
		return dirty;
	}

	/**
	 * Every combination of these options is valid, so the page can always be left.
	 */
	@Override
	public boolean isCollapsed()
	{
		return true;
	}

	@Override
	public void collapse()
	{
		// Each option is reset to null first, so an unchecked box leaves null rather than false;
		// for example, with checkThree off, PasswordRequestVibrate stays null.
		settings.setBoolOption120010(null);
		settings.setBoolOption120020(null);
		settings.setPasswordRequestVibrate(null);
		settings.setPasswordRequestSound(null);
		settings.setPasswordRequestLights(null);
		settings.setConnectedVibrate(null);
		settings.setConnectedSound(null);
		settings.setConnectedLights(null);
		settings.setDisconnectedVibrate(null);
		settings.setDisconnectedSound(null);
		settings.setDisconnectedLights(null);

		if (checkOne.isChecked()) {
			settings.setBoolOption120010(true);
		}
		if (checkTwo.isChecked()) {
			settings.setBoolOption120020(true);
		}
		if (ringtoneOneEnabled.isChecked()) {
			// A checked box with no picked ringtone stores null, the same as a disabled one.
			settings.setPasswordRequestSound(ringtoneOne);
		}

		if (checkThree.isChecked()) {
			settings.setPasswordRequestVibrate(true);
		}
		if (checkFour.isChecked()) {
			settings.setPasswordRequestLights(true);
		}
		if (ringtoneTwoEnabled.isChecked()) {
			settings.setConnectedSound(ringtoneTwo);
		}

		if (checkFive.isChecked()) {
			settings.setConnectedVibrate(true);
		}
		if (checkSix.isChecked()) {
			settings.setConnectedLights(true);
		}
		if (ringtoneThreeEnabled.isChecked()) {
			settings.setDisconnectedSound(ringtoneThree);
		}

		if (checkSeven.isChecked()) {
			settings.setDisconnectedVibrate(true);
		}
		if (checkEight.isChecked()) {
			settings.setDisconnectedLights(true);
		}
	}

	@Override
	public void expand()
	{
		// Below API 16 checkOne is hidden but not unchecked here; collapse still reads its state.
		if (Build.VERSION.SDK_INT >= 16) {
			// areEqual treats a null option like false, so unset options show unchecked.
			checkOne.setChecked(Intrinsics.areEqual(settings.getBoolOption120010(), true));
		} else {
			checkOne.setVisibility(View.GONE);
		}

		checkTwo.setChecked(Intrinsics.areEqual(settings.getBoolOption120020(), true));
		// A ringtone row is checked exactly when its profile URI is non-null; a change in state
		// fires its CheckedListener.
		ringtoneOneEnabled.setChecked(settings.getPasswordRequestSound() != null);
		ringtoneOne = settings.getPasswordRequestSound();
		ringtoneOneTitle.setText(getRingtoneTitle(ringtoneOne));

		checkThree.setChecked(Intrinsics.areEqual(settings.getPasswordRequestVibrate(), true));
		checkFour.setChecked(Intrinsics.areEqual(settings.getPasswordRequestLights(), true));
		ringtoneTwoEnabled.setChecked(settings.getConnectedSound() != null);
		ringtoneTwo = settings.getConnectedSound();
		ringtoneTwoTitle.setText(getRingtoneTitle(ringtoneTwo));

		checkFive.setChecked(Intrinsics.areEqual(settings.getConnectedVibrate(), true));
		checkSix.setChecked(Intrinsics.areEqual(settings.getConnectedLights(), true));
		ringtoneThreeEnabled.setChecked(settings.getDisconnectedSound() != null);
		ringtoneThree = settings.getDisconnectedSound();
		ringtoneThreeTitle.setText(getRingtoneTitle(ringtoneThree));

		checkSeven.setChecked(Intrinsics.areEqual(settings.getDisconnectedVibrate(), true));
		checkEight.setChecked(Intrinsics.areEqual(settings.getDisconnectedLights(), true));
	}

	/* Helpers */

	public final String getRingtoneTitle(final Uri uri)
	{
		// Stays R.string.none for a null URI, and any exception while loading the ringtone keeps
		// this default as well.
		String title = getString(R.string.none);

		if (uri != null)
		{
			try
			{
				final Activity activity = getActivity();
				title = RingtoneManager.getRingtone(activity, uri).getTitle(activity);
			}
			catch (final Exception e)
			{
				// keep the default title
			}
		}
		return title;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		if (viewCache != null) {
			viewCache.clear();
		}
	}

	public HashMap viewCache;

}
