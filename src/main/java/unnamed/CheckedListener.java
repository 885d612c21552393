/*
 * Shows or hides one of the three ringtone title views of a RingtoneSettingsFragment when the
 * matching enable checkbox changes. which picks the row (0 to 2), and fragment must be that
 * fragment or the cast fails.
 */
package unnamed;

import android.view.View;
import android.widget.CompoundButton;

public final class CheckedListener implements CompoundButton.OnCheckedChangeListener
{

    public CheckedListener(final int which, final Object fragment)
    {
        this.which = which;
        this.fragment = fragment;
    }


    @
        Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked)
	{
		// shows the ringtone title only while its ringtone is enabled
		switch (which)
		{
		case 0:
			((RingtoneSettingsFragment)fragment).ringtoneOneTitle.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			break;

		case 1:
			((RingtoneSettingsFragment)fragment).ringtoneTwoTitle.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			break;

		case 2:
			((RingtoneSettingsFragment)fragment).ringtoneThreeTitle.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			break;

		default:
			// Any which outside 0 to 2 throws a NullPointerException on the first check change.
			throw null;
		}
    }

	public final int which;
	public final Object fragment;
}
