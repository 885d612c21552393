/*
 * Shows or hides the panel or field behind a SettingsFragment box as it is checked or cleared, and
 * moves focus to it when shown. SettingsFragment.onCreateView builds one instance per box with an
 * id from the companion constants; an id outside them throws NullPointerException.
 */
package unnamed

import android.view.View
import android.widget.CompoundButton

class VisibilityListener(private val myId: Int, private val parent: SettingsFragment) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) = when (myId) {

        PASSWORD -> {
            if (isChecked) {
                parent.passwordPanel.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(parent.passwordPanel)
            } else {
                // GONE hides the panel without clearing its contents.
                parent.passwordPanel.visibility = View.GONE
            }
        }

        CUSTOM_FIELD -> {
            if (isChecked) {
                parent.customFieldText.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(parent.customFieldText)
            } else {
                parent.customFieldText.visibility = View.GONE
            }
        }

        OVERRIDE_INT -> {
            if (isChecked) {
                parent.intText.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(parent.intText)
            } else {
                parent.intText.visibility = View.GONE
            }
        }

        KEEP_ALIVE -> {
            if (isChecked) {
                parent.timePanel.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(parent.timePanel)
            } else {
                parent.timePanel.visibility = View.GONE
            }
        }

        DIAL_ON_DEMAND -> {
            if (isChecked) {
                // An empty count is prefilled with "0" before the panel appears, so collapse() can
                // parse it instead of leaving option 50420 null.
                if (parent.mediaCountText.text.toString().isEmpty()) {
                    parent.mediaCountText.text = "0"
                }
                parent.mediaPanel.visibility = View.VISIBLE
                AppUtils.requestFocusOnParent(parent.mediaPanel)
            } else {
                parent.mediaPanel.visibility = View.GONE
            }
        }

        else -> throw NullPointerException()
    }

    /**
     * These ids are numbered apart from IndeterminateListener's; PASSWORD is 0 here but 3 there.
     */
    companion object {
        const val PASSWORD = 0
        const val CUSTOM_FIELD = 1
        const val OVERRIDE_INT = 2
        const val KEEP_ALIVE = 3
        const val DIAL_ON_DEMAND = 4
    }
}
