/*
 * Classifies strings as numeric IPv4 addresses, IPv6 addresses or host names. The IPv4 and
 * host-name checks are string checks only, and the IPv6 check ends in one parse by the standard
 * library. isValidAddress tries IPv4 first, then IPv6. Host names are checked separately and never
 * resolved.
 */
package unnamed;

import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Tells numeric IPv4 and IPv6 addresses apart.
 */
public final class AddressUtils {
    private AddressUtils() {
    }

    /**
     * True for a dotted quad such as "10.0.0.1", each part 0-255.
     */
    public static boolean isIpv4(String address) {
        if (address == null) {
            return false;
        }
        // Limit -1 keeps trailing empty parts, so "1.2.3." yields four parts with an empty last
        // one and is rejected rather than counting as three.
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            // At most three digits keeps parseInt within range; leading zeros such as "010" still
            // pass.
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                if (!Character.isDigit(part.charAt(i))) {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for an IPv6 literal such as "fd00::1" (an embedded IPv4 tail such as "::ffff:10.0.0.1"
     * is allowed). Only strings made of hex digits, colons and dots are parsed.
     */
    public static boolean isIpv6(String address) {
        if (address == null || address.indexOf(':') < 0) {
            return false;
        }
        // Only hex digits, colons and dots reach getByName, so it is handed a literal to parse and
        // never a host name to look up.
        for (int i = 0; i < address.length(); i++) {
            char c = address.charAt(i);
            if (c != ':' && c != '.' && Character.digit(c, 16) < 0) {
                return false;
            }
        }
        try {
            return InetAddress.getByName(address) instanceof Inet6Address;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True for a numeric IPv4 or IPv6 address.
     */
    public static boolean isValidAddress(String address) {
        return isIpv4(address) || isIpv6(address);
    }

    /**
     * True for a host name of dot-separated labels (letters, digits and inner hyphens, 1-63
     * characters each, 253 at most in all).
     */
    public static boolean isValidHostname(String name) {
        if (name == null || name.isEmpty() || name.length() > 253) {
            return false;
        }
        // Each label starts and ends with a letter or digit, so "a-.b" fails; one trailing dot is
        // allowed.
        return name.matches("([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*\\.?");
    }
}
