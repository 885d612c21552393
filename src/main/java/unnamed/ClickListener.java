package unnamed;

import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;

/**
 * Shared by RingtoneSettingsFragment and PasswordDialogFragment (by owner type).
 * Opens the system ringtone picker for row which (0 to 2), using request code which + 1. For
 * example, row 2 uses code 3, matching the cases in onActivityResult.
 */
public final class ClickListener implements View.OnClickListener
{

    public ClickListener(final int which, final Object fragment)
    {
        this.which = which;
        this.fragment = fragment;
    }


    @
        Override
    public final void onClick(View it)
    {
		// PasswordDialogFragment: ids 0 and 1 both deliver the result first and then dismiss.
		if (fragment instanceof PasswordDialogFragment)
		{
			if (which != 0 && which != 1)
				throw null;
			PasswordDialogFragment.notifyResult((PasswordDialogFragment) fragment);
			((PasswordDialogFragment) fragment).dismiss();
			return;
		}
		// opens the ringtone picker, the request code tells which ringtone is picked
		switch (which)
		{
		case 0:
			final Intent ringtonePickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			((RingtoneSettingsFragment)fragment).startActivityForResult(ringtonePickerIntent, 1, null);
			break;

		case 1:
			final Intent ringtonePickerIntent2 = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			((RingtoneSettingsFragment)fragment).startActivityForResult(ringtonePickerIntent2, 2, null);
			break;

		case 2:
			final Intent ringtonePickerIntent3 = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			((RingtoneSettingsFragment)fragment).startActivityForResult(ringtonePickerIntent3, 3, null);
			break;

		// Any other index throws a NullPointerException, because throw null does that.
		default:
			throw null;
		}
    }

	public final int which;
	public final Object fragment;
}
