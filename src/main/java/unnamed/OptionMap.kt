/*
 * Maps integer option ids to string values in a Hashtable, with typed getters and setters that
 * store everything as text. Options are written as an <Options> block of <option id> elements.
 * They are read back either from that block or from single <item> elements. merge and remapKeys
 * combine or renumber entries.
 */
package unnamed

import android.util.SparseIntArray
import java.io.IOException
import java.io.Serializable
import java.util.Hashtable
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlSerializer

@Suppress("UNUSED")
open class OptionMap : Serializable {

    val options: Hashtable<Int, String>

    constructor() {
        options = Hashtable()
    }

    constructor(other : OptionMap) {
        // Copies the table, so later changes to either map leave the other unaffected.
        options = Hashtable(other.options)
    }

    fun getInt(option: Int, def: Int) : Int {
        // Missing or non-numeric text returns def.
        return options[option]?.toIntOrNull() ?: def
    }

    fun getString(option: Int): String {
        return options[option] ?: ""
    }

    fun putString(option: Int, value: String?) {
        // Hashtable rejects null values, so a null value is stored as an empty string.
        options[option] = value ?: ""
    }

    fun remapKeys(map: SparseIntArray) {
        // Walks a snapshot of the keys, so entries can be removed inside the loop. A moved value
        // replaces whatever was already under the target id; with 3 mapped to 7, the value under 3
        // moves to 7.
        options.keys.toTypedArray().forEach { k ->
            val res = map.get(k, -1)
            if (res != -1) {
                options[res] = options.remove(k)
            }

        }
    }

    @Throws(XmlPullParserException::class, IOException::class)
    fun readOption(parser: XmlPullParser) {
        when (parser.name) {
            "Options" -> while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) {
                    continue
                }
                if (parser.name == "option") {
                    // An id attribute that is not an integer throws NumberFormatException.
                    putString(Integer.valueOf(parser.getAttributeValue(null, "id")), DialogUtils.readText(parser))
                } else {
                    DialogUtils.skip(parser)
                }
            }
            "item" -> putString(Integer.valueOf(parser.getAttributeValue(null, "id")), DialogUtils.readText(parser))
            else -> DialogUtils.skip(parser)
        }
    }

    @Throws(IOException::class)
    open fun writeOptions(serializer: XmlSerializer) {
        serializer.startTag(null, "Options")
        options.keys.forEach { k ->
            serializer.startTag(null, "option")
            serializer.attribute(null, "id", Integer.toString(k))
            serializer.text(options[k])
            serializer.endTag(null, "option")
        }
        serializer.endTag(null, "Options")
    }

    fun merge(other: OptionMap, overwrite: Boolean) {
        for (key in other.options.keys) {
            // With overwrite false, only keys missing from this map are copied.
            if (!overwrite && options.containsKey(key)) {
                continue
            }
            options[key] = other.options[key]
        }
    }

    fun hasKey(option: Int) : Boolean {
        return options.containsKey(option)
    }

    fun remove(option: Int) {
        options.remove(option)
    }

    fun getBoolean(keyIndex: Int, def: Boolean) : Boolean {
        val value = options[keyIndex]
        if (options.containsKey(keyIndex) && value != null && value.isEmpty()) {
            // An empty value counts as true
            return true
        }
        // Any other text goes through toBoolean, where only "true", ignoring case, is true, so
        // "yes" gives false rather than def. An absent key gives def.
        return try {
            value?.toBoolean() ?: def
        } catch (e: Exception) {
            def
        }

    }

    fun putInt(option: Int, value: Int) {
        options[option] = "" + value
    }

    fun putBoolean(option: Int, value: Boolean) {
        options[option] = value.toString()
    }
}
