/*
 * Binds the notification options of the hosting activity's profile to two checkboxes and three
 * sound rows, loading them with expand and writing them back with collapse. Each row index ties
 * together its enable box, title, vibrate box and chosen Uri: 0 for the password request, 1 for
 * connected, 2 for disconnected. Tapping a title starts the ringtone picker with request code row
 * + 1, and onActivityResult stores the picked Uri and its title under that row. The profile is
 * taken from the activity on first creation, so the activity must implement SettingsHost.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

/**
 * Notification page of the profile editor on API 26 and up (RingtoneSettingsFragment below it).
 * The same profile options as there, except the notification lights: from API 26 on these belong
 * to the notification channel, which the button at the end opens in the system settings. Sounds
 * and vibration are played by the app itself, so they stay here.
 */
public final class Api26SettingsFragment extends Fragment implements Expandable {
    /**
     * Changed only through setExpanded; expand and collapse leave it as it is.
     */
    public boolean expanded = false;
    public VpnProfile settings;

    public CheckBox checkOne;
    public CheckBox checkTwo;
    /**
     * Indexed by row. sound keeps the last Uri picked or loaded for a row even while its box is
     * unchecked, and collapse decides whether it is stored.
     */
    public final CheckBox[] soundEnabled = new CheckBox[3];
    public final TextView[] soundTitle = new TextView[3];
    public final CheckBox[] vibrate = new CheckBox[3];
    public final Uri[] sound = new Uri[3];

    public Api26SettingsFragment() {
        // Retained across configuration changes, so settings and the picked sounds survive
        // recreation of the activity.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_api26_settings, container, false);
        checkOne = view.findViewById(R.id.notify_check_one);
        checkTwo = view.findViewById(R.id.notify_check_two);
        soundEnabled[0] = view.findViewById(R.id.notify_sound_one);
        soundTitle[0] = view.findViewById(R.id.notify_sound_one_title);
        vibrate[0] = view.findViewById(R.id.notify_vibrate_one);
        soundEnabled[1] = view.findViewById(R.id.notify_sound_two);
        soundTitle[1] = view.findViewById(R.id.notify_sound_two_title);
        vibrate[1] = view.findViewById(R.id.notify_vibrate_two);
        soundEnabled[2] = view.findViewById(R.id.notify_sound_three);
        soundTitle[2] = view.findViewById(R.id.notify_sound_three_title);
        vibrate[2] = view.findViewById(R.id.notify_vibrate_three);
        for (int i = 0; i < 3; i++) {
            // Copied to a final local so each listener below captures its own row index rather
            // than the loop variable.
            final int row = i;
            // The title (the ringtone picker) shows only while its sound is enabled.
            soundEnabled[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    soundTitle[row].setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            });
            // Request code row + 1, as in RingtoneSettingsFragment.
            soundTitle[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER), row + 1, null);
                }
            });
        }
        view.findViewById(R.id.notify_channel_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system notification settings for this app's package, where the channel
                // and its lights are edited.
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName());
                startActivity(intent);
            }
        });
        // The profile is fetched and loaded only on first creation or while none is held yet;
        // after a recreation with a retained profile, expand is not called here.
        if (savedInstanceState == null || settings == null) {
            Activity activity = getActivity();
            SettingsHost host = activity instanceof SettingsHost ? (SettingsHost) activity : null;
            // A host activity that is not a SettingsHost fails here with a NullPointerException.
            if (host == null) {
                throw new NullPointerException();
            }
            settings = host.getProfile();
            expand();
        }
        return view;
    }

    @Override
    public void onActivityResult(int code, int result, Intent data) {
        // Only codes 1 to 3 from a successful pick are handled; code 2, for example, sets
        // sound[1], the connected sound, and its title. A cancelled pick leaves the row unchanged.
        if (result == Activity.RESULT_OK && code >= 1 && code <= 3) {
            // Missing result data clears the row's sound, which then shows the "none" title.
            sound[code - 1] = data != null ? data.<Uri>getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) : null;
            soundTitle[code - 1].setText(getRingtoneTitle(sound[code - 1]));
        }
    }

    public final String getRingtoneTitle(Uri uri) {
        // The "none" string is the fallback both for a null Uri and for any failure while looking
        // up the ringtone's title.
        String title = getString(R.string.none);
        if (uri != null) {
            try {
                Activity activity = getActivity();
                title = RingtoneManager.getRingtone(activity, uri).getTitle(activity);
            } catch (Exception e) {
                // keeps "none"
            }
        }
        return title;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public boolean isCollapsed() {
        return true;
    }

    /**
     * Loads the options; a row's sound is enabled exactly when the profile holds one.
     */
    @Override
    public void expand() {
        // Comparing with true maps a null option to an unchecked box.
        checkOne.setChecked(Intrinsics.areEqual(settings.getBoolOption120010(), true));
        checkTwo.setChecked(Intrinsics.areEqual(settings.getBoolOption120020(), true));
        sound[0] = settings.getPasswordRequestSound();
        sound[1] = settings.getConnectedSound();
        sound[2] = settings.getDisconnectedSound();
        vibrate[0].setChecked(Intrinsics.areEqual(settings.getPasswordRequestVibrate(), true));
        vibrate[1].setChecked(Intrinsics.areEqual(settings.getConnectedVibrate(), true));
        vibrate[2].setChecked(Intrinsics.areEqual(settings.getDisconnectedVibrate(), true));
        for (int i = 0; i < 3; i++) {
            // Visibility is also set directly, because setChecked fires the listener only when the
            // checked state actually changes.
            soundEnabled[i].setChecked(sound[i] != null);
            soundTitle[i].setVisibility(sound[i] != null ? View.VISIBLE : View.GONE);
            soundTitle[i].setText(getRingtoneTitle(sound[i]));
        }
    }

    /**
     * Writes the options back: unchecked boxes store null, never false. The lights options are
     * left as they are.
     */
    @Override
    public void collapse() {
        settings.setBoolOption120010(checkOne.isChecked() ? Boolean.TRUE : null);
        settings.setBoolOption120020(checkTwo.isChecked() ? Boolean.TRUE : null);
        // A row's sound is stored only while its box is checked, so unchecking a row removes the
        // sound from the profile but keeps it in sound until the next expand.
        settings.setPasswordRequestSound(soundEnabled[0].isChecked() ? sound[0] : null);
        settings.setConnectedSound(soundEnabled[1].isChecked() ? sound[1] : null);
        settings.setDisconnectedSound(soundEnabled[2].isChecked() ? sound[2] : null);
        settings.setPasswordRequestVibrate(vibrate[0].isChecked() ? Boolean.TRUE : null);
        settings.setConnectedVibrate(vibrate[1].isChecked() ? Boolean.TRUE : null);
        settings.setDisconnectedVibrate(vibrate[2].isChecked() ? Boolean.TRUE : null);
    }
}
