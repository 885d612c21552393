/*
 * Shows a dialog that edits one port-knocking KnockEntry: a spinner picks the kind of knock and a
 * text field holds its number. Spinner positions map one to one onto the entry's type character (0
 * 'U', 1 'T', 2 'I', 3 'P'). That mapping is read into the spinner when the dialog opens and
 * written back by validateAndSave. The close button calls validateAndSave and only on success
 * notifies the callback and dismisses. A missing entry is replaced by a new KnockEntry, so later
 * reads don't see null.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import it.valrevan.edit.EditPortKnockingListActivity
import java.util.HashMap

class EditPortKnockingFragment : ButtonDialogFragment<EditPortKnockingFragment>() {
    var knockData: EditPortKnockingListActivity.KnockEntry? = null
    private lateinit var protocolSpinner: Spinner
    private lateinit var hintText: TextView
    private lateinit var portField: TextView
    private var savedViews: HashMap<*, *>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        title = getString(R.string.title_editPortKnock)
        val view = inflater.inflate(R.layout.fragment_editknockentry, container)

        if (knockData == null) {
            knockData = EditPortKnockingListActivity.KnockEntry()
        }

        protocolSpinner = view.findViewById(R.id.spinner_protocol) as Spinner
        hintText = view.findViewById(R.id.text_hint) as TextView
        portField = view.findViewById(R.id.edit_port) as TextView

        protocolSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
         override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Positions 3 and 2 each get their own hint, and positions 0 and 1 share one. Position
            // 2 also fills in 56, but only when the field is empty.
            if (position == 3) {
                hintText.setText(R.string.hint_ping)
            } else if (position == 2) {
                hintText.setText(R.string.hint_icmp)
                if (portField.text.isEmpty()) {
                    portField.text = "56"
                }
            } else {
                hintText.setText(R.string.hint_tcpUdp)
            }
        }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        })

        setPositiveButton(R.string.btn_close) {
            if (validateAndSave()) {
                notifyCallback()
                dismiss()
            }
        }

        setNegativeButton(R.string.btn_cancel, null)

        if (savedInstanceState == null) {
            when (knockData!!.type) {
                'T' -> protocolSpinner.setSelection(1)
                'I' -> protocolSpinner.setSelection(2)
                'P' -> protocolSpinner.setSelection(3)
                else -> protocolSpinner.setSelection(0)
            }

            val port = knockData!!.value
            // A stored value of zero or less shows as an empty field rather than the number.
            portField.text = if (port > 0) port.toString() else ""
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        savedViews?.clear()
    }

    /**
     * Parses the field and checks it against the range for the selected position. On success it
     * stores both the type character and the number into knockData, and it returns whether the
     * check passed.
     */
    fun validateAndSave(): Boolean {
        // Empty or non-numeric text leaves port at 0, which every branch rejects.
        var port = 0
        try {
            port = portField.text.toString().trim().toInt()
        } catch (e: Exception) {
            // ignore
        }

        var valid: Boolean

        // Position 3 needs only a positive number with no upper limit. So 70000 passes here, but
        // it would fail the 1 to 65535 check used for the other positions.
        if (protocolSpinner.selectedItemPosition == 3) {
            if (port <= 0) {
                portField.error = requireContext().getString(R.string.msg_invalidPort)
                AppUtils.requestFocusOnParent(portField)
                valid = false
            } else {
                valid = true
            }
        } else {
            if (port <= 0 || port > 65535) {
                portField.error = requireContext().getString(R.string.msg_invalidSize, 1, 65535)
                AppUtils.requestFocusOnParent(portField)
                valid = false
            } else {
                valid = true
            }
        }

        // knockData is written only when the check passed, so a rejected value leaves the entry
        // unchanged.
        if (valid) {
            when (protocolSpinner.selectedItemPosition) {
                0 -> knockData!!.type = 'U'
                1 -> knockData!!.type = 'T'
                2 -> knockData!!.type = 'I'
                3 -> knockData!!.type = 'P'
            }
            knockData!!.value = portField.text.toString().trim().toInt()
        }

        return valid
    }

    companion object Factory {
        /**
         * Sets the entry and callback before the fragment is shown. A null entry is allowed and
         * becomes a new one in onCreateView.
         */
        fun create(knockData: EditPortKnockingListActivity.KnockEntry?, callback: ResultCallback<EditPortKnockingFragment>?): EditPortKnockingFragment {
            val fragment = EditPortKnockingFragment()
            fragment.knockData = knockData
            fragment.callback = callback
            return fragment
        }
    }
}
