/*
 * Represents a Wi-Fi network by SSID and an optional BSSID, read from and written to a WifiSSID
 * XML element. Equality compares BSSIDs when both sides have one and compares SSIDs otherwise,
 * which is why hashCode is constant. compareTo orders by case-insensitive SSID.
 */
package unnamed

import java.io.IOException
import java.io.Serializable
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlSerializer

@Suppress("unused", "UNUSED_PARAMETER")
class WifiSsid : Comparable<Any?>, Serializable {

    private var bssid: String? = ""
    /**
     * Set by a non-empty BSSID in the first constructor, or by any BSSID element in XML, even an
     * empty one.
     */
    private var hasBssid = false
    var ssid: String? = ""

    constructor(ssid: String?, bssid: String? = "") {
        this@WifiSsid.ssid = normalize(ssid)
        this.bssid = normalize(bssid)
        if (this.bssid?.isNotEmpty() == true) {
            hasBssid = true
        }
    }

    @Throws(IOException::class, XmlPullParserException::class)
    constructor(parser: XmlPullParser) {
        parser.require(XmlPullParser.START_TAG, null, "WifiSSID")
        // Loops until the end tag of WifiSSID; unknown child elements are skipped whole.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                "BSSID" -> {
                    bssid = DialogUtils.readText(parser)
                    hasBssid = true
                }
                "SSID" -> ssid = DialogUtils.readText(parser)
                else -> DialogUtils.skip(parser)
            }
        }
    }

    /**
     * Unequal networks never compare as 0: an SSID equal ignoring case gives 1, so sorted sets
     * keep both. The cast throws for arguments that are not WifiSsid.
     */
    override fun compareTo(anObject: Any?): Int {
        var ret: Int
        val q = anObject as WifiSsid
        if (this == q) {
            ret = 0
        } else {
            ret = ssid!!.lowercase(Locale.getDefault()).compareTo(q.ssid!!.lowercase(Locale.getDefault()))
            if (ret == 0) {
                ret++
            }
        }
        return ret
    }

    override fun equals(other: Any?): Boolean {
        if (other !is WifiSsid) {
            return false
        }
        val that = other
        if (hasBssid) {
            if (that.hasBssid) {
                return bssid == that.bssid
            }
        }
        return ssid == that.ssid
    }

    override fun hashCode(): Int {
        // equals compares BSSIDs when both have one and SSIDs otherwise, so entries that are
        // equal may differ in either field and only a constant hashes them alike.
        return 0
    }

    /**
     * Strips one pair of surrounding double quotes and turns null into an empty string; for
     * example, Home wrapped in quotes becomes Home.
     */
    private fun normalize(s: String?): String? {
        var s = s
        if (s != null) {
            if (s.startsWith("\"") && s.endsWith("\"")) {
                s = s.substring(1, s.length - 1)
            }
        } else {
            s = ""
        }
        return s
    }

    @Throws(IOException::class)
    fun writeXml(xens: XmlSerializer) {
        xens.startTag(null, "WifiSSID")
        // BSSID is written only when hasBssid is set, so a network read back from this XML keeps
        // the same hasBssid state.
        if (hasBssid) {
            xens.startTag(null, "BSSID")
            xens.text(bssid)
            xens.endTag(null, "BSSID")
        }
        xens.startTag(null, "SSID")
        xens.text(ssid)
        xens.endTag(null, "SSID")
        xens.endTag(null, "WifiSSID")
    }

    override fun toString(): String {
        return if (hasBssid) {
            "$ssid ($bssid)"
        } else ssid!!
    }
}
