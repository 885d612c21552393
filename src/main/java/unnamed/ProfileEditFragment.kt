/*
 * Edits a connection profile in a dialog. onCreateView binds the layout's views and wires their
 * listeners, and on a fresh start copies the profile's values into the form. Checkbox handlers
 * show or hide optional fields. The HTTP header list and the port knocking data are edited in
 * separate activities, and onActivityResult stores what they return in headers and knockingData.
 * OK runs ClickHandler id 1, which checks every field and writes the form back into profile only
 * if all checks pass. profile and callback must be set through Factory.create before the view is
 * created, because onCreateView reads profile.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.TextView
import it.valrevan.edit.EditHttpHeaderListActivity
import it.valrevan.edit.EditPortKnockingListActivity

/**
 * The dialog's content is the view built in onCreateView. Its positive button validates and saves,
 * and its negative button only closes the dialog.
 */
class ProfileEditFragment : ButtonDialogFragment<ProfileEditFragment>() {

    /**
     * When checked, trust stays enabled and setTrustDisabled(null) is saved. When unchecked,
     * setTrustDisabled(true) is saved.
     */
    lateinit var trustCheckBox: CheckBox
    lateinit var nameView: TextView
    lateinit var hostView: TextView
    lateinit var portView: TextView
    lateinit var localPortBox: CheckBox
    lateinit var localPortView: TextView
    lateinit var mtuBox: CheckBox
    lateinit var mtuView: TextView
    lateinit var mssBox: CheckBox
    lateinit var mssView: TextView
    lateinit var keepAliveBox: CheckBox
    lateinit var keepAliveView: TextView
    lateinit var retriesBox: CheckBox
    lateinit var retriesView: TextView
    lateinit var timeoutBox: CheckBox
    /**
     * Holds the timeout text: it is filled from getTimeout, shown and hidden by timeoutBox through
     * handler 9, and parsed into setTimeout on OK.
     */
    lateinit var refreshHeaderSummary: TextView
    /**
     * Toggles passwordView through handler 10. It starts checked when the profile has a password.
     */
    lateinit var refreshKnockingSummary: CheckBox
    lateinit var passwordView: TextView
    /**
     * Toggles knockingView through handler 11. When checked, OK requires a non-empty knocking
     * summary and saves knockingData.
     */
    lateinit var knockingBox: CheckBox
    /**
     * Shows one line per parsed knocking entry, and a click opens the knocking editor through
     * ClickHandler 2. Its text, not knockingData, is what validation checks.
     */
    lateinit var knockingView: TextView
    /**
     * Three radio ids choose which panel is visible and which of the primary or secondary field
     * groups OK validates and saves. With plain ikev2, neither group is saved.
     */
    lateinit var modeGroup: RadioGroup
    /**
     * Despite the name, this holds the primary host: it is loaded from getPrimaryHost and saved
     * with setPrimaryHost.
     */
    lateinit var usernameView: TextView
    /**
     * Holds the primary port. It must parse to 1..65535 when the xauth mode is selected.
     */
    lateinit var priorityView: TextView
    lateinit var enabledBox: CheckBox
    /**
     * Toggles extraPanel through handler 0. When checked, extraValueView must be non-blank.
     */
    lateinit var extraBox: CheckBox
    lateinit var extraValueView: TextView
    lateinit var extraTextView: TextView
    /**
     * Toggles tagView through handler 1.
     */
    lateinit var tagBox: CheckBox
    lateinit var tagView: TextView
    /**
     * Toggles headersView through handler 2. In xauth mode, a checked box with an empty headers
     * list fails validation.
     */
    lateinit var headersBox: CheckBox
    lateinit var headersView: TextView
    /**
     * Holds the secondary host, and secondaryIntView below holds the secondary port. Both are
     * validated only in ikev2_eap mode.
     */
    lateinit var secondaryView: TextView
    lateinit var secondaryIntView: TextView
    lateinit var secondaryBox: CheckBox
    /**
     * Toggles secondaryExtraPanel through handler 3.
     */
    lateinit var secondaryExtraBox: CheckBox
    lateinit var secondaryExtraView: TextView
    lateinit var secondaryTextView: TextView
    /**
     * Visible only in ipsec_xauth mode, while secondaryPanel is visible only in ikev2_eap mode;
     * the modeGroup listener switches them.
     */
    lateinit var primaryPanel: View
    lateinit var extraPanel: View
    lateinit var secondaryPanel: View
    lateinit var secondaryExtraPanel: View

    /**
     * Edited in place when OK passes validation; Factory.create sets it before the view exists.
     */
    lateinit var profile: BaseConnection
    /**
     * A working copy of the profile's headers. It is replaced by the header editor's result, and
     * copied into the profile only on OK in xauth mode with headersBox checked.
     */
    lateinit var headers: ArrayList<NameValuePair>

    /**
     * The raw knocking string passed to and returned from EditPortKnockingListActivity. A profile
     * without knocking data gives "".
     */
    var knockingData: String = ""
    /**
     * Nothing shown here assigns it. onDestroyView empties it when it is non-null.
     */
    var cache: HashMap<*, *>? = null

    /**
     * Sets the title, binds the views and installs listeners on every call. The values are loaded
     * from profile only when there is no saved state; otherwise the form keeps whatever state the
     * views restore.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val r: View
        this.title = getString(R.string.title_edit_connection)
        r = inflater.inflate(R.layout.view_edit_profile, container)

        // Copies the header list so that edits made in the header editor do not touch the
        // profile's own list until OK saves them.
        if (savedInstanceState==null) {
            // A null from getPortKnocking becomes "", so refreshKnockList and the knocking editor
            // always get a string.
            this.knockingData = this.profile.getPortKnocking() ?: ""
            this.headers = ArrayList(this.profile.getHttpHeaders())
        }

        this.trustCheckBox = r.findViewById(R.id.edit_connection_trust_checkbox)
        this.nameView = r.findViewById(R.id.edit_connection_name)
        this.hostView = r.findViewById(R.id.edit_connection_host)
        this.portView = r.findViewById(R.id.edit_connection_port)
        this.localPortBox = r.findViewById(R.id.edit_connection_local_port_checkbox)
        this.localPortView = r.findViewById(R.id.edit_connection_local_port)
        this.mtuBox = r.findViewById(R.id.edit_connection_mtu_checkbox)
        this.mtuView = r.findViewById(R.id.edit_connection_mtu)
        this.mssBox = r.findViewById(R.id.edit_connection_mss_checkbox)
        this.mssView = r.findViewById(R.id.edit_connection_mss)
        this.keepAliveBox = r.findViewById(R.id.edit_connection_keep_alive_checkbox)
        this.keepAliveView = r.findViewById(R.id.edit_connection_keep_alive)
        this.retriesBox = r.findViewById(R.id.edit_connection_retries_checkbox)
        this.retriesView = r.findViewById(R.id.edit_connection_retries)
        this.timeoutBox = r.findViewById(R.id.edit_connection_http_checkbox)
        this.refreshHeaderSummary = r.findViewById(R.id.edit_connection_http)
        this.refreshKnockingSummary = r.findViewById(R.id.edit_connection_trust_box_three)
        this.passwordView = r.findViewById(R.id.three)
        this.knockingBox = r.findViewById(R.id.edit_connection_trust_box_six)
        this.knockingView = r.findViewById(R.id.edit_connection_trust_box_five)
        this.modeGroup = r.findViewById(R.id.edit_connection_mode)
        this.usernameView = r.findViewById(R.id.edit_connection_username)
        this.priorityView = r.findViewById(R.id.edit_connection_priority)
        this.enabledBox = r.findViewById(R.id.edit_connection_enabled)
        this.extraBox = r.findViewById(R.id.two)
        this.extraValueView = r.findViewById(R.id.edit_connection_username_extra_text)
        this.extraTextView = r.findViewById(R.id.edit_connection_username_extra)
        this.tagBox = r.findViewById(R.id.edit_connection_trust_box_seven)
        this.tagView = r.findViewById(R.id.edit_connection_trust_box_eight)
        this.headersBox = r.findViewById(R.id.edit_connection_trust_box_four)
        this.headersView = r.findViewById(R.id.edit_connection_trust_box_one)
        this.secondaryView = r.findViewById(R.id.edit_connection_trust_box_twelve)
        this.secondaryIntView = r.findViewById(R.id.edit_connection_trust_box_thirteen)
        this.secondaryBox = r.findViewById(R.id.edit_connection_trust_box_fourteen)
        this.secondaryExtraBox = r.findViewById(R.id.one)
        this.secondaryExtraView = r.findViewById(R.id.edit_connection_trust_box_fifteen)
        this.secondaryTextView = r.findViewById(R.id.edit_connection_trust_box_eleven)
        this.primaryPanel = r.findViewById(R.id.edit_connection_trust_box_two)
        this.extraPanel = r.findViewById(R.id.edit_connection_trust_box)
        this.secondaryPanel = r.findViewById(R.id.edit_connection_trust_box_nine)
        this.secondaryExtraPanel = r.findViewById(R.id.edit_connection_trust_box_ten)

        // Handler ids 4 to 11 each tie one checkbox to the field it shows or hides; the mapping is
        // listed in CheckedChangeHandler.
        this.localPortBox.setOnCheckedChangeListener(CheckedChangeHandler(4, this))
        this.mtuBox.setOnCheckedChangeListener(CheckedChangeHandler(5, this))
        this.mssBox.setOnCheckedChangeListener(CheckedChangeHandler(6, this))
        this.keepAliveBox.setOnCheckedChangeListener(CheckedChangeHandler(7, this))
        this.retriesBox.setOnCheckedChangeListener(CheckedChangeHandler(8, this))
        this.timeoutBox.setOnCheckedChangeListener(CheckedChangeHandler(9, this))
        this.refreshKnockingSummary.setOnCheckedChangeListener(CheckedChangeHandler(10, this))
        this.knockingBox.setOnCheckedChangeListener(CheckedChangeHandler(11, this))
        this.knockingView.setOnClickListener(ClickHandler(2, this))
        // Fires on user taps and also on the check() calls below, so the right panel is already
        // shown once the profile has loaded. Another checked id changes neither panel.
        this.modeGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.edit_connection_mode_ipsec_xauth -> {
                    this@ProfileEditFragment.primaryPanel.visibility = View.VISIBLE
                    AppUtils.requestFocusOnParent(this@ProfileEditFragment.primaryPanel)
                    this@ProfileEditFragment.secondaryPanel.visibility = View.GONE
                }
                R.id.edit_connection_mode_ikev2 -> {
                    this@ProfileEditFragment.primaryPanel.visibility = View.GONE
                    this@ProfileEditFragment.secondaryPanel.visibility = View.GONE
                }
                R.id.edit_connection_mode_ikev2_eap -> {
                    this@ProfileEditFragment.primaryPanel.visibility = View.GONE
                    this@ProfileEditFragment.secondaryPanel.visibility = View.VISIBLE
                    AppUtils.requestFocusOnParent(this@ProfileEditFragment.secondaryPanel)
                }
            }
        }
        // Ids 0 to 3 handle the optional fields inside the two mode panels.
        this.extraBox.setOnCheckedChangeListener(CheckedChangeHandler(0, this))
        this.tagBox.setOnCheckedChangeListener(CheckedChangeHandler(1, this))
        this.headersBox.setOnCheckedChangeListener(CheckedChangeHandler(2, this))
        this.headersView.setOnClickListener(ClickHandler(0, this))
        this.secondaryExtraBox.setOnCheckedChangeListener(CheckedChangeHandler(3, this))

        // ClickHandler 1 closes the dialog only when validation passes. The cancel button has no
        // listener and simply closes.
        this.setPositiveButton(R.string.button_ok, ClickHandler(1, this))
        setNegativeButton(R.string.button_cancel, null)

        if (savedInstanceState == null) {
            // Only an explicit true disables trust, so a null from getTrustDisabled leaves the box
            // checked.
            this.trustCheckBox.isChecked = this.profile.getTrustDisabled() != true
            this.nameView.text = this.profile.getName()
            this.hostView.text = this.profile.getHost()
            // A null port is shown as 443, so the port field never starts empty.
            this.portView.text = (if (this.profile.getPort() != null) this.profile.getPort()!!.toString() else 443.toString())
            // The local port has no default, so its field stays empty when the profile has none,
            // and OK then fails its range check if the box gets checked.
            this.localPortBox.isChecked = this.profile.getLocalPort() != null
            if (this.localPortBox.isChecked) {
                this.localPortView.text = this.profile.getLocalPort()!!.toString()
            }
            this.mtuBox.isChecked = this.profile.getMtu() != null
            // When the profile has no MTU, 1500 is filled in anyway. Checking the box later
            // therefore shows a value that already passes the integer check. MSS (1300), retries
            // (5) and timeout (10) work the same way.
            this.mtuView.text = (if (this.mtuBox.isChecked) this.profile.getMtu()!!.toString() else 1500.toString())
            this.mssBox.isChecked = this.profile.getMss() != null
            this.mssView.text = (if (this.mssBox.isChecked) this.profile.getMss()!!.toString() else 1300.toString())

            this.keepAliveBox.isChecked = this.profile.getKeepAlive() != null
            if (this.keepAliveBox.isChecked) {
                this.keepAliveView.text = this.profile.getKeepAlive()!!.toString()
            }
            this.retriesBox.isChecked = this.profile.getRetries() != null
            this.retriesView.text = (if (this.retriesBox.isChecked) this.profile.getRetries()!!.toString() else 5.toString())
            this.timeoutBox.isChecked = this.profile.getTimeout() != null
            this.refreshHeaderSummary.text = (if (this.timeoutBox.isChecked) this.profile.getTimeout()!!.toString() else 10.toString())
            // A non-null password checks the box, even when the password is empty.
            this.refreshKnockingSummary.isChecked = this.profile.getPassword() != null
            if (this.refreshKnockingSummary.isChecked) {
                this.passwordView.text = this.profile.getPassword()
            }
            // Any non-null knocking string, "" included, checks the box.
            this.knockingBox.isChecked = this.profile.getPortKnocking() != null

            // The mode is chosen from which host the profile holds. The primary host wins if both
            // are set, and with neither the mode is plain ikev2.
            if (this.profile.getPrimaryHost() != null) {
                this.modeGroup.check(R.id.edit_connection_mode_ipsec_xauth)
                this.usernameView.text = this.profile.getPrimaryHost()
                // A missing primary port shows as 0, which fails the 1..65535 check until the user
                // enters a port.
                this.priorityView.text = (if (this.profile.getPrimaryPort() != null) this.profile.getPrimaryPort()!! else 0).toString()
                ViewUtils2.setCheckedFromBoolean(true, this.profile.getPrimaryEnabled(), this.enabledBox)
                this.extraBox.isChecked = this.profile.getPrimaryExtraValue() != null
                this.extraValueView.text = this.profile.getPrimaryExtraValue()
                this.extraTextView.text = this.profile.getPrimaryExtraText()
                this.tagBox.isChecked = this.profile.getPrimaryTag() != null
                this.tagView.text = this.profile.getPrimaryTag()
                // Reads the working copy made above, so the box reflects the same list the summary
                // shows.
                this.headersBox.isChecked = this.headers.isNotEmpty()
            } else if (this.profile.getSecondaryHost() != null) {
                this.modeGroup.check(R.id.edit_connection_mode_ikev2_eap)
                this.secondaryView.text = this.profile.getSecondaryHost()
                this.secondaryIntView.text = (if (this.profile.getSecondaryPort() != null) this.profile.getSecondaryPort() else 0).toString()
                ViewUtils2.setCheckedFromBoolean(true, this.profile.getSecondaryEnabled(), this.secondaryBox)
                this.secondaryExtraBox.isChecked = this.profile.getSecondaryExtraValue() != null
                this.secondaryExtraView.text = this.profile.getSecondaryExtraValue()
                this.secondaryTextView.text = this.profile.getSecondaryExtraText()
            } else {
                this.modeGroup.check(R.id.edit_connection_mode_ikev2)
            }

            // Builds both summaries from the working copies knockingData and headers.
            this.refreshKnockList()
            this.refreshHttpHeaders()
            AppUtils.requestFocusOnParent(this.hostView)
        }

        return r
    }

    /**
     * Empties cache when it is set; the field itself is kept.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (this.cache!=null) {
            this.cache!!.clear()
        }
    }

    /**
     * Sets the soft input mode on the dialog's window. A missing dialog or window skips the call,
     * and any exception from it is ignored.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            this.dialog?.window?.setSoftInputMode(18)
        }
        catch (e: Exception) {}
    }

    fun saveHostAddress(host: String, check: Boolean): Boolean {

        var address: String = host
        var port = ""

        // IP addresses are taken as they are, anything else may carry a scheme and a port
        if (!AddressUtils.isIpv4(host) && !AddressUtils.isIpv6(host)) {

            // The prefix is removed before splitting, because its own ':' would otherwise add a
            // part and fail the size check.
            val base: String = if (host.startsWith("sstp://")) {
                host.substring(7)
            }
            else {
                host
            }

            // Trailing empty pieces are dropped, so "h:" leaves just "h" and is accepted without a
            // port. An empty entry leaves no parts and returns false.
            val parts = base.split(Regex(":")).dropLastWhile { it.isEmpty() }.toTypedArray()

            // More than one ':' gives three or more parts and is rejected; such entries are
            // handled only by the IPv4 and IPv6 branch above.
            if (parts.isEmpty() || parts.size > 2) {
                return false
            }

            address = parts.get(0)

            if (parts.size == 2) {

                val buf = parts.get(1)

                // Collects the port digits up to the first '/', so anything after it stays with
                // the address.
                for (i in buf.indices) {
                    if (buf[i] != '/') {
                        port += buf[i]
                    }
                    else {
                        break
                    }
                }

                // Reattaches the rest after the port to the address. For "4433/p", substring(4)
                // gives "/p".
                address = address + parts.get(1).substring(port.length)

                // An empty port, as in "h:/p", or a non-numeric one throws in toInt and returns
                // false. Zero and negative ports return false too.
                try {
                    if (port.toInt() <= 0) {
                        return false
                    }
                }
                catch (e: Exception) {
                    return false
                }
            }
        }

        if (!check) {

            // Removes one trailing slash, so "h:443/" is saved as host "h".
            if (address.endsWith("/")) {
                address = address.substring(0, address.length - 1)
            }

            this.profile.setHost(address)

            // Runs only when the entry carried a port. The OK handler sets the port from portView
            // before calling this, so a port written in the host entry replaces it.
            if (port.isNotEmpty()) {
                this.profile.setPort(port.toInt())
            }
        }

        return true
    }

    /**
     * Joins the working headers' toString values with newlines into headersView; an empty list
     * gives "". Clearing the error removes any message set by a failed OK.
     */
    fun refreshHttpHeaders() {

        val buffer = StringBuilder()

        if (this.headers.isNotEmpty()) {

            buffer.append(this.headers[0].toString())

            for (i in 1..this.headers.size-1) {
                buffer.append("\n")
                buffer.append(this.headers[i].toString())
            }
        }

        this.headersView.text = buffer.toString()
        this.headersView.error = null
    }

    /**
     * Parses knockingData into entries and shows one per line. When there are none, the text is
     * "", which validation treats as missing data if knockingBox is checked.
     */
    fun refreshKnockList() {
        val buffer = StringBuilder()
        val knockData = EditPortKnockingListActivity.parseKnockEntries(this.knockingData)
        if (knockData.isNotEmpty()) {

            buffer.append(knockData[0].toString())

            for (i in 1..knockData.size-1) {
                buffer.append("\n")
                buffer.append(knockData[i].toString())
            }
        }
        this.knockingView.text = buffer.toString()
        this.knockingView.error = null
    }

    /**
     * Request codes 1 and 2 match the ones used by ClickHandler ids 2 and 0. Any result other than
     * RESULT_OK leaves the working data unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            when {
                resultCode != Activity.RESULT_OK -> { }
                requestCode == 1 -> {
                    // A missing "P01" extra clears the knocking data to "".
                    this.knockingData = data?.getStringExtra("P01") ?: ""
                    this.refreshKnockList()
                }
                requestCode == 2 -> {
                    // A missing "P01" extra, or one of another type, throws NullPointerException
                    // instead of keeping the old list.
                    this.headers = data?.getSerializableExtra("P01") as? ArrayList<NameValuePair> ?: throw NullPointerException()
                    this.refreshHttpHeaders()
                }
            }
    }

    /**
     * Sets profile and callback on a new fragment; both must be set before the dialog is shown.
     */
    class Factory {
        fun create(profile: BaseConnection, callback: ResultCallback<ProfileEditFragment>): ProfileEditFragment {
            val b1 = ProfileEditFragment()
            b1.profile = profile
            b1.callback = callback
            return b1
        }
    }

    /**
     * elementId picks the view it controls: 0 extraPanel, 1 tagView, 2 headersView, 3
     * secondaryExtraPanel, 4 localPortView, 5 mtuView, 6 mssView, 7 keepAliveView, 8 retriesView,
     * 9 refreshHeaderSummary, 10 passwordView, 11 knockingView. Checking shows the view and
     * focuses it; unchecking sets it GONE without clearing its text. Any other id throws
     * NullPointerException.
     */
    class CheckedChangeHandler(private val elementId: Int, private val owner: ProfileEditFragment) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
            when (this.elementId) {
                1 -> {
                    if (isChecked) {
                        this.owner.tagView.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(this.owner.tagView)
                    }
                    else {
                        this.owner.tagView.visibility = View.GONE
                    }
                }
                2 -> {
                    if (isChecked) {
                        this.owner.headersView.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(this.owner.headersView)
                    }
                    else {
                        this.owner.headersView.visibility = View.GONE
                    }
                }
                0 -> {
                    if (isChecked) {
                        this.owner.extraPanel.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(this.owner.extraPanel)
                    }
                    else {
                        this.owner.extraPanel.visibility = View.GONE
                    }
                }
                3 -> {
                    if (isChecked) {
                        this.owner.secondaryExtraPanel.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(this.owner.secondaryExtraPanel)
                    }
                    else {
                        this.owner.secondaryExtraPanel.visibility = View.GONE
                    }
                }
                4 -> {
                    if (isChecked) {
                        this.owner.localPortView.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(this.owner.localPortView)
                    }
                    else {
                        this.owner.localPortView.visibility = View.GONE
                    }
                }
                5 -> {
                    if (isChecked) {
                        this.owner.mtuView.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(this.owner.mtuView)
                    }
                    else {
                        this.owner.mtuView.visibility = View.GONE
                    }
                }
                6 -> {
                    if (isChecked) {
                        this.owner.mssView.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(this.owner.mssView)
                    }
                    else {
                        this.owner.mssView.visibility = View.GONE
                    }
                }
                7 -> {
                    if (isChecked) {
                        this.owner.keepAliveView.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(this.owner.keepAliveView)
                    }
                    else {
                        this.owner.keepAliveView.visibility = View.GONE
                    }
                }
                8 -> {
                    if (isChecked) {
                        this.owner.retriesView.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(this.owner.retriesView)
                    }
                    else {
                        this.owner.retriesView.visibility = View.GONE
                    }
                }
                9 -> {
                    if (isChecked) {
                        this.owner.refreshHeaderSummary.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(this.owner.refreshHeaderSummary)
                    }
                    else {
                        this.owner.refreshHeaderSummary.visibility = View.GONE
                    }
                }
                10 -> {
                    if (isChecked) {
                        this.owner.passwordView.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(this.owner.passwordView)
                    }
                    else {
                        this.owner.passwordView.visibility = View.GONE
                    }
                }
                11 -> {
                    if (isChecked) {
                        this.owner.knockingView.visibility = View.VISIBLE
                        AppUtils.requestFocusOnParent(this.owner.knockingView)
                    }
                    else {
                        this.owner.knockingView.visibility = View.GONE
                    }
                }
                else -> throw NullPointerException()
            }
        }
    }

    /**
     * elementId 0 opens the header editor with request 2, 1 validates and saves, and 2 opens the
     * knocking editor with request 1. Any other id throws NullPointerException.
     */
    class ClickHandler(private val elementId: Int, private val owner: ProfileEditFragment) : View.OnClickListener {
        override fun onClick(button: View) {
        when (this.elementId) {
            0 -> {
                val intent = Intent(this.owner.requireActivity(), EditHttpHeaderListActivity::class.java)
                // Passes the working header list as the "P01" extra; the result comes back in
                // onActivityResult.
                intent.putExtra("P01", this.owner.headers)
                this.owner.startActivityForResult(intent, 2, null)
            }
            1 -> {
                // Every check runs even after one fails, so all errors show at once. Focus moves
                // only while ok is still true, so it lands on the first failing field.
                var ok = true

                if (this.owner.hostView.text.toString().trim().isEmpty()) {
                    this.owner.hostView.error = this.owner.resources.getString(R.string.error_field_required)
                    AppUtils.requestFocusOnParent(this.owner.hostView)
                    ok = false
                }

                // Runs even when the field is blank. A blank host fails here too and sets the same
                // message again, without moving focus a second time.
                if (!this.owner.saveHostAddress(this.owner.hostView.text.toString(), true)) {
                    this.owner.hostView.error = this.owner.resources.getString(R.string.error_field_required)
                    if (ok) {
                        AppUtils.requestFocusOnParent(this.owner.hostView)
                    }
                    ok = false
                }

                // Text that does not parse leaves port at 0, which then fails the 1..65535 check.
                var port = 0

                try {
                    port = this.owner.portView.text.toString().trim().toInt()
                } catch (e: Exception) {
                }

                if (port < 1 || port > 65535) {
                    this.owner.portView.error = this.owner.resources.getString(R.string.msg_inertval_error, 1, 65535)
                    if (ok) {
                        AppUtils.requestFocusOnParent(this.owner.portView)
                    }
                    ok = false
                }

                if (this.owner.localPortBox.isChecked) {

                    var localPort = 0

                    try {
                        localPort = this.owner.localPortView.text.toString().trim().toInt()
                    } catch (e: Exception) {
                    }

                    // The local port must be at least 1024, unlike the remote port, which may
                    // start at 1.
                    if (localPort < 1024 || localPort > 65535) {
                        this.owner.localPortView.error = this.owner.resources.getString(R.string.msg_inertval_error, 1024, 65535)
                        if (ok) {
                            AppUtils.requestFocusOnParent(this.owner.localPortView)
                        }
                        ok = false
                    }
                }

                if (this.owner.mtuBox.isChecked) {
                    // For MTU, MSS, keep-alive, retries and timeout, the only check is that the
                    // trimmed text is an integer; no range is applied.
                    if (this.owner.mtuView.text.toString().trim().toIntOrNull() == null) {
                        this.owner.mtuView.error = this.owner.resources.getString(R.string.error_field_required)
                        if (ok) {
                            AppUtils.requestFocusOnParent(this.owner.mtuView)
                        }
                        ok = false
                    }
                }

                if (this.owner.mssBox.isChecked) {
                    if (this.owner.mssView.text.toString().trim().toIntOrNull() == null) {
                        this.owner.mssView.error = this.owner.resources.getString(R.string.error_field_required)
                        if (ok) {
                            AppUtils.requestFocusOnParent(this.owner.mssView)
                        }
                        ok = false
                    }
                }

                if (this.owner.keepAliveBox.isChecked) {
                    if (this.owner.keepAliveView.text.toString().trim().toIntOrNull() == null) {
                        this.owner.keepAliveView.error = this.owner.resources.getString(R.string.error_field_required)
                        if (ok) {
                            AppUtils.requestFocusOnParent(this.owner.keepAliveView)
                        }
                        ok = false
                    }
                }

                if (this.owner.retriesBox.isChecked) {
                    if (this.owner.retriesView.text.toString().trim().toIntOrNull() == null) {
                        this.owner.retriesView.error = this.owner.resources.getString(R.string.error_field_required)
                        if (ok) {
                            AppUtils.requestFocusOnParent(this.owner.retriesView)
                        }
                        ok = false
                    }
                }

                if (this.owner.timeoutBox.isChecked) {
                    if (this.owner.refreshHeaderSummary.text.toString().trim().toIntOrNull() == null) {
                        this.owner.refreshHeaderSummary.error = this.owner.resources.getString(R.string.error_field_required)
                        if (ok) {
                            AppUtils.requestFocusOnParent(this.owner.refreshHeaderSummary)
                        }
                        ok = false
                    }
                }

                if (this.owner.refreshKnockingSummary.isChecked) {
                    // A password that is only whitespace is rejected, but the one saved below is
                    // the untrimmed text.
                    if (this.owner.passwordView.text.toString().trim().isEmpty()) {
                        this.owner.passwordView.error = this.owner.resources.getString(R.string.error_field_required)
                        if (ok) {
                            AppUtils.requestFocusOnParent(this.owner.passwordView)
                        }
                        ok = false
                    }
                }

                if (this.owner.knockingBox.isChecked) {
                    // Checks the summary text, so knocking data that parses to no entries counts
                    // as missing.
                    if (this.owner.knockingView.text.toString().isEmpty()) {
                        this.owner.knockingView.error = this.owner.resources.getString(R.string.error_field_required)
                        if (ok) {
                            AppUtils.requestFocusOnParent(this.owner.knockingView)
                        }
                        ok = false
                    }
                }

                if (this.owner.modeGroup.checkedRadioButtonId == R.id.edit_connection_mode_ipsec_xauth) {

                    if (this.owner.usernameView.text.toString().trim().isEmpty()) {
                        this.owner.usernameView.error = this.owner.resources.getString(R.string.error_field_required)
                        if (ok) {
                            AppUtils.requestFocusOnParent(this.owner.usernameView)
                        }
                        ok = false
                    }

                    // Text that does not parse becomes 0 and falls outside 1..65535.
                    if ((this.owner.priorityView.text.toString().trim().toIntOrNull() ?: 0) !in 1..65535) {
                        this.owner.priorityView.error = this.owner.resources.getString(R.string.msg_inertval_error, 1, 65535)
                        if (ok) {
                            AppUtils.requestFocusOnParent(this.owner.priorityView)
                        }
                        ok = false
                    }

                    if (this.owner.extraBox.isChecked) {
                        if (this.owner.extraValueView.text.toString().trim().isEmpty()) {
                            this.owner.extraValueView.error = this.owner.resources.getString(R.string.error_field_required)
                            if (ok) {
                                AppUtils.requestFocusOnParent(this.owner.extraValueView)
                            }
                            ok = false
                        }
                    }

                    if (this.owner.tagBox.isChecked) {
                        if (this.owner.tagView.text.toString().trim().isEmpty()) {
                            this.owner.tagView.error = this.owner.resources.getString(R.string.error_field_required)
                            if (ok) {
                                AppUtils.requestFocusOnParent(this.owner.tagView)
                            }
                            ok = false
                        }
                    }

                    // Checks the working list rather than headersView's text.
                    if (this.owner.headersBox.isChecked && this.owner.headers.isEmpty()) {
                        this.owner.headersView.error = this.owner.resources.getString(R.string.error_field_required)
                        if (ok) {
                            AppUtils.requestFocusOnParent(this.owner.headersView)
                        }
                        ok = false
                    }
                }
                else if (this.owner.modeGroup.checkedRadioButtonId == R.id.edit_connection_mode_ikev2_eap) {

                    if (this.owner.secondaryView.text.toString().trim().isEmpty()) {
                        this.owner.secondaryView.error = this.owner.resources.getString(R.string.error_field_required)
                        if (ok) {
                            AppUtils.requestFocusOnParent(this.owner.secondaryView)
                        }
                        ok = false
                    }

                    if ((this.owner.secondaryIntView.text.toString().trim().toIntOrNull() ?: 0) !in 1..65535) {
                        this.owner.secondaryIntView.error = this.owner.resources.getString(R.string.msg_inertval_error, 1, 65535)
                        if (ok) {
                            AppUtils.requestFocusOnParent(this.owner.secondaryIntView)
                        }
                        ok = false
                    }

                    if (this.owner.secondaryExtraBox.isChecked) {
                        if (this.owner.secondaryExtraView.text.toString().trim().isEmpty()) {
                            this.owner.secondaryExtraView.error = this.owner.resources.getString(R.string.error_field_required)
                            if (ok) {
                                AppUtils.requestFocusOnParent(this.owner.secondaryExtraView)
                            }
                            ok = false
                        }
                    }
                }

                if (ok) {

                    // Optional settings are reset first, so anything whose box is unchecked ends
                    // up null. Only checked boxes write a value back below.
                    this.owner.profile.setLocalPort(null)
                    this.owner.profile.setMtu(null)
                    this.owner.profile.setMss(null)
                    this.owner.profile.setKeepAlive(null)
                    this.owner.profile.setRetries(null)
                    this.owner.profile.setTimeout(null)
                    this.owner.profile.setPassword(null)
                    this.owner.profile.setExtraOption(null)
                    this.owner.profile.setPortKnocking(null)

                    if (this.owner.trustCheckBox.isChecked) {
                        this.owner.profile.setTrustDisabled(null as Boolean?)
                    }
                    else {
                        this.owner.profile.setTrustDisabled(true)
                    }

                    // A blank name is saved as null instead of an empty string.
                    if (!this.owner.nameView.text.isBlank()) {
                        this.owner.profile.setName(this.owner.nameView.text.toString())
                    }
                    else {
                        this.owner.profile.setName(null as String?)
                    }

                    // toInt cannot throw here, because this branch runs only after the port parsed
                    // to 1..65535. saveHostAddress must come after it so that a port in the host
                    // entry takes precedence.
                    this.owner.profile.setPort(this.owner.portView.text.toString().trim().toInt())
                    this.owner.saveHostAddress(this.owner.hostView.text.toString(), false)

                    // These parse the trimmed text, as the checks above do.
                    if (this.owner.localPortBox.isChecked) {
                        // These parse the trimmed text, as the checks above do, so validated
                        // values convert without throwing.
                        this.owner.profile.setLocalPort(this.owner.localPortView.text.toString().trim().toInt())
                    }

                    if (this.owner.mtuBox.isChecked) {
                        this.owner.profile.setMtu(this.owner.mtuView.text.toString().trim().toInt())
                    }

                    if (this.owner.mssBox.isChecked) {
                        this.owner.profile.setMss(this.owner.mssView.text.toString().trim().toInt())
                    }

                    if (this.owner.keepAliveBox.isChecked) {
                        this.owner.profile.setKeepAlive(this.owner.keepAliveView.text.toString().trim().toInt())
                    }

                    if (this.owner.retriesBox.isChecked) {
                        this.owner.profile.setRetries(this.owner.retriesView.text.toString().trim().toInt())
                    }

                    if (this.owner.timeoutBox.isChecked) {
                        this.owner.profile.setTimeout(this.owner.refreshHeaderSummary.text.toString().trim().toInt())
                    }

                    if (this.owner.refreshKnockingSummary.isChecked) {
                        this.owner.profile.setPassword(this.owner.passwordView.text.toString())
                    }

                    if (this.owner.knockingBox.isChecked) {
                        // Saves the raw working string, which may have come from the knocking
                        // editor, rather than the summary text.
                        this.owner.profile.setPortKnocking(this.owner.knockingData)
                    }

                    // Both mode groups and the profile's header list are cleared, so only the
                    // selected mode's fields survive. Plain ikev2 leaves them all empty.
                    this.owner.profile.setPrimaryHost(null as String?)
                    this.owner.profile.setPrimaryPort(null)
                    this.owner.profile.setPrimaryExtraValue(null as String?)
                    this.owner.profile.setPrimaryExtraText(null as String?)
                    this.owner.profile.setPrimaryTag(null as String?)
                    this.owner.profile.setSecondaryHost(null as String?)
                    this.owner.profile.setSecondaryPort(null as Int?)
                    this.owner.profile.setSecondaryExtraValue(null as String?)
                    this.owner.profile.setSecondaryExtraText(null as String?)
                    this.owner.profile.httpHeaders.clear()

                    if (this.owner.modeGroup.checkedRadioButtonId == R.id.edit_connection_mode_ipsec_xauth) {
                        this.owner.profile.setPrimaryHost(this.owner.usernameView.text.toString())
                        // Parsed after validation confirmed 1..65535, so the conversion cannot
                        // throw.
                        this.owner.profile.setPrimaryPort(this.owner.priorityView.text.toString().trim().toInt())
                        this.owner.profile.setPrimaryEnabled(this.owner.enabledBox.isChecked)
                        if (this.owner.extraBox.isChecked) {
                            this.owner.profile.setPrimaryExtraValue(this.owner.extraValueView.text.toString())
                            this.owner.profile.setPrimaryExtraText(this.owner.extraTextView.text.toString())
                        }
                        if (this.owner.tagBox.isChecked) {
                            this.owner.profile.setPrimaryTag(this.owner.tagView.text.toString())
                        }
                        if (this.owner.headersBox.isChecked) {
                            // Headers are saved only in xauth mode with the box checked; otherwise
                            // the profile keeps the list emptied just above.
                            this.owner.profile.setHttpHeaders(this.owner.headers)
                        }
                    }
                    else if (this.owner.modeGroup.checkedRadioButtonId == R.id.edit_connection_mode_ikev2_eap) {
                        this.owner.profile.setSecondaryHost(this.owner.secondaryView.text.toString())
                        // Parsed after the ikev2_eap check confirmed 1..65535.
                        this.owner.profile.setSecondaryPort(this.owner.secondaryIntView.text.toString().trim().toInt())
                        this.owner.profile.setSecondaryEnabled(this.owner.secondaryBox.isChecked)
                        if (this.owner.secondaryExtraBox.isChecked) {
                            this.owner.profile.setSecondaryExtraValue(this.owner.secondaryExtraView.text.toString())
                            this.owner.profile.setSecondaryExtraText(this.owner.secondaryTextView.text.toString())
                        }
                    }
                }

                // When any check failed, the dialog stays open with the errors shown and the
                // profile untouched. Otherwise the callback is notified before the dialog closes.
                if (ok) {
                    this.owner.notifyCallback()
                    this.owner.dismiss()
                }
            }
            2 -> {
                val intent = Intent(this.owner.requireActivity(), EditPortKnockingListActivity::class.java)
                // Sends the working knocking string as "P01".
                intent.putExtra("P01", this.owner.knockingData)
                // The "P02" extra is chosen from the profile as last saved, not from the form: the
                // secondary host, then the primary host, then the host.
                intent.putExtra("P02", (if (this.owner.profile.getSecondaryHost() != null) this.owner.profile.getSecondaryHost() else if (this.owner.profile.getPrimaryHost() != null) this.owner.profile.getPrimaryHost() else this.owner.profile.getHost()))
                this.owner.startActivityForResult(intent, 1, null)
            }
            else -> throw NullPointerException()
        }
    }
    }

    companion object {

        /**
         * A shared Factory instance for creating this dialog.
         */
        val FACTORY = Factory()
    }
}
