/*
 * Shows a dialog that edits one OnDemandEntry's address and prefix length. If no entry was
 * supplied, it creates a blank one with prefix 32. The close button validates both fields, writes
 * them into the entry, calls update, notifies the callback and dismisses. If either check fails,
 * the dialog stays open and shows errors on the bad fields. Build it through create so the entry
 * and callback are set before onCreateView runs.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class EditEntryFragment : ButtonDialogFragment<EditEntryFragment>() {
    @JvmField
    var entry: OnDemandEntry? = null
    private lateinit var nameField: TextView
    private lateinit var sizeField: TextView
    private var savedViews: HashMap<*, *>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        title = getString(R.string.title_editRoute)
        val view = inflater.inflate(R.layout.fragment_editroute, container)

        // A missing entry becomes a new one, so the later reads of entry never see null.
        if (entry == null) {
            entry = OnDemandEntry()
            entry!!.prefixLength = 32
        }

        nameField = view.findViewById(R.id.edit_name) as TextView
        sizeField = view.findViewById(R.id.edit_size) as TextView

        setPositiveButton(R.string.btn_close) {
            val value = nameField.text.toString().trim()
            // Any value that is not IPv4 is checked against the IPv6 range, including text that
            // failed both address checks.
            val isIpv6 = !AddressUtils.isIpv4(value)
            var ok = true

            if (value.isEmpty() || (!AddressUtils.isIpv6(value) && !AddressUtils.isIpv4(value))) {
                nameField.error = requireContext().getString(R.string.msg_invalidNameOrAddress)
                AppUtils.requestFocusOnParent(nameField)
                ok = false
            }

            // Empty or non-numeric size text leaves prefixLen at 0, which is outside both ranges
            // and is reported as invalid.
            var prefixLen = 0
            try {
                prefixLen = sizeField.text.toString().trim().toInt()
            } catch (e: Exception) {
                // ignore
            }

            if (isIpv6) {
                if (prefixLen < 1 || prefixLen > 128) {
                    sizeField.error = requireContext().getString(R.string.msg_invalidSize, 1, 128)
                    // The size field takes focus only if the name field has not already taken it,
                    // so the first bad field keeps focus.
                    if (ok) {
                        AppUtils.requestFocusOnParent(sizeField)
                    }
                    ok = false
                }
            } else {
                if (prefixLen < 1 || prefixLen > 32) {
                    sizeField.error = requireContext().getString(R.string.msg_invalidSize, 1, 32)
                    if (ok) {
                        AppUtils.requestFocusOnParent(sizeField)
                    }
                    ok = false
                }
            }

            if (ok) {
                entry!!.address = nameField.text.toString().trim()
                entry!!.prefixLength = sizeField.text.toString().trim().toInt()
                entry!!.update()
            }

            if (ok) {
                notifyCallback()
                this@EditEntryFragment.dismiss()
            }
        }

        setNegativeButton(R.string.btn_cancel, null)

        // Fields are filled from the entry only on a fresh creation, so text restored after a
        // configuration change is kept.
        if (savedInstanceState == null) {
            nameField.text = entry!!.address
            sizeField.text = entry!!.prefixLength.toString()
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        savedViews?.clear()
    }

    companion object FACTORY {
        fun create(entry: OnDemandEntry?, callback: ResultCallback<EditEntryFragment>?): EditEntryFragment {
            val fragment = EditEntryFragment()
            fragment.entry = entry
            fragment.callback = callback
            return fragment
        }
    }
}
