/*
 * Builds its list on each onCreateView from ConfigStore.getRecords, treating null as empty and
 * dropping any record whose uuid equals exclude's uuid. With exclude null, only a record with a
 * null uuid is dropped. A tap stores that record's vpnProfileWithDetails in profile, notifies the
 * callback, then dismisses the dialog. FACTORY.create sets title, exclude and callback before the
 * dialog is shown.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

/**
 * Lists the stored profiles (less the excluded one) and reports the one tapped in `profile`;
 * Cancel leaves it null.
 */
class ProfileDialogFragment : ButtonDialogFragment<ProfileDialogFragment>(), DialogLauncher {
    var exclude: VpnProfile? = null
    var profile: VpnProfile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cancel has no listener, so it only closes the dialog and profile keeps its current
        // value.
        setNegativeButton(android.R.string.cancel, null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_app_chooser, container, false)
        val items = (ConfigStore.getRecords() ?: emptyList()).filter { it.uuid != exclude?.uuid }
        val list = view.findViewById<ListView>(R.id.list)!!
        list.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, items.map { it.name })
        // position indexes items, the filtered list. The shown names are mapped from that same
        // list, so the two stay aligned.
        list.setOnItemClickListener { _, _, position, _ ->
            profile = items[position].vpnProfileWithDetails
            // profile is set before notifyCallback, so the callback sees the choice.
            notifyCallback()
            dismiss()
        }
        return view
    }

    object FACTORY {
        /**
         * exclude is read later, when onCreateView builds the list, so it must be set here before
         * the dialog is shown.
         */
        fun create(title: String, exclude: VpnProfile?, callback: ResultCallback<ProfileDialogFragment>): ProfileDialogFragment {
            val dialog = ProfileDialogFragment()
            dialog.title = title
            dialog.exclude = exclude
            dialog.callback = callback
            return dialog
        }
    }
}
