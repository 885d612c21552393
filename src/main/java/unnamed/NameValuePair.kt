/*
 * Holds a trimmed name and value with any trailing colon removed from the name, built from a
 * "name: value" line or from two strings, with equality over both fields.
 */
package unnamed

import java.io.Serializable

@Suppress("MemberVisibilityCanBePrivate")
class NameValuePair : Serializable {

    var name = ""
    var value = ""

    constructor(s: String) {
        try {
            // Splits at the first space, so "Size: 10" gives name "Size" and value "10". A line
            // with no space fails in substring and is reported as IllegalArgumentException.
            val index = s.indexOf(" ")
            name = s.substring(0, index).trim()
            if (name.endsWith(":")) {
                name = name.substring(0, name.length - 1)
            }
            value = s.substring(index).trim()
        } catch (e: Exception) {
            throw IllegalArgumentException()
        }
    }

    constructor(name: String, value: String) {
        try {
            this.name = name.trim { it <= ' ' }
            if (this.name.endsWith(":")) {
                this.name = this.name.substring(0, this.name.length - 1)
            }
            this.value = value.trim { it <= ' ' }
        } catch (e: Exception) {
            throw IllegalArgumentException()
        }

    }

    override fun equals(other: Any?) : Boolean {
        return other is NameValuePair && name == other.name && value == other.value
    }

    override fun hashCode(): Int {
        return name.hashCode() * 31 + value.hashCode()
    }

    override fun toString(): String {
        // Produces the form the single-string constructor parses, so "Size: 10" comes back
        // unchanged.
        return String.format("%s: %s", name, value)
    }
}
