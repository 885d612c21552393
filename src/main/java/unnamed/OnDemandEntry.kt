/*
 * Holds one on-demand destination as an address string and a prefix length, and reads and writes
 * it as XML. write emits Entry with Address and PrefixLength children. The parser constructor
 * reads those children back in any order and skips unknown ones. update rewrites the address in
 * place to its network address.
 */
package unnamed

import java.io.IOException
import java.io.Serializable
import java.net.InetAddress
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlSerializer

/**
 * A destination network of on-demand connect: traffic to address/prefixLength starts the
 * profile. Written as <Entry> and read back by the (XmlPullParser) constructor.
 */
class OnDemandEntry : Serializable {

    var address: String = ""
    /**
     * 32 is a full IPv4 host prefix, so a default entry covers one address.
     */
    var prefixLength: Int = 32

    constructor()

    constructor(address: String, prefixLength: Int) {
        this.address = address
        this.prefixLength = prefixLength
    }

    @Throws(XmlPullParserException::class, IOException::class)
    constructor(parser: XmlPullParser) {
        parser.require(XmlPullParser.START_TAG, null, "Entry")
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text and other non-tag events between the children are passed over.
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            // A PrefixLength that is not a number makes toInt throw NumberFormatException out of
            // the constructor.
            when (parser.name) {
                "Address" -> address = DialogUtils.readText(parser)
                "PrefixLength" -> prefixLength = DialogUtils.readText(parser).toInt()
                else -> DialogUtils.skip(parser)
            }
        }
    }

    @Throws(IOException::class)
    fun write(serializer: XmlSerializer) {
        serializer.startTag(null, "Entry")
        serializer.startTag(null, "Address")
        serializer.text(address)
        serializer.endTag(null, "Address")
        serializer.startTag(null, "PrefixLength")
        serializer.text(prefixLength.toString())
        serializer.endTag(null, "PrefixLength")
        serializer.endTag(null, "Entry")
    }

    /**
     * Brings the address to the network it names: host bits beyond the prefix are cleared, e.g.
     * 192.168.1.7/24 gives 192.168.1.0. The edit dialog has validated both fields before.
     */
    fun update() {
        try {
            // getByName gives 4 bytes for IPv4 and 16 for IPv6; a host name would be resolved
            // instead.
            val bytes = InetAddress.getByName(address).address
            for (i in bytes.indices) {
                val keep = prefixLength - i * 8
                // 0xff shl (8 - keep) sets the top keep bits of the byte, and bits shifted above
                // the byte are dropped by toByte.
                bytes[i] = when {
                    keep >= 8 -> bytes[i]
                    keep <= 0 -> 0
                    else -> (bytes[i].toInt() and (0xff shl (8 - keep))).toByte()
                }
            }
            address = InetAddress.getByAddress(bytes).hostAddress!!
        } catch (e: Exception) {
            // left as entered
        }
    }

    override fun toString(): String = "$address/$prefixLength"
}
