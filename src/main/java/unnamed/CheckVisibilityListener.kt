/*
 * Shows or hides one optional field or panel of ProfileEditFragment2 from its check box. Checking
 * shows the target and moves focus to it; unchecking sets it to GONE so it takes no layout space.
 * The index picks the target, and ProfileEditFragment2 assigns the indexes: for example, 0 for the
 * proxy field, 2 and 5 for the primary and secondary option panels, and 6 to 14 for the local port
 * through file fields.
 */
package unnamed

import android.view.View
import android.widget.CompoundButton

/**
 * Shows and focuses the field selected by [index] when the box is checked, hides it otherwise.
 */
class CheckVisibilityListener(private val index: Int, private val owner: Any) : CompoundButton.OnCheckedChangeListener {

  /**
   * This runs only when the checked state changes. That includes the moment ProfileEditFragment2
   * sets the boxes from stored settings after installing these listeners, so loading a profile
   * also shows and focuses each checked field.
   */
  override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
    // The owner must be a ProfileEditFragment2 whose views are already bound; otherwise the cast
    // or the lateinit reads throw.
    val mOwner = owner as ProfileEditFragment2
    // An index outside 0 to 14 reaches the else branch and throws NullPointerException.
    when (index) {
      0 -> if (isChecked) {
        mOwner.proxyView.visibility = View.VISIBLE
        FocusHelper.requestFocusOnParent(mOwner.proxyView)
      } else {
        // Hiding a field keeps its text, so a value typed before unchecking is still there when
        // the box is checked again; the save action ignores it while the box is off.
        mOwner.proxyView.visibility = View.GONE
      }
      1 -> if (isChecked) {
        mOwner.knockView.visibility = View.VISIBLE
        FocusHelper.requestFocusOnParent(mOwner.knockView)
      } else {
        mOwner.knockView.visibility = View.GONE
      }
      2 -> if (isChecked) {
        mOwner.primaryOptPanel.visibility = View.VISIBLE
        FocusHelper.requestFocusOnParent(mOwner.primaryOptPanel)
      } else {
        mOwner.primaryOptPanel.visibility = View.GONE
      }
      3 -> if (isChecked) {
        mOwner.primaryAltDetailView.visibility = View.VISIBLE
        FocusHelper.requestFocusOnParent(mOwner.primaryAltDetailView)
      } else {
        mOwner.primaryAltDetailView.visibility = View.GONE
      }
      4 -> if (isChecked) {
        mOwner.headersView.visibility = View.VISIBLE
        FocusHelper.requestFocusOnParent(mOwner.headersView)
      } else {
        mOwner.headersView.visibility = View.GONE
      }
      5 -> if (isChecked) {
        mOwner.secondaryOptPanel.visibility = View.VISIBLE
        FocusHelper.requestFocusOnParent(mOwner.secondaryOptPanel)
      } else {
        mOwner.secondaryOptPanel.visibility = View.GONE
      }
      6 -> if (isChecked) {
        mOwner.localPortView.visibility = View.VISIBLE
        FocusHelper.requestFocusOnParent(mOwner.localPortView)
      } else {
        mOwner.localPortView.visibility = View.GONE
      }
      7 -> if (isChecked) {
        mOwner.delayView.visibility = View.VISIBLE
        FocusHelper.requestFocusOnParent(mOwner.delayView)
      } else {
        mOwner.delayView.visibility = View.GONE
      }
      8 -> if (isChecked) {
        mOwner.maxView.visibility = View.VISIBLE
        FocusHelper.requestFocusOnParent(mOwner.maxView)
      } else {
        mOwner.maxView.visibility = View.GONE
      }
      9 -> if (isChecked) {
        mOwner.retriesView.visibility = View.VISIBLE
        FocusHelper.requestFocusOnParent(mOwner.retriesView)
      } else {
        mOwner.retriesView.visibility = View.GONE
      }
      10 -> if (isChecked) {
        mOwner.waitView.visibility = View.VISIBLE
        FocusHelper.requestFocusOnParent(mOwner.waitView)
      } else {
        mOwner.waitView.visibility = View.GONE
      }
      11 -> if (isChecked) {
        mOwner.userView.visibility = View.VISIBLE
        FocusHelper.requestFocusOnParent(mOwner.userView)
      } else {
        mOwner.userView.visibility = View.GONE
      }
      12 -> if (isChecked) {
        mOwner.keyView.visibility = View.VISIBLE
        FocusHelper.requestFocusOnParent(mOwner.keyView)
      } else {
        mOwner.keyView.visibility = View.GONE
      }
      13 -> if (isChecked) {
        mOwner.aliasView.visibility = View.VISIBLE
        FocusHelper.requestFocusOnParent(mOwner.aliasView)
      } else {
        mOwner.aliasView.visibility = View.GONE
      }
      14 -> if (isChecked) {
        mOwner.fileView.visibility = View.VISIBLE
        FocusHelper.requestFocusOnParent(mOwner.fileView)
      } else {
        mOwner.fileView.visibility = View.GONE
      }
      else -> throw NullPointerException()
    }
  }
}
