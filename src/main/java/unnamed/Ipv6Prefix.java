package unnamed;

import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Represents an IPv6 prefix, consisting of an IPv6 address and an integer prefix-length indicating
 * the number of leading bits of the address that form the network part. The permitted range of
 * values is [0, 128].
 */
public class Ipv6Prefix implements Comparable<Ipv6Prefix> {

    /**
     * The IPv6 address as a 128-bit byte array.
     */
    public byte[] address;

    /**
     * The starting address of the range, obtained by applying prefixLength number of network bits
     * to the address.
     */
    public byte[] network;

    /**
     * The ending address of the range, obtained by applying host bits (complement of network mask)
     * to the address.
     */
    public byte[] upper;

    /**
     * The prefix length as an integer value within the range [0, 128]. The value indicates the
     * number of bits to be used in bitwise operations when comparing prefixes.
     */
    public int prefixLength;

    /**
     * Clamps prefixLength into [0, 128] first, then derives network and upper from address. Rerun
     * it after changing either field.
     */
    public final void computeBounds() {
        if (prefixLength < 0) {
            prefixLength = 0;
        } else if (prefixLength > 128) {
            prefixLength = 128;
        }
        network = Ipv6Prefix.applyMask(address, prefixLength);
        upper = network.clone();
        // For /60, k is 7 and r is 4. Byte 7 gets its low four bits set (0x0F) and bytes 8 to 15
        // become 0xFF.
        int k = prefixLength / 8;
        int r = 8 - prefixLength % 8;

        // At /128, k is 16, so no host byte exists and upper equals network.
        if (k < upper.length) {
            // set the host bits of the k-th byte of the upper bound
            upper[k] = (byte) (network[k] | ~(0xFF << r));
        }

        for (int i = k + 1; i < upper.length; i++) {
            // set the remaining bytes of the upper bound to all ones
            upper[i] = (byte) 0xFF;
        }
    }

    public Ipv6Prefix() {
        address = new byte[16]; //128 bits
        network = new byte[16];
        upper = new byte[16];
        prefixLength = 0;
    }

    /**
     * Construct an <code>Ipv6Prefix</code> object with the given IPv6 address and prefix-length.
     * A prefix-length outside [0, 128] is clamped to that range. A string naming an IPv4 address
     * results in a ClassCastException.
     *
     * @param ipv6         the IPv6 address
     * @param prefixLength the length of prefix (number of leading bits)
     * @throws UnknownHostException if <code>ipv6</code> could not be resolved
     */
    public Ipv6Prefix(String ipv6, int prefixLength) throws UnknownHostException {
        address = ((Inet6Address) Inet6Address.getByName(ipv6)).getAddress();
        this.prefixLength = prefixLength;
        computeBounds();
    }

    /**
     * Construct an <code>Ipv6Prefix</code> with an {@link Inet6Address} object and a prefix-length
     * within the permitted range.
     *
     * @param inet    the given Inet6Addreess object
     * @param prefixLength the length of prefix with valid values between 0 and 128
     */
    public Ipv6Prefix(Inet6Address inet, int prefixLength) {
        address = inet.getAddress();
        this.prefixLength = prefixLength;
        computeBounds();
    }

    /**
     * Construct an <code>Ipv6Prefix</code> with a byte array and prefix-length.
     *
     * @param ipv6 the given IPv6 address as a 128-bit byte array
     * @param prefixLength the length of prefix with valid values between 0 and 128
     */
    public Ipv6Prefix(byte[] ipv6, int prefixLength) {
        if (ipv6 == null) {
            address = new byte[16];
        } else {
            // A shorter array is zero-padded and a longer one is cut to 16 bytes.
            address = Arrays.copyOf(ipv6, 16);
        }
        this.prefixLength = prefixLength;
        computeBounds();
    }

    /**
     * The input is padded or cut to 16 bytes. Returns null if getByAddress throws.
     */
    public static Inet6Address toInet6Address(byte[] address) {
        Inet6Address ipv6 = null;
        try {
            if (address == null) {
                address = new byte[16];
            } else if (address.length != 16) {
                address = Arrays.copyOf(address, 16);
            }
            ipv6 = (Inet6Address) Inet6Address.getByAddress(address);
        } catch (UnknownHostException e) {
            /* ignore */
        }
        return ipv6;
    }

    /**
     * Apply mask onto the given address through bitwise AND.
     *
     * @param address the given address
     * @param len     length of mask
     * @return masked address
     */
    public static byte[] applyMask(byte[] address, int len) {
        // Works on a copy, so the caller's array is left as it was. For len 60, byte 7 keeps its
        // top four bits (AND 0xF0) and bytes 8 to 15 are zeroed. Len 128 keeps every byte.
        byte[] bytes = address.clone();
        int i = len / 8;
        int r = 8 - len % 8;

        if (i < bytes.length) {
            bytes[i] = (byte) (address[i] & 0xFF << r);
        }

        for (int j = i + 1; j < bytes.length; j++) {
            bytes[j] = 0;
        }

        return bytes;
    }

    /**
     * Longer prefixes sort first. Equal lengths fall back to the address bytes, compared as signed
     * Java bytes, so host bits also decide the order.
     */
    @Override
    public int compareTo(Ipv6Prefix other) {

        if (prefixLength > other.prefixLength) {
            return -1;
        }

        if (prefixLength < other.prefixLength) {
            return 1;
        }

        for (int i = 0; i < address.length; i++) {
            if (address[i] > other.address[i]) {
                return 1;
            }

            if (address[i] < other.address[i]) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * True when other is no shorter than this prefix and its network, cut to this length, matches
     * ours. For example, 2001:db8::/32 contains 2001:db8:1::/48.
     */
    public boolean contains(Ipv6Prefix other) {
        if (other == null) {
            return false;
        }

        return prefixLength <= other.prefixLength
                && Arrays.equals(applyMask(other.network, prefixLength), network);
    }

    @Override
    public String toString() {
        Inet6Address addr = toInet6Address(address);
        Locale locale = Locale.getDefault();
        String format = "%s/%d";
        return String.format(locale, format, addr.getHostAddress(), prefixLength);
    }
}
