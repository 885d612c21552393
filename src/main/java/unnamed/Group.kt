/*
 * Holds a value paired with a description, read from and written to a <Group> XML element or
 * parsed from a comma-separated line. The XML constructor and write use the same Value and
 * Description child tags. toString shows only the description.
 */
package unnamed

import java.io.IOException
import java.io.Serializable
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlSerializer

@Suppress("MemberVisibilityCanBePrivate")
class Group : Serializable {

    var value = ""
    var description = ""

    constructor(value: String, description: String) {
        this.value = value
        this.description = description
    }

    @Throws(XmlPullParserException::class, IOException::class)
    constructor(parser: XmlPullParser) {
        value = ""
        description = ""
        // The parser must sit on the <Group> start tag. Children other than Value and Description
        // are skipped, and a missing one stays empty.
        parser.require(XmlPullParser.START_TAG, null, "Group")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                "Value" -> value = DialogUtils.readText(parser)
                "Description" -> description = DialogUtils.readText(parser)
                else -> DialogUtils.skip(parser)
            }
        }
    }

    @Throws(IOException::class)
    fun write(serializer: XmlSerializer) {
        serializer.startTag(null, "Group")
        serializer.startTag(null, "Value")
        serializer.text(value)
        serializer.endTag(null, "Value")
        serializer.startTag(null, "Description")
        serializer.text(description)
        serializer.endTag(null, "Description")
        serializer.endTag(null, "Group")
    }

    override fun toString(): String {
        return description
    }

    companion object GroupFactory {
        fun parseList(list: List<String>?) : ArrayList<Group> {
            val res = ArrayList<Group>()
            list?.forEach { res.add(parse(it)) }
            return res
        }

        fun parse(s: String): Group {
            val line = s.trim { it <= ' ' }
            // Trailing empty parts are dropped, so an empty or all-comma line leaves no parts and
            // parts[0] throws.
            val parts = line.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            var description = ""
            val value = parts[0]
            // The remaining parts are joined without commas: "a,b,c" gives value "a" and
            // description "bc", and "x" alone gives description "x".
            for (i in 1 until parts.size) {
                description += parts[i]
            }
            if (description.trim { it <= ' ' }.isEmpty()) {
                description = value
            }
            return Group(value, description)
        }

        fun format(group: Group) : String {
            // Parsing this string back drops any commas that were in the description.
            return group.value + "," + group.description
        }
    }
}
