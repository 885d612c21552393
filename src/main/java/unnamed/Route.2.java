package unnamed;

import java.net.Inet6Address;
import java.net.UnknownHostException;

/**
 * Routes sort by destination first, then by metric with the lower metric first. Equal destination
 * and metric compare as 0. Comparing with a non-Route throws ClassCastException.
 */
public class Route implements Comparable {
    public Ipv6Network destination;
    public byte[] gateway;
    public int metric;

    @Override
    public int compareTo(Object obj) {
        Route route = (Route) obj;
        int compareTo = this.destination.compareTo(route.destination);
        if (compareTo == 0) {
            int metric = this.metric;
            int otherMetric = route.metric;
            if (metric > otherMetric) {
                return 1;
            }
            compareTo = metric < otherMetric ? -1 : 0;
        }
        return compareTo;
    }

    /**
     * A null destination becomes a default Ipv6Network. A negative metric is stored as 0.
     */
    public Route(Ipv6Network destination, String gateway, int metric) throws UnknownHostException {
        this.destination = destination != null ? destination : new Ipv6Network();
        this.gateway = null;
        if (!(gateway == null || gateway.isEmpty())) {
            // The text may be a host name, which is resolved by lookup. IPv4 text gives an
            // Inet4Address, and this cast then throws ClassCastException.
            Inet6Address byName = (Inet6Address) Inet6Address.getByName(gateway);
            if (!byName.isAnyLocalAddress()) {
                this.gateway = byName.getAddress();
            }
        }
        // A null or empty gateway, or the any-local address ::, leaves gateway null, so toString
        // leaves out " via ...".
        this.metric = metric < 0 ? 0 : metric;
    }

    public Route(Ipv6Network destination, byte[] gateway, int metric) {
        this.destination = destination != null ? destination : new Ipv6Network();
        this.gateway = null;
        if (gateway != null && !Ipv6Network.toInetAddress(gateway).isAnyLocalAddress()) {
            // The clone keeps later writes to the caller's array from changing this route.
            this.gateway = (byte[]) gateway.clone();
        }
        this.metric = metric < 0 ? 0 : metric;
    }

    @Override
    public String toString() {
        String text = this.destination.toString();
        if (this.gateway != null) {
            StringBuilder builder = StringConcat.builder(text, " via ");
            builder.append(Ipv6Network.toInetAddress(this.gateway).getHostAddress());
            text = builder.toString();
        }
        // Metric 0 is left out of the text. With gateway fe80::1 and metric 5, " via fe80::1
        // metric 5" follows the destination text.
        if (this.metric <= 0) {
            return text;
        }
        StringBuilder metricBuilder = StringConcat.builder(text, " metric ");
        metricBuilder.append(this.metric);
        return metricBuilder.toString();
    }
}
