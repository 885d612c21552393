/*
 * Hosts the global options screen: a picker fragment plus four option tab fragments, switched
 * through a ViewFlipper one at a time on narrow screens, or with the picker beside them when the
 * two_pane resource is true. All edits go into one EncryptedPreferences instance held by the
 * retained OptionsFragment, which is written only when the apply menu item finds every tab
 * collapsed. A picker selection reaches selectTab through onItemSelected, while back and home
 * return to the picker in single-pane mode. The companion OptionsAccessor and the nested
 * MacAddress read stored settings and produce a persisted random MAC address without the screen
 * being open.
 */
package it.valrevan.main

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.ViewFlipper
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import java.util.Random
import unnamed.AppFilterFragment
import unnamed.AppUtils
import unnamed.BaseActivity
import unnamed.EncryptedPreferences
import unnamed.Expandable
import unnamed.HostOptionsFragment
import unnamed.IPv6RoutesFragment
import unnamed.ItemPickerFragment
import unnamed.SstpApp
import unnamed.StaticRoutesFragment

class GlobalOptionsActivity : BaseActivity(), ItemPickerFragment.OnItemSelectedListener {
    /**
     * The companion extends OptionsAccessor, so every accessor can be called as
     * GlobalOptionsActivity.getX(context); TAG is the tag under which the retained OptionsFragment
     * is added and found again.
     */
    companion object : OptionsAccessor() {
        val TAG = GlobalOptionsActivity::class.java.name
    }

    private lateinit var firstTab: Expandable
    private lateinit var secondTab: Expandable
    private lateinit var thirdTab: Expandable
    private lateinit var fourthTab: Expandable
    /**
     * Read once in onCreate from R.bool.two_pane; it decides whether back and home flip to the
     * picker and which flipper animations onStart installs.
     */
    private var isTwoPane = false
    /**
     * Null while the single-pane picker is showing; onBackPressed relies on it being set whenever
     * a tab child is displayed.
     */
    private var currentTab: Expandable? = null
    private lateinit var optionsFragment: OptionsFragment
    private lateinit var mainFragment: ItemPickerFragment
    private lateinit var flipper: ViewFlipper

    // Keeps the editing state across configuration changes
    class OptionsFragment : Fragment() {
        /**
         * Null only before onCreate assigns it, or after the process was killed and the retained
         * fragment was rebuilt empty.
         */
        var options: EncryptedPreferences? = null
        /**
         * Set by the apply action when it jumps to a tab that is not collapsed; selectTab clears
         * it after handling that tab once.
         */
        var changed = false
        var savedViews: HashMap<*, *>? = null
        /**
         * Tab index 0..3, restored in onCreate and reapplied through the picker in onStart for
         * two-pane layouts.
         */
        var selectedTab = 0

        init {
            retainInstance = true
        }

        override fun onDestroyView() {
            super.onDestroyView()
            savedViews?.clear()
        }
    }

    /**
     * Gives the tab fragments the shared preferences instance being edited, so they all write to
     * the same unsaved state.
     */
    fun getOptionsStore() : EncryptedPreferences? =
        optionsFragment.options

    /**
     * Collapses all four tabs first, so that only the chosen one is expanded afterwards. Tab index
     * n shows flipper child n + 1, because child 0 is the picker; for example index 2 shows child
     * 3 and the IPv6RoutesFragment container. An index outside 0..3 leaves currentTab and the
     * flipper unchanged.
     */
    private fun selectTab(index : Int) {
        optionsFragment.selectedTab = index
        firstTab.setExpanded(false)
        secondTab.setExpanded(false)
        thirdTab.setExpanded(false)
        fourthTab.setExpanded(false)
        when(index) {
            0 -> {
                currentTab = firstTab
                flipper.displayedChild = 1
            }
            1 -> {
                currentTab = secondTab
                flipper.displayedChild = 2
            }
            2 -> {
                currentTab = thirdTab
                flipper.displayedChild = 3
            }
            3 -> {
                currentTab = fourthTab
                flipper.displayedChild = 4
            }
        }
        currentTab?.setExpanded(true)
        // The isCollapsed result is not used here; clearing the flag makes this call run only once
        // for each redirect made by the apply action.
        if (optionsFragment.changed) {
            currentTab?.isCollapsed()
            optionsFragment.changed = false
        }
        if (!isTwoPane)
            supportActionBar?.setHideOnContentScrollEnabled(true)
    }

    /**
     * In two-pane mode, or when the picker is already showing, the default back behaviour applies
     * and the activity closes.
     */
    override fun onBackPressed() {
        if (isTwoPane || flipper.displayedChild == 0) {
            super.onBackPressed()
            return
        }
        AppUtils.hideKeyboard(this)
        currentTab!!.setExpanded(false)
        currentTab = null
        with(flipper) {
            // The reverse animations are installed only for this flip to child 0. The forward pair
            // is restored right after, so the next tab opened still slides in from the right.
            setInAnimation(this@GlobalOptionsActivity, R.anim.slide_in_left)
            setOutAnimation(this@GlobalOptionsActivity, R.anim.slide_out_right)
            flipper.displayedChild = 0
            setInAnimation(this@GlobalOptionsActivity, R.anim.slide_in_right)
            setOutAnimation(this@GlobalOptionsActivity, R.anim.slide_out_left)
        }
        supportActionBar?.setHideOnContentScrollEnabled(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Locale and theme are applied before setContentView, so the inflated layout uses them.
        AppUtils.updateLocale(this)
        AppUtils.applyTheme(this)
        isTwoPane = resources.getBoolean(R.bool.two_pane)
        // selectTab hides the action bar on content scroll, which needs it in overlay mode.
        supportRequestWindowFeature(WindowCompat.FEATURE_ACTION_BAR_OVERLAY)
        setContentView(R.layout.activity_global_options)
        flipper = findViewById<ViewFlipper>(R.id.view_flipper)!!
        // On recreation the fragment manager has already restored every fragment, so they are
        // looked up by id or tag rather than created; a missing one ends in a NullPointerException
        // from the !! casts.
        if (savedInstanceState != null) {
            val manager = supportFragmentManager
            optionsFragment = (manager.findFragmentByTag(TAG) as? OptionsFragment)!!
            if (optionsFragment.options == null)
                optionsFragment.options = GlobalOptionsActivity.getPreferences(this)
            mainFragment = (manager.findFragmentById(R.id.top_fragment) as? ItemPickerFragment)!!
            firstTab = (manager.findFragmentById(R.id.fragment_1) as? Expandable)!!
            secondTab = (manager.findFragmentById(R.id.fragment_2) as? Expandable)!!
            thirdTab = (manager.findFragmentById(R.id.fragment_3) as? Expandable)!!
            fourthTab = (manager.findFragmentById(R.id.fragment_4) as? Expandable)!!
            selectTab(optionsFragment.selectedTab)
        } else {
            // First launch: fragments are created and added in a single transaction, with
            // OptionsFragment added headless under TAG.
            optionsFragment = OptionsFragment()
            optionsFragment.options = GlobalOptionsActivity.getPreferences(this)
            mainFragment = ItemPickerFragment()
            firstTab = HostOptionsFragment()
            secondTab = StaticRoutesFragment()
            thirdTab = IPv6RoutesFragment()
            fourthTab = AppFilterFragment()
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(optionsFragment, GlobalOptionsActivity.TAG)
            transaction.add(R.id.top_fragment, mainFragment)
            transaction.add(R.id.fragment_1, (firstTab as? Fragment)!!)
            transaction.add(R.id.fragment_2, (secondTab as? Fragment)!!)
            transaction.add(R.id.fragment_3, (thirdTab as? Fragment)!!)
            transaction.add(R.id.fragment_4, (fourthTab as? Fragment)!!)
            transaction.commit()
            // Called for its side effect: if no parseable MAC is stored, a random one is generated
            // and saved now.
            GlobalOptionsActivity.getMacAddress(this)
        }
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (!isTwoPane && flipper.displayedChild != 0)
                    onBackPressed()
                return true
            }
            R.id.discard_global_options -> {
                finish()
                return true
            }
            R.id.apply_global_options -> {
                var done = false
                // Other tabs are checked only when the current tab is not expanded or reports
                // itself collapsed. If it is expanded and not collapsed, nothing else runs and
                // nothing is saved.
                if (currentTab?.isExpanded() != true ||
                    currentTab!!.isCollapsed()) {
                    // Tabs are checked in order 0..3, and the first one other than the current tab
                    // that is not collapsed is opened instead. Example: on tab 2, if tab 0 reports
                    // not collapsed, changed becomes true and tab 0 is selected, while done stays
                    // false.
                    when {
                        firstTab !== currentTab && !firstTab.isCollapsed() -> {
                            optionsFragment.changed = true
                            if (isTwoPane)
                                mainFragment.selectItem(0)
                            else
                                selectTab(0)
                        }
                        secondTab !== currentTab && !secondTab.isCollapsed() -> {
                            optionsFragment.changed = true
                            if (isTwoPane)
                                mainFragment.selectItem(1)
                            else
                                selectTab(1)
                        }
                        thirdTab !== currentTab && !thirdTab.isCollapsed() -> {
                            optionsFragment.changed = true
                            if (isTwoPane)
                                mainFragment.selectItem(2)
                            else
                                selectTab(2)
                        }
                        fourthTab !== currentTab && !fourthTab.isCollapsed() -> {
                            optionsFragment.changed = true
                            if (isTwoPane)
                                mainFragment.selectItem(3)
                            else
                                selectTab(3)
                        }
                        else -> done = true
                    }
                }
                // Reached only when no tab other than the current one still reports not collapsed.
                // All tabs are collapsed before the save, so their state is in the preferences
                // when they are written.
                if (done) {
                    firstTab.collapse()
                    secondTab.collapse()
                    thirdTab.collapse()
                    fourthTab.collapse()
                    // options is set in onCreate, and set again there when the fragment is rebuilt
                    // after the process was killed.
                    optionsFragment.options!!.save()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                return true
            }
            else -> return false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_global_options,  menu)
        return true
    }

    /**
     * Two-pane layouts reselect the stored tab through the picker and flip vertically. Single-pane
     * layouts clear any earlier animations, then set the horizontal forward pair that
     * onBackPressed expects to restore.
     */
    override fun onStart() {
        super.onStart()
        if (isTwoPane) {
            mainFragment.selectItem(optionsFragment.selectedTab)
            with(flipper) {
                setInAnimation(this@GlobalOptionsActivity, R.anim.slide_in_top)
                setOutAnimation(this@GlobalOptionsActivity, R.anim.slide_out_bottom)
            }
        } else
            with(flipper) {
                setInAnimation(null)
                setOutAnimation(null)
                setInAnimation(this@GlobalOptionsActivity, R.anim.slide_in_right)
                setOutAnimation(this@GlobalOptionsActivity, R.anim.slide_out_left)
            }
    }

    override fun onItemSelected(index : Int) {
        AppUtils.hideKeyboard(this)
        selectTab(index)
    }

    class MacAddress {
        /**
         * Always six bytes, the first byte at index 0, which is the first pair that toString
         * prints.
         */
        var bytes = ByteArray(6)

        /**
         * Example for the first byte: random 0x01 becomes 0x00 after the AND, then 0x02 after the
         * OR.
         */
        constructor() {
            val random = Random(System.currentTimeMillis())
            random.nextBytes(bytes)
            // unicast, locally administered
            bytes[0] = (bytes[0].toInt() and 0xfe).toByte()
            bytes[0] = (bytes[0].toInt() or 0x02).toByte()
        }

        /**
         * Private, so only the parser can wrap an arbitrary array; the array is stored as given,
         * without a length check.
         */
        private constructor(macAddress_: ByteArray) {
            this.bytes = macAddress_
        }

        companion object PARSER : MacAddressParser()

        override fun toString(): String {
            /**
             * Java formats a negative Byte with %X as unsigned, so byte -1 prints as FF.
             */
            return String.format("%02X:%02X:%02X:%02X:%02X:%02X", bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5])
        }

        open class MacAddressParser {
            fun parse(s: String): MacAddress {
                var r: MacAddress
                try {
                    // The separator is '-' when the string contains one, otherwise ':'. Trailing
                    // empty pieces are dropped, so "aa:bb:cc:dd:ee:ff:" still yields six parts.
                    val ss = s.split((if (!s.contains("-")) ":" else "-").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // Only the first six parts are read, and extra parts are ignored. Each value
                    // keeps only its low 8 bits, so "1FF" becomes 0xFF.
                    r = MacAddress(byteArrayOf(Integer.parseInt(ss[0], 16).toByte(), Integer.parseInt(ss[1], 16).toByte(),
                        Integer.parseInt(ss[2], 16).toByte(), Integer.parseInt(ss[3], 16).toByte(),
                        Integer.parseInt(ss[4], 16).toByte(), Integer.parseInt(ss[5], 16).toByte()))
                }
                catch(e: Exception) {
                    throw IllegalArgumentException()
                }
                return r
            }
        }
    }

    open class OptionsAccessor {

        /**
         * Each accessor opens the stored options through getPreferences and hands them to a helper
         * on one of the tab fragment classes. Accessors with a default argument use
         * SstpApp.instance when called without a context.
         */
        fun getServerList(context: Context) = AppFilterFragment.prefsHelper.getPackageList(GlobalOptionsActivity.getPreferences(context))
        fun getDefaultAppFilterMode(context: Context) = AppFilterFragment.prefsHelper.getMode(GlobalOptionsActivity.getPreferences(context))

        fun getUsername(context: Context = SstpApp.instance) =
            HostOptionsFragment.SETTINGS.getIpv4Address(GlobalOptionsActivity.getPreferences(context))
        fun getPassword(context: Context = SstpApp.instance) =
            HostOptionsFragment.SETTINGS.getIpv6Address(GlobalOptionsActivity.getPreferences(context))
        fun isAutoReconnect(context: Context) =
            HostOptionsFragment.SETTINGS.isDhcp(GlobalOptionsActivity.getPreferences(context))
        fun isLogEnabled(context: Context = SstpApp.instance) =
            HostOptionsFragment.SETTINGS.isVerbose(GlobalOptionsActivity.getPreferences(context))
        fun isSplitTunnel(context: Context = SstpApp.instance) =
            HostOptionsFragment.SETTINGS.isEnabled(GlobalOptionsActivity.getPreferences(context))
        fun isIpv6Enabled(context: Context) = StaticRoutesFragment.isEnabled(GlobalOptionsActivity.getPreferences(context))
        fun getRoutes(context: Context) = StaticRoutesFragment.readRoutes(GlobalOptionsActivity.getPreferences(context))
        fun getExcludedRoutes(context: Context) = IPv6RoutesFragment.loadRoutes(GlobalOptionsActivity.getPreferences(context))
        fun isDnsOverride(context: Context) =
            HostOptionsFragment.SETTINGS.isRandomMac(GlobalOptionsActivity.getPreferences(context))
        /**
         * Only this accessor gets a no-argument overload when it is called from Java.
         */
        @JvmOverloads
        fun isNotifyEnabled(context: Context = SstpApp.instance) =
            HostOptionsFragment.SETTINGS.isPersistent(GlobalOptionsActivity.getPreferences(context))
        fun isKeepAlive(context: Context = SstpApp.instance) =
            HostOptionsFragment.SETTINGS.isActive(GlobalOptionsActivity.getPreferences(context))
        fun getMtu(context: Context = SstpApp.instance) =
            HostOptionsFragment.SETTINGS.getRetries(GlobalOptionsActivity.getPreferences(context))
        fun getMru(context: Context = SstpApp.instance) =
            HostOptionsFragment.SETTINGS.getTimeout(GlobalOptionsActivity.getPreferences(context))

        /**
         * Returns the stored MAC address when it parses. If reading or parsing throws, it creates
         * a new random address, stores its colon-separated form and saves immediately, so the next
         * call returns that same address.
         */
        fun getMacAddress(context: Context) : GlobalOptionsActivity.MacAddress {
            var r : GlobalOptionsActivity.MacAddress
            val options = GlobalOptionsActivity.getPreferences(context)
            try {
                r = GlobalOptionsActivity.MacAddress.PARSER.parse(HostOptionsFragment.SETTINGS.getMacAddress(GlobalOptionsActivity.getPreferences(context)))
            } catch(e: Exception){
                r = GlobalOptionsActivity.MacAddress()
                HostOptionsFragment.SETTINGS.setMacAddress(options, r.toString())
                options.save()
            }
            return r
        }

        fun isAllowLan(context: Context = SstpApp.instance) =
            HostOptionsFragment.SETTINGS.isLocked(GlobalOptionsActivity.getPreferences(context))
        fun getTimeout(context : Context) =
            HostOptionsFragment.SETTINGS.getLimit(GlobalOptionsActivity.getPreferences(context))
        fun isDebugMode(context: Context) =
            HostOptionsFragment.SETTINGS.isHidden(GlobalOptionsActivity.getPreferences(context))

        /**
         * Every accessor goes through this, so all of them read the same named store.
         */
        fun getPreferences(context: Context) =
            EncryptedPreferences.getInstance(context, "SSTPVPNClientGlobalOptions", 1)

        fun isAutoStart(context: Context) : Boolean =
            HostOptionsFragment.SETTINGS.isSecure(GlobalOptionsActivity.getPreferences(context))
    }
}
