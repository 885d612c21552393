/*
 * Hosts the profile list, the open profile's card with its tab host, and a settings page, and
 * switches between them only through showPage, which hides or shows fragments and their containers
 * and rebuilds the menu. The list fragment reports user actions through VpnListCallbacks, and the
 * activity passes them to the card, the tab host, the profiles' connect and disconnect calls, or a
 * confirmation dialog. Widget and shortcut intents built by createIntent reach handleIntent, which
 * opens the named profile on the named tab. Backups go through the system document picker: the
 * typed password waits in backupPassword, which survives recreation, until onActivityResult runs
 * the write or restore on the main thread.
 */
package it.valrevan.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import it.valrevan.autoconnect.AutoConnectStatusActivity
import it.valrevan.ondemand.OnDemandStatusActivity
import it.valrevan.vpnservice.VpnClientService
import unnamed.AppUtils
import unnamed.BaseActivity
import unnamed.ConfigStore
import unnamed.ConfirmDialog
import unnamed.ConfirmDialogFragment
import unnamed.DialogUtils
import unnamed.DonateFragment
import unnamed.ProfileBackup
import unnamed.ProfileFragment
import unnamed.R
import unnamed.ResultCallback
import unnamed.SettingsFragment2
import unnamed.TabHostFragment
import unnamed.VpnListFragment2
import unnamed.VpnProfile

/**
 * The launcher screen: the profile list, the card of the open profile with its four tabs, and the
 * settings page. With R.bool.dual_pane the list and the open profile stand side by side; otherwise
 * one page shows at a time and Back returns to the list.
 */
class MainActivity : BaseActivity(), VpnListFragment2.VpnListCallbacks {

    /**
     * The three fragments are found again by their tags VL, PF and TH after recreation, so these
     * tags must match the ones used in the add transaction in onCreate.
     */
    private lateinit var vpnList: VpnListFragment2
    private lateinit var profileFragment: ProfileFragment
    private lateinit var tabHost: TabHostFragment
    /**
     * Exists only while the settings page shows: showPage adds it under tag SF on entering and
     * removes it on leaving, so each visit gets a new instance.
     */
    private var settings: SettingsFragment2? = null
    private var dualPane = false
    /**
     * One of the PAGE_ constants; it changes only in showPage and is saved as S01 across
     * recreation.
     */
    private var page = PAGE_LIST
    /**
     * Set by the settings page through setRecreatePending and consumed by onBackPressed when the
     * settings page is left.
     */
    private var recreatePending = false
    /** Password typed for the backup being written or read; kept until the document picker returns. */
    private var backupPassword: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.updateLocale(this)
        AppUtils.applyTheme(this)
        setContentView(R.layout.activity_main)
        // Read from resources, so the same code gives side-by-side panes on layouts that set the
        // bool and single pages elsewhere.
        dualPane = resources.getBoolean(R.bool.dual_pane)

        val fm = supportFragmentManager
        // A fresh start adds the fragments with commitNow, so showPage below can show or hide them
        // at once; after recreation the FragmentManager has restored them, and adding them again
        // would give duplicates, so they are looked up by tag instead.
        if (savedInstanceState == null) {
            vpnList = VpnListFragment2()
            profileFragment = ProfileFragment()
            tabHost = TabHostFragment()
            fm.beginTransaction()
                    .add(R.id.list_pane, vpnList, "VL")
                    .add(R.id.profile_pane, profileFragment, "PF")
                    .add(R.id.tabs_pane, tabHost, "TH")
                    .commitNow()
        } else {
            vpnList = fm.findFragmentByTag("VL") as VpnListFragment2
            profileFragment = fm.findFragmentByTag("PF") as ProfileFragment
            tabHost = fm.findFragmentByTag("TH") as TabHostFragment
            // Null unless the settings page was open when the state was saved.
            settings = fm.findFragmentByTag("SF") as SettingsFragment2?
            page = savedInstanceState.getInt("S01", PAGE_LIST)
            backupPassword = savedInstanceState.getString("S02")
        }
        // Reapplies the page, which also sets the container visibility, the Up arrow and the menu,
        // none of which the saved state restores.
        showPage(page)
    }

    /**
     * The intent is handled once the fragments have their views, which they get in onStart.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // A recreated activity already handled its launch intent the first time, so only a fresh
        // start reads it here; later intents arrive through onNewIntent.
        if (savedInstanceState == null)
            handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // createIntent's CLEAR_TOP and SINGLE_TOP flags make a running instance receive the intent
        // here instead of a new activity being started.
        handleIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("S01", page)
        outState.putString("S02", backupPassword)
    }

    /**
     * Opens the profile named by a widget or shortcut intent, on the tab its event names.
     */
    private fun handleIntent(intent: Intent?) {
        // An intent without a P01 uuid, or with one that no stored profile has, changes nothing.
        val uuid = intent?.getStringExtra("P01") ?: return
        val profile = ConfigStore.findProfile(uuid) ?: return
        onProfileEdit(profile)
        vpnList.scrollToProfile(profile)
        // A missing or empty P02 leaves the tab host on its current tab.
        val event = intent.getStringExtra("P02")
        if (!event.isNullOrEmpty())
            tabHost.showTab(event)
    }

    /**
     * Which panes show, by page and layout: in dual pane PAGE_LIST and PAGE_DETAILS both show the
     * list and the card with tabs; in single pane PAGE_LIST shows only the list and PAGE_DETAILS
     * only the card and tabs; PAGE_SETTINGS hides both in either layout. For example, single pane
     * with PAGE_DETAILS gives showList false and showDetails true.
     */
    private fun showPage(newPage: Int) {
        page = newPage
        val transaction = supportFragmentManager.beginTransaction()
        val showList = newPage == PAGE_LIST || (dualPane && newPage == PAGE_DETAILS)
        val showDetails = newPage == PAGE_DETAILS || (dualPane && newPage == PAGE_LIST)
        if (showList) transaction.show(vpnList) else transaction.hide(vpnList)
        if (showDetails) transaction.show(profileFragment).show(tabHost) else transaction.hide(profileFragment).hide(tabHost)
        if (newPage == PAGE_SETTINGS) {
            // The settings fragment is created lazily on first entry and added to the same
            // transaction that shows it.
            val s = settings ?: SettingsFragment2().also {
                settings = it
                transaction.add(R.id.settings_pane, it, "SF")
            }
            transaction.show(s)
        } else {
            settings?.let { transaction.remove(it) }
            settings = null
        }
        // Committed synchronously, so the fragment states are settled before the containers and
        // the menu are updated below.
        transaction.commitNow()
        // The containers are hidden too, not only the fragments, so a hidden pane gives up its
        // space; a layout without such a container is skipped by the safe call.
        findViewById<android.view.View>(R.id.list_pane)?.visibility = if (showList) android.view.View.VISIBLE else android.view.View.GONE
        findViewById<android.view.View>(R.id.details_pane)?.visibility = if (showDetails) android.view.View.VISIBLE else android.view.View.GONE
        findViewById<android.view.View>(R.id.settings_pane)?.visibility = if (newPage == PAGE_SETTINGS) android.view.View.VISIBLE else android.view.View.GONE
        // Up shows exactly where Back returns to the list: on the settings page, and on the card
        // in single pane.
        supportActionBar?.setDisplayHomeAsUpEnabled(newPage == PAGE_SETTINGS || (!dualPane && newPage == PAGE_DETAILS))
        // The menu depends on the page, so it is rebuilt on every page change.
        invalidateOptionsMenu()
    }

    override fun onBackPressed() {
        // The same condition as the Up arrow in showPage, so Up and Back always agree.
        if (page == PAGE_SETTINGS || (!dualPane && page == PAGE_DETAILS)) {
            val leavingSettings = page == PAGE_SETTINGS
            showPage(PAGE_LIST)
            // Changes made on the settings page take effect only now, once the list shows again;
            // recreate rebuilds the activity, and its saved page is PAGE_LIST at this point.
            if (leavingSettings && recreatePending) {
                recreatePending = false
                recreate()
            }
            return
        }
        // On the list, or on the card in dual pane, Back leaves the activity as usual.
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // The settings page and the single pane card get no items at all.
        if (page == PAGE_LIST || (dualPane && page == PAGE_DETAILS)) {
            // The list's add/import menu goes into the bar when the list shows no floating button.
            if (vpnList.fab == null) {
                menuInflater.inflate(R.menu.activity_main, menu)
                vpnList.updateMenu(menu)
            }
            menuInflater.inflate(R.menu.main_settings, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up behaves exactly as Back, including the pending recreate after the settings page.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.menu_settings -> {
                showPage(PAGE_SETTINGS)
                return true
            }
        }
        // Items not handled above go to the list; only when it declines one does the default
        // handling run.
        if (vpnList.handleMenuItem(item.itemId))
            return true
        return super.onOptionsItemSelected(item)
    }

    // VpnListCallbacks

    override fun onProfileNameChanged(name: String) {
        vpnList.scrollToProfile(ConfigStore.findProfile(name))
    }

    override fun onProfilesLoaded(profiles: ArrayList<VpnProfile>) {
        profileFragment.confirmDelete(profiles)
    }

    override fun onOpenEditor(profile: VpnProfile, apply: Boolean) {
        profileFragment.openEditor(profile, apply)
    }

    override fun onProfileDisconnect(profile: VpnProfile) {
        profile.disconnect(this, "Disconnecting request by user")
    }

    override fun onProfileEdit(profile: VpnProfile?) {
        // Before its view exists the card only keeps the profile; its onResume shows it.
        if (profileFragment.view != null)
            profileFragment.setProfile(profile)
        else
            profileFragment.profile = profile
        // The tab host follows the card, a null profile included.
        tabHost.setSelection(profile)
        // The list remembers the shown profile, so its refreshes keep it selected.
        if (dualPane && profile != null && vpnList.view != null)
            vpnList.scrollToProfile(profile)
        // Single pane: a chosen profile opens its page. The dual pane list calls this on every
        // refresh, and both panes show anyway.
        if (!dualPane && profile != null && page == PAGE_LIST)
            showPage(PAGE_DETAILS)
    }

    /**
     * The row switch turned on: connects the profile, asking first when another one is connected.
     */
    override fun onProfileStart(profile: VpnProfile) {
        // getCurrentProfile is null without a session, so with no session, or with the same
        // profile running, the connect goes ahead without asking.
        val current = VpnClientService.getCurrentProfile()
        if (current != null && current != profile) {
            // Declining reloads the list, so its rows are rebuilt from the store rather than from
            // the switch the user turned on.
            ConfirmDialog.create(getString(R.string.confirm), getString(R.string.switch_profile_message, current.profileName),
                    ResultCallback<ConfirmDialog> { dialog ->
                        if (dialog.isPositiveClicked)
                            profile.connect(this, "Connecting request by user")
                        else
                            vpnList.updateProfileList(null, ConfigStore.ChangeType.LOADED)
                    }).show(supportFragmentManager, "MDF")
        } else {
            profile.connect(this, "Connecting request by user")
        }
    }

    override fun onAddProfile() {
        // A new profile of type sstp is created in the store and handed to the editor like an
        // existing one, with apply false.
        onOpenEditor(ConfigStore.createProfile("sstp"), false)
    }

    override fun onProfilesChanged() {
        // On a single pane card page the activity returns to the list first, then the list reloads
        // from the store.
        if (!dualPane && page == PAGE_DETAILS)
            showPage(PAGE_LIST)
        vpnList.updateProfileList(null, ConfigStore.ChangeType.LOADED)
    }

    // Settings page

    /**
     * True when the promotions page has something to offer: the partner app or a store to get it.
     */
    fun getChanged(): Boolean {
        // True when the partner package can be launched, or when some installed activity handles
        // the store link to it.
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.vpnpro"))
        return packageManager.getLaunchIntentForPackage("com.example.vpnpro") != null ||
                store.resolveActivity(packageManager) != null
    }

    /**
     * Language, theme and the floating buttons take effect by recreating this screen when the
     * settings page is left.
     */
    fun setRecreatePending(pending: Boolean) {
        recreatePending = pending
    }

    fun showDdfDialog() {
        DonateFragment().show(supportFragmentManager, "DDF")
    }

    fun openAutoConnectStatus() {
        startActivity(Intent(this, AutoConnectStatusActivity::class.java))
    }

    fun openOnDemandStatus() {
        startActivity(Intent(this, OnDemandStatusActivity::class.java))
    }

    fun openGlobalOptions() {
        startActivityForResult(Intent(this, GlobalOptionsActivity::class.java), REQUEST_GLOBAL_OPTIONS)
    }

    /**
     * Writes a backup of all profiles: asks for an optional password, then where to save it.
     */
    fun showImportDialog() {
        ConfirmDialogFragment.confirm(getString(R.string.backup_title), getString(R.string.backup_password_prompt),
                ResultCallback<ConfirmDialogFragment> { dialog ->
                    if (dialog.isPositiveClicked) {
                        // The typed text, possibly empty, is kept until the picker returns;
                        // onSaveInstanceState carries it across a recreation meanwhile.
                        backupPassword = dialog.inputText
                        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                        intent.addCategory(Intent.CATEGORY_OPENABLE)
                        // A generic binary type with a suggested file name lets the picker create
                        // the file anywhere the user chooses.
                        intent.type = "application/octet-stream"
                        intent.putExtra(Intent.EXTRA_TITLE, "profiles.bak")
                        startDocumentPicker(intent, REQUEST_WRITE_BACKUP)
                    }
                }).show(supportFragmentManager, "IDF")
    }

    /**
     * Restores profiles from a backup the user picks; a protected backup asks for its password.
     */
    fun openBackupPicker() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // Any type is accepted, since a document provider may report the backup file under any
        // type.
        intent.type = "*/*"
        startDocumentPicker(intent, REQUEST_RESTORE_BACKUP)
    }

    private fun startDocumentPicker(intent: Intent, requestCode: Int) {
        try {
            // A device without a document picker throws here; the error is shown in a dialog
            // instead of ending the activity.
            startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            DialogUtils.showError(this, getString(R.string.error), e.toString())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, or any result other than OK, ends here without changes, the global
        // options screen included.
        if (resultCode != Activity.RESULT_OK)
            return
        val uri = data?.data
        when (requestCode) {
            REQUEST_WRITE_BACKUP -> if (uri != null) {
                // runBackupTask calls the lambda before returning, so the password is read before
                // it is cleared on the next line.
                runBackupTask { ProfileBackup.writeBackup(this, uri, backupPassword) }
                backupPassword = null
            }
            REQUEST_RESTORE_BACKUP -> if (uri != null) {
                // An encrypted backup asks for its password first; the uri is captured by the
                // dialog callback and restored only on a positive answer.
                if (ProfileBackup.isBackupEncrypted(this, uri)) {
                    ConfirmDialogFragment.confirm(getString(R.string.backup_title), getString(R.string.backup_password_prompt),
                            ResultCallback<ConfirmDialogFragment> { dialog ->
                                if (dialog.isPositiveClicked)
                                    runBackupTask { ProfileBackup.restoreBackup(this, uri, dialog.inputText, false) }
                            }).show(supportFragmentManager, "IDF")
                } else {
                    runBackupTask { ProfileBackup.restoreBackup(this, uri, null, false) }
                }
            }
            // Returning from the global options screen with OK reloads the profile list.
            REQUEST_GLOBAL_OPTIONS -> vpnList.updateProfileList(null, ConfigStore.ChangeType.LOADED)
        }
    }

    /**
     * Runs the task synchronously on the calling thread; on success a toast shows and
     * onProfilesChanged reloads the list, and on any exception the error dialog shows the message,
     * or the exception text when it has none, and nothing is reloaded.
     */
    private fun runBackupTask(task: () -> Unit) {
        try {
            task()
            Toast.makeText(this, R.string.backup_done, Toast.LENGTH_SHORT).show()
            onProfilesChanged()
        } catch (e: Exception) {
            DialogUtils.showError(this, getString(R.string.error), e.message ?: e.toString())
        }
    }

    companion object {
        private const val PAGE_LIST = 0
        private const val PAGE_DETAILS = 1
        private const val PAGE_SETTINGS = 2
        /**
         * Request codes are compared only in onActivityResult and share no values with the PAGE_
         * constants' uses.
         */
        private const val REQUEST_GLOBAL_OPTIONS = 1
        private const val REQUEST_WRITE_BACKUP = 2
        private const val REQUEST_RESTORE_BACKUP = 3

        /**
         * Opens this screen on a profile (P01 uuid); event (P02) is the tag of the tab to show,
         * e.g. "T03" for the log. The widget's id and config class are not needed to show it.
         */
        @JvmStatic
        fun createIntent(ctx: Context, profile: VpnProfile?, cls: Class<*>?, widgetId: Int, event: String): Intent {
            val intent = Intent(ctx, MainActivity::class.java)
            // NEW_TASK lets widgets and shortcuts start the activity from outside one; CLEAR_TOP
            // with SINGLE_TOP reuses a running instance, which then gets onNewIntent.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (profile != null)
                intent.putExtra("P01", profile.uuid)
            // P02 is always set, even when empty; handleIntent ignores an empty one. Without a
            // profile no P01 is added, so handleIntent does nothing.
            intent.putExtra("P02", event)
            return intent
        }
    }
}
