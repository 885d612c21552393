/*
 * Handles home-screen shortcuts for VPN profiles: it lets the user pick a profile and an action to
 * build a pinned shortcut, and it carries out that action when a shortcut launches it. Launching
 * with ACTION_CREATE_SHORTCUT shows ShortcutDialog, whose callback asks ShortcutHelper to request
 * a pinned open or connect shortcut. Launching with A01 or A02 looks up the profile named by extra
 * P01 and, depending on extra P02, opens MainActivity or connects, resumes or disconnects it.
 * ShortcutHelper also keeps pinned shortcuts in step with profiles through ids made of the profile
 * uuid, a dash and the action name, refreshing their labels and state icons.
 */
package it.valrevan.main

import android.annotation.TargetApi
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import it.valrevan.vpnservice.VpnClientService

import java.util.ArrayList
import java.util.Collections
import java.util.NoSuchElementException

import unnamed.BaseActivity
import unnamed.ConfigStore
import unnamed.ConfirmDialog
import unnamed.ButtonDialogFragment
import unnamed.DialogUtils
import unnamed.AppUtils
import unnamed.ResultCallback
import unnamed.ItemArrayAdapter
import unnamed.VpnConnection
import unnamed.VpnProfile
import unnamed.VpnProfileDbItem

/**
 * Shows no layout of its own; each launch either hosts a dialog or starts other work and then
 * finishes.
 */
class ShortcutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Locale and app theme are applied before the dialog theme below, so the dialog theme can
        // override the app theme.
        AppUtils.updateLocale(this)
        AppUtils.applyTheme(this)

        // A result of 0 means the attribute did not resolve, and the theme set by applyTheme stays
        // in place.
        val themeResId = DialogUtils.resolveAttribute(this, android.R.attr.dialogTheme)
        if (themeResId != 0) {
            setTheme(themeResId)
        }

        val action = intent.action
        val profileId = intent.getStringExtra("P01")
        // The same lookup serves both branches: it preselects the profile in the create dialog and
        // is the target of a launched shortcut.
        val vpnProfile = ConfigStore.findProfile(profileId)
        when {
            Intent.ACTION_CREATE_SHORTCUT == action -> ShortcutDialog.factory.create(
                vpnProfile,
                ResultCallback<ShortcutDialog> { result ->
                    if (result.isPositiveClicked) {
                        // The dialog defaults its action to CONNECT, so anything other than OPEN
                        // requests a connect shortcut.
                        if (result.action == ShortcutAction.OPEN) {
                            helper.createOpenShortcut(this@ShortcutActivity, result.profile)
                        } else {
                            helper.createConnectShortcut(this@ShortcutActivity, result.profile)
                        }
                        // RESULT_OK is set only on a positive click; finish() runs whatever the
                        // result, so cancelling leaves the default result.
                        setResult(Activity.RESULT_OK)
                    }
                    finish()
                }
            ).show(supportFragmentManager, "CDF")

            "A01" == action || "A02" == action -> {
                // A shortcut whose profile has since been deleted simply closes without doing
                // anything.
                if (vpnProfile == null) {
                    finish()
                } else {
                    // A missing P02 fails the !! and an unknown name fails valueOf; both land in
                    // the catch and fall back to OPEN.
                    val shortcutAction = try {
                        ShortcutAction.valueOf(intent.getStringExtra("P02")!!)
                    } catch (e: Exception) {
                        ShortcutAction.OPEN
                    }
                    if (shortcutAction == ShortcutAction.OPEN) {
                        openMain(vpnProfile, null)
                    } else {
                        when {
                            // Cases are checked in order, so an inactive profile always connects
                            // first; only an active profile reaches the later branches.
                            !vpnProfile.stateTracker.isActive() -> {
                                val currentProfile = VpnClientService.getCurrentProfile()
                                // Another profile already running in the service makes the user
                                // confirm before the new connection; with none running it connects
                                // at once.
                                if (currentProfile != null) {
                                    ConfirmDialog.create(
                                        getString(R.string.popup_confirmation),
                                        getString(R.string.popup_connect_message, currentProfile.profileName),
                                        ResultCallback<ConfirmDialog> { cdfResult ->
                                            if (cdfResult.isPositiveClicked) {
                                                // Goes through connectFrom, which calls
                                                // connectProfile, so the activity finishes only
                                                // after the connect request is made.
                                                connectFrom(this@ShortcutActivity, vpnProfile)
                                            } else {
                                                finish()
                                            }
                                        }
                                    ).show(
                                        supportFragmentManager,
                                        "MDF"
                                    )
                                } else {
                                    vpnProfile.connect(
                                        this, "Connecting request by user (shortcut)"
                                    )
                                    finish()
                                }
                            }

                            // Legacy shortcut action: always opens the main screen once the profile is active
                            "A01" == intent.action -> openMain(vpnProfile, null)

                            // A paused profile whose resume is blocked cannot simply resume, so
                            // MainActivity is opened with the event T03 instead.
                            vpnProfile.stateTracker.isPaused() -> {
                                if (vpnProfile.stateTracker.isResumeBlocked) {
                                    openMain(vpnProfile, "T03")
                                } else {
                                    vpnProfile.resume(
                                        this@ShortcutActivity,
                                        "Resuming request by user (shortcut)"
                                    )
                                }
                                finish()
                            }

                            // Pending password or server-certificate prompts are handed back to
                            // the profile rather than toggling the connection.
                            vpnProfile.stateTracker.connectionState == VpnConnection.State.PWD_REQUEST -> {
                                vpnProfile.handlePasswordRequest(this@ShortcutActivity)
                                finish()
                            }

                            vpnProfile.stateTracker.connectionState == VpnConnection.State.SAVE_SERVER_CERT_REQUEST -> {
                                vpnProfile.handleServerCertRequest(this@ShortcutActivity)
                                finish()
                            }

                            else -> {
                                vpnProfile.disconnect(
                                    this@ShortcutActivity,
                                    "Disconnecting request by user (shortcut)"
                                )
                                finish()
                            }
                        }
                    }
                }
            }

            else -> finish()
        }
    }

    fun openMain(profile: VpnProfile?, vpnEvent: String?) {
        // A null event is passed on as an empty string; the null and 0 arguments are passed as
        // they stand.
        startActivity(MainActivity.createIntent(this, profile, null, 0, vpnEvent ?: ""))
        finish()
    }

    fun connectProfile(vpnProfile: VpnProfile?) {
        // The profile must be non-null; a null here throws before finish() is reached.
        vpnProfile!!.connect(
            this@ShortcutActivity,
            "Connecting request by user (shortcut)"
        )
        finish()
    }

    /**
     * Dialog for choosing a profile and an action; the caller reads profile and action from it in
     * the result callback.
     */
    class ShortcutDialog : ButtonDialogFragment<ShortcutDialog>() {
        lateinit var adapter: ItemArrayAdapter
        lateinit var profileSpinner: Spinner
        lateinit var actionSpinner: Spinner
        /**
         * Preset by Factory.create to choose the initial spinner row, then overwritten with the
         * chosen item on accept.
         */
        var profile: VpnProfile? = null
            private set
        /**
         * Reset to CONNECT every time the view is created and changed to OPEN only when the second
         * action row is chosen.
         */
        var action: ShortcutAction? = null
            private set

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view: View? = inflater.inflate(R.layout.activity_shortcut, container)
            title = getString(R.string.activity_shortcut_title)
            action = ShortcutAction.CONNECT
            // Both spinners must exist in the layout; the !! calls make a missing view fail here
            // rather than later.
            profileSpinner = view!!.findViewById<Spinner>(R.id.spinner)!!
            actionSpinner = view.findViewById<Spinner>(R.id.action_spinner)!!
            val cx = context;
                if (cx != null) {
                    adapter = ItemArrayAdapter(cx)
                } else {
                    throw NullPointerException();
                }
            profileSpinner.adapter = adapter
            // indexOfKey maps the preset profile's uuid to its row in the adapter, so the dialog
            // opens on that profile.
            if (profile != null) {
                profileSpinner.setSelection(adapter.indexOfKey(profile!!.uuid))
            }
            actionSpinner.setSelection(0)
            setPositiveButton(
                    R.string.confirm_accept,
                    View.OnClickListener {
                        // Row 0 is not accepted as a choice: the click returns without notifying
                        // or dismissing, so the dialog stays open.
                        if (profileSpinner.selectedItemPosition == 0) {
                            return@OnClickListener
                        }
                        val itemAt = profileSpinner.selectedItem
                        // Any selected item that is not a VpnProfileDbItem yields a null profile,
                        // which the shortcut builders then fail on inside their own catch.
                        val item = if (itemAt is VpnProfileDbItem) itemAt else null
                        profile = item?.vpnProfileWithDetails
                        // Row 1 means OPEN; row 0 keeps the CONNECT default set when the view was
                        // created.
                        if (actionSpinner.selectedItemPosition == 1) {
                            action = ShortcutAction.OPEN
                        }
                        // The callback runs before dismiss(), so the caller sees the final profile
                        // and action.
                        notifyCallback()
                        dismiss()
                    }
                )
            setNegativeButton(R.string.confirm_refuse, null)

            return view
        }

        /**
         * Builds the dialog with its profile and callback set before it is shown, so onCreateView
         * can use the preset profile.
         */
        class Factory {
            fun create(profile: VpnProfile?, callback: ResultCallback<ShortcutDialog>?): ShortcutDialog {
                val dialog = ShortcutDialog()
                dialog.profile = profile
                dialog.callback = callback
                return dialog
            }
        }

        companion object {
            val factory = Factory()
        }
    }

    enum class ShortcutAction {
        OPEN, CONNECT
    }

    /**
     * Groups the shortcut operations; every ShortcutManager call is guarded by an API 25 check or
     * goes through the compat library, and failures are caught and dropped.
     */
    class ShortcutHelper {
        /**
         * Prefixes the simple class name with a fixed package. For example,
         * "it.valrevan.main.ShortcutActivity" splits on '.' into 4 parts, and the last one gives
         * "it.valrevan.sstpvpnclient.ShortcutActivity". ComponentName takes the package from
         * context.
         */
        fun shortcutComponent(context: Context): ComponentName {
            val builder: StringBuilder = StringBuilder("it.valrevan.sstpvpnclient.")
            val canonicalName: CharSequence = ShortcutActivity::class.java.canonicalName ?: throw NullPointerException()
            // Keep only the simple class name (the part after the last '.')
            val delimiter: CharSequence = "."
            val arrayList = ArrayList<String>(10)
            var start = 0
            // Splits on every '.'; for example "a.b.C" gives "a" and "b" in the loop and "C" after
            // it.
            var index = canonicalName.indexOf(delimiter.toString(), 0, false)
            if (index != -1) {
                do {
                    arrayList.add(canonicalName.subSequence(start, index).toString())
                    start = delimiter.length + index
                    index = canonicalName.indexOf(delimiter.toString(), start, false)
                } while (index != -1)
                arrayList.add(canonicalName.subSequence(start, canonicalName.length).toString())
            } else {
                // A name without any '.' is kept whole as the only part.
                arrayList.clear()
                arrayList.addAll(Collections.singletonList(canonicalName.toString()))
            }
            if (arrayList.isEmpty()) {
                throw NoSuchElementException("List is empty.")
            } else {
                return ComponentName(context, builder.append(arrayList[arrayList.size - 1]).toString())
            }
        }

        fun resetDynamicShortcuts(context: Context) {
            // ShortcutManager exists only from API 25, so older devices skip this quietly.
            if (Build.VERSION.SDK_INT < 25) {
                return
            }
            try {
                val manager: ShortcutManager? = context.getSystemService(ShortcutManager::class.java)
                if (manager != null) {
                    // Removing every dynamic shortcut first means the list ends up with exactly
                    // the one entry added below, however often this runs.
                    manager.removeAllDynamicShortcuts()
                    val arrayList = ArrayList<ShortcutInfo>()
                    // Launching this entry takes the ACTION_CREATE_SHORTCUT branch of onCreate
                    // with no P01, so the dialog opens with no preset profile.
                    val intent = Intent(context, ShortcutActivity::class.java)
                    intent.action = Intent.ACTION_CREATE_SHORTCUT
                    arrayList.add(
                        ShortcutInfo.Builder(context, "create_shortcut")
                            .setShortLabel(context.getString(R.string.activity_shortcut_title))
                            .setIcon(Icon.createWithResource(context, R.mipmap.ic_add_shortcut))
                            .setIntent(intent)
                            .build()
                    )
                    manager.addDynamicShortcuts(arrayList)
                } else {
                    throw NullPointerException()
                }
            } catch (e: Exception) {
            }
        }

        fun refreshPinnedShortcuts(context: Context) {
            if (Build.VERSION.SDK_INT < 25) {
                return
            }
            try {
                val manager = context.getSystemService(ShortcutManager::class.java)
                val arrayList = ArrayList<ShortcutInfo>()
                val disabledIds = ArrayList<String>()
                val enabledIds = ArrayList<String>()
                if (manager != null) {
                    for (info in manager.pinnedShortcuts) {
                        if (info == null) {
                            throw NullPointerException()
                        }
                        val id = info.id
                        // Splits at the last dash because the uuid may contain dashes; for example
                        // "ab-12-OPEN" gives index 5 and profile id "ab-12".
                        val separatorIndex = id.lastIndexOf("-", id.length - 1, false)
                        // Ids with no dash are left as they are, neither enabled nor disabled.
                        if (separatorIndex != -1) {
                            val substring = id.substring(0, separatorIndex)
                            val profile: VpnProfile? = ConfigStore.findProfile(substring)
                            // A pinned shortcut whose profile no longer exists is disabled with
                            // the deleted message instead of being removed.
                            if (profile == null) {
                                disabledIds.add(info.id)
                            } else {
                                enabledIds.add(info.id)
                                // nameOnly is false here, so connect shortcuts get a fresh state
                                // icon and open shortcuts are rebuilt only when their label
                                // differs from the profile name.
                                val shortcut = updateShortcut(context, profile, info, false)

                                if (shortcut != null) {
                                    arrayList.add(shortcut)
                                }
                            }
                        }
                    }
                    // Updates run before disabling and enabling, and each call is skipped when its
                    // list is empty.
                    if (!arrayList.isEmpty()) {
                        manager.updateShortcuts(arrayList)
                    }
                    if (!disabledIds.isEmpty()) {
                        manager.disableShortcuts(disabledIds, context.getString(R.string.shortcut_deleted))
                    }
                    if (!enabledIds.isEmpty()) {
                        manager.enableShortcuts(enabledIds)
                    }
                } else {
                    throw NullPointerException()
                }
            } catch (e: Exception) {
            }
        }

        fun updatePinnedShortcuts(context: Context, profile: VpnProfile?, nameOnly: Boolean) {
            if (Build.VERSION.SDK_INT < 25) {
                return
            }
            try {
                val manager = context.getSystemService(ShortcutManager::class.java)
                val arrayList = ArrayList<ShortcutInfo>()
                if (manager != null) {
                    // Every pinned shortcut is passed in; updateShortcut returns null for those of
                    // other profiles, so only this profile's shortcuts are updated.
                    for (info in manager.pinnedShortcuts) {
                        val shortcut = updateShortcut(context, profile, info, nameOnly)
                        if (shortcut != null) {
                            arrayList.add(shortcut)
                        }
                    }
                    if (!arrayList.isEmpty()) {
                        manager.updateShortcuts(arrayList)
                    }
                } else {
                    throw NullPointerException()
                }
            } catch (e: Exception) {
            }
        }

        @TargetApi(25)
        fun updateShortcut(context: Context, profile: VpnProfile?, shortcutInfo: ShortcutInfo?, changeName: Boolean): ShortcutInfo? {
            if (shortcutInfo == null) {
                throw NullPointerException()
            }
            // Matches by uuid prefix, since ids are built as uuid-ACTION by shortcutId.
            if (shortcutInfo.id.startsWith(profile!!.uuid, false)) {
                // A connect shortcut is always rebuilt, whatever changeName says, so its icon
                // follows the current connection state.
                if (shortcutInfo.id.endsWith(ShortcutAction.CONNECT.name, false)) {
                    return ShortcutInfo.Builder(context, shortcutInfo.id)
                        .setShortLabel(profile.profileName)
                        .setIcon(
                            shortcutIcon(context, profile)?.toIcon()
                                ?: throw NullPointerException()
                        )
                        .setIntent(shortcutInfo.intent ?: throw NullPointerException())
                        .build()
                }
                // For an open shortcut, a true changeName or an unchanged label leaves it alone;
                // for example label "Home" with profile name "Work" and changeName false is
                // rebuilt as "Work".
                if (changeName || shortcutInfo.shortLabel == profile.profileName) {
                    return null
                }
                // The open shortcut keeps the same static icon createOpenShortcut uses and reuses
                // the stored intent, so only the label changes.
                return ShortcutInfo.Builder(context, shortcutInfo.id)
                    .setShortLabel(profile.profileName)
                    .setIcon(IconCompat.createWithResource(context, if (Build.VERSION.SDK_INT < 26) R.mipmap.keysize_icon else R.mipmap.keysize_icon_adaptive)?.toIcon()
                        ?: throw NullPointerException())
                    .setIntent(shortcutInfo.intent ?: throw NullPointerException())
                    .build()
            }
            return null
        }

        fun disableShortcuts(context: Context, profile: VpnProfile?) {
            if (Build.VERSION.SDK_INT < 25) {
                return
            }
            try {
                val manager = context.getSystemService(ShortcutManager::class.java)
                val list = ArrayList<String>()
                // Both possible ids are disabled, whether or not each was ever pinned; a null
                // profile makes shortcutId throw and the whole call is dropped.
                list.add(shortcutId(profile, ShortcutAction.OPEN))
                list.add(shortcutId(profile, ShortcutAction.CONNECT))
                if (manager != null) {
                    manager.disableShortcuts(list, context.getString(R.string.shortcut_deleted))
                } else {
                    throw NullPointerException()
                }
            } catch (e: Exception) {
            }
        }

        fun shortcutId(profile: VpnProfile?, action: ShortcutAction?): String {
            val objects = arrayOf<Any?>(profile!!.uuid, action!!.name)
            // For example uuid "ab-12" with CONNECT gives "ab-12-CONNECT", the form that
            // refreshPinnedShortcuts and updateShortcut parse back.
            return String.format("%s-%s", *objects)
        }

        fun shortcutIcon(context: Context, vpnProfile: VpnProfile?): IconCompat? {
            // Below API 26 one fixed icon is used, so no profile state is read and vpnProfile may
            // be null there.
            if (Build.VERSION.SDK_INT < 26) {
                return IconCompat.createWithResource(context, R.mipmap.keysize_icon_legacy)
            }
            val state: VpnConnection.State = vpnProfile!!.stateTracker.connectionState
            val iconId: Int
            when (state) {
                VpnConnection.State.DISCONNECTED -> iconId = R.mipmap.shortcut_disconnected
                VpnConnection.State.CONNECTED -> iconId = R.mipmap.shortcut_connected
                // A password request and a paused profile whose resume is blocked share the
                // warning icon, since both need the user's input.
                VpnConnection.State.PWD_REQUEST -> return IconCompat.createWithResource(context, R.mipmap.shortcut_warning)
                VpnConnection.State.PAUSED -> {
                    if (vpnProfile.stateTracker.isResumeBlocked) {
                        return IconCompat.createWithResource(context, R.mipmap.shortcut_warning)
                    }
                    iconId = R.mipmap.shortcut_paused
                }
                else -> iconId = R.mipmap.shortcut_connectint
            }
            return IconCompat.createWithResource(context, iconId)
        }

        fun createShortcutIntent(context: Context, vpnProfile: VpnProfile?): Intent {
            val retIntent = Intent(context, ShortcutActivity::class.java)
            retIntent.action = Intent.ACTION_CREATE_SHORTCUT
            // P01 is read back in onCreate to preselect this profile in the dialog; without a
            // profile the dialog opens with none selected.
            if (vpnProfile != null) {
                retIntent.putExtra("P01", vpnProfile.uuid)
            }
            return retIntent
        }

        fun createConnectShortcut(context: Context, vpnProfile: VpnProfile?) {
            try {
                val intent = Intent()
                intent.component = shortcutComponent(context)
                // On API 26 and above the shortcut uses A02; below it uses A01, which onCreate
                // sends to MainActivity once the profile is active instead of toggling it.
                intent.action = if (Build.VERSION.SDK_INT >= 26) "A02" else "A01"
                // The shortcut launches from the home screen rather than from an existing
                // activity, so it needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("P01", vpnProfile!!.uuid)
                intent.putExtra("P02", ShortcutAction.CONNECT.name)
                val label: String? = vpnProfile.profileName
                val intents: Array<Intent>? = arrayOf(intent)
                // An empty profile name throws here and the catch drops it, so no pin request is
                // made.
                if (TextUtils.isEmpty(label)) {
                    throw IllegalArgumentException("Shortcut must have a non-empty label")
                }
                if (intents == null || intents.isEmpty()) {
                    throw IllegalArgumentException("Shortcut must have an intent")
                }
                val build = ShortcutInfoCompat.Builder(context, shortcutId(vpnProfile, ShortcutAction.CONNECT))
                    .setShortLabel(label!!)
                    .setIcon(shortcutIcon(context, vpnProfile))
                    .setIntents(intents)
                    .build()
                // Only asks the launcher to pin; with a null callback, no confirmation of the
                // result comes back here.
                ShortcutManagerCompat.requestPinShortcut(context, build, null)
            } catch (e: Exception) {
            }
        }

        fun createOpenShortcut(context: Context, vpnProfile: VpnProfile?) {
            try {
                val intent = Intent()
                intent.component = shortcutComponent(context)
                intent.action = if (Build.VERSION.SDK_INT >= 26) "A02" else "A01"
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("P01", vpnProfile!!.uuid)
                // Same launch intent as the connect shortcut, except that P02 names OPEN so
                // onCreate opens MainActivity.
                intent.putExtra("P02", ShortcutAction.OPEN.name)
                val label: String? = vpnProfile.profileName
                val intents: Array<Intent>? = arrayOf(intent)
                if (TextUtils.isEmpty(label)) {
                    throw IllegalArgumentException("Shortcut must have a non-empty label")
                }
                if (intents == null || intents.isEmpty()) {
                    throw IllegalArgumentException("Shortcut must have an intent")
                }
                val build = ShortcutInfoCompat.Builder(context, shortcutId(vpnProfile, ShortcutAction.OPEN))
                    .setShortLabel(label!!)
                    .setIcon(IconCompat.createWithResource(context, if (Build.VERSION.SDK_INT < 26) R.mipmap.keysize_icon else R.mipmap.keysize_icon_adaptive))
                    .setIntents(intents)
                    .build()
                ShortcutManagerCompat.requestPinShortcut(context, build, null)
            } catch (e: Exception) {
            }
        }
    }

    companion object {
        /**
         * One shared helper serves the dialog callback in onCreate and any other callers.
         */
        val helper = ShortcutHelper()

        @JvmStatic
        fun connectFrom(activity: ShortcutActivity, vpnProfile: VpnProfile?) {
            activity.connectProfile(vpnProfile)
        }
    }
}
