/*
 * Dialog that edits one Route3, as an IPv4 or an IPv6 route depending on isIpv6. The caller sets
 * route, showGateway, isIpv6 and the callback through Factory before showing it. The fields are
 * filled from route only when there is no saved state. OK checks the address, then the prefix
 * (IPv6, 1 to 128) or a netmask that must match a routeGateways entry (IPv4), then the optional
 * gateway. Each bad field gets an error, and focus goes to the first bad field. Only when every
 * check passes are the values written into the same route object, which is normalized and handed
 * to the callback before dismissal.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.TextView
import java.net.UnknownHostException

class RouteEditorFragment : ButtonDialogFragment<RouteEditorFragment>() {

    private lateinit var addressInput: TextView
    private lateinit var networkInput: AutoCompleteTextView
    private lateinit var prefixInput: TextView
    private lateinit var gatewayLayout: View
    private lateinit var gatewayInput: TextView
    private lateinit var gatewayChoices: ArrayList<String>
    private lateinit var useDefaultGatewayCheckBox: CheckBox

    /**
     * Null means a new route, and onCreateView then creates one. Edits are written into this
     * object in place, so a route passed in by the caller changes too; the callback reads it back
     * from here.
     */
    var route: Route3? = null
    var isIpv6 = false
    /**
     * When false the gateway block is hidden and its text is not validated on OK.
     */
    var showGateway = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_route, container)
        title = getString(if (isIpv6) R.string.netroute_ipv6 else R.string.netroute_ipv4)
        if (route == null)
            route = Route3().also { if (isIpv6) it.prefixLength = 128 }
        useDefaultGatewayCheckBox = view.findViewById(R.id.checkbox)
        addressInput = view.findViewById(R.id.address)
        networkInput = view.findViewById(R.id.network)
        prefixInput = view.findViewById(R.id.prefix)
        gatewayLayout = view.findViewById(R.id.gateway_layout)
        gatewayInput = view.findViewById(R.id.gateway)
        if (showGateway) {
            // Checking "use default gateway" hides the gateway field, and unchecking shows it
            // again.
            useDefaultGatewayCheckBox.setOnCheckedChangeListener { _, isChecked ->
                gatewayLayout.visibility = if (isChecked) View.GONE else View.VISIBLE
            }
        } else {
            gatewayLayout.visibility = View.GONE
        }
        if (isIpv6) {
            view.findViewById<View>(R.id.msg2).visibility = View.GONE
            gatewayInput.hint = "optional"
        } else {
            view.findViewById<View>(R.id.msg3).visibility = View.GONE
            gatewayInput.hint = "vpn_gateway"
        }
        // The array is both the dropdown's content and the whitelist the IPv4 netmask must match
        // on OK.
        gatewayChoices = ArrayList(resources.getStringArray(R.array.routeGateways).toList())
        networkInput.setAdapter(ArrayAdapter(requireContext(), android.R.layout.simple_dropdown_item_1line, gatewayChoices))
        setPositiveButton(R.string.ok, View.OnClickListener {
            var valid = true
            // An address of the wrong family is blanked so the single isEmpty check below reports
            // it the same way as empty input.
            var address = addressInput.text.toString().trim()
            if (!address.isEmpty())
                if (isIpv6 && !AddressUtils.isIpv6(address)
                        || !isIpv6 && !AddressUtils.isIpv4(address)) address = "" else Unit
            else address = ""
            if (address.isEmpty()) {
                addressInput.error = resources.getString(if (isIpv6) R.string.netroute_ipv6_error else R.string.netroute_ipv4_error)
                AppUtils.requestFocusOnParent(addressInput)
                valid = false
            }
            if (isIpv6) {
                // The -1 default makes unparsable text fail the range check: "abc" stays -1 and is
                // flagged, while "64" passes.
                var prefix = -1
                try {
                    prefix = Integer.parseInt(prefixInput.text.toString().trim())
                } catch (ignored: Exception) {
                }
                if (prefix < 1 || prefix > 128) {
                    prefixInput.error = resources.getString(R.string.netroute_invalid_prefix, 1, 128)
                    // Focus moves only while valid is still true, so it stays on the first invalid
                    // field.
                    if (valid) AppUtils.requestFocusOnParent(prefixInput)
                    valid = false
                }
            } else {
                val value = networkInput.text.toString().trim()
                // Only exact entries from the array are accepted; any other typed text is
                // rejected.
                if (gatewayChoices.indexOf(value) < 0) {
                    networkInput.error = resources.getString(R.string.netroute_invalid_gateway)
                    if (valid) AppUtils.requestFocusOnParent(networkInput)
                    valid = false
                }
            }
            if (showGateway && !useDefaultGatewayCheckBox.isChecked) {
                var gateway = gatewayInput.text.toString().trim()
                // An empty gateway is allowed; only non-empty text of the wrong address family is
                // flagged.
                if (!gateway.isEmpty()) {
                    if (isIpv6 && !AddressUtils.isIpv6(gateway)
                            || !isIpv6 && !AddressUtils.isIpv4(gateway))
                        gateway = "" else Unit
                    if (gateway.isEmpty()) {
                        gatewayInput.error = resources.getString(if (isIpv6) R.string.netroute_gateway_ipv6_error else R.string.netroute_gateway_ipv4_error)
                        if (valid) AppUtils.requestFocusOnParent(gatewayInput)
                        valid = false
                    }
                }
            }
            if (valid) {
                val r = route!!
                r.address = addressInput.text.toString().trim()
                // For IPv4 the prefix comes from the chosen netmask, and an UnknownHostException
                // leaves the previous prefixLength. For IPv6 parseInt can't fail here because the
                // range check passed.
                if (!isIpv6) try {
                    r.prefixLength = Route3.netmaskToPrefix(networkInput.text.toString())
                } catch (e: UnknownHostException) {
                } else r.prefixLength = Integer.parseInt(prefixInput.text.toString().trim())
                // The checkbox decides even when showGateway is false. The gateway text then holds
                // whatever was loaded from route at start.
                if (!useDefaultGatewayCheckBox.isChecked) {
                    // Trimming every character up to ' ' strips control characters as well as
                    // spaces.
                    r.gateway = gatewayInput.text.toString().trim { it <= ' ' }
                    r.useDefaultGateway = false
                } else {
                    r.gateway = ""
                    r.useDefaultGateway = true
                }
                r.normalize()
                // The callback runs before dismiss, while route already holds the normalized
                // values.
                notifyCallback()
                dismiss()
            }
        })
        setNegativeButton(R.string.cancel, null)
        // Fields are loaded from route only when there is no saved state, so a recreated dialog
        // doesn't reset them to the route's values.
        if (savedInstanceState == null) {
            useDefaultGatewayCheckBox.isChecked = route!!.useDefaultGateway
            addressInput.text = route!!.address
            if (isIpv6) {
                prefixInput.text = route!!.prefixLength.toString()
            } else {
                val prefixLength = route!!.prefixLength
                // A prefix of 0 or less leaves the netmask field empty.
                if (prefixLength > 0) networkInput.setText(Route3.prefixToNetmask(prefixLength))
            }
            gatewayInput.text = route!!.gateway
        }
        return view
    }

    /**
     * The two builders differ only in isIpv6: newInstance leaves it false and newIpv6Instance sets
     * it to true.
     */
    class Factory {

        fun newInstance(route: Route3?, showGateway: Boolean, callback: ResultCallback<RouteEditorFragment>): RouteEditorFragment = RouteEditorFragment().also {
            it.route = route
            it.showGateway = showGateway
            it.callback = callback
        }

        fun newIpv6Instance(route: Route3?, showGateway: Boolean, callback: ResultCallback<RouteEditorFragment>): RouteEditorFragment = RouteEditorFragment().also {
            it.route = route
            it.showGateway = showGateway
            it.isIpv6 = true
            it.callback = callback
        }
    }

    companion object {

        /**
         * One shared instance, which holds no state of its own.
         */
        val FACTORY = Factory()
    }
}
