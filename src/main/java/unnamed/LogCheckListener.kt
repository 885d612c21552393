/*
 * Stores the log view's show-date and show-time preferences and follows the log. One listener is
 * created per checkbox of LogFragment, and kind picks which checkbox it serves.
 */
package unnamed

import android.widget.CompoundButton

class LogCheckListener(private val kind: Int,
                       private val fragment: LogFragment
): CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Kinds 0 and 1 save the flag and rebind all rows so the timestamp trimming is applied
        // again. Kind 2 scrolls down only when it is checked and rows exist. Any other kind
        // throws.
        when (kind) {
            0 -> {
                val prefs = AppUtils.getPreferences(fragment.context!!)
                prefs.putBoolean("show_log_date", isChecked)
                prefs.save()
                fragment.adapter.notifyDataSetChanged()
            }
            1 -> {
                val prefs = AppUtils.getPreferences(fragment.context!!)
                prefs.putBoolean("show_log_time", isChecked)
                prefs.save()
                fragment.adapter.notifyDataSetChanged()
            }
            2 -> {
                when {
                    isChecked && fragment.adapter.itemCount > 0 -> fragment.scrollToBottom()
                }
            }
            else -> throw NullPointerException()
        }
    }

}
