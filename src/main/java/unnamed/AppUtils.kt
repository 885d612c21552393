/*
 * Static helpers that Java code calls through @JvmStatic. Each preference accessor looks up its
 * store by name through EncryptedPreferences.getInstance on every call and reads with a default.
 * Each setter writes and then calls save, so a change persists before the setter returns. File
 * helpers work on plain java.io files, and theme and locale helpers change an Activity's
 * resources. The format helpers turn times, durations and byte counts into display text.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.text.format.DateFormat
import android.util.Base64
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Date
import java.util.Locale

/**
 * App-wide helpers: the preference stores, the settings kept in them, directories and files,
 * theme and locale of the screens, and text formatting.
 *
 * Stores: "preferences" (settings, in the backup), "tiles", "external_app_permissions" and
 * "widgets" are kept with the device key; "local" (flags of this installation, among them the
 * one that turns the device key off) is kept without it, since the device key check reads it.
 */
object AppUtils {

    // ---- preference stores

    @JvmStatic
    fun getPreferences(context: Context): EncryptedPreferences =
        EncryptedPreferences.getInstance(context, "preferences", 2)

    /**
     * Passes 0 where every other store passes 2.
     */
    @JvmStatic
    fun getLocalPreferences(context: Context): EncryptedPreferences =
        EncryptedPreferences.getInstance(context, "local", 0)

    @JvmStatic
    fun getTilesPreferences(context: Context): EncryptedPreferences =
        EncryptedPreferences.getInstance(context, "tiles", 2)

    @JvmStatic
    fun getExternalAppPermissions(context: Context): EncryptedPreferences =
        EncryptedPreferences.getInstance(context, "external_app_permissions", 2)

    @JvmStatic
    fun getWidgetPreferences(context: Context): EncryptedPreferences =
        EncryptedPreferences.getInstance(context, "widgets", 2)

    /**
     * Writes and saves in one step. setDataUnit and setLastRoutePath repeat the same put-then-save
     * order, so no setter leaves an unsaved change.
     */
    private fun putBoolean(prefs: EncryptedPreferences, key: String, value: Boolean) {
        prefs.putBoolean(key, value)
        prefs.save()
    }

    // ---- settings

    @JvmStatic
    fun isHideFloatingButtons(context: Context): Boolean =
        getPreferences(context).getBoolean("hide_floating_buttons", false)

    /**
     * Boolean settings read with false as the default, so an option that was never set counts as
     * off.
     */
    @JvmStatic
    fun isUseAndroidFileBrowser(context: Context): Boolean =
        getPreferences(context).getBoolean("use_android_filebrowser", false)

    @JvmStatic
    fun setUseAndroidFileBrowser(context: Context, value: Boolean) =
        putBoolean(getPreferences(context), "use_android_filebrowser", value)

    @JvmStatic
    fun shouldCloseTunBeforeOpen(context: Context): Boolean =
        getPreferences(context).getBoolean("close_tun_before_open", false)

    /** The data unit of traffic figures: 0 bytes, 1 bits. */
    @JvmStatic
    fun getDataUnit(context: Context?): Int =
        getPreferences(context!!).getInt("data_unit", 0)

    @JvmStatic
    fun setDataUnit(context: Context?, unit: Int) {
        // As in getDataUnit, a null context throws a NullPointerException at the !! before the
        // store is opened.
        val prefs = getPreferences(context!!)
        prefs.putInt("data_unit", unit)
        prefs.save()
    }

    @JvmStatic
    fun getVpnListSortMode(context: Context): ConfigStore.SortOrder {
        val mode = getPreferences(context).getInt("vpn_list_sort_mode", 0)
        // A stored number with no matching ordinal, negative or past the last constant, gives
        // SORT_BY_NAME instead of throwing. The default 0 gives the first constant.
        return ConfigStore.SortOrder.values().getOrElse(mode) { ConfigStore.SortOrder.SORT_BY_NAME }
    }

    @JvmStatic
    fun isDisableAutoConnect(context: Context): Boolean =
        getPreferences(context).getBoolean("disable_auto_connect", false)

    /**
     * The store keeps the negative flag, so a missing key reads as false and auto connect counts
     * as on.
     */
    @JvmStatic
    fun isAutoConnectEnabled(context: Context): Boolean = !isDisableAutoConnect(context)

    /**
     * Stores the inverse: enabled true writes false under disable_auto_connect.
     */
    @JvmStatic
    fun setAutoConnectEnabled(context: Context, enabled: Boolean) =
        putBoolean(getPreferences(context), "disable_auto_connect", !enabled)

    @JvmStatic
    fun isDisableConnectOnDemand(context: Context): Boolean =
        getPreferences(context).getBoolean("disable_connect_on_demand", false)

    @JvmStatic
    fun setDisableConnectOnDemand(context: Context, value: Boolean) =
        putBoolean(getPreferences(context), "disable_connect_on_demand", value)

    /** SSIDs of the Wi-Fi networks on which connect on demand stays off. */
    @JvmStatic
    fun getDisableConnectOnDemandSsidList(context: Context): List<String> =
        getPreferences(context).getStringList("disable_connect_on_demand_ssids", ArrayList())

    @JvmStatic
    fun isDoNotUseKeyStore(context: Context?): Boolean =
        getLocalPreferences(context!!).getBoolean("do_not_use_keystore", false)

    @JvmStatic
    fun setDoNotUseKeyStore(context: Context?, value: Boolean) =
        putBoolean(getLocalPreferences(context!!), "do_not_use_keystore", value)

    @JvmStatic
    fun getLastRoutePath(context: Context, defValue: String): String =
        getLocalPreferences(context).getString("last_route_path", defValue)

    @JvmStatic
    fun setLastRoutePath(context: Context, path: String?) {
        val prefs = getLocalPreferences(context)
        // A null path removes the key, so the next getLastRoutePath falls back to its defValue.
        if (path == null) prefs.remove("last_route_path") else prefs.putString("last_route_path", path)
        prefs.save()
    }

    /** The folder the last profile export went to. */
    @JvmStatic
    fun getExportPath(context: Context, defValue: String): String =
        getPreferences(context).getString("last_ovpn_path", defValue)

    /**
     * Returns the shared storage root. createFilePickerIntent starts here when it is given an
     * empty path.
     */
    @JvmStatic
    fun getExportRoot(context: Context): String =
        Environment.getExternalStorageDirectory().absolutePath

    // ---- device secrets

    /** A random key made once per installation; backups without a password use it. */
    @JvmStatic
    fun getDeviceKey(context: Context): ByteArray {
        val prefs = getLocalPreferences(context)
        var key = prefs.getString("device_key", "")
        // An empty stored value means no key exists yet. The first call makes 32 random bytes,
        // stores them as unwrapped Base64 (44 characters) and saves. Later calls decode the stored
        // text, so the same 32 bytes come back for as long as the local store keeps the entry.
        if (key.isEmpty()) {
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            key = Base64.encodeToString(bytes, Base64.NO_WRAP)
            prefs.putString("device_key", key)
            prefs.save()
        }
        return Base64.decode(key, Base64.NO_WRAP)
    }

    /**
     * A null ANDROID_ID becomes an empty string, so the result is never null.
     */
    @JvmStatic
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** The key of the first preference file format, derived from the package name. */
    @JvmStatic
    fun getSecretKey(): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(SstpApp.companion.getAppContext().packageName.toByteArray())

    // ---- directories and files

    @JvmStatic
    fun getConfigDir(context: Context): File = File(context.filesDir, "configs")

    @JvmStatic
    fun getLogDir(context: Context): File = File(context.filesDir, "logs")

    /** Moves file into dir, keeping its name; a missing file is left alone. */
    @JvmStatic
    fun moveToDir(file: File, dir: File) {
        // Tries renameTo first, which cannot move a file across file systems. Only when it returns
        // false is the file copied and the source deleted.
        if (file.exists() && !file.renameTo(File(dir, file.name))) {
            copyFile(file, File(dir, file.name))
            file.delete()
        }
    }

    @JvmStatic
    fun copyFile(src: File, dst: File) {
        // use closes both streams, also when copyTo throws. FileOutputStream creates dst or
        // truncates an existing file.
        FileInputStream(src).use { input -> FileOutputStream(dst).use { input.copyTo(it) } }
    }

    /** Deletes the files in dir (and their subfolders); dir itself stays. */
    @JvmStatic
    fun deleteChildFiles(dir: File) {
        // listFiles gives null when dir is missing or not a folder, and the ?. then skips the
        // loop.
        dir.listFiles()?.forEach { it.deleteRecursively() }
    }

    /**
     * The !! throws when the resolver gives no stream. The whole content is read into memory, and
     * the stream is then closed.
     */
    @JvmStatic
    fun readUriBytes(context: Context, uri: Uri): ByteArray =
        context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    /**
     * Takes the first of the two system paths that can be executed. When neither can, it returns
     * the bare name "ping".
     */
    @JvmStatic
    fun getPingExecutable(context: Context): String =
        listOf("/system/bin/ping", "/system/xbin/ping").firstOrNull { File(it).canExecute() } ?: "ping"

    /**
     * The app's file picker: title, start path, accepted extensions (null = all); with
     * isFileSelection false it picks a folder. showSystemStorage has no picker mode of its own.
     */
    @JvmStatic
    fun createFilePickerIntent(context: Context, title: String, path: String, filters: List<String>?,
                               isFileSelection: Boolean, showSystemStorage: Boolean): Intent {
        // Targets the picker activity by class name within this app's package. The extras go under
        // the keys P01, P02, P04, P05 and P09 as they stand.
        val intent = Intent().setClassName(context, "it.valrevan.common.filepicker.FilePickerActivity")
        intent.putExtra("P01", title)
        // An empty path is replaced with getExportRoot.
        intent.putExtra("P02", path.ifEmpty { getExportRoot(context) })
        // A null filters list leaves P04 unset.
        if (filters != null) intent.putStringArrayListExtra("P04", ArrayList(filters))
        // The value is inverted, so P05 is true when a folder is to be picked.
        intent.putExtra("P05", !isFileSelection)
        intent.putExtra("P09", getThemeResId(context))
        return intent
    }

    // ---- theme and locale

    /** The theme name: green, light or dark, each small, medium or large. */
    @JvmStatic
    fun getTheme(context: Context, defValue: String): String =
        getPreferences(context).getString("theme", defValue)

    /** The style "AppTheme.<name>" of the chosen theme, else the application's theme. */
    @JvmStatic
    fun getThemeResId(context: Context): Int {
        // Looks up the style by name at run time. For example, theme "dark_large" gives the style
        // AppTheme.dark_large. getIdentifier returns 0 when no such style exists.
        val id = context.resources.getIdentifier("AppTheme." + getTheme(context, "green_small"), "style", context.packageName)
        return if (id != 0) id else context.applicationInfo.theme
    }

    @JvmStatic
    fun applyTheme(activity: Activity) {
        // setTheme affects only views inflated after it, so this must run before the activity sets
        // its content.
        activity.setTheme(getThemeResId(activity))
    }

    /** The chosen language ("ru_RU"), null for the system language. */
    @JvmStatic
    fun getLocale(context: Context): Locale? {
        val tag = getPreferences(context).getString("language", "")
        if (tag.isEmpty()) return null
        // Splits on underscores: "ru_RU" gives language ru and country RU. A third part becomes
        // the variant, and any parts after the third are ignored.
        val parts = tag.split("_")
        return when (parts.size) {
            1 -> Locale(parts[0])
            2 -> Locale(parts[0], parts[1])
            else -> Locale(parts[0], parts[1], parts[2])
        }
    }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun updateLocale(activity: Activity) {
        // With no chosen language the default locale is applied, which also undoes an earlier
        // choice.
        val locale = getLocale(activity) ?: Locale.getDefault()
        val resources = activity.resources
        // Edits a copy of the current configuration and writes it back through
        // updateConfiguration.
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    // ---- views

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        // Without a focused view there is no window token to pass, so the method returns without
        // doing anything.
        val view = activity.currentFocus ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Focuses view and has its parents scroll it into sight. */
    @JvmStatic
    fun requestFocusOnParent(view: View) {
        view.requestFocus()
        // A detached view has a null parent, and then only requestFocus runs.
        view.parent?.requestChildFocus(view, view)
    }

    /**
     * An indeterminate box stands for "use the global option": its text is dimmed; a determinate
     * one shows the profile's own value at full strength.
     */
    @JvmStatic
    fun setCheckBoxText(checkBox: CheckBox, isIndeterminate: Boolean) {
        // The 0.6 alpha dims the whole box, the text and the mark together.
        checkBox.alpha = if (isIndeterminate) 0.6f else 1.0f
    }

    // ---- text

    @JvmStatic
    fun formatDate(time: Long): String {
        val context = SstpApp.companion.getAppContext()
        val date = Date(time)
        // Joins the date and the time, each in the device's format, with one space.
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date)
    }

    /** "h:mm:ss", e.g. 3725000 ms gives "1:02:05". */
    @JvmStatic
    fun formatDuration(millis: Long): String {
        val seconds = millis / 1000
        // Uses integer division, so leftover milliseconds are dropped. Hours do not wrap: 90000000
        // ms gives "25:00:00".
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    /** A byte count in bytes (unit 0: B, KB, MB, GB) or bits (unit 1: bit, kbit, Mbit, Gbit). */
    @JvmStatic
    fun formatSize(bytes: Long, unit: Int): String {
        // Bytes step by 1024 and bits by 1000. Any unit other than 0 counts as bits.
        val names = if (unit == 0) arrayOf("B", "KB", "MB", "GB", "TB") else arrayOf("bit", "kbit", "Mbit", "Gbit", "Tbit")
        val step = if (unit == 0) 1024.0 else 1000.0
        // For bits, the byte count is multiplied by 8 as a double.
        var value = if (unit == 0) bytes.toDouble() else bytes * 8.0
        var i = 0
        // Divides until the value is below one step or the last name is reached, so TB or Tbit
        // takes any larger value. For example, 1536 bytes with unit 0 gives 1.50 KB, and 1000
        // bytes with unit 1 gives 8000, then 8.00 kbit.
        while (value >= step && i < names.size - 1) {
            value /= step
            i++
        }
        // Unscaled values print without decimals (512 B). Scaled ones print with two decimals in
        // the default locale's number format.
        return if (i == 0) String.format(Locale.getDefault(), "%d %s", value.toLong(), names[i])
        else String.format(Locale.getDefault(), "%.2f %s", value, names[i])
    }
}
