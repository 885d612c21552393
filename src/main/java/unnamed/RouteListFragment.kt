/*
 * Shows and edits a VPN profile's IPv4 route list in a RecyclerView, together with three
 * checkboxes that mirror nullable boolean options on a VpnProfile. expand() copies the profile's
 * options and routes into the widgets and adapter, and collapse() writes them back. Routes from
 * GlobalOptionsActivity are shown first unless the global checkbox is checked, and that checkbox's
 * listener removes or re-adds them while the list is shown. New and changed routes come back from
 * a RouteEditorFragment dialog, and a menu item opens a file picker whose file is parsed line by
 * line into routes. onCreateView assigns the lateinit fields, so it must run before expand() or
 * collapse().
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
import android.widget.CompoundButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import it.valrevan.common.indeterminatecheckbox.IndeterminateCheckBox
import it.valrevan.edit.`EditIPv4RoutesFragment$setupRecyclerView$layoutManager$1`
import it.valrevan.main.GlobalOptionsActivity

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.InetAddress

class RouteListFragment() : Fragment(), Expandable {
  /**
   * onCreateView sets only one of actionButton and fab, depending on
   * AppUtils.isHideFloatingButtons; the other stays null, which is why showActionButton uses ?.
   * calls.
   */
  var actionButton: Button? = null
  var fab: FloatingActionButton? = null
  private lateinit var recyclerView: RecyclerView
  private lateinit var globalCheckBox: CheckBox
  private lateinit var indeterminateCheckBox: IndeterminateCheckBox
  private lateinit var enabledCheckBox: CheckBox
  lateinit var adapter: RouteAdapter
  private lateinit var settings: VpnProfile
  @JvmField
  var resolveHosts = false
  /**
   * Set by setExpanded; onCreateOptionsMenu inflates route_menu only while this is true.
   */
  private var optionsMenuVisible = false
  /**
   * Never reassigned, so isCollapsed returns true whatever expand() or collapse() has done.
   */
  private val collapsed = true

  init {
    // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
    // fragment.
    setHasOptionsMenu(true)
  }

  companion object {
    @JvmStatic
    fun showActionButton(fragment: RouteListFragment) {
      fragment.run {
        fab?.show()
        actionButton?.visibility = View.VISIBLE
      }
    }

    @JvmStatic
    fun resolvesHosts(fragment: RouteListFragment): Boolean {
      return fragment.resolveHosts
    }

    @JvmStatic
    fun editRouteFor(fragment: RouteListFragment, route: Route3?, index: Int) {
      fragment.editRoute(route, index)
    }
  }

  private fun editRoute(route: Route3?, index: Int) {
    // Inherited routes are read-only here, so clicking one opens no editor.
    if (route != null && route.isFromGlobal) return
    // An index of -1 appends the returned route, and any other index replaces the item at that
    // position; nothing changes unless the positive button was clicked and the editor holds a
    // non-null route.
    RouteEditorFragment.FACTORY.newInstance(route, resolveHosts, object : ResultCallback<RouteEditorFragment> {
      override fun onResult(result: RouteEditorFragment) {
        result.run {
          if (isPositiveClicked) {
            this.route?.let {
              if (index == -1) {
                adapter.addItem(it)
              } else {
                adapter.setItem(index, it)
              }
            }
          }
        }
      }
    }).show(fragmentManager!!, "ECDF")
  }

  override fun isCollapsed(): Boolean = collapsed

  override fun expand() {
    ViewUtils2.setCheckedFromBoolean(true, settings.boolOption60010, enabledCheckBox)
    // A null option makes the checkbox indeterminate; any stored value, true or false, makes it
    // determinate.
    indeterminateCheckBox.isIndeterminate = settings.boolOption60020 == null
    globalCheckBox.isChecked = settings.boolOption60030 == true
    // Global routes come first, then the profile's own routes: with 2 global and 3 own routes,
    // positions 0–1 are inherited and 2–4 are editable.
    val listData = ArrayList<Route3>()
    if (!globalCheckBox.isChecked) {
      listData.addAll(GlobalOptionsActivity.getRoutes(context!!))
    }
    listData.addAll(settings.ipv4Routes)
    adapter.dismissSnackbar()
    adapter.items = listData
    adapter.notifyDataSetChanged()
  }

  override fun setExpanded(expanded: Boolean) {
    optionsMenuVisible = expanded
    activity?.invalidateOptionsMenu()
  }

  override fun isExpanded(): Boolean {
    return optionsMenuVisible
  }

  override fun collapse() {
    // All three options are cleared first, so an unchecked enabled or global box is stored as null
    // rather than false; the middle option stays null only while its box is indeterminate.
    settings.boolOption60010 = null
    settings.boolOption60020 = null
    settings.boolOption60030 = null
    if (enabledCheckBox.isChecked) settings.boolOption60010 = true
    if (!indeterminateCheckBox.isIndeterminate) settings.boolOption60020 = indeterminateCheckBox.isChecked
    if (globalCheckBox.isChecked) settings.boolOption60030 = true
    // Inherited routes are dropped so that only the profile's own routes are saved.
    settings.ipv4Routes = adapter.items.filter { !it.isFromGlobal }
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    // setExpanded invalidates the menu, which makes this run again with the new flag.
    if (optionsMenuVisible) inflater.inflate(R.menu.route_menu, menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      R.id.menu_import -> {
        val defaultPath = AppUtils.getLastRoutePath(context!!, "")
        val options = AppUtils.createFilePickerIntent(context!!,
            getString(R.string.choose_route_file), defaultPath, null, true, false)
        // Request code 1 is the only code that onActivityResult handles.
        startActivityForResult(options, 1, null)
        return true
      }
      else -> return false
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // Keeping the instance keeps settings and adapter across recreation, which the setup check
    // below relies on.
    retainInstance = true
    val result = inflater.inflate(R.layout.route_fragment, container, false)
    enabledCheckBox = result.findViewById(R.id.route_enabled)
    indeterminateCheckBox = result.findViewById(R.id.route_ipv6)
    globalCheckBox = result.findViewById(R.id.route_global)
    recyclerView = result.findViewById(R.id.route_list)
    val context = context!!
    // Only one of the two buttons is wired up, and both open the editor for a new route.
    if (AppUtils.isHideFloatingButtons(context)) {
      actionButton = result.findViewById<Button>(R.id.action_button)?.apply {
        visibility = View.VISIBLE
        setOnClickListener(ButtonClickListener(0, this@RouteListFragment))
      }
    } else {
      fab = result.findViewById<FloatingActionButton>(R.id.fab)?.apply {
        show()
        setOnClickListener(ButtonClickListener(1, this@RouteListFragment))
      }
    }
    indeterminateCheckBox.setOnIndeterminateChangeListener(object : IndeterminateCheckBox.OnIndeterminateChangeListener {
      override fun onIndeterminateChanged(checkBox: IndeterminateCheckBox, isIndeterminate: Boolean) {
        AppUtils.setCheckBoxText(checkBox, isIndeterminate)
        // While indeterminate, the box shows the global IPv6 setting; otherwise it shows the
        // profile's stored value, and a null value shows as unchecked.
        indeterminateCheckBox.isChecked = if (isIndeterminate)
          GlobalOptionsActivity.isIpv6Enabled(this@RouteListFragment.context!!)
        else settings.boolOption60020 == true
      }
    })
    // With no global routes there is nothing to toggle, so the checkbox is hidden and gets no
    // listener.
    if (GlobalOptionsActivity.getRoutes(context).isEmpty()) {
      globalCheckBox.isChecked = false
      globalCheckBox.visibility = View.GONE
    } else {
      globalCheckBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
          // Every inherited route is removed first and the routes are re-added at index 0 only
          // when unchecked, so repeated toggling never duplicates them; the selection is cleared
          // because positions shift.
          val it = adapter.items.iterator()
          while (it.hasNext()) {
            if (it.next().isFromGlobal) {
              it.remove()
            }
          }
          if (!isChecked) {
            adapter.items.addAll(0, GlobalOptionsActivity.getRoutes(this@RouteListFragment.context!!))
          }
          adapter.clearSelection()
        }
      })
    }
    // Only when not yet set up; a recreated view relies on the retained settings and adapter.
    if (savedInstanceState == null || !this::adapter.isInitialized) {
      // The hosting context must implement SettingsHost, or the !! throws.
      settings = (context as? SettingsHost)!!.profile
      adapter = RouteAdapter()
      expand()
    }
    val layoutManager = `EditIPv4RoutesFragment$setupRecyclerView$layoutManager$1`(this, context)
    recyclerView.adapter = adapter
    recyclerView.layoutManager = layoutManager
    recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
    recyclerView.addOnScrollListener(ScrollListener(this))
    // The adapter is rewired on every view creation because a retained adapter may still hold the
    // old RecyclerView.
    adapter.clickListener = TunnelResultAdapter<Route3>(this)
    adapter.attachToRecyclerView(recyclerView)
    adapter.recyclerView = recyclerView
    adapter.callback = ActionModeCallback4(this)
    return result
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (resultCode == Activity.RESULT_OK && requestCode == 1) {
      // The chosen path is stored so the next picker opens there.
      AppUtils.setLastRoutePath(context!!, data?.getStringExtra("P03"))
      val uri = data?.data
      try {
        // Any failure in opening or reading, such as missing data or a null stream, is swallowed;
        // routes added before the failure stay in the list.
        BufferedReader(InputStreamReader(context!!.contentResolver.openInputStream(uri!!)!!)).use { br ->
          // Each line: [!]address[/prefix-length|/netmask] [gateway]
          br.forEachLine {
            try {
              val tokens = it.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
              val parts = tokens[0].split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
              val exclude = parts[0].startsWith("!")
              if (exclude) {
                parts[0] = parts[0].substring(1)
              }
              if (!AddressUtils.isValidAddress(parts[0])) {
                return@forEachLine
              }
              // A second part that parses as an address is treated as a netmask; otherwise it must
              // be an integer from 0 to 32. Text that is not a number throws, and the per-line
              // catch skips that line; with no second part the prefix is 32.
              val prefix = if (parts.size > 1) {
                if (AddressUtils.isValidAddress(parts[1])) {
                  Route3.netmaskToPrefix(parts[1])
                } else {
                  val prefixLength = parts[1].toInt()
                  if (prefixLength < 0 || prefixLength > 32) {
                    return@forEachLine
                  }
                  prefixLength
                }
              } else {
                32
              }
              val gateway = if (resolvesHosts(this) && tokens.size > 1) {
                // getByName may perform a DNS lookup; a failure or a non-IPv4 result gives null,
                // and the route is still added without a gateway.
                try { InetAddress.getByName(tokens[1]) as? Inet4Address } catch (e: Exception) { null }
              } else null
              val route = Route3()
              with(route) {
                address = parts[0]
                prefixLength = prefix
                if (resolvesHosts(this@RouteListFragment) && gateway != null) {
                  this.gateway = gateway.hostAddress
                }
                isExcluded = exclude
                normalize()
              }
              // Each valid line is added on its own, so lines that are bad or skipped do not stop
              // the rest.
              adapter.addItem(route)
            } catch (ignored: Exception) {
            }
          }
        }
      } catch (ignored: Exception) {
      }
    }
  }

  inner class RouteAdapter : SelectionAdapter<Route3>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      return RouteViewHolder(ViewUtils2.inflateLayout(parent, R.layout.route_entry, parent, false))
    }

    private inner class RouteViewHolder(itemView: View) : SelectionHolder(itemView) {
      private val routeText = itemView.findViewById<TextView>(R.id.route_destination)
      override fun bindView() {
        val route = item
        // Inherited routes are wrapped in the inheritedRoute string to set them apart from the
        // profile's own routes.
        val text: String = if (route.isFromGlobal)
          getString(R.string.inheritedRoute, route.toString()) else route.toString()
        routeText.text = text
      }

      /**
       * Inherited routes can be neither selected nor swiped, so they cannot be removed through the
       * list.
       */
      override fun isSelectable(): Boolean {
        return !item.isFromGlobal
      }

      override fun isSwipeable(): Boolean {
        return !item.isFromGlobal
      }
    }
  }

  /**
   * Id 0 is used for the plain button and 1 for the FAB; both ids open the editor for a new route
   * at index -1.
   */
  private class ButtonClickListener(private val id: Int, private val fragment: RouteListFragment) : View.OnClickListener {
    override fun onClick(view: View) {
      when (id) {
        0, 1 -> editRouteFor(fragment, null, -1)
        else -> throw NullPointerException()
      }
    }
  }
}
