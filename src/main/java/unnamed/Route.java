package unnamed;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * A class representing a (destination,gateway,metric) triad
 */
public class Route implements Comparable {
    public Subnet destination;
    public int gateway;
    public int metric;

    /**
     * Constructs a Route
     *
     * @param destination the destination network
     * @param gateway     the gateway IP address as a 32 bit integer
     * @param metric      the metric
     */
    public Route(Subnet destination, int gateway, int metric) {
        // A null destination becomes an empty Subnet, so compareTo and toString never dereference
        // null.
        this.destination = (destination != null) ? destination : new Subnet();
        this.gateway = gateway;
        // Negative metrics are clamped to 0, which toString then omits.
        this.metric = (metric >= 0) ? metric : 0;
    }

    /**
     * Constructs a Route
     *
     * @param destination the destination network
     * @param gateway     the gateway IP address
     * @param metric      the metric
     */
    public Route(Subnet destination, String gateway, int metric) throws UnknownHostException {
        this.destination = (destination != null) ? destination : new Subnet();
        this.gateway = (gateway != null) ? ByteBuffer.wrap(Inet4Address.getByName(gateway).getAddress()).getInt() : 0;
        this.metric = (metric >= 0) ? metric : 0;
    }

    @Override
    public int compareTo(Object route) {
        Route r = (Route)route;
        // Orders by destination, then by ascending metric. Gateway is ignored, so routes that
        // differ only in gateway compare equal.
        int res = destination.compareTo(r.destination);
        if (res == 0) {
            if (metric > r.metric) {
                res = 1;
            } else {
                if (metric < r.metric) {
                    res = -1;
                } else {
                    res = 0;
                }
            }
        }
        return res;
    }

    @Override
    public String toString() {
        String text = destination.toString();
        if (gateway != 0) {
            text += " via " + Subnet.toInet4Address(gateway).getHostAddress();
        }
        if (metric > 0) {
            text += " metric " + metric;
        }
        return text;
    }
}
