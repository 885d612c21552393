/*
 * Keeps a named set of string, int, boolean and string-list preferences in memory and stores them
 * as an encrypted XML file under the app's files directory. PreferencesFactory.getInstance turns
 * the name into a UUID string, then reuses a cached instance or builds a new one, and the
 * constructor loads the file if it exists. Loading reads a 12-byte header, an IV and the
 * ciphertext, decrypts them through CertUtils and replaces the map through readPreferences. save
 * runs the other way through writePreferences and always writes format 4. The accessors share the
 * values map and lock on it, and nothing reaches disk until save is called.
 */
package unnamed

import android.content.Context
import it.valrevan.certutils.CertUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.Random
import java.util.UUID
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import org.xmlpull.v1.XmlSerializer

/**
 * prefName holds the UUID string, not the caller's name, and serves as both the file name and the
 * cache key. mode can gain bit 4 in init and lose it again in save.
 */
@Suppress("MemberVisibilityCanBePrivate")
class EncryptedPreferences private constructor(context : Context, private val prefName: String, private var mode: Int) {

    /**
     * Held as the application context, so the instances cached in the companion list do not keep
     * an activity alive.
     */
    var context : Context = context.applicationContext
    /**
     * Timestamp of the file as this instance last read or wrote it. getInstance compares it with
     * the file to decide whether to reload. It stays zero until the first successful load or save.
     */
    private var lastModified: Long = 0

    /**
     * Live values keyed by id, each a String, Int, Boolean or Array<String>. These are the only
     * types writePreferences can serialise. The map is also the lock object for every accessor.
     */
    private val values = HashMap<String, Any>()

    init {
        // Bit 4 is added only when the requested mode is exactly 2 and CertUtils.ensureDeviceKey
        // returns true, so 2 becomes 6.
        if (this.mode == 2 && CertUtils.ensureDeviceKey(context)) {
            this.mode = this.mode or 4
        }
        val file = PreferencesFactory.getFile(this.context, prefName)
        // With no file the instance starts empty. load catches its own failures, so an unreadable
        // file also leaves the map empty.
        if (file.exists()) {
            load(file)
        }
    }

    fun save() {
        try {
            // The XML is built in memory first, so the file is opened only after encryption has
            // succeeded.
            val destinationStream = ByteArrayOutputStream()
            val serializer = XmlPullParserFactory.newInstance().newSerializer()
            serializer.setOutput(destinationStream, "utf-8")
            serializer.startDocument("utf-8", true)
            writePreferences(serializer)
            serializer.endDocument()

            // A new 16-byte IV is drawn for every save and written unencrypted right after the
            // header.
            val iv = ByteArray(16)
            Random().nextBytes(iv)
            // The 4 passed here is the format version, the same value written into the header
            // below.
            var data: ByteArray? = CertUtils.encryptWithContext(context, 4, mode, iv, destinationStream.toByteArray())
            if (data == null) {
                // Retry without the device key flag
                if (mode and 4 == 4) {
                    // Clears bit 4 for good on this instance, so this and later saves record the
                    // reduced mode in the header; for example, 6 becomes 2.
                    mode = mode and 4.inv()
                    data = CertUtils.encryptWithContext(context, 4, mode, iv, destinationStream.toByteArray())
                }
                if (data != null) {
                    // Runs only when the first attempt failed and the retry without bit 4
                    // succeeded.
                    AppUtils.setDoNotUseKeyStore(context, true)
                } else {
                    // Caught by the handler below, so a failed encryption writes nothing and
                    // leaves the existing file as it was.
                    throw RuntimeException()
                }
            }
            // Header: magic, format version and mode
            val fileHeader = ByteBuffer.allocate(12)
            val file = PreferencesFactory.getFile(context, prefName)
            val fos = FileOutputStream(file)
            // The layout is the 4 bytes of "pref", the big-endian int version, the int mode, then
            // the 16-byte IV and the ciphertext. load reads them back in this order.
            fileHeader.put("pref".toByteArray())
            fileHeader.putInt(4)
            fileHeader.putInt(mode)
            (fileHeader as Buffer).flip()
            // The flip above set position 0 and limit 12, so the channel writes exactly the 12
            // header bytes.
            fos.channel.write(fileHeader)
            fos.write(iv)
            fos.write(data)
            fos.flush()
            fos.close()
            // Recording the new timestamp keeps getInstance from reloading the file this instance
            // just wrote.
            lastModified = file.lastModified()
        } catch (e: Exception) {

        }

    }

    fun getInt(key: String, defValue: Int): Int {
        synchronized(values) {
            // A value stored under another type, such as a String, gives defValue instead of
            // throwing.
            return (values[key] as? Int) ?: defValue
        }
    }

    fun getString(key: String, defValue: String): String {
        synchronized(values) {
            // Goes through toString, so a stored Int or Boolean comes back as text: after
            // putInt("a", 5), getString("a", "") returns "5".
            return values[key]?.toString() ?: defValue
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun getStringList(key: String, defValue: List<String>): List<String> {
        synchronized(values) {
            // Lists are stored as Array<String>, and the copy keeps the returned list from writing
            // through to the stored array.
            return (values[key] as? Array<String>)?.copyOf()?.asList() ?: defValue
        }
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        synchronized(values) {
            return (values[key] as? Boolean) ?: defValue
        }
    }

    operator fun contains(key: String): Boolean {
        synchronized(values) {
            return values.containsKey(key)
        }
    }

    fun remove(key: String) {
        synchronized(values) {
            values.remove(key)
        }
    }

    fun putInt(key: String, value: Int) {
        synchronized(values) {
            values[key] = value
        }
    }

    fun putString(key: String, value: String) {
        synchronized(values) {
            values[key] = value
        }
    }

    fun putStringList(key: String, value: List<String>) {
        synchronized(values) {
            // Stored as an array to match what readPreferences produces, so getStringList sees the
            // same type either way.
            val array = value.toTypedArray()
            values[key] = array
        }
    }

    fun putBoolean(key: String, value: Boolean) {
        synchronized(values) {
            values[key] = value
        }
    }

    // Decrypts the stored data for the given format version and parses it
    fun loadFromBytes(version: Int, mode: Int, iv: ByteArray, data: ByteArray?) {
        // For version 1, CertUtils.processBuffers runs on data and that same array is then parsed.
        // Other versions parse the array returned by decryptWithContext. A null data throws
        // NullPointerException on both paths.
        var fixedData: ByteArray?
        if (version == 1) {
            val key = CertUtils.copyAndDecrypt(AppUtils.getSecretKey())
            val iv1 = CertUtils.encrypt(iv, key)
            val salt = CertUtils.encrypt(iv1, prefName.toByteArray())
            CertUtils.processBuffers(iv1, iv, salt, data!!)
            fixedData = data
        } else {
            fixedData = CertUtils.decryptWithContext(context, version, mode, iv, data!!)
            // Retry with mode 0 when the result is not XML
            if (version <= 3 && fixedData != null && String(fixedData, 0, 5) != "<?xml") {
                // For example, when a version 3 file does not start with "<?xml" after decrypting
                // under its stored mode, it is decrypted again with mode 0. Version 4 files get no
                // second attempt.
                fixedData = CertUtils.decryptWithContext(context, version, 0, iv, data)
            }
            // Also reached when the mode-0 retry returns null. The handler in load then drops the
            // whole load.
            if (fixedData == null) throw RuntimeException()
        }
        val fin = ByteArrayInputStream(fixedData)
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        // Namespace processing is off, so tag names are matched exactly as written.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(fin, null)
        // Moves to the root start tag, which readPreferences requires to be <preferences>.
        parser.nextTag()
        readPreferences(parser)
    }

    fun load(file: File) {
        try {

            // The channel read and the later stream reads share one file position, so the IV read
            // continues right after the 12 header bytes.
            val fis = FileInputStream(file)
            val header = ByteBuffer.allocate(12)
            fis.channel.read(header)
            (header as Buffer).flip()
            val magic = ByteArray(4)
            header.get(magic)
            // A wrong magic aborts through the catch below and leaves the current values
            // untouched.
            if (String(magic) != "pref") {
                throw Exception()
            }
            val version = header.int
            val mode = header.int

            // Format versions up to 2 use an 8 byte IV
            val iv = ByteArray(if (version > 2) 16 else 8)
            fis.read(iv)
            // Everything after the header and IV is ciphertext: a 1000-byte version 4 file gives
            // 1000 - 12 - 16 = 972 bytes.
            val data = ByteArray(fis.channel.size().toInt() - 12 - iv.size)
            fis.read(data)
            fis.close()

            loadFromBytes(version, mode, iv, data)

            // Re-encrypts older formats and any file whose stored mode differs from this.mode. One
            // case is a version 3 file with mode 2 after init raised this.mode to 6.
            if (version != 4 || mode != this.mode) {
                // Re-save in the current format
                save()
            }
            // Set after any re-save, so it matches the file as it now stands.
            lastModified = file.lastModified()
        } catch (e: Exception) {

        }

    }

    @Throws(XmlPullParserException::class, IOException::class)
    fun readPreferences(parser: XmlPullParser) {
        // Filled locally and swapped in only at the end, so a parse error leaves the previous
        // values intact and readers never see a half-loaded map.
        val values = HashMap<String, Any>()
        parser.require(XmlPullParser.START_TAG, null, "preferences")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            // Unknown tags are skipped. An int whose text is not a number throws
            // NumberFormatException out of this method before any value is replaced.
            when (parser.name) {
                "string" -> {
                    val id = parser.getAttributeValue(null, "id")
                    values[id] = DialogUtils.readText(parser)
                }
                "int" -> {
                    val id = parser.getAttributeValue(null, "id")
                    values[id] = DialogUtils.readText(parser).toInt()
                }
                "bool" -> {
                    val id = parser.getAttributeValue(null, "id")
                    // Kotlin's toBoolean gives true only for "true", ignoring case, and false for
                    // any other text.
                    values[id] = DialogUtils.readText(parser).toBoolean()
                }
                "stringList" -> {
                    val list = ArrayList<String>()
                    val id = parser.getAttributeValue(null, "id")
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.eventType != XmlPullParser.START_TAG) {
                            continue
                        }
                        if (parser.name == "item") {
                            list.add(DialogUtils.readText(parser))
                        } else {
                            DialogUtils.skip(parser)
                        }
                    }
                    // Stored as an array so the type matches what putStringList stores.
                    values[id] = list.toTypedArray()
                }
                else -> DialogUtils.skip(parser)
            }
        }
        synchronized(this.values) {
            this.values.clear()
            this.values.putAll(values)
        }
    }


    @Throws(IOException::class)
    fun writePreferences(serializer: XmlSerializer) {
        serializer.startTag(null, "preferences")
        for ((key, obj) in values) {
            val tag: String
            // Every branch opens a tag and sets tag, and the else branch throws, so the endTag
            // after the when always closes the tag that was opened.
            when (obj) {
                is String -> {
                    tag = "string"
                    serializer.startTag(null, tag)
                    serializer.attribute(null, "id", key)
                    serializer.text(obj.toString())
                }
                is Int -> {
                    tag = "int"
                    serializer.startTag(null, tag)
                    serializer.attribute(null, "id", key)
                    serializer.text(obj.toString())
                }
                is Boolean -> {
                    tag = "bool"
                    serializer.startTag(null, tag)
                    serializer.attribute(null, "id", key)
                    serializer.text(obj.toString())
                }
                is Array<*> -> {
                    tag = "stringList"
                    serializer.startTag(null, tag)
                    serializer.attribute(null, "id", key)
                    obj.forEach { o ->
                        serializer.startTag(null, "item")
                        // Elements that are not Strings still produce an empty item element.
                        if (o is String) {
                            serializer.text(o)
                        }
                        serializer.endTag(null, "item")
                    }
                }
                else -> throw IOException("Unsupported type")
            }
            serializer.endTag(null, tag)
        }
        serializer.endTag(null, "preferences")
    }

    companion object PreferencesFactory {

        /**
         * Cache of every instance created so far. It is created on the first getInstance call.
         */
        private var instances: MutableList<EncryptedPreferences>? = null

        fun getInstance(context: Context, name: String, mode: Int): EncryptedPreferences {
            // The same name always maps to the same name-based UUID string, and the file is named
            // after that UUID, not after the name.
            val id = UUID.nameUUIDFromBytes(name.toByteArray()).toString()
            val preferenceList = instances
            if (preferenceList == null) {
                instances = ArrayList()
            } else {
                // A cached instance keeps its existing mode, so the mode argument matters only
                // when a new instance is built.
                for (prefs in preferenceList) {
                    if (prefs.prefName == id) {
                        val file = getFile(prefs.context, prefs.prefName)
                        // Reloads whenever the file's timestamp differs from the one this instance
                        // recorded.
                        if (file.lastModified() != prefs.lastModified) {
                            // Reload when the file changed since it was last read
                            prefs.load(file)
                        }
                        return prefs
                    }
                }
            }
            val preferences = EncryptedPreferences(context, id, mode)
            // instances is non-null here, because it either existed already or was created above.
            instances!!.add(preferences)
            return preferences
        }

        fun getFile(context: Context, name: String): File {
            // Creates the prefs directory when it is missing and returns the <id>.prf path whether
            // or not that file exists.
            val base = File(context.filesDir.absolutePath, "prefs")
            if (!base.isDirectory) {
                base.mkdir()
            }
            return File(base, "$name.prf")
        }
    }


}
