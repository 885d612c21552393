/*
 * Fills the controls of a SettingsFragment when one of its tri-state boxes enters or leaves the
 * indeterminate state. SettingsFragment.onCreateView registers one instance per box, each built
 * with a companion id that picks the branch and a reference back to the fragment, whose public
 * view fields it writes and whose prefs it reads. When the box is indeterminate, the controls show
 * values read from GlobalOptionsActivity and the editable ones are disabled. Otherwise they show
 * the profile's own values from prefs and are enabled again.
 */
package unnamed

import it.valrevan.common.indeterminatecheckbox.IndeterminateCheckBox
import it.valrevan.main.GlobalOptionsActivity

/**
 * myId must be one of this class's companion constants, and the fragment must have run
 * onCreateView, since every branch reads its lateinit views and prefs.
 */
class IndeterminateListener(private val myId: Int, private val parent: SettingsFragment) : IndeterminateCheckBox.OnIndeterminateChangeListener {

    override fun onIndeterminateChanged(checkBox: IndeterminateCheckBox, isIndeterminate: Boolean) {
        AppUtils.setCheckBoxText(checkBox, isIndeterminate)

        when (myId) {
            // An unset profile Boolean counts as unchecked, since null == true is false;
            // parent.context!! throws NullPointerException when the fragment is detached.
            NOTIFY_ALERTS -> parent.notifyCheck.isChecked = if (isIndeterminate)
                GlobalOptionsActivity.isSplitTunnel(parent.context!!)
            else
                parent.prefs.getBoolOption50430() == true

            VIBRATE_ALERTS -> parent.vibrateCheck.isChecked = if (isIndeterminate)
                GlobalOptionsActivity.isLogEnabled(parent.context!!)
            else
                parent.prefs.getBoolOption50440() == true

            AUTO_LOGIN -> parent.autoLoginCheck.isChecked = if (isIndeterminate)
                GlobalOptionsActivity.isDnsOverride(parent.context!!)
            else
                parent.prefs.getBoolOption50180() == true

            PASSWORD -> {
                if (isIndeterminate) {
                    // Both fields are filled and disabled in the indeterminate state, and the box
                    // counts as checked only when getUsername returns a non-empty string.
                    parent.passwordBox.isChecked = !GlobalOptionsActivity.getUsername(parent.context!!).isEmpty()
                    parent.passwordText.text = GlobalOptionsActivity.getUsername(parent.context!!)
                    parent.passwordText.isEnabled = false
                    parent.hintText.text = GlobalOptionsActivity.getPassword(parent.context!!)
                    parent.hintText.isEnabled = false
                } else {
                    // An empty stored string counts as unchecked, which matches collapse() storing
                    // "" for a definite unchecked box, while null is the indeterminate case.
                    parent.passwordBox.isChecked = !parent.prefs.getStringOption50190().isNullOrEmpty()
                    parent.passwordText.text = parent.prefs.getStringOption50190()
                    parent.passwordText.isEnabled = true
                    parent.hintText.text = parent.prefs.getStringOption50200()
                    parent.hintText.isEnabled = true
                }
            }

            KEEP_ALIVE -> {
                if (isIndeterminate) {
                    parent.timeCheck.isChecked = GlobalOptionsActivity.isKeepAlive(parent.context!!)
                    parent.timeHoursText.text = GlobalOptionsActivity.getMru(parent.context!!).toString()
                    parent.timeHoursText.isEnabled = false
                    parent.timeMinutesText.text = GlobalOptionsActivity.getMtu(parent.context!!).toString()
                    parent.timeMinutesText.isEnabled = false
                } else {
                    parent.timeCheck.isChecked = parent.prefs.getBoolOption50360() == true
                    // A missing profile number is shown as "0"; for example, null hours and 15
                    // minutes display as "0" and "15".
                    parent.timeHoursText.text = (parent.prefs.getIntOption50370() ?: 0).toString()
                    parent.timeHoursText.isEnabled = true
                    parent.timeMinutesText.text = (parent.prefs.getIntOption50380() ?: 0).toString()
                    parent.timeMinutesText.isEnabled = true
                }
            }

            DIAL_ON_DEMAND -> {
                if (isIndeterminate) {
                    // mediaCheck is not disabled here, only its four sub-controls.
                    parent.mediaCheck.isChecked = GlobalOptionsActivity.isAllowLan(parent.context!!)
                    parent.mediaAudioCheck.isChecked = GlobalOptionsActivity.isAutoReconnect(parent.context!!)
                    parent.mediaAudioCheck.isEnabled = false
                    parent.mediaVideoCheck.isChecked = GlobalOptionsActivity.isAutoStart(parent.context!!)
                    parent.mediaVideoCheck.isEnabled = false
                    parent.mediaImageCheck.isChecked = GlobalOptionsActivity.isDebugMode(parent.context!!)
                    parent.mediaImageCheck.isEnabled = false
                    parent.mediaCountText.text = GlobalOptionsActivity.getTimeout(parent.context!!).toString()
                    parent.mediaCountText.isEnabled = false
                } else {
                    parent.mediaCheck.isChecked = parent.prefs.getBoolOption50390() == true
                    parent.mediaAudioCheck.isChecked = parent.prefs.getBoolOption50400() == true
                    parent.mediaAudioCheck.isEnabled = true
                    parent.mediaVideoCheck.isChecked = parent.prefs.getBoolOption50450() == true
                    parent.mediaVideoCheck.isEnabled = true
                    parent.mediaImageCheck.isChecked = parent.prefs.getBoolOption50410() == true
                    parent.mediaImageCheck.isEnabled = true
                    parent.mediaCountText.text = (parent.prefs.getIntOption50420() ?: 0).toString()
                    parent.mediaCountText.isEnabled = true
                }
            }

            else -> throw NullPointerException()
        }

    }

    /**
     * Ids 0 to 5 select the branch above. They are numbered apart from VisibilityListener's, so
     * PASSWORD is 3 here but 0 there, and the two sets cannot be swapped.
     */
    companion object {
        const val NOTIFY_ALERTS = 0
        const val VIBRATE_ALERTS = 1
        const val AUTO_LOGIN = 2
        const val PASSWORD = 3
        const val KEEP_ALIVE = 4
        const val DIAL_ON_DEMAND = 5
    }

}
