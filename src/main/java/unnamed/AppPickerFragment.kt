/*
 * Shows a dialog listing installed applications and lets the user pick one with a tap, or several
 * through a modal multi-choice action mode; the choice is stored in selectedPackage and
 * selectedPackages, then notifyCallback and dismiss run. onCreateView wires the list, search box
 * and adapter, then starts AppLoadTask, which reads package data off the main thread and hands
 * each entry to onProgressUpdate, so rows appear as they load. The adapter keeps every loaded
 * entry in allItems and the visible rows in filteredItems. Both the search box and newly loaded
 * entries use the adapter's lowercased query to keep the two lists in step.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView
import java.util.Locale

class AppPickerFragment : ButtonDialogFragment<AppPickerFragment>() {
    /**
     * Row data for one application. If the package manager lookup throws, both constructors fall
     * back to the package name as the label and leave icon null.
     */
    class AppInfo : Comparable<AppInfo> {
        @JvmField
        var label: String
        @JvmField
        var icon: Drawable? = null
        @JvmField
        var packageName: String

        constructor(
            context: Context,
            pkg: String,
        ) {
            packageName = pkg
            try {
                val pm = context.packageManager
                val appInfo = pm.getApplicationInfo(pkg, 0)
                this.label = pm.getApplicationLabel(appInfo).toString()
                this.icon = pm.getApplicationIcon(appInfo)
            } catch (e: Exception) {
                this.label = packageName
            }

            // Label and package name are lowercased and joined with no separator, so a query can
            // match either one: label "Notes" with package "x.notes" gives the key "notesx.notes".
            searchKey = this.label.lowercase(Locale.getDefault()) + packageName.lowercase(Locale.getDefault())
            pinned = false
        }

        /**
         * The loader uses this constructor because it already holds an ApplicationInfo, so no
         * second lookup by name is needed.
         */
        constructor(
            pm: PackageManager,
            appInfo: ApplicationInfo,
        ) {
            packageName = appInfo.packageName
            try {
                this.label = pm.getApplicationLabel(appInfo).toString()
                this.icon = pm.getApplicationIcon(appInfo)
            } catch (e: Exception) {
                this.label = packageName
            }

            searchKey = this.label.lowercase(Locale.getDefault()) + packageName.lowercase(Locale.getDefault())
            pinned = false
        }

        /**
         * Unpinned entries sort before pinned ones, then by case-insensitive label. An unpinned
         * "b" comes before a pinned "a", and "apple" comes before "Banana" within the same group.
         */
        override fun compareTo(other: AppInfo): Int =
            if (pinned && !other.pinned) {
                1
            } else if (!pinned && other.pinned) {
                -1
            } else {
                label.lowercase(Locale.getDefault()).compareTo(other.label.lowercase(Locale.getDefault()))
            }

        var searchKey: String
        @JvmField
        var pinned: Boolean

        /**
         * This is a plain substring test against the lowercased key, so the query must already be
         * lowercase; the adapter stores it that way.
         */
        fun matchesQuery(query: String): Boolean = searchKey.contains(query)
    }

    /**
     * Rows come from filteredItems, so list positions and getItem index the filtered list, not
     * allItems.
     */
    private inner class AppAdapter : BaseAdapter() {
        override fun getCount(): Int = filteredItems.size

        override fun getItem(position: Int): AppInfo = filteredItems[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup,
        ): View {
            var view = convertView
            val holder: ViewHolder
            // The three child views are looked up only for a freshly inflated row; a recycled row
            // reuses the holder kept in its tag.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.view_app, parent, false)

                holder = ViewHolder()
                holder.iconView = view.findViewById(R.id.icon)
                holder.labelView = view.findViewById(R.id.label)
                holder.packageView = view.findViewById(R.id.packageName)

                view.tag = holder
            } else {
                holder = (view.tag as? ViewHolder)!!
            }

            val appInfo = filteredItems[position]
            // icon is null when the lookup failed, which also clears any image left on a recycled
            // row.
            holder.iconView!!.setImageDrawable(appInfo.icon)
            holder.labelView!!.text = appInfo.label
            holder.packageView!!.text = appInfo.packageName

            return view!!
        }

        /**
         * allItems grows as the loader publishes entries, filteredItems is what the list shows,
         * and query stays lowercased for matching in onProgressUpdate.
         */
        var allItems: MutableList<AppInfo> = ArrayList()
        var filteredItems: MutableList<AppInfo> = ArrayList()
        var query: String = ""

        fun filter(query: String) {
            this.query = query.lowercase(Locale.getDefault())

            if (this.query.isEmpty()) {
                // This is a copy rather than allItems itself, because onProgressUpdate appends to
                // both lists and a shared list would receive each entry twice.
                filteredItems = ArrayList(allItems)
            } else {
                // The list is refilled in place, keeping allItems order.
                filteredItems.clear()

                for (item in allItems) {
                    if (item.searchKey.contains(this.query)) {
                        filteredItems.add(item)
                    }
                }
            }

            notifyDataSetChanged()
        }
    }

    private class ViewHolder {
        var iconView: ImageView? = null
        var labelView: TextView? = null
        var packageView: TextView? = null
    }

    private var progressBar: ProgressBar? = null
    private var searchView: SearchView? = null
    private var listView: ListView? = null
    private var adapter: AppAdapter? = null
    private var loadTask: AppLoadTask? = null

    /**
     * Package names the loader skips; this stays null until setExcludedPackages runs.
     */
    private var excludedPackages: MutableList<String>? = null
    /**
     * When set, only apps with an activity resolving this intent are listed; when null, every
     * installed application is listed.
     */
    var filterIntent: Intent? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        title = getString(R.string.app_picker_title)

        val v = inflater.inflate(R.layout.fragment_app_picker, container)
        progressBar = v.findViewById(R.id.progress_bar)
        searchView = v.findViewById(R.id.search_view)
        listView = v.findViewById(R.id.list_view)

        // In modal choice mode, a long press starts an action mode whose add button returns all
        // checked packages.
        if (multiSelect) {
            listView!!.choiceMode = ListView.CHOICE_MODE_MULTIPLE_MODAL
            listView!!.setMultiChoiceModeListener(
                object : AbsListView.MultiChoiceModeListener {
                    override fun onItemCheckedStateChanged(
                        mode: ActionMode?,
                        position: Int,
                        id: Long,
                        checked: Boolean,
                    ) {
                        mode?.title = listView!!.checkedItemCount.toString()
                    }

                    override fun onActionItemClicked(
                        mode: ActionMode?,
                        item: MenuItem?,
                    ): Boolean {
                        if (item?.itemId == R.id.btn_add) {
                            val selectedPackages: MutableList<String> = ArrayList()
                            // The array can keep entries with a false value after a row is
                            // unchecked, so only true values count. Its keys are positions in the
                            // filtered list, and the search box stays hidden during the action
                            // mode.
                            val checkedPositions = listView!!.checkedItemPositions

                            for (i in 0..<checkedPositions.size()) {
                                if (checkedPositions.valueAt(i)) {
                                    val position = checkedPositions.keyAt(i)
                                    selectedPackages.add(adapter!!.getItem(position).packageName)
                                }
                            }

                            this@AppPickerFragment.selectedPackages = selectedPackages
                            notifyCallback()
                            dismiss()
                        }

                        return false
                    }

                    override fun onPrepareActionMode(
                        mode: ActionMode?,
                        menu: Menu?,
                    ): Boolean = false

                    override fun onDestroyActionMode(mode: ActionMode?) {
                        searchView!!.visibility = View.VISIBLE
                    }

                    override fun onCreateActionMode(
                        mode: ActionMode?,
                        menu: Menu?,
                    ): Boolean {
                        // The search box is hidden while selecting, so the filter cannot be
                        // changed under the checked positions; onDestroyActionMode shows it again.
                        mode?.menuInflater?.inflate(R.menu.app_picker_multi_select, menu)
                        mode?.title = listView!!.checkedItemCount.toString()
                        searchView!!.visibility = View.INVISIBLE

                        return true
                    }
                },
            )
        }

        listView!!.onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long,
                ) {
                    // A tap picks one package, and both result fields are set so readers of either
                    // field see the same choice.
                    val selectedPackage = adapter!!.filteredItems[position].packageName
                    this@AppPickerFragment.selectedPackage = selectedPackage
                    this@AppPickerFragment.selectedPackages = ArrayList(listOf(selectedPackage))
                    notifyCallback()
                    dismiss()
                }
            }

        searchView!!.setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean = false

                // The list is filtered on every keystroke; returning false leaves the SearchView's
                // own handling in place.
                override fun onQueryTextChange(query: String): Boolean {
                    adapter!!.filter(query)
                    return false
                }
            },
        )

        // The adapter must exist before the task starts, because onProgressUpdate dereferences it
        // for each published entry.
        adapter = AppAdapter()
        listView!!.adapter = adapter

        loadTask = AppLoadTask()
        // The list is null when setExcludedPackages has not run, as after the system recreates
        // the fragment, so an empty list is passed then.
        loadTask!!.execute(excludedPackages ?: ArrayList())

        setNegativeButton(R.string.cancel, null)

        return v
    }

    override fun onStop() {
        super.onStop()
        // Cancelling without interrupting only sets the flag that doInBackground checks before
        // each entry. A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the
        // progress bar is not hidden.
        loadTask!!.cancel(false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        // The keyboard starts hidden, and the window resizes when the keyboard does appear.
        dialog?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )
    }

    /**
     * Takes the exclusion list as its single parameter and publishes one AppInfo at a time to the
     * main thread.
     */
    private inner class AppLoadTask : AsyncTask<List<String>?, AppInfo, Void?>() {
        override fun doInBackground(vararg params: List<String>?): Void? {
            // This throws if the fragment is detached when the background work runs.
            val ctx = context!!
            val pm = ctx.packageManager

            if (filterIntent != null) {
                // Each matching activity yields one ResolveInfo, and its package's ApplicationInfo
                // is then looked up by name.
                val resolveInfos: List<ResolveInfo> =
                    pm.queryIntentActivities(filterIntent!!, 0)

                val excluded = params[0]
                for (info in resolveInfos) {
                    if (isCancelled) {
                        return null
                    }

                    if (excluded!!.contains(info.activityInfo.packageName)) {
                        continue
                    }

                    // If the lookup or AppInfo construction throws, that entry is skipped and the
                    // loop continues.
                    try {
                        val appItem =
                            AppInfo(
                                pm,
                                pm.getApplicationInfo(info.activityInfo.packageName, 0),
                            )
                        publishProgress(appItem)
                    } catch (ignored: Exception) {
                    }
                }
            } else {
                // Without a filter intent, every installed application is listed except the
                // excluded ones.
                val apps = pm.getInstalledApplications(0)
                val excluded = params[0]

                for (info in apps) {
                    if (isCancelled) {
                        break
                    }

                    if (excluded!!.contains(info.packageName)) {
                        continue
                    }

                    publishProgress(AppInfo(pm, info))
                }
            }

            return null
        }

        override fun onPostExecute(unused: Void?) {
            progressBar!!.visibility = View.INVISIBLE
        }

        /**
         * Runs on the main thread once per publishProgress call, with exactly one entry each time.
         */
        override fun onProgressUpdate(vararg values: AppInfo) {
            val adapter = this@AppPickerFragment.adapter
            val appInfo = values[0]

            adapter!!.allItems.add(appInfo)

            // A new entry is shown only if it matches the query typed so far, so the list stays
            // consistent with the search box while loading continues.
            if (adapter.query.isEmpty() || appInfo.matchesQuery(adapter.query)) {
                adapter.filteredItems.add(appInfo)
            }

            adapter.notifyDataSetChanged()
        }
    }

    /**
     * The packages are copied into a new list, and null becomes an empty list, so the task always
     * receives a non-null list.
     */
    fun setExcludedPackages(packages: List<String>?) {
        this.excludedPackages = ArrayList()
        if (packages != null) {
            this.excludedPackages!!.addAll(packages)
        }
    }

    /**
     * Only the multi-select factory sets this; onCreateView reads it, so it must be set before the
     * view is created.
     */
    var multiSelect: Boolean = false
    @JvmField
    var selectedPackage: String = ""
    /**
     * Both pick paths fill this before notifyCallback; after a tap it holds one element.
     */
    var selectedPackages: List<String> = ArrayList()

    companion object {
        @JvmStatic
        fun newInstance(filterIntent: Intent?, excludedPackages: MutableList<String>?, callback: ResultCallback<AppPickerFragment>): AppPickerFragment {
            val f = AppPickerFragment()
            f.filterIntent = filterIntent
            f.setExcludedPackages(excludedPackages)
            f.callback = callback
            return f
        }

        @JvmStatic
        fun newInstance(excludedPackages: MutableList<String>?, callback: ResultCallback<AppPickerFragment>): AppPickerFragment {
            val f = AppPickerFragment()
            f.multiSelect = true
            f.setExcludedPackages(excludedPackages)
            f.callback = callback

            return f
        }
    }
}
