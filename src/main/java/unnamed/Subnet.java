/*
 * Models an IPv4 subnet as unsigned 32-bit values held in longs: the address, the prefix length,
 * and the netmask, network and broadcast that computeRange derives from them. Constructors that
 * take an address parse or wrap it and then call computeRange; the no-argument constructor leaves
 * every field at zero. compareTo puts longer, more specific prefixes first and then sorts by
 * ascending address. contains tests whether another subnet lies inside this one.
 */
package unnamed;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Locale;

public class Subnet implements Comparable<Subnet> {

    public long  address;
    public long  netmask;
    public int   prefixLength;
    public long  network;
    public long  broadcast;

    public Subnet() {
        address      = 0l;
        netmask      = 0l;
        prefixLength = 0;
    }

    public Subnet(int address, int prefixLength) {
        // A negative int is sign-extended here; computeRange masks it back, e.g. -1 becomes
        // 0xffffffff (4294967295).
        this.address = address;
        this.prefixLength = prefixLength;
        computeRange();
    }

    public Subnet(String address, int prefixLength) throws UnknownHostException {
        Inet4Address inetAddr = (Inet4Address)Inet4Address.getByName(address);
        this.address = ByteBuffer.wrap(inetAddr.getAddress()).getInt();
        this.prefixLength = prefixLength;
        computeRange();
    }

    public Subnet(Inet4Address address, int prefixLength) {
        this.address = ByteBuffer.wrap(address.getAddress()).getInt();
        this.prefixLength = prefixLength;
        computeRange();
    }

    public static Inet4Address toInet4Address(int address) {
        Inet4Address inetAddr = null;
        try {
            inetAddr = (Inet4Address)Inet4Address.getByAddress(ByteBuffer.allocate(4).
            putInt(address).array());
        } catch (UnknownHostException ex) {
            // Never catched
        }
        return inetAddr;
    }

    @Override
    public int compareTo(Subnet other) {
        // Example: a /24 sorts before a /16; two /24s sort by address.
        if (prefixLength > other.prefixLength) {
            return -1;
        }
        if (prefixLength < other.prefixLength) {
            return 1;
        }
        // Same prefix length
        if (address > other.address) {
            return 1;
        }
        if (address < other.address) {
            return -1;
        }
        // Same address
        return 0;
    }

    public final void computeRange() {
        // Clamp prefix length
        if (prefixLength < 0) {
            prefixLength = 0;
        } else if (prefixLength > 32) {
            prefixLength = 32;
        }
        address &= 0xffffffffL;
        // Netmask
        long shiftBits = 32 - (long)prefixLength;
        // Prefix 24 shifts by 8, giving 0xffffff00; prefix 32 shifts by 0, giving 0xffffffff;
        // prefix 0 shifts by 32, and after masking the result is 0.
        netmask = (0xffffffffL << (int)shiftBits) & 0xffffffffL;
        // Network
        network = (address & netmask) & 0xffffffffL;
        // Broadcast
        broadcast = (network | ~netmask) & 0xffffffffL;
    }

    public boolean contains(Subnet other) {
        if (other == null) {
            return false;
        }
        return ((prefixLength <= other.prefixLength) &&
                ((other.network & netmask) == network));
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "%s/%d", toInet4Address((int)address).getHostAddress(), prefixLength);
    }

}
