/*
 * Lists a profile's IPv6 routes in a RecyclerView and lets the user edit them. While the second
 * checkbox is unchecked, the global excluded routes appear as read-only rows at the top.
 * onCreateView binds the views and builds the adapter once. expand then copies the profile's
 * options and routes into the checkboxes and rows, and collapse writes them back without the
 * global rows. New or changed routes come from RouteEditorFragment, opened by the add controls or
 * a row click. They can also be imported from a file picked through the options menu, which is
 * shown only while setExpanded(true) is in effect.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import it.valrevan.edit.`EditIPv6RoutesFragment$setupRecyclerView$layoutManager$1`
import it.valrevan.main.GlobalOptionsActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Inet6Address
import java.net.InetAddress

class IPv6RoutesFragment2 : Fragment(), Expandable {

    /**
     * Set only in onCreateView when no adapter exists yet; expand and collapse both read it, so
     * neither may run before that first onCreateView.
     */
    private lateinit var profile: VpnProfile
    @JvmField
    var adapter: RouteAdapter? = null
    private lateinit var enableCheckBox: CheckBox
    private lateinit var includeGlobalCheckBox: CheckBox
    private lateinit var recyclerView: RecyclerView
    @JvmField
    var fab: FloatingActionButton? = null
    @JvmField
    var addRouteButton: Button? = null
    /**
     * Read by onCreateOptionsMenu and returned by isExpanded; setExpanded changes it and
     * invalidates the menu so the change takes effect.
     */
    private var menuEnabled: Boolean = false

    /**
     * Passed to the editor as its showGateway flag, and during import decides whether a gateway
     * column is kept.
     */
    @JvmField
    var ipv6Enabled: Boolean = false

    init {
        // Keeps profile and adapter across recreation. onCreateView builds them only when
        // adapter is null and otherwise reuses the retained ones.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.fragment_ipv6routes, container, false)
        enableCheckBox = view.findViewById(R.id.enable_checkbox)
        includeGlobalCheckBox = view.findViewById(R.id.global_checkbox)
        recyclerView = view.findViewById(R.id.recyclerview)
        // Exactly one add control is created: the inline button (kind 0) or the FAB (kind 1). Both
        // lead to openEditor(null, -1), and the other field stays null.
        if (AppUtils.isHideFloatingButtons(context!!)) {
            addRouteButton = view.findViewById(R.id.test1)
            addRouteButton?.visibility = View.VISIBLE
            addRouteButton?.setOnClickListener(AddClickListener(0, this))
        } else {
            fab = view.findViewById(R.id.fab)
            fab?.show()
            fab?.setOnClickListener(AddClickListener(1, this))
        }
        // With no global routes the checkbox is hidden and forced unchecked and gets no listener,
        // so collapse never stores true for it.
        if (GlobalOptionsActivity.getExcludedRoutes(context!!).isEmpty()) {
            includeGlobalCheckBox.isChecked = false
            includeGlobalCheckBox.visibility = View.GONE
        } else {
            // Removing every global row first keeps repeated toggles from stacking duplicates.
            // Unchecking reinserts fresh copies at index 0, and the selection is cleared because
            // row positions have just shifted.
            includeGlobalCheckBox.setOnCheckedChangeListener { _, isChecked ->
                adapter!!.items.removeAll { it.isFromGlobal }
                if (!isChecked)
                    adapter!!.items.addAll(0, GlobalOptionsActivity.getExcludedRoutes(context!!))
                adapter!!.clearSelection()
            }
        }
        // On recreation the retained adapter is non-null, so the current rows are kept rather than
        // reloaded from the profile. expand here relies on the checkboxes bound above.
        if (adapter == null) {
            profile = (context as? SettingsHost)!!.getProfile()
            adapter = RouteAdapter()
            expand()
        }
        // Built anew each time because the RecyclerView is new after every onCreateView, while the
        // adapter is reused.
        val layoutManager = `EditIPv6RoutesFragment$setupRecyclerView$layoutManager$1`(this, context)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
        recyclerView.addOnScrollListener(SwipeHelperCallback(this))
        // The clicked row's position is passed on so the dialog result replaces that item through
        // setItem instead of being appended.
        adapter!!.clickListener = SelectionAdapter.ItemClickListener { item, position -> openEditor(item, position) }
        adapter!!.attachToRecyclerView(recyclerView)
        adapter!!.recyclerView = recyclerView
        adapter!!.callback = ActionModeCallback5(this)
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 is the one onOptionsItemSelected uses to launch the file picker.
        if (resultCode != Activity.RESULT_OK || requestCode != 1) return
        context!!.run {
            // Saved before the file is read, so it is kept even if the import fails;
            // getLastRoutePath later passes it back to the picker intent.
            AppUtils.setLastRoutePath(this, data?.getStringExtra("P03"))
            val uri = data?.data
            try {
                // A null uri or stream throws here and ends the whole import silently. Rows added
                // from earlier lines stay in the adapter.
                BufferedReader(InputStreamReader(contentResolver.openInputStream(uri!!)!!)).use {
                    it.forEachLine {
                        // Any failure on one line skips only that line. An empty line yields an
                        // empty splits array, so splits[0] throws and is caught.
                        try {
                            // Each line reads "[!]address[/prefix] [gateway]". For example,
                            // "!2001:db8::/32 fe80::1" gives prefix 32 and isExcluded true,
                            // with the gateway kept only when ipv6Enabled.
                            val splits = it.split(Regex("\\s+")).dropLastWhile { it.isEmpty() }.toTypedArray()
                            val network = splits[0].split(Regex("/")).dropLastWhile { it.isEmpty() }.toTypedArray()
                            var exclude = false
                            // The "!" marker is stripped before validation so AddressUtils sees a
                            // bare address.
                            if (network[0].startsWith("!")) {
                                network[0] = network[0].substring(1)
                                exclude = true
                            }
                            if (!AddressUtils.isIpv6(network[0])) return@forEachLine
                            // No prefix means a single host (/128). Text that isn't a number
                            // throws and drops the line; "2001:db8::/200" is dropped by the range
                            // check below.
                            val prefixLength = if (network.size > 1) Integer.parseInt(network[1]) else 128
                            if (prefixLength < 0 || prefixLength > 128) return@forEachLine
                            // An IPv4 result fails the cast and leaves the route without a
                            // gateway, while an unresolvable gateway throws and drops the line.
                            val gateway = if (ipv6Enabled && splits.size > 1) InetAddress.getByName(splits[1]) as? Inet6Address else null
                            adapter!!.addItem(Route3().also {
                                it.address = network[0]
                                it.prefixLength = prefixLength
                                if (ipv6Enabled && gateway != null) it.gateway = gateway.hostAddress
                                it.isExcluded = exclude
                                it.normalize()
                            })
                        } catch (ignored: Exception) {
                        }
                    }
                }
            } catch (ignored: Exception) {
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is inflated only while expanded; setExpanded invalidates it so this runs again.
        if (menuEnabled)
            inflater.inflate(R.menu.actions_items, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning false for any other item lets other handlers process it.
        if (item.itemId != R.id.action_import) return false
        val title = getString(R.string.import_body_title)
        val path = AppUtils.getLastRoutePath(context!!, "")
        val intent = AppUtils.createFilePickerIntent(context!!, title, path, null, true, false)
        startActivityForResult(intent, 1)
        return true
    }

    fun openEditor(route: Route3?, position: Int) {
        // Global rows never open the editor, and a null route means a new one. In the callback,
        // position -1 appends the result and any other position replaces that row.
        if (route == null || !route.isFromGlobal) RouteEditorFragment.FACTORY.newIpv6Instance(route, ipv6Enabled) { fragment ->
            if (fragment.isPositiveClicked) fragment.route?.let {
                when (position) {
                    -1 -> adapter!!.addItem(it)
                    else -> adapter!!.setItem(position, it)
                }
            }
        }.show(fragmentManager!!, "ECDF")
    }

    override fun collapse() {
        // Both options are cleared first, so an unchecked box is stored as null rather than false.
        profile.setBoolOption70010(null)
        profile.setBoolOption70020(null)
        if (enableCheckBox.isChecked) profile.setBoolOption70010(true)
        if (includeGlobalCheckBox.isChecked) profile.setBoolOption70020(true)
        // Global rows are filtered out so only the profile's own routes are saved.
        profile.setIpv6Routes(adapter!!.items.filterNot { it.isFromGlobal })
    }

    override fun expand() {
        ViewUtils2.setCheckedFromBoolean(true, profile.getBoolOption70010(), enableCheckBox)
        // A null option counts as unchecked.
        includeGlobalCheckBox.isChecked = profile.getBoolOption70020() == true
        val list = ArrayList<Route3>()
        // Global routes go first and profile routes after them, matching the index-0 insert in the
        // checkbox listener.
        if (!includeGlobalCheckBox.isChecked) list.addAll(GlobalOptionsActivity.getExcludedRoutes(context!!))
        list.addAll(profile.getIpv6Routes())
        adapter!!.dismissSnackbar()
        // The list is replaced wholesale, so a full notifyDataSetChanged is needed rather than
        // per-item updates.
        adapter!!.items = list
        adapter!!.notifyDataSetChanged()
    }

    override fun setExpanded(expanded: Boolean) {
        menuEnabled = expanded
        activity?.invalidateOptionsMenu()
    }

    override fun isExpanded(): Boolean {
        return menuEnabled
    }

    override fun isCollapsed(): Boolean {
        return true
    }

    /**
     * An inner class, so it can call the fragment's getString when binding rows.
     */
    inner class RouteAdapter : SelectionAdapter<Route3>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = ViewUtils2.inflateLayout(parent, R.layout.item_ipv6route, parent, false)
            return RouteViewHolder(itemView)
        }

        internal inner class RouteViewHolder constructor(itemView: View) : SelectionHolder(itemView) {

            val routeText: TextView = itemView.findViewById(R.id.text_primary)

            /**
             * Global rows can't be selected or swiped, so selection and swipe actions reach only
             * the profile's own routes.
             */
            override fun isSelectable(): Boolean {
                return !item.isFromGlobal
            }

            override fun isSwipeable(): Boolean {
                return !item.isFromGlobal
            }

            override fun bindView() {
                val text: String
                // Global rows are wrapped in the R.string.global_text format with the route text
                // as its argument.
                if (item.isFromGlobal)
                    text = getString(R.string.global_text, item.toString())
                else
                    text = item.toString()
                routeText.text = text
            }
        }
    }

    companion object {

        @JvmStatic
        fun showAddButtons(fragment: IPv6RoutesFragment2) {
            fragment.fab?.show()
            fragment.addRouteButton?.visibility = View.VISIBLE
        }
    }
}
