/*
 * Shows a list of IPv6 routes in a RecyclerView, loading them from an encrypted preferences store,
 * where each route is a Base64-encoded XML document, and writing them back on collapse. expand
 * replaces the adapter's items with a fresh load, and collapse saves the adapter's items.
 * onCreateView does the first load only while routeStore is still null, and since the instance is
 * retained this happens once per fragment. New and edited routes go through editRoute, which opens
 * an editor dialog and then sets or appends the result. A file picked from the import menu item is
 * parsed line by line in onActivityResult, and each valid line becomes an added route.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import it.valrevan.main.`GlobalIPv6RoutesFragment$setupRecyclerView$layoutManager$1`
import it.valrevan.main.GlobalOptionsActivity
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.net.Inet6Address
import java.net.InetAddress
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class IPv6RoutesFragment: Fragment(), Expandable {
    /**
     * Set by setExpanded and reported by isExpanded; the import menu is inflated only while it is
     * true.
     */
    private var optionsMenuEnabled: Boolean = false
    /**
     * Always true; isCollapsed returns it unchanged.
     */
    private val retainInstance = true

    private var cache: MutableMap<Any, Any>? = null

    /**
     * Fetched once from the hosting GlobalOptionsActivity in onCreateView. While it is null, the
     * adapter has not yet been created and filled.
     */
    private var routeStore: EncryptedPreferences? = null
    lateinit var recyclerView: RecyclerView
    /**
     * Only one of addButton and actionButton is looked up, chosen by the hide-floating-buttons
     * setting, so the other stays null and callers reach both through safe calls.
     */
    var addButton: FloatingActionButton? = null
    var actionButton: Button? = null
    /**
     * Created in onCreateView in the same step as routeStore, so calling collapse or expand before
     * the first view is created throws for an uninitialized lateinit.
     */
    lateinit var adapter: RouteAdapter

    init {
        // Retaining the instance keeps routeStore and adapter across recreation, which is what
        // lets onCreateView skip reloading the second time.
        setRetainInstance(true)
    }

    companion object Companion {
        @JvmStatic
        fun refreshButtons(fragment: IPv6RoutesFragment) {
            // Shows both buttons; the one that was never looked up is null and is skipped.
            fragment.addButton?.show()
            fragment.actionButton?.visibility = View.VISIBLE
        }

        /**
         * A null route with index -1 asks editRoute to append a new route; any other index
         * replaces that position.
         */
        fun dispatchEdit(fragment: IPv6RoutesFragment, route: Route3?, index: Int) {
            fragment.editRoute(route, index)
        }

        /**
         * Decodes every stored entry and parses one document per entry. An entry that fails to
         * decode or parse is skipped and loading goes on with the next one. A null store lands in
         * the outer catch, giving an empty list.
         */
        fun loadRoutes(store: EncryptedPreferences?): ArrayList<Route3> {
            val routes: ArrayList<Route3> = ArrayList<Route3>()
            try {
                val pullParser = XmlPullParserFactory.newInstance().newPullParser()
                pullParser.setFeature(
                    "http://xmlpull.org/v1/doc/features.html#process-namespaces",
                    false
                )
                for (source in store!!.getStringList("0301", ArrayList<String>())) {
                    try {
                        pullParser.setInput(ByteArrayInputStream(android.util.Base64.decode(source, android.util.Base64.DEFAULT)), "utf-8")
                        // Reading stops at the first END_TAG event or at the end of input, so only
                        // START_TAG events met before that become routes.
                        while (pullParser.next() != XmlPullParser.END_TAG
                            && pullParser.eventType != XmlPullParser.END_DOCUMENT
                        ) {
                            if (pullParser.eventType == XmlPullParser.START_TAG) {
                                val route = Route3(pullParser)
                                // Every loaded route is flagged as coming from the global store.
                                route.isFromGlobal = true
                                routes.add(route)
                            }
                        }
                    } catch (e: java.lang.Exception) {
                    }
                }
            } catch (e: java.lang.Exception) {
            }
            return routes
        }

        /**
         * One serializer is reused; setOutput points it at a fresh buffer for each route, so each
         * entry is a standalone document. If serialization fails, nothing is written and the
         * stored list is kept. A null store throws, since it is
         * dereferenced outside the try.
         */
        fun saveRoutes(store: EncryptedPreferences?, list: List<Route3>) {
            val arrayList: ArrayList<String> = ArrayList<String>()
            try {
                val newSerializer = XmlPullParserFactory.newInstance().newSerializer()
                for (route in list) {
                    val byteArrayOutputStream: ByteArrayOutputStream = ByteArrayOutputStream()
                    newSerializer.setOutput(byteArrayOutputStream, "utf-8")
                    route.write(newSerializer)
                    // endDocument closes open tags and flushes the serializer into the buffer;
                    // without it the bytes taken next could be incomplete.
                    newSerializer.endDocument()
                    // NO_WRAP keeps each entry on one line, and the DEFAULT flag used by
                    // loadRoutes decodes it.
                    arrayList.add(android.util.Base64.encodeToString(byteArrayOutputStream.toByteArray(), android.util.Base64.NO_WRAP))
                }
            } catch (e: java.lang.Exception) {
                return
            }
            // Replaces the whole stored list, so a route removed from the adapter is also gone
            // from the store after this call.
            store!!.putStringList("0301", arrayList)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cache?.clear()
    }

    /**
     * Edits made in the list are persisted only here; until collapse runs they exist only in the
     * adapter.
     */
    override fun collapse() {
        val saved = adapter.items
        saveRoutes(routeStore, saved)
    }

    /**
     * Any changes not yet saved by collapse are discarded, because the adapter's items are swapped
     * for what the store currently holds.
     */
    override fun expand() {
        val routes = loadRoutes(routeStore)
        adapter!!.dismissSnackbar()
        adapter!!.items = routes
        adapter!!.notifyDataSetChanged()
    }

    class ButtonClickListener(
        private val idx: Int,
        private val fragment: IPv6RoutesFragment
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            // Both indexes open the editor for a new route: 0 is wired to the plain action button
            // and 1 to the floating button in onCreateView, and any other index throws.
            when (idx) {
                0 -> dispatchEdit(fragment, null as Route3?, -1)
                1 -> dispatchEdit(fragment, null as Route3?, -1)
                else -> throw java.lang.NullPointerException()
            }
        }
    }

    /**
     * The dialog reports back through the callback. The list changes only on a positive click with
     * a non-null route, replacing the item at index or appending when index is -1.
     */
    fun editRoute(route: Route3?, index: Int) {
        val newInstance = RouteEditorFragment.FACTORY.newIpv6Instance(
            route,
            true,
            object : ResultCallback<RouteEditorFragment> {
                override fun onResult(obj: RouteEditorFragment) {
                    val fragment: RouteEditorFragment =
                        obj
                    if (fragment.isPositiveClicked()) {
                        val newRoute: Route3? =
                            fragment.route
                        if (newRoute != null) {
                            if (index == -1) {
                                adapter!!.addItem(newRoute)
                            } else {
                                adapter!!.setItem(index, newRoute)
                            }
                        }
                    }
                }
            })
        // Needs fragmentManager to be non-null, so the fragment must be attached when this runs.
        newInstance.show(fragmentManager!!, "ECDF")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Request code 1 matches the file picker started in onOptionsItemSelected; cancelled or
        // other results are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            val context: Context = this.context!!
            // Remembered so the next picker opens at the same path; a null intent stores null.
            AppUtils.setLastRoutePath(context, intent?.getStringExtra("P03"))
            val data: Uri? = intent?.data
            try {
                // A null Uri or stream throws into the outer catch, which ends the import after
                // the lines added so far.
                val inputStream = context.contentResolver.openInputStream(data!!)
                val bufferedReader =
                    BufferedReader(InputStreamReader(inputStream!!))
                bufferedReader.useLines { lines ->
                    lines.forEach { line ->
                        // Each line: <address>[/<prefix>] [<gateway>]; a leading "!" excludes the route
                        try {
                            // Example "!2001:db8::/32 fe80::1" gives parts "!2001:db8::/32" and
                            // "fe80::1". A line with leading whitespace gets an empty first part,
                            // and the exception that follows is caught, skipping the line.
                            val parts: Array<String> = line.split("\\s+".toRegex())
                                .dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                            // Continuing the example, this gives "!2001:db8::" and "32", so isDeny
                            // is true, the address becomes "2001:db8::" and the prefix length is
                            // 32.
                            val addressParts: Array<String> = parts[0].split(
                                "/".toRegex()
                            )
                                .dropLastWhile { it.isEmpty() }.toTypedArray()
                            val isDeny: Boolean =
                                addressParts.get(0).startsWith("!")
                            if (isDeny) {
                                addressParts[0] = addressParts[0].substring(1)
                            }
                            if (!AddressUtils.isValidAddress(addressParts[0])) {
                                return@forEach
                            }
                            var prefixLength: Int
                            // A non-numeric prefix makes parseInt throw, and a value outside
                            // 0..128 returns early; both skip only this line.
                            if (addressParts.size > 1) {
                                val parseInt: Int =
                                    Integer.parseInt(addressParts[1])
                                if (parseInt < 0 || parseInt > 128) {
                                    return@forEach
                                }
                                prefixLength = parseInt
                            } else {
                                // No prefix means a single host, so the full 128 bits are used.
                                prefixLength = 128
                            }
                            var inet6Address: Inet6Address? = null
                            if (parts.size > 1) {
                                // An IPv4 result fails the safe cast and leaves the route without
                                // a gateway. A name that cannot be resolved throws and skips the
                                // line.
                                inet6Address = InetAddress.getByName(parts[1]) as? Inet6Address
                            }
                            val route = Route3()
                            route.address = addressParts[0]
                            route.prefixLength = prefixLength
                            if (inet6Address != null) {
                                route.gateway = inet6Address.hostAddress
                            }
                            route.isExcluded = isDeny
                            route.normalize()
                            adapter!!.addItem(route)
                        } catch (ignore: java.lang.Exception) {
                        }
                    }
                }
                bufferedReader.close()
            } catch (ignore: java.lang.Exception) {
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Gated so the import item shows only while the fragment is expanded.
        if (optionsMenuEnabled) {
            inflater.inflate(R.menu.options_menu_routes, menu)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setHasOptionsMenu(true)
        val inflate: View = inflater.inflate(R.layout.fragment_routes, container, false)
        recyclerView = inflate.findViewById<View>(R.id.recyclerView) as RecyclerView
        val context: Context = this.context!!
        val hideFloatingButtons: Boolean = AppUtils.isHideFloatingButtons(context)
        // The setting picks exactly one of the two buttons to find, show and wire.
        if (hideFloatingButtons) {
            actionButton = inflate.findViewById<View>(R.id.actionButton) as Button?
            actionButton?.visibility = View.VISIBLE
            actionButton?.setOnClickListener(ButtonClickListener(0, this))
        } else {
            addButton =
                inflate.findViewById<View>(R.id.addFloating) as FloatingActionButton?
            addButton?.show()
            addButton?.setOnClickListener(ButtonClickListener(1, this))
        }
        if (this.routeStore == null) {
            val activity: GlobalOptionsActivity =
                (this.context as? GlobalOptionsActivity)!!
            this.routeStore = activity.getOptionsStore()

            adapter = RouteAdapter()
            expand()
        }
        val globalIPv6RoutesFragmentLayoutManager: RecyclerView.LayoutManager? =
            `GlobalIPv6RoutesFragment$setupRecyclerView$layoutManager$1`(
                this,
                context
            )
        recyclerView.setAdapter(adapter)
        recyclerView.setLayoutManager(globalIPv6RoutesFragmentLayoutManager)
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                recyclerView.context,
                1
            )
        )
        recyclerView.addOnScrollListener(FabScrollListener(this))
        // These adapter links are reassigned on every view creation because the retained adapter
        // outlives the previous RecyclerView.
        adapter!!.clickListener = ItemCallback(this)
        adapter!!.attachToRecyclerView(recyclerView)
        adapter!!.recyclerView = recyclerView
        adapter!!.callback = ActionModeCallback3(this)
        return inflate
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the import item is handled here; returning false lets other handlers process the
        // rest.
        if (item.itemId != R.id.import_routes) {
            return false
        }
        val context: Context = this.context!!
        val string = getString(R.string.route_file_chooser)
        val lastPathContext: Context = this.context!!
        // Starts at the last remembered route path, or at "" if none was stored. Request code 1
        // routes the result to onActivityResult.
        startActivityForResult(
            AppUtils.createFilePickerIntent(
                context,
                string,
                AppUtils.getLastRoutePath(lastPathContext, ""),
                null,
                true,
                false
            ),
            1
        )
        return true
    }

    override fun setExpanded(expanded: Boolean) {
        optionsMenuEnabled = expanded
        // Rebuilds the options menu so the import item appears or disappears at once.
        activity?.invalidateOptionsMenu()
    }

    override fun isExpanded(): Boolean {
        return optionsMenuEnabled
    }

    override fun isCollapsed(): Boolean {
        // Returns the constant true, whatever the expanded state.
        return retainInstance
    }

    inner class RouteAdapter : SelectionAdapter<Route3>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return RouteViewHolder(
                ViewUtils2.inflateLayout(
                    parent,
                    R.layout.item_route,
                    parent,
                    false
                )
            )
        }

        inner class RouteViewHolder(view: View) :
            SelectionHolder(view) {
            val textView: TextView? =
                itemView.findViewById<View>(R.id.text1) as TextView?

            override fun bindView() {
                // Each row shows the route's toString; the row layout must contain text1, or the
                // assertion throws.
                textView!!.text = item.toString()
            }
        }
    }

}
