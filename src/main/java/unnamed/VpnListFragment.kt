/*
 * Shows the list of VPN profiles, lets the user start, stop, import or create them, and reports
 * those actions to the hosting activity through VpnListCallbacks. The adapter is created in
 * onCreateView and reloaded through updateProfileList on every resume. Both listeners are added in
 * onResume and removed in onPause, so they only reach the fragment while it is resumed. In dual
 * pane mode a reload also pushes one profile to the detail pane. In single pane mode the adapter
 * gets the RecyclerView and an ActionModeCallback2. The instance is retained, so view references
 * are rebuilt with each view.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import it.valrevan.main.`VpnListFragment$setupRecyclerView$layoutManager$1`
import it.valrevan.vpnservice.VpnClientService

class VpnListFragment2 : Fragment(),
        ConfigStore.ChangeListener,
        ConfigChangeReceiver.ConfigChangeListener {

    @JvmField
    var fab: FloatingActionButton? = null
    /**
     * Set in onCreateView, so onResume, menu handling and the switch listener rely on a view
     * having been created first.
     */
    lateinit var adapter: SessionListAdapter
    var isDualPane = false
    private lateinit var recyclerView: RecyclerView
    /**
     * Holds the uuid recorded by scrollToProfile; updateProfileList tries it first in dual pane
     * mode. It survives rotation because the instance is retained.
     */
    private var selectedProfileId: String? = null
    /**
     * Consumed once by onProfileSelectedWithType, which scrolls to its row if that row is off
     * screen and then clears it.
     */
    private var pendingProfile: VpnProfile? = null
    /**
     * Created on first use in onResume, where context!! needs the fragment attached. The same
     * receiver is registered on each resume and unregistered on each pause.
     */
    private val mBroadcastReceiver by lazy {
        ConfigChangeReceiver(context!!, this)
    }

    /**
     * One listener serves every row switch, and the row's tag decides the action. A
     * VpnProfileDbItem tag starts or disconnects its profile through the activity. Any other tag
     * turns the switch back off and asks, in a confirm dialog, whether to delete all profiles.
     */
    private val profileSwitchListener: CompoundButton.OnCheckedChangeListener = object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(b: CompoundButton, isChecked: Boolean) {
            val pr = b.tag as? VpnProfileDbItem
            val p = pr?.vpnProfileWithDetails
            if (p != null)
                if (isChecked)
                    (activity as? VpnListCallbacks)!!.onProfileStart(p)
                else
                    (activity as? VpnListCallbacks)!!.onProfileDisconnect(p)
            else {
                // Turned back off before the dialog, so the switch does not stay on whatever the
                // answer is.
                b.isChecked = false
                val dialog = ConfirmDialog.create(
                        getString(R.string.delete_all_profiles),
                        getString(R.string.confirm_delete_all_profiles) + "\n" + getString(R.string.cannot_undo),
                        object : ResultCallback<ConfirmDialog> {
                            override fun onResult(result: ConfirmDialog) {
                                if (result.isPositiveClicked) {
                                    // Deletes each stored profile one at a time, then reloads the
                                    // adapter so the rows go away.
                                    ConfigStore.getAllProfiles().forEach { it.delete2(requireContext()) }
                                    adapter.reloadItems()
                                }
                            }
                        }
                )
                val fm = parentFragmentManager
                // The transaction is committed only while the fragment is added; if it is detached
                // when the switch fires, no dialog appears.
                if (isAdded) {
                    val transaction = fm.beginTransaction()
                    transaction.add(dialog, "MDF")
                    transaction.commit()
                }
            }
        }
    }

    init {
        // Retained across configuration changes, so selectedProfileId and pendingProfile survive
        // rotation while the view and adapter are rebuilt in onCreateView.
        this.retainInstance = true
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        this.setHasOptionsMenu(true)

        val rootView = inflater.inflate(R.layout.fragment_profile_list, container, false)
        recyclerView = rootView.findViewById<RecyclerView>(R.id.rv_session_list)!!
        // Read again for each new view, so the mode follows the current configuration even though
        // the instance is kept.
        this.isDualPane = resources.getBoolean(R.bool.dual_pane)

        adapter = SessionListAdapter(context!!, profileSwitchListener)
        val lm = `VpnListFragment$setupRecyclerView$layoutManager$1`(this, context)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = lm
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, LinearLayoutManager.VERTICAL))

        adapter.clickListener = ErrorDialogCallback(this)
        // Dual pane uses single selection to mark the profile shown beside the list.
        if (isDualPane)
            adapter.singleSelect = true
        else {
            adapter.recyclerView = recyclerView
            adapter.callback = ActionModeCallback2(this@VpnListFragment2)
        }

        // The floating button exists only in single pane and when the setting does not hide it;
        // otherwise fab stays null.
        if (!isDualPane && !AppUtils.isHideFloatingButtons(context!!)) {
            fab = rootView.findViewById(R.id.sessions_fab)
            fab?.show()
            // Each click builds a new popup, so updateMenu sees the current adapter state every
            // time, and item clicks go through the same handleMenuItem as the context menu.
            fab?.setOnClickListener { view ->
                val popup = PopupMenu(activity, fab)
                val menu = popup.menu
                popup.menuInflater.inflate(R.menu.activity_main, menu)
                updateMenu(menu)
                popup.setOnMenuItemClickListener { handleMenuItem(it.itemId) }
                popup.show()
            }
        }

        return rootView
    }

    override fun onServiceUpdate() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The button belongs to the view; the retained fragment must not keep it for the next one.
        fab = null
    }

    override fun onResume() {
        super.onResume()
        if (!isDualPane)
            // In single pane, each resume starts with no rows selected; dual pane keeps its
            // selection.
            adapter.clearSelection()
        mBroadcastReceiver.register(false)
        ConfigStore.addListener(this)
        // Listeners are added before this forced reload, so changes made while paused, which no
        // listener heard, are picked up now.
        updateProfileList(null, ConfigStore.ChangeType.LOADED)
    }

    override fun onPause() {
        super.onPause()
        // Mirrors onResume, so no updates reach the fragment while it is paused.
        mBroadcastReceiver.unregister()
        ConfigStore.removeListener(this)
    }

    /**
     * A null profile is reported as an empty name.
     */
    override fun onProfileSelected(profile: VpnProfile?) {
        (activity as? VpnListCallbacks)!!.onProfileNameChanged(profile?.uuid ?: "")
    }

    /**
     * Refreshes the row of the given profile (or the whole list if it is not found)
     * and brings the pending profile into view.
     * @param profile The VpnProfile to refresh
     * @param action The current state of the VPN
     */
    override fun onProfileSelectedWithType(profile: VpnProfile?, action: VpnConnection.State) {
        // Example: if the profile's uuid is at row 3, only row 3 is rebound; a null profile or an
        // unknown uuid (-1) rebinds the whole list.
        var position = -1
        if (profile != null)
            position = adapter.findPositionByName(profile.uuid)
        if (position != -1)
            adapter.notifyItemChanged(position)
        else
            adapter.notifyDataSetChanged()

        if (pendingProfile != null) {
            position = adapter.findPositionByName(pendingProfile?.uuid)
            if (position != -1) {
                val mgr = recyclerView.layoutManager as LinearLayoutManager
                val first = mgr.findFirstVisibleItemPosition()
                val last = mgr.findLastVisibleItemPosition()
                // Scrolls only when the row lies outside first..last; with rows 2 to 8 on screen,
                // row 5 leaves the list still and row 12 brings it into view.
                if (position < first || position > last)
                    recyclerView.scrollToPosition(position)
            }
            // Cleared whether or not its row was found, so each pending scroll is tried only once.
            pendingProfile = null
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        return handleMenuItem(item.itemId)
    }

    /**
     * Returns true for handled ids and false otherwise, which lets onContextItemSelected report
     * unknown items as not handled.
     */
    fun handleMenuItem(which: Int): Boolean {
        when (which) {
            R.id.session_menu_import -> {
                val intent = Intent(activity, ImportProfileActivity::class.java)
                // The request code is not checked in onActivityResult; any OK result carrying a
                // VpnProfile under "P01" opens in the editor, which applies it at once.
                startActivityForResult(intent, 1, null)
                return true
            }
            // Each string import opens the editor on what ConfigStore.createProfile returns for
            // its type, with apply false. Only the import activity's result is opened with apply
            // true.
            R.id.session_menu_import_sstp_uri -> {
                (activity as? VpnListCallbacks)!!.onOpenEditor(ConfigStore.createProfile("sstp"), false)
                return true
            }
            R.id.session_menu_import_ovpn_string -> {
                (activity as? VpnListCallbacks)!!.onOpenEditor(ConfigStore.createProfile("ovpn"), false)
                return true
            }
            R.id.session_menu_import_opnc_string -> {
                (activity as? VpnListCallbacks)!!.onOpenEditor(ConfigStore.createProfile("opnc"), false)
                return true
            }
            R.id.session_menu_create_profile -> {
                (activity as? VpnListCallbacks)!!.onAddProfile()
                return true
            }
            R.id.session_menu_import_auto_fetch -> {
                // The editor gets newInstance() of the chosen profile, not the profile itself, and
                // nothing happens when the result has no profile.
                val fragment = ProfileDialogFragment.FACTORY.create(getString(R.string.title_vpn_settings), null) { result ->
                    if (result.profile != null)
                        (activity as? VpnListCallbacks)!!.onOpenEditor(result.profile!!.newInstance(), false)
                }
                fragment.show(parentFragmentManager, "VLD")
                return true
            }
            else -> return false
        }
    }

    fun updateMenu(menu: Menu) {
        menu.findItem(R.id.session_menu_import_sstp_uri).isVisible = true
        // Auto fetch is enabled only when at least one profile exists; the popup calls this on
        // each click, so the state follows the list.
        menu.findItem(R.id.session_menu_import_auto_fetch).isEnabled = !adapter.isEmpty
    }

    /**
     * Reloads the adapter data and, in dual pane mode, shows a profile in the detail pane.
     * Any failure while doing so is ignored.
     */
    override fun updateProfileList(vpnProfile: VpnProfile?, changeType: ConfigStore.ChangeType) {
        // Skipped while no activity is attached. Otherwise it asks for the options menu to be
        // rebuilt so it matches the reloaded list.
        val activity = activity ?: return
        activity.invalidateOptionsMenu()

        try {
            adapter.reloadItems()

            if (!isDualPane)
                return // Nothing else to do

            // Dual pane: show the previously selected profile, else the connected one, else the first one
            var p = adapter.findPositionByName(selectedProfileId)
            // Example: if selectedProfileId is null or not in the list, p is -1. The connected
            // profile's row is used next, and with none connected, row 0 of a non-empty list. A
            // connected profile missing from the list leaves p at -1.
            if (p == -1) {
                val current = VpnClientService.getCurrentProfile()
                if (current != null)
                    p = adapter.findPositionByName(current.uuid)
                else if (adapter.itemCount > 0)
                    p = 0
            }

            // A found row is shown in the detail pane; when no row is chosen, for example with an
            // empty list, onProfileEdit(null) is called instead.
            if (p != -1) {
                // getOrNull returns null for an index out of range; a null or non-VpnProfileDbItem
                // row makes the cast throw, and the catch below then returns without telling the
                // activity.
                val rp = adapter.items.getOrNull(p)
                (activity as? VpnListCallbacks)!!.onProfileEdit((rp as VpnProfileDbItem).vpnProfileWithDetails)
                return
            }

            (activity as? VpnListCallbacks)!!.onProfileEdit(null)
        } catch (e: Exception) {
            return
        }
    }

    /**
     * Does nothing for a null profile or one not in the adapter. Otherwise it selects the row in
     * dual pane, scrolls to it, and records its uuid so the next dual pane reload shows it again.
     */
    fun scrollToProfile(profile: VpnProfile?) {
        if (profile != null) {
            val index = adapter.findPositionByName(profile.uuid)
            if (index != -1) {
                if (isDualPane)
                    adapter.setSelected(index, true)
                recyclerView.smoothScrollToPosition(index)
                selectedProfileId = profile.uuid
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled import, or one without data, is ignored.
        if (resultCode != Activity.RESULT_OK || data == null)
            return

        // The as? cast yields null for anything other than a VpnProfile, and then the editor is
        // not opened.
        val profile = data.getSerializableExtra("P01") as? VpnProfile
        if (profile != null)
            (activity as? VpnListCallbacks)!!.onOpenEditor(profile, true)
    }

    /**
     * Every call site casts activity with as? and then uses !!, so a host that does not implement
     * this throws at the first call.
     */
    interface VpnListCallbacks {
        fun onProfileNameChanged(name: String)

        fun onProfilesLoaded(profiles: ArrayList<VpnProfile>)

        /**
         * This fragment passes apply true only from onActivityResult and false from the menu
         * actions.
         */
        fun onOpenEditor(profile: VpnProfile, apply: Boolean)

        fun onProfileDisconnect(profile: VpnProfile)

        fun onProfileEdit(profile: VpnProfile?)

        fun onProfileStart(profile: VpnProfile)

        fun onAddProfile()

        fun onProfilesChanged()
    }
}
