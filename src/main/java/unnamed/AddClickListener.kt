/*
 * Routes a click on either add control of IPv6RoutesFragment2 to openEditor with no route and
 * position -1.
 */
package unnamed

import android.view.View

class AddClickListener(
    private val kind: Int,
    private val fragment: IPv6RoutesFragment2
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0, 1 -> fragment.openEditor(null, -1)
            else -> throw NullPointerException()
        }
    }
}
