/*
 * Stores VPN profiles as encrypted XML files, one per uuid in the config directory. It keeps a
 * soft-referenced in-memory cache of profiles and mirrors each profile's summary into a database
 * row, which the listing and connect queries read. Writing runs save, then the file, queueSave,
 * the cache update and notifyListeners. Reading runs findProfile, then the cache or load, then
 * parseProfile, which picks the profile class from the registered type map by the XML root tag.
 * The singleton must be created with init before any companion method that dereferences
 * instance(), and changes from save, delete and setSortOrder are posted to registered listeners on
 * the main thread.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import it.valrevan.certutils.CertUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.SoftReference
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.text.ParseException
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import org.xmlpull.v1.XmlSerializer

@Suppress("unused", "LocalVariableName", "RedundantSuppression")
class ConfigStore {

    enum class ChangeType {
        ADDED,
        REMOVED,
        UPDATED,
        LOADED
    }

    enum class SortOrder {
        SORT_BY_NAME,
        SORT_BY_USAGE
    }

    interface ChangeListener {
        fun updateProfileList(profile: VpnProfile?, changeType: ChangeType)
    }

    /**
     * Maps a type key to its profile class; parseProfile uses the XML root tag name as this key,
     * and createProfile uses the type string.
     */
    private val profileClasses: MutableMap<String, Class<out VpnProfile>> = HashMap()
    private val activityClasses: MutableMap<Class<out VpnProfile>, Class<out Activity>> = HashMap()
    private val pageClasses: MutableMap<Class<out VpnProfile>, Class<out MessengerService>> = HashMap()
    @JvmField
    val context: Context
    /**
     * Profiles by uuid; the soft references let unused profiles be collected, so a present key can
     * still yield null and callers then reload from the file. Guarded by its own monitor.
     */
    private val cache: MutableMap<String, SoftReference<VpnProfile>>
    /**
     * Guarded by its own monitor in addListener, removeListener and notifyListeners.
     */
    private val listeners: HashSet<ChangeListener>
    /**
     * Read by compareProfiles and getRecords; changed only through setSortOrder.
     */
    private var sortOrder: SortOrder

    /** The registered types: type key to profile class, and profile class to its edit screen and sandbox service. */
    @JvmField
    val profileTypes = profileClasses
    @JvmField
    val editActivities = activityClasses
    @JvmField
    val sandboxServices = pageClasses

    private constructor(ctx: Context) {
        context = ctx
        cache = HashMap()
        listeners = HashSet()
        sortOrder = AppUtils.getVpnListSortMode(ctx)
    }

    /**
     * Writes the profile's summary row through the DAO inside callAndWait and waits for it. The
     * row keeps the text of the first server, so an empty server list throws here. boolOption80010
     * is stored inverted (true unless that option is true), and the other options are stored as
     * true only when set to true.
     */
    fun queueSave(p: VpnProfile) {
        SstpApp.companion.callAndWait {
            val dao = SstpApp.db.vpnProfileDao()
            dao.insertProfile(VpnProfileDbItem(p.uuid, p.profileName, p.label, p.serverList[0].toString(), p.owner, p.usageTimestamp, p.isPreferred, p.boolOption80020 == true, p.boolOption80010 != true, p.boolOption80030 == true, p.boolOption80050 == true, p.boolOption80040 == true, p.boolOption80060 == true, p.boolOption80080 == true, p.boolOption80070 == true, p.boolOption80090 == true, p.boolOption80110 == true, p.boolOption80100 == true, p.boolOption90010 == true, p.onDemandRoutes.isNotEmpty()))
        }
    }

    /**
     * Serializes p to XML and encrypts it with a fresh random 16-byte IV, then writes header, IV
     * and ciphertext to the profile's file and updates the row, the cache and the listeners. Any
     * failure, including both encryption attempts returning null, lands in the catch below, so no
     * later step runs and no notification is sent.
     */
    fun save(p: VpnProfile) {
        try {
            val xml = ByteArrayOutputStream()
            val xens = XmlPullParserFactory.newInstance().newSerializer()
            xens.setOutput(xml, "utf-8")
            xens.startDocument("utf-8", true)
            p.writeXml(xens)
            xens.endDocument()
            val iv = ByteArray(16)
            SecureRandom().nextBytes(iv)
            // Parameter 2, or 6 when a device key exists; 6 has the 4 bit set, and the fallback
            // below clears that bit to get back to 2.
            var encHow = 2
            if (CertUtils.hasDeviceKey(context)) {
                encHow = 6
            }
            var busted: ByteArray?
            busted = CertUtils.encryptWithContext(context, 4, encHow, iv, xml.toByteArray())
            if (busted == null) {
                // retry without the key store
                if ((encHow and 4) == 4) {
                    encHow = encHow and 4.inv()
                    busted = CertUtils.encryptWithContext(context, 4, encHow, iv, xml.toByteArray())
                }
                if (busted == null) {
                    throw RuntimeException()
                }
                // Records that the variant with the 4 bit failed; this save still succeeds with
                // the bit cleared.
                AppUtils.setDoNotUseKeyStore(context, true)
            }
            // header: type tag, encryption type, encryption parameter
            val header = ByteBuffer.allocate(12)
            val f = fileFor(p.uuid)
            val fos = FileOutputStream(f)
            // The 12 header bytes are the 4-byte tag from supportedTypes[0] plus two 4-byte ints,
            // the exact layout load reads back.
            header.put(supportedTypes[0].toByteArray(Charsets.UTF_8))
            // The type written is always 4, which load treats as current and does not save again.
            header.putInt(4)
            header.putInt(encHow)
            header.flip()
            fos.channel.write(header)
            fos.write(iv)
            fos.write(busted)
            fos.flush()
            fos.close()
            // The file's modification time becomes the revision, as it does in load.
            p.setRevision(f.lastModified())
            queueSave(p)
            // If a different instance with this uuid is cached, p's values are copied into it so
            // holders of that instance see them, and UPDATED is reported. Otherwise p itself is
            // cached and ADDED is reported, also when p was already the cached instance.
            val flag: ChangeType = synchronized(cache) {
                var tmp = ChangeType.ADDED
                val h = cache[p.uuid]
                val l = h?.get()
                if (l != null && l !== p) {
                    l.copyFrom(p, false)
                    tmp = ChangeType.UPDATED
                } else {
                    cache[p.uuid] = SoftReference(p)
                }
                tmp
            }
            notifyListeners(p, flag)
        } catch (e: Exception) {
            // ignore exceptions
        }
    }

    /**
     * Reads the file for key and returns the parsed profile. Returns null when the tag is unknown,
     * the file is missing or short, decryption yields null, or parsing fails. A file written with
     * a type other than 4 is saved again, which rewrites it as type 4 and also updates the cache,
     * the row and the listeners.
     */
    fun load(key: String): VpnProfile? {
        var _p: VpnProfile? = null
        val ofk: ByteArray
        try {
            val f = fileFor(key)
            val fis = FileInputStream(f)
            val header = ByteBuffer.allocate(12)
            fis.channel.read(header)
            header.flip()
            val _ctype = ByteArray(supportedTypes[0].length)
            header[_ctype]
            val ctype = String(_ctype, Charsets.UTF_8)
            if (!supportedTypes.contains(ctype)) {
                return null
            }
            val enctype = header.int
            val encparam = header.int
            // The IV is 16 bytes for types above 2 and 8 bytes otherwise. With a 16-byte IV and a
            // 1052-byte file, sz = 1052 - 12 - 16 = 1024 ciphertext bytes.
            val iv = if (enctype > 2) ByteArray(16) else ByteArray(8)
            fis.read(iv)
            val sz = fis.channel.size().toInt() - 12 - iv.size
            val enc = ByteArray(sz)
            fis.read(enc)
            fis.close()
            // Type 1 derives its key from the stored device key, the IV and the uuid, and decrypts
            // in place within enc.
            if (enctype == 1) {
                val deviceKey = CertUtils.encrypt(iv, AppUtils.getDeviceKey(context))
                val prvtKey = CertUtils.encrypt(deviceKey, key.toByteArray(Charsets.UTF_8))
                CertUtils.processBuffers(deviceKey, iv, prvtKey, enc)
                ofk = enc
            } else {
                // Type 2 always uses parameter 2; every other type uses the parameter stored in
                // the header.
                val pmode = if (enctype == 2) { 2 } else { encparam }
                var k = CertUtils.decryptWithContext(context, enctype, pmode, iv, enc)
                // For types up to 3, a result that does not start with the XML declaration is
                // decrypted again with parameter 0. A result shorter than 5 bytes throws here, so
                // load returns null.
                if (enctype <= 3 && k != null) {
                    if (String(k, 0, 5, Charsets.UTF_8) != "<?xml") {
                        k = CertUtils.decryptWithContext(context, enctype, 0, iv, enc)
                    }
                }
                if (k == null) {
                    throw RuntimeException()
                }
                ofk = k
            }
            val xml = ByteArrayInputStream(ofk)
            val xenr = XmlPullParserFactory.newInstance().newPullParser()
            xenr.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            xenr.setInput(xml, null)
            // Moves to the root element, whose tag name selects the profile class in parseProfile.
            xenr.nextTag()
            _p = parseProfile(xenr)
            if (enctype != 4) {
                save(_p!!)
            }
            _p.setRevision(f.lastModified())
        } catch (e: Exception) {
            // error loading profile
            return null
        }
        return _p
    }

    /**
     * Creates the config directory on first use (one level, via mkdir) and names the file as key
     * plus .cfg inside it.
     */
    private fun fileFor(key: String): File {
        val d: File = AppUtils.getConfigDir(context)
        if (!d.exists()) {
            d.mkdir()
        }
        return File(d, key + ".cfg")
    }

    /**
     * Removes the file, the cache entry and the row. Listeners hear REMOVED only when the cache
     * held an entry for the uuid, even one whose profile was already collected.
     */
    fun delete(p: VpnProfile) {
        fileFor(p.uuid).delete()
        var flag: Boolean
        synchronized(cache) {
            flag = cache.remove(p.uuid) != null
        }
        SstpApp.companion.callAndWait {
            SstpApp.db.vpnProfileDao().deleteByUuid(p.uuid)
        }
        if (flag) {
            notifyListeners(p, ChangeType.REMOVED)
        }
    }

    /** Removes the file and the row of a profile whose file can't be read (so none is cached). */
    fun delete(uuid: String) {
        fileFor(uuid).delete()
        SstpApp.companion.callAndWait {
            SstpApp.db.vpnProfileDao().deleteByUuid(uuid)
        }
    }

    /**
     * Caches p (replacing a cached instance of the same uuid) and stores its database row; used
     * when the profiles are loaded again from their files.
     */
    fun add(p: VpnProfile) {
        synchronized(cache) {
            cache[p.uuid] = SoftReference(p)
        }
        queueSave(p)
    }

    /**
     * Posts one callback per listener to the main thread; the lock is held only while posting, and
     * the callbacks run later.
     */
    fun notifyListeners(profile: VpnProfile?, changeType: ChangeType) {
        synchronized(listeners) {
            for (l in listeners) {
                SstpApp.runTaskInMainThread {
                    l.updateProfileList(profile, changeType)
                }
            }
        }
    }

    companion object {

        @SuppressLint("StaticFieldLeak")
        private var instance: ConfigStore? = null
        private var initialized = false
        /**
         * Type tags accepted in the file header; each is 4 bytes, matching the header layout, and
         * save always writes the first.
         */
        private val supportedTypes = arrayListOf("vpnc", "ovpn", "sstp", "opnc")

        /**
         * Null until init has run; most companion methods dereference it with !!, so they throw
         * before init.
         */
        fun instance(): ConfigStore? {
            return instance
        }

        /**
         * Profiles from the auto-connect query, kept only when the row has enableAutoConnect set
         * and its vpnProfile is non-null.
         */
        fun getAllProfiles(): List<VpnProfile> {
            val all = ArrayList<VpnProfile>()
            SstpApp.companion.callAndWait {
                val rprofiles = SstpApp.db.vpnProfileDao().getAutoConnectProfiles()
                for (res in rprofiles) {
                    if (res.enableAutoConnect) {
                        val p = res.vpnProfile
                        if (p != null) {
                            all.add(p)
                        }
                    }
                }
            }
            return all
        }

        /**
         * Same collection pattern over the on-demand query, without the enableAutoConnect filter;
         * the other list getters below follow it with their own queries.
         */
        fun getProfiles(): List<VpnProfile> {
            return SstpApp.companion.callAndWait {
                val list = LinkedList<VpnProfile>()
                for (res in SstpApp.db.vpnProfileDao().getOnDemandProfiles()) {
                    val p = res.vpnProfile
                    if (p != null) {
                        list.add(p)
                    }
                }
                list
            }
        }

        fun getSelectedProfiles(): List<VpnProfile> {
            val list = ArrayList<VpnProfile>()
            SstpApp.companion.callAndWait {
                for (res in SstpApp.db.vpnProfileDao().getConnectOnBootProfiles()) {
                    val p = res.vpnProfile
                    if (p != null) {
                        list.add(p)
                    }
                }
            }
            return list
        }

        fun getActiveProfiles(): List<VpnProfile> {
            return SstpApp.companion.callAndWait {
                val list = LinkedList<VpnProfile>()
                for (res in SstpApp.db.vpnProfileDao().getMobileConnectProfiles()) {
                    val p = res.vpnProfile
                    if (p != null) {
                        list.add(p)
                    }
                }
                list
            }
        }

        fun getFavoriteProfiles(): List<VpnProfile> {
            return SstpApp.companion.callAndWait {
                val list = LinkedList<VpnProfile>()
                for (res in SstpApp.db.vpnProfileDao().getWimaxConnectProfiles()) {
                    val p = res.vpnProfile
                    if (p != null) {
                        list.add(p)
                    }
                }
                list
            }
        }

        fun hasProfiles(): Boolean {
            val count = SstpApp.companion.callAndWait {
                val dao = SstpApp.db.vpnProfileDao()
                dao.countProfiles()
            }
            return count > 0
        }

        fun getSortOrder(): SortOrder {
            return instance()!!.sortOrder
        }

        /**
         * Chooses the DAO query by the current sort order; getSortOrder dereferences the
         * singleton, so this needs init.
         */
        fun getRecords(): List<VpnProfileDbItem> {
            return SstpApp.companion.callAndWait {
                val dao = SstpApp.db.vpnProfileDao()
                if (getSortOrder() == SortOrder.SORT_BY_NAME) {
                    dao.getProfilesSortedByName()
                } else {
                    dao.getProfilesSortedByUsage()
                }
            }
        }

        fun getCount(): Int {
            return SstpApp.companion.callAndWait {
                val dao = SstpApp.db.vpnProfileDao()
                dao.countProfiles()
            }
        }

        /**
         * Creates the singleton on the first call; later calls return it and ignore ctx.
         */
        fun init(ctx: Context): ConfigStore {
            if (initialized) {
                return instance!!
            }
            instance = ConfigStore(ctx)
            initialized = true
            return instance!!
        }

        /**
         * Keeps rows with enableAutoConnect set whose profile matchesWifi the list; the HashSet
         * drops profiles that are equal by their own equals.
         */
        fun findMatching(l: List<WifiSsid?>): Set<VpnProfile> {
            val matches = HashSet<VpnProfile>()
            SstpApp.companion.callAndWait {
                val wifiprofiles = SstpApp.db.vpnProfileDao().getWifiConnectProfiles()
                for (res in wifiprofiles) {
                    if (res.enableAutoConnect) {
                        val p = res.vpnProfile
                        if (p != null && p.matchesWifi(l)) {
                            matches.add(p)
                        }
                    }
                }
            }
            return matches
        }

        /**
         * Returns one match for a single network, or null. With several matches, the one returned
         * depends on HashSet iteration order.
         */
        fun findProfileFor(wifi: WifiSsid?): VpnProfile? {
            var profile: VpnProfile? = null
            val profiles = findMatching(Collections.singletonList(wifi))
            if (profiles.isNotEmpty()) {
                profile = profiles.iterator().next()
            }
            return profile
        }

        /**
         * Instantiates the class registered for type through its no-argument constructor. An
         * unknown type or a failed construction becomes a ParseException at offset 1.
         */
        fun createProfile(type: String): VpnProfile {
            val cls = instance()!!.profileClasses.get(type)
            try {
                val creator = cls?.getConstructor()
                return creator?.newInstance() ?: throw NullPointerException()
            } catch (e: Exception) {
                throw ParseException(null, 1)
            }
        }

        /**
         * Same lookup keyed by the current tag name, using the constructor that reads from the
         * parser. An unregistered tag throws IOException before the try.
         */
        fun parseProfile(xenr: XmlPullParser): VpnProfile {
            val cls: Class<out VpnProfile?>? = instance()!!.profileClasses.get(xenr.name)
            if (cls == null) throw IOException("Bad format")
            try {
                val creator = cls.getConstructor(XmlPullParser::class.java)
                return creator.newInstance(xenr) ?: throw NullPointerException()
            } catch (e: Exception) {
                throw ParseException(null, 1)
            }
        }

        /**
         * Returns the cached profile for key; otherwise, when priv is true, it loads the profile
         * from its file and caches it. A null key, or a miss with priv false, gives null. load
         * runs inside the cache lock, and the save that load may call locks the same monitor
         * again, which monitor reentrancy allows.
         */
        @JvmStatic
        fun findProfile(key: String?, priv: Boolean = true): VpnProfile? {
            if (key == null) {
                return null
            }
            synchronized(instance()!!.cache) {
                val tmp = instance()!!.cache[key]
                if (tmp != null) {
                    val p = tmp.get()
                    if (p != null) {
                        return p
                    }
                }
                if (priv) {
                    val p = instance()!!.load(key)
                    if (p != null) {
                        instance()!!.cache[key] = SoftReference(p)
                        return p
                    }
                }
            }
            return null
        }

        /**
         * Notifies with a null profile and LOADED only when the order actually changes.
         */
        fun setSortOrder(order: SortOrder) {
            if (instance()!!.sortOrder != order) {
                instance()!!.sortOrder = order
                instance()!!.notifyListeners(null, ChangeType.LOADED)
            }
        }

        /**
         * Puts preferred profiles first, then under SORT_BY_USAGE the larger usageTimestamp first,
         * then orders by profileName, falling back to uuid order on equal names. The same uuid
         * gives 0. Example: two non-preferred profiles named B and A with different uuids sort A
         * first, whatever their uuids.
         */
        fun compareProfiles(p1: VpnProfile, p2: VpnProfile): Int {
            if (p1.isPreferred && !p2.isPreferred) {
                return -1
            }
            if (!p1.isPreferred && p2.isPreferred) {
                return 1
            }
            if (instance()!!.sortOrder == SortOrder.SORT_BY_USAGE) {
                if (p1.usageTimestamp > p2.usageTimestamp) {
                    return -1
                }
                if (p1.usageTimestamp < p2.usageTimestamp) {
                    return 1
                }
            }
            val order = p1.uuid.compareTo(p2.uuid)
            if (order == 0) {
                return order
            }
            val byName = p1.profileName.compareTo(p2.profileName)
            return if (byName == 0) order else byName
        }

        fun addListener(l: ChangeListener) {
            synchronized(instance()!!.listeners) {
                instance()!!.listeners.add(l)
            }
        }

        fun removeListener(l: ChangeListener) {
            synchronized(instance()!!.listeners) {
                instance()!!.listeners.remove(l)
            }
        }
    }
}
