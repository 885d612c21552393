/*
 * Keeps one route's settings in mutable fields and moves them between XML and objects. write()
 * emits each stored field as a child of <Route>, and the parser constructor reads the children
 * back by name, skipping unknown ones. copy() duplicates every field including the transient flag,
 * and the companion converts between dotted IPv4 netmasks and prefix lengths.
 */
package unnamed

import java.io.IOException
import java.io.Serializable
import java.net.InetAddress
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlSerializer

/**
 * One static route, IPv4 or IPv6: destination address and prefix length, an optional gateway
 * ("" = the default gateway when useDefaultGateway), and whether the destination is excluded from
 * the tunnel. isFromGlobal marks routes taken over from the global options; it is not stored.
 * Written as <Route> by write() and read back by the (XmlPullParser) constructor.
 */
class Route3 : Serializable {

    var address: String = ""
    var prefixLength: Int = 32
    var gateway: String = ""
    var useDefaultGateway: Boolean = true
    var isExcluded: Boolean = false
    @Transient
    var isFromGlobal: Boolean = false

    constructor()

    @Throws(XmlPullParserException::class, IOException::class)
    constructor(parser: XmlPullParser) {
        // The parser must sit on the <Route> start tag, or require throws; because the loop ends
        // at the first END_TAG it meets, each branch has to consume its child through that child's
        // own end tag.
        parser.require(XmlPullParser.START_TAG, null, "Route")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            // Missing children keep the defaults above. A non-numeric PrefixLength makes toInt
            // throw NumberFormatException, and toBoolean gives true only for "true" in any case,
            // so other text reads as false.
            when (parser.name) {
                "Address" -> address = DialogUtils.readText(parser)
                "PrefixLength" -> prefixLength = DialogUtils.readText(parser).toInt()
                "Gateway" -> gateway = DialogUtils.readText(parser)
                "UseDefaultGateway" -> useDefaultGateway = DialogUtils.readText(parser).toBoolean()
                "Exclude" -> isExcluded = DialogUtils.readText(parser).toBoolean()
                else -> DialogUtils.skip(parser)
            }
        }
    }

    @Throws(IOException::class)
    fun write(serializer: XmlSerializer) {
        serializer.startTag(null, "Route")
        tag(serializer, "Address", address)
        tag(serializer, "PrefixLength", prefixLength.toString())
        tag(serializer, "Gateway", gateway)
        tag(serializer, "UseDefaultGateway", useDefaultGateway.toString())
        tag(serializer, "Exclude", isExcluded.toString())
        serializer.endTag(null, "Route")
    }

    private fun tag(serializer: XmlSerializer, name: String, value: String) {
        serializer.startTag(null, name)
        serializer.text(value)
        serializer.endTag(null, name)
    }

    /**
     * Unlike write() and Java serialization, the copy carries isFromGlobal too.
     */
    fun copy(): Route3 {
        val r = Route3()
        r.address = address
        r.prefixLength = prefixLength
        r.gateway = gateway
        r.useDefaultGateway = useDefaultGateway
        r.isExcluded = isExcluded
        r.isFromGlobal = isFromGlobal
        return r
    }

    /**
     * Clears the host bits of the address, so it names the network (10.1.2.3/16 gives
     * 10.1.0.0/16), and keeps the prefix within the address size. Addresses that are not numeric
     * stay as they are.
     */
    fun normalize() {
        // A non-empty gateway always turns useDefaultGateway off, even when the address below is
        // not numeric; an empty one leaves the flag as it was.
        if (gateway.isNotEmpty()) {
            useDefaultGateway = false
        }
        try {
            // Only literal addresses; getByName would look a host name up.
            if (!address.matches(Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) && !address.matches(Regex("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*"))) {
                return
            }
            val bytes = InetAddress.getByName(address).address
            val bits = bytes.size * 8
            if (prefixLength < 0) prefixLength = 0
            if (prefixLength > bits) prefixLength = bits
            for (i in bytes.indices) {
                val keep = prefixLength - i * 8
                // A byte of 128 or more turns negative in toInt, which does no harm since toByte
                // keeps only the low 8 bits.
                bytes[i] = when {
                    keep >= 8 -> bytes[i]
                    keep <= 0 -> 0
                    else -> (bytes[i].toInt() and (0xff shl (8 - keep))).toByte()
                }
            }
            // The address is rewritten as InetAddress formats it, so its spelling may change
            // besides the host bits; any failure leaves the address as it was.
            address = InetAddress.getByAddress(bytes).hostAddress!!
        } catch (e: Exception) {
            // not an address
        }
    }

    /** "[!]address/prefix[ gateway]", the line format of route imports. */
    override fun toString(): String {
        val sb = StringBuilder()
        if (isExcluded) sb.append('!')
        sb.append(address).append('/').append(prefixLength)
        if (gateway.isNotEmpty()) sb.append(' ').append(gateway)
        return sb.toString()
    }

    companion object {
        /**
         * The prefix length of a dotted IPv4 netmask, e.g. "255.255.255.0" gives 24. A mask whose
         * bits are not contiguous throws IllegalArgumentException.
         */
        @JvmStatic
        fun netmaskToPrefix(mask: String): Int {
            // A part that is not an integer makes toInt throw NumberFormatException, which is
            // itself an IllegalArgumentException.
            val parts = mask.trim().split(".")
            if (parts.size != 4) throw IllegalArgumentException(mask)
            var value = 0L
            for (p in parts) {
                val b = p.toInt()
                if (b < 0 || b > 255) throw IllegalArgumentException(mask)
                value = (value shl 8) or b.toLong()
            }
            val prefix = java.lang.Long.bitCount(value)
            val expected = if (prefix == 0) 0L else (0xffffffffL shl (32 - prefix)) and 0xffffffffL
            if (value != expected) throw IllegalArgumentException(mask)
            return prefix
        }

        /** The dotted IPv4 netmask of a prefix length 0..32, e.g. 24 gives "255.255.255.0". */
        @JvmStatic
        fun prefixToNetmask(prefix: Int): String {
            val value = if (prefix <= 0) 0L else (0xffffffffL shl (32 - minOf(prefix, 32))) and 0xffffffffL
            return "${value shr 24 and 0xff}.${value shr 16 and 0xff}.${value shr 8 and 0xff}.${value and 0xff}"
        }
    }
}
