/*
 * Forwards a click to one of six MainActivity actions, chosen by index 0 to 5, reaching the
 * activity through the SettingsFragment2 that target must be. The indices match the order in which
 * SettingsFragment2 assigns them to its rows and buttons. Any other index throws
 * NullPointerException.
 */
package unnamed

import android.view.View

class SettingsClickListener(
    private val index: Int,
    private val target: Any,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (index) {
            0 -> SettingsFragment2.getMainActivity(target as SettingsFragment2).showDdfDialog()
            1 -> SettingsFragment2.getMainActivity(target as SettingsFragment2).openAutoConnectStatus()
            2 -> SettingsFragment2.getMainActivity(target as SettingsFragment2).openOnDemandStatus()
            3 -> SettingsFragment2.getMainActivity(target as SettingsFragment2).openGlobalOptions()
            4 -> SettingsFragment2.getMainActivity(target as SettingsFragment2).showImportDialog()
            5 -> SettingsFragment2.getMainActivity(target as SettingsFragment2).openBackupPicker()
            else -> throw NullPointerException()
        }
    }
}
