/*
 * Inflates dialog_name_value and keeps its two EditTexts. In onCreate, OK is wired to copy their
 * trimmed text into name and value, notify the callback and dismiss; Cancel gets no listener of
 * its own. create builds an instance with the title and an unchecked-cast callback.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

/**
 * Asks for a name and a value. Both are read when OK is pressed; Cancel leaves them empty.
 */
class TextDialogFragment : ButtonDialogFragment<TextDialogFragment>(), DialogLauncher {
    var name: String = ""
    var value: String = ""
    private var nameEdit: EditText? = null
    private var valueEdit: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPositiveButton(android.R.string.ok) {
            // A missing view yields "" rather than null, and trim turns "  a b " into "a b".
            name = nameEdit?.text?.toString()?.trim() ?: ""
            value = valueEdit?.text?.toString()?.trim() ?: ""
            notifyCallback()
            dismiss()
        }
        setNegativeButton(android.R.string.cancel, null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_name_value, container, false)
        nameEdit = view.findViewById(R.id.name)
        valueEdit = view.findViewById(R.id.value)
        return view
    }

    companion object {
        @JvmStatic
        fun create(title: String, callback: ResultCallback<*>?): DialogLauncher {
            val dialog = TextDialogFragment()
            dialog.title = title
            // The cast is unchecked: a callback typed for another dialog compiles here and fails
            // with ClassCastException only when it is called.
            @Suppress("UNCHECKED_CAST")
            dialog.callback = callback as ResultCallback<TextDialogFragment>?
            return dialog
        }
    }
}
