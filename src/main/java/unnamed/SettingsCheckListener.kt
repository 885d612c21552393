/*
 * Applies one settings checkbox change, chosen by index, through the SettingsFragment2 that target
 * must be, or the cast throws. Index 0 saves the hide-floating-buttons flag and marks the main
 * activity for recreation. Index 1 saves the keystore flag, and index 2 saves the file-browser
 * flag every time. Indexes 0 and 1 act only when the new state differs from the stored one, so
 * setting a checkbox to its stored value writes nothing. Any other index throws
 * NullPointerException.
 */
package unnamed

import android.widget.CompoundButton

class SettingsCheckListener(
    private val index: Int,
    private val target: Any,
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (index) {
            0 -> {
                if (AppUtils.isHideFloatingButtons(SettingsFragment2.getMainActivity(target as SettingsFragment2)) != isChecked) {
                    val prefs = AppUtils.getPreferences((target as SettingsFragment2).requireMainActivity())
                    prefs.putBoolean("hide_floating_buttons", isChecked)
                    prefs.save()
                    (target as SettingsFragment2).requireMainActivity().setRecreatePending(true)
                    return
                }
            }
            1 -> {
                var useKeyStore = AppUtils.isDoNotUseKeyStore(SettingsFragment2.getMainActivity(target as SettingsFragment2))
                if (useKeyStore != isChecked) {
                    AppUtils.setDoNotUseKeyStore((target as SettingsFragment2).requireMainActivity(), isChecked)
                    return
                }
            }
            2 -> {
                AppUtils.setUseAndroidFileBrowser(SettingsFragment2.getMainActivity(target as SettingsFragment2), isChecked)
                return
            }
            else -> throw NullPointerException()
        }
    }
}
