/*
 * Edits a list of IPv4 routes and an on/off flag kept in the EncryptedPreferences store of the
 * hosting GlobalOptionsActivity. expand() loads the flag and routes into the check box and
 * RouteAdapter, and collapse() writes both back, so within this class edits reach storage only
 * when collapse runs. Routes are added or replaced through RouteEditorFragment dialogs, or
 * imported line by line from a text file returned by a file picker. Each route is stored as one
 * Base64 string holding an XML document written by Route3.write and read back through the Route3
 * parser constructor.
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
import it.valrevan.main.`GlobalIPv4RoutesFragment$setupRecyclerView$layoutManager$1`
import it.valrevan.main.GlobalOptionsActivity
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.net.Inet4Address
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class StaticRoutesFragment : Fragment(), Expandable {
    private var enableCheckBox: CheckBox? = null
    private var routeList: RecyclerView? = null
    var addButton: FloatingActionButton? = null
    var importButton: Button? = null
    lateinit var adapter: RouteAdapter
    private var menuVisible = false
    /**
     * Null until the first onCreateView, which uses it as a first-creation marker to build the
     * adapter and load data once.
     */
    private var settings: EncryptedPreferences? = null

    override fun isCollapsed(): Boolean = true

    init {
        // Keeps this instance, its adapter and its settings across configuration changes, so a
        // recreated view skips reloading because settings is already set.
        retainInstance = true
    }

    /**
     * Only one of the two buttons is bound in onCreateView; the null one is skipped by the safe
     * calls.
     */
    fun revealActions() {
        addButton?.show()
        importButton?.visibility = View.VISIBLE
    }

    override fun collapse() {
        // Needs onCreateView to have run first, otherwise these non-null assertions throw.
        saveEnabled(settings!!, enableCheckBox!!.isChecked)
        writeRoutes(settings!!, adapter.items)
    }

    override fun expand() {
        // Replaces any unsaved adapter contents with the stored ones; the snackbar is dismissed
        // before the list is swapped.
        enableCheckBox!!.isChecked = isEnabled(settings!!)
        val routes = readRoutes(settings!!)
        adapter.dismissSnackbar()
        adapter.items = routes
        adapter.notifyDataSetChanged()
    }

    /**
     * An index of -1 appends a new route, and any other index replaces the item there; the result
     * is ignored unless the positive button was clicked and a route came back.
     */
    fun showRouteDialog(route: Route3?, index: Int) {
        val dialog = RouteEditorFragment.FACTORY.newInstance(route, true) { result ->
            val dialog = result
            if (dialog.isPositiveClicked) {
                val edited = dialog.route
                if (edited != null) {
                    if (index == -1) {
                        adapter.addItem(edited)
                    } else {
                        adapter.setItem(index, edited)
                    }
                }
            }
        }
        dialog.show(fragmentManager!!, "ECDF")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 is the one used by the import menu item in onOptionsItemSelected.
        if (resultCode != Activity.RESULT_OK || requestCode != 1) {
            return
        }
        val ctx = context!!
        // Stores the "P03" extra so the next picker opened from the menu starts from it.
        AppUtils.setLastRoutePath(ctx, data?.getStringExtra("P03"))
        val uri = data?.data
        try {
            val input = ctx.contentResolver.openInputStream(uri!!)!!
            val reader = BufferedReader(InputStreamReader(input))
            reader.use {
                // Each line is "network[/prefix or mask] [gateway]"; a leading "!" marks an excluded route
                for (line in it.lineSequence()) {
                    // A failure on one line drops only that line; the outer try covers a null uri
                    // and a stream that cannot be opened.
                    try {
                        val parts = line.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val netAddress = parts[0].split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        var isExcluded = false
                        if (netAddress[0].startsWith("!")) {
                            netAddress[0] = netAddress[0].substring(1)
                            isExcluded = true
                        }
                        if (AddressUtils.isValidAddress(netAddress[0])) {
                            // With no "/" part the route defaults to a single host, prefix 32.
                            var plen = 32
                            if (netAddress.size > 1) {
                                if (AddressUtils.isValidAddress(netAddress[1])) {
                                    plen = Route3.netmaskToPrefix(netAddress[1])
                                } else {
                                    // A non-numeric prefix throws and is caught below; a number
                                    // outside 0..32 skips the line.
                                    plen = netAddress[1].toInt()
                                    if (plen < 0 || plen > 32) {
                                        continue
                                    }
                                }
                            }
                            var gateway: Inet4Address? = null
                            if (parts.size > 1) {
                                // A result that is not IPv4 casts to null, so the route is kept
                                // without a gateway.
                                gateway = Inet4Address.getByName(parts[1]) as? Inet4Address
                            }
                            val route = Route3()
                            route.address = netAddress[0]
                            route.prefixLength = plen
                            if (gateway != null) {
                                route.gateway = gateway.hostAddress
                            }
                            route.isExcluded = isExcluded
                            // Runs only after address, prefix, gateway and the exclusion flag are
                            // all set.
                            route.normalize()
                            // Imported routes enter the adapter only and are saved by the next
                            // collapse.
                            adapter.addItem(route)
                        }
                    } catch (ignored: Exception) {
                    }
                }
            }
            reader.close()
        } catch (ignored: Exception) {
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (menuVisible) {
            inflater.inflate(R.menu.fragment_filesdf, menu)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Must be called for onCreateOptionsMenu to be invoked at all.
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.vpn_webdf, container, false)
        enableCheckBox = view.findViewById(R.id.AndroidCompatProgressBar)
        val recyclerView: RecyclerView = view.findViewById(R.id.imgLockedSemiTransparent)
        routeList = recyclerView
        val ctx = context!!
        // When floating buttons are hidden, the plain btnCancel button takes over the add action
        // in place of the FAB.
        if (AppUtils.isHideFloatingButtons(ctx)) {
            importButton = view.findViewById(R.id.btnCancel)
            importButton?.visibility = View.VISIBLE
            importButton?.setOnClickListener { showRouteDialog(null, -1) }
        } else {
            addButton = view.findViewById(R.id.btnAdd)
            addButton?.show()
            addButton?.setOnClickListener { showRouteDialog(null, -1) }
        }
        // Runs only for a fresh instance; retained instances reuse the adapter and its current,
        // possibly unsaved, items.
        if (settings == null) {
            val activity = (context as? GlobalOptionsActivity)!!
            settings = activity.getOptionsStore()
            adapter = RouteAdapter()
            expand()
        }
        val layoutManager = `GlobalIPv4RoutesFragment$setupRecyclerView$layoutManager$1`(this, context)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
        recyclerView.addOnScrollListener(FabScrollListener3(this))
        adapter.clickListener = ItemClickListener(this)
        adapter.attachToRecyclerView(recyclerView)
        adapter.recyclerView = recyclerView
        adapter.callback = OnRouteChange(this)
        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Other items return false so other handlers can process them.
        if (item.itemId != R.id.showFileById) {
            return false
        }
        // The picker starts at the last import path, or "" if none was saved.
        val intent = AppUtils.createFilePickerIntent(context!!, getString(R.string.import_routes_title), AppUtils.getLastRoutePath(context!!, ""), null, isFileSelection = true, showSystemStorage = false)
        startActivityForResult(intent, 1)
        return true
    }

    override fun setExpanded(expanded: Boolean) {
        // Invalidating the menu re-runs onCreateOptionsMenu, which shows or hides the import item
        // according to menuVisible.
        menuVisible = expanded
        activity?.invalidateOptionsMenu()
    }

    override fun isExpanded(): Boolean = menuVisible

    inner class RouteAdapter : SelectionAdapter<Route3>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return RouteViewHolder(ViewUtils2.inflateLayout(parent, R.layout.vbn_listdf, parent, false))
        }

        private inner class RouteViewHolder(itemView: View) : SelectionAdapter<Route3>.SelectionHolder(itemView) {
            private val label: TextView = itemView.findViewById(R.id.fingerPrintTxt)

            override fun bindView() {
                // Each row shows only the route's toString text.
                label.text = item.toString()
            }
        }
    }

    companion object {
        /**
         * Keys under which the flag and the encoded route list are stored.
         */
        private const val SETTING_KEY_ENABLED: String = "0201"
        private const val SETTING_KEY_ROUTES: String = "0202"

        @JvmStatic
        fun readRoutes(settings: EncryptedPreferences): ArrayList<Route3> {
            val result = ArrayList<Route3>()
            try {
                val pull = XmlPullParserFactory.newInstance().newPullParser()
                pull.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                val routes = settings.getStringList(SETTING_KEY_ROUTES, ArrayList())
                for (route in routes) {
                    pull.setInput(ByteArrayInputStream(android.util.Base64.decode(route, android.util.Base64.DEFAULT)), "utf-8")
                    // Reading stops at the first END_TAG the parser reports or at the end of the
                    // document, skipping text and other events.
                    while (pull.next() != XmlPullParser.END_TAG && pull.eventType != XmlPullParser.END_DOCUMENT) {
                        if (pull.eventType != XmlPullParser.START_TAG) {
                            continue
                        }
                        val item = Route3(pull)
                        item.isFromGlobal = true
                        result.add(item)
                    }
                }
            } catch (ignored: Exception) {
            }
            return result
        }

        /**
         * One serializer is reused, pointed at a fresh stream for each route; endDocument flushes
         * that route's XML before it is encoded. NO_WRAP keeps each entry on one line. The list is
         * stored even after an exception, holding only the routes encoded before it, and it
         * replaces the previous list.
         */
        private fun writeRoutes(settings: EncryptedPreferences, writeQueue: List<Route3>) {
            val routes = ArrayList<String>()
            try {
                val ser = XmlPullParserFactory.newInstance().newSerializer()
                for (item in writeQueue) {
                    val stream = ByteArrayOutputStream()
                    ser.setOutput(stream, "utf-8")
                    item.write(ser)
                    ser.endDocument()
                    routes.add(android.util.Base64.encodeToString(stream.toByteArray(), android.util.Base64.NO_WRAP))
                }
            } catch (ignored: Exception) {
            }
            settings.putStringList(SETTING_KEY_ROUTES, routes)
        }

        private fun saveEnabled(settings: EncryptedPreferences, isChecked: Boolean) {
            settings.putBoolean(SETTING_KEY_ENABLED, isChecked)
        }

        @JvmStatic
        fun isEnabled(settings: EncryptedPreferences): Boolean {
            // Defaults to enabled when the flag was never saved.
            return settings.getBoolean(SETTING_KEY_ENABLED, true)
        }
    }
}
