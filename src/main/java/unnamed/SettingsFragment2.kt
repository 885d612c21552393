/*
 * Settings screen fragment that binds each control to a stored preference of its MainActivity.
 * onCreateView finds the views, attaches listeners and then calls refreshValues, which loads the
 * stored values into the controls. The listeners are indexed SettingsClickListener and
 * SettingsCheckListener instances, plus inline spinner listeners. Because listeners are attached
 * first, loading values can fire them, so the language, theme and two checkbox listeners compare
 * with the stored value before writing. Language, theme and hide-floating changes also call
 * setRecreatePending(true). The host must be MainActivity, or requireMainActivity throws.
 */
package unnamed

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import it.valrevan.main.MainActivity
import it.valrevan.main.PromotionsActivity
import it.valrevan.vpnservice.VpnClientService
import java.util.HashMap
import java.util.Locale

class SettingsFragment2 : Fragment() {
    private lateinit var versionText: TextView
    private lateinit var promoButton: Button
    private lateinit var connectButton: Button

    private lateinit var closeTunCheck: CheckBox
    private lateinit var closeTunSpinner: Spinner
    private lateinit var sortSpinner: Spinner
    private lateinit var languageSpinner: Spinner

    private lateinit var themeSpinner: Spinner
    private lateinit var hideFloatingCheck: CheckBox
    private lateinit var secondCheck: CheckBox
    private var savedViews: HashMap<*, *>? = null

    /**
     * Reloads every control from stored settings and can be called again to resync. It rebuilds
     * the language adapter on each call.
     */
    fun refreshValues() {
        versionText.text = "SstpVpnClient-google-api15-release-3.00.13 (${SstpApp.buildDetails()})"

        // The promotions button is shown only when the activity's getChanged returns true.
        if ((activity as MainActivity).getChanged()) {
            promoButton.visibility = View.VISIBLE
            promoButton.setOnClickListener {
                startActivity(Intent(activity, PromotionsActivity::class.java), null)
            }
        } else {
            promoButton.visibility = View.GONE
        }

        // The backup-connection button is disabled while the VPN service is running.
        connectButton.isEnabled = !VpnClientService.isRunning()

        // Setting this checkbox can fire SettingsCheckListener index 2, which writes the same
        // value back.
        closeTunCheck.isChecked = AppUtils.isUseAndroidFileBrowser(requireMainActivity())

        // Position 0 means close the tunnel before opening and position 1 means don't, the same
        // mapping its listener saves.
        if (AppUtils.shouldCloseTunBeforeOpen(requireMainActivity())) {
            closeTunSpinner.setSelection(0)
        } else {
            closeTunSpinner.setSelection(1)
        }

        val currentSort = AppUtils.getVpnListSortMode(requireMainActivity())
        // The stored sort order is pushed into ConfigStore as well as shown. The spinner position
        // is the enum ordinal.
        ConfigStore.setSortOrder(currentSort)
        sortSpinner.setSelection(currentSort.ordinal)

        val adapter = ArrayAdapter<LocaleItem>(requireMainActivity(), android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Position 0 holds a null locale that stands for the system language; its label comes from
        // LocaleItem.toString.
        adapter.add(LocaleItem(null))
        adapter.add(LocaleItem(Locale.ENGLISH))
        adapter.add(LocaleItem(Locale.ITALIAN))
        adapter.add(LocaleItem(Locale("ru", "RU")))
        adapter.add(LocaleItem(Locale("uk", "UA")))
        adapter.add(LocaleItem(Locale.SIMPLIFIED_CHINESE))
        adapter.add(LocaleItem(Locale.TRADITIONAL_CHINESE))
        languageSpinner.adapter = adapter

        val currentLocale = AppUtils.getLocale(requireMainActivity())
        // The search starts at 1 so the null system entry is never matched. If no locale matches,
        // the spinner stays at the new adapter's position 0.
        for (i in 1..<adapter.getCount()) {
            val item = adapter.getItem(i)
            if (item != null && currentLocale == item.locale) {
                languageSpinner.setSelection(i)
                break
            }
        }

        // Positions run green, light, dark, each in small, medium, large order (0 to 8). The
        // unprefixed names share the green positions, and unknown names fall back to 0.
        val theme = AppUtils.getTheme(requireMainActivity(), "green_small")
        when (theme) {
            "dark_medium" -> themeSpinner.setSelection(7)
            "green_large" -> themeSpinner.setSelection(2)
            "dark_large" -> themeSpinner.setSelection(8)
            "dark_small" -> themeSpinner.setSelection(6)
            "medium" -> themeSpinner.setSelection(1)
            "large" -> themeSpinner.setSelection(2)
            "small" -> themeSpinner.setSelection(0)
            "light_medium" -> themeSpinner.setSelection(4)
            "green_medium" -> themeSpinner.setSelection(1)
            "light_large" -> themeSpinner.setSelection(5)
            "light_small" -> themeSpinner.setSelection(3)
            "green_small" -> themeSpinner.setSelection(0)
            else -> themeSpinner.setSelection(0)
        }

        hideFloatingCheck.isChecked = AppUtils.isHideFloatingButtons(requireMainActivity())
        // secondCheck shows the do-not-use-keystore flag. Both of these assignments can fire their
        // SettingsCheckListener, which skips writing when the value already matches.
        secondCheck.isChecked = AppUtils.isDoNotUseKeyStore(requireMainActivity())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        savedViews?.clear()
    }

    /**
     * Throws NullPointerException when the fragment is detached or hosted by a different activity
     * type.
     */
    fun requireMainActivity(): MainActivity = (activity as? MainActivity)!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        versionText = view.findViewById<TextView>(R.id.sstp_version)!!
        promoButton = view.findViewById<Button>(R.id.btn_promotions)!!
        val extraSpinner = view.findViewById<Spinner>(R.id.extra_spinner)!!
        connectButton = view.findViewById<Button>(R.id.btnBackupConnection)!!

        closeTunCheck = view.findViewById<CheckBox>(R.id.use_android_filebrowser)!!
        closeTunSpinner = view.findViewById<Spinner>(R.id.close_tun_before_open)!!
        sortSpinner = view.findViewById<Spinner>(R.id.vpn_sort_mode)!!
        languageSpinner = view.findViewById<Spinner>(R.id.language)!!
        themeSpinner = view.findViewById<Spinner>(R.id.theme)!!
        hideFloatingCheck = view.findViewById<CheckBox>(R.id.hide_floating_buttons)!!
        secondCheck = view.findViewById<CheckBox>(R.id.do_not_use_android_keystore)!!

        // Indices 0 to 5 pick the MainActivity action inside SettingsClickListener, so their order
        // here must match its when branches.
        view.findViewById<View>(R.id.form)!!.setOnClickListener(SettingsClickListener(0, this))
        val autoConnect = view.findViewById<View>(R.id.autoconnect)!!
        autoConnect.visibility = View.VISIBLE
        // View.findViewById also matches the view itself, so this lookup returns autoConnect again
        // and the listener lands on it.
        autoConnect.findViewById<View>(R.id.autoconnect)!!.setOnClickListener(SettingsClickListener(1, this))
        val ondemand = view.findViewById<View>(R.id.ondemand)!!
        ondemand.visibility = View.VISIBLE
        ondemand.setOnClickListener(SettingsClickListener(2, this))
        view.findViewById<View>(R.id.choose_ip)!!.setOnClickListener(SettingsClickListener(3, this))
        view.findViewById<View>(R.id.btnImportConnection)!!.setOnClickListener(SettingsClickListener(4, this))
        connectButton.setOnClickListener(SettingsClickListener(5, this))
        // Below KitKat the file-browser checkbox is hidden and gets no listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            closeTunCheck.setOnCheckedChangeListener(SettingsCheckListener(2, this))
        } else {
            closeTunCheck.visibility = View.GONE
        }

        closeTunSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val mainActivity = getMainActivity(this@SettingsFragment2)
                // Saves true for position 0 and false otherwise, on every reported selection,
                // without comparing to the stored value.
                val shouldClose = position == 0
                val editor = AppUtils.getPreferences(mainActivity)
                editor.putBoolean("close_tun_before_open", shouldClose)
                editor.save()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        })

        sortSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                var order: ConfigStore.SortOrder
                try {
                    // A position past the SortOrder entries throws and falls back to SORT_BY_NAME.
                    // The order is saved by ordinal, matching how refreshValues selects it.
                    order = ConfigStore.SortOrder.entries.get(position)
                } catch (e: Exception) {
                    order = ConfigStore.SortOrder.SORT_BY_NAME
                }

                val prefs = AppUtils.getPreferences(getMainActivity(this@SettingsFragment2))
                prefs.putInt("vpn_list_sort_mode", order.ordinal)
                prefs.save()

                ConfigStore.setSortOrder(order)
            }

            override fun onNothingSelected(adapter: AdapterView<*>?) {
            }
        })

        languageSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val oldLocale = AppUtils.getLocale(getMainActivity(this@SettingsFragment2))
                val item = (parent!!.getItemAtPosition(position) as? LocaleItem)!!
                val newLocale = item.locale
                // Returns early when the choice equals the stored locale, so reselecting the
                // stored entry neither writes nor recreates.
                if (oldLocale == newLocale) {
                    return
                }

                val prefs = AppUtils.getPreferences(requireMainActivity())

                if (newLocale != null) {
                    // Builds an underscore-joined tag: Locale("ru", "RU") gives ru_RU and
                    // Locale.ENGLISH gives en. The variant is appended only when a country is
                    // present.
                    var tag = newLocale.language
                    if (newLocale.country.isNotEmpty()) {
                        tag += "_" + newLocale.country
                        if (newLocale.variant.isNotEmpty()) {
                            tag += "_" + newLocale.variant
                        }
                    }
                    prefs.putString("language", tag)
                } else {
                    // The system-language entry is stored as an empty string.
                    prefs.putString("language", "")
                }

                prefs.save()
                requireMainActivity().setRecreatePending(true)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        })

        view.findViewById<View>(R.id.theme_layout)!!.visibility = View.VISIBLE
        themeSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val oldTheme = AppUtils.getTheme(getMainActivity(this@SettingsFragment2), "green_small")
                val newTheme: String?
                when (position) {
                    0 -> newTheme = "green_small"
                    1 -> newTheme = "green_medium"
                    2 -> newTheme = "green_large"
                    3 -> newTheme = "light_small"
                    4 -> newTheme = "light_medium"
                    5 -> newTheme = "light_large"
                    6 -> newTheme = "dark_small"
                    7 -> newTheme = "dark_medium"
                    8 -> newTheme = "dark_large"
                    else -> newTheme = "green_small"
                }
                // Unchanged themes return early. A stored unprefixed name such as medium shows at
                // position 1, so choosing that position saves green_medium.
                if (newTheme == oldTheme) {
                    return
                }
                val prefs = AppUtils.getPreferences(requireMainActivity())
                prefs.putString("theme", newTheme)
                prefs.save()
                requireMainActivity().setRecreatePending(true)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        })

        hideFloatingCheck.setOnCheckedChangeListener(SettingsCheckListener(0, this))
        secondCheck.setOnCheckedChangeListener(SettingsCheckListener(1, this))

        refreshValues()
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers the fragment as contributing options menu items.
        setHasOptionsMenu(true)
    }

    /**
     * Spinner item whose toString gives the label ArrayAdapter displays: the locale's name in its
     * own language, or the system-language string for null. It is an inner class so it can call
     * getString.
     */
    inner class LocaleItem(val locale: Locale?) {

        override fun toString(): String {
            if (locale != null) {
                return locale.getDisplayName(locale)
            } else {
                return getString(R.string.os_language)
            }
        }
    }

    companion object {
        @JvmStatic
        fun getMainActivity(fragment: SettingsFragment2): MainActivity = fragment.requireMainActivity()
    }
}
