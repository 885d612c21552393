/*
 * Gathers a session's settings through addAddress, addRoute, addDns and addSearchDomain; applyTo
 * then copies them into a VpnService.Builder. Addresses and routes are split by family by parsing
 * each string with InetAddress. IPv4 and IPv6 routes live in TreeSets, which getIpv4Routes and
 * getIpv6Routes snapshot into lists. Every failure inside applyTo goes to log, which forwards to
 * the optional logger.
 */
package unnamed;

import android.net.VpnService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The tunnel configuration of one session, collected from the engine (and from the TAP emulator)
 * before the tun interface is built: addresses, routes with their gateways, DNS servers, search
 * domains and the MTU. The route caches hold the routes as handed to VpnService.Builder; they are
 * dropped (set to null) whenever the routes change and rebuilt on the next use.
 */
public final class VpnBuilder {

    public interface Logger {
        void log(String message);
    }

    public final List<Subnet> ipv4Addresses = new ArrayList<>();
    public final TreeSet<Route> ipv4Routes = new TreeSet<>();
    public List<Route> ipv4RouteCache;
    public final List<Ipv6Prefix> ipv6Prefixes = new ArrayList<>();
    public final TreeSet<Route2> ipv6Routes = new TreeSet<>();
    public List<Route2> ipv6RouteCache;
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> searchDomains = new ArrayList<>();
    public int mtu;
    public Logger logger;

    public VpnBuilder(Logger logger) {
        this.logger = logger;
    }

    /** An IPv4 or IPv6 address of the tunnel interface. */
    public final void addAddress(String address, int prefixLength) throws Exception {
        // getByName parses a literal address without a lookup; a host name would be resolved, and
        // an unparsable one throws UnknownHostException to the caller.
        InetAddress inet = InetAddress.getByName(address);
        if (inet instanceof Inet4Address) {
            ipv4Addresses.add(new Subnet((Inet4Address) inet, prefixLength));
        } else {
            ipv6Prefixes.add(new Ipv6Prefix(inet.getAddress(), prefixLength));
        }
    }

    /** A route; gateway "" (or null) means on-link, the gateway is then filled in later. */
    public final void addRoute(String destination, int prefixLength, String gateway, int metric) throws Exception {
        // An empty gateway is stored as null, so "" and null mean the same.
        String gw = gateway == null || gateway.isEmpty() ? null : gateway;
        InetAddress inet = InetAddress.getByName(destination);
        if (inet instanceof Inet4Address) {
            // The TreeSet orders routes by Route's own comparison and drops a route that compares
            // equal to one it already holds.
            ipv4Routes.add(new Route(new Subnet((Inet4Address) inet, prefixLength), gw, metric));
            // Dropping the cache makes the next getIpv4Routes copy the set again; otherwise a list
            // without this route would still be handed out.
            ipv4RouteCache = null;
        } else {
            ipv6Routes.add(new Route2(new Ipv6Prefix(inet.getAddress(), prefixLength), gw, metric));
            ipv6RouteCache = null;
        }
    }

    public final void addDns(String address) {
        // A server added twice keeps a single entry, and first-added order is kept.
        if (!dnsServers.contains(address)) {
            dnsServers.add(address);
        }
    }

    public final void addSearchDomain(String domain) {
        if (!searchDomains.contains(domain)) {
            searchDomains.add(domain);
        }
    }

    /**
     * A route alone is enough: IPv6 is reported even with no IPv6 address when an IPv6 route
     * exists.
     */
    public final boolean hasIpv6() {
        return !ipv6Prefixes.isEmpty() || !ipv6Routes.isEmpty();
    }

    public final List<Route> getIpv4Routes() {
        // The list is built once per change and the same instance is returned after that, so all
        // callers share it.
        if (ipv4RouteCache == null) {
            ipv4RouteCache = new ArrayList<>(ipv4Routes);
        }
        return ipv4RouteCache;
    }

    public final List<Route2> getIpv6Routes() {
        if (ipv6RouteCache == null) {
            ipv6RouteCache = new ArrayList<>(ipv6Routes);
        }
        return ipv6RouteCache;
    }

    /**
     * Hands the configuration to the system builder. Without an IPv4 route all IPv4 traffic goes
     * into the tunnel. An entry the system refuses is logged and skipped.
     */
    public final void applyTo(VpnService.Builder builder) {
        for (Subnet subnet : ipv4Addresses) {
            try {
                builder.addAddress(Subnet.toInet4Address((int) subnet.address), subnet.prefixLength);
            } catch (Exception e) {
                log("Cannot add the address '" + subnet + "': " + e);
            }
        }
        for (Ipv6Prefix prefix : ipv6Prefixes) {
            try {
                builder.addAddress(Ipv6Prefix.toInet6Address(prefix.address), prefix.prefixLength);
            } catch (Exception e) {
                log("Cannot add the address '" + prefix + "': " + e);
            }
        }
        List<Route> routes = getIpv4Routes();
        // The default route is added only when the tunnel has an IPv4 address; with neither an
        // address nor a route, no IPv4 traffic is routed in.
        if (routes.isEmpty() && !ipv4Addresses.isEmpty()) {
            builder.addRoute("0.0.0.0", 0);
        }
        // Only the destination and prefix length reach the builder; gateway and metric stay in
        // this class.
        for (Route route : routes) {
            try {
                builder.addRoute(Subnet.toInet4Address((int) route.destination.network), route.destination.prefixLength);
            } catch (Exception e) {
                log("Cannot add the route '" + route + "': " + e);
            }
        }
        for (Route2 route : getIpv6Routes()) {
            try {
                builder.addRoute(Ipv6Prefix.toInet6Address(route.destination.network), route.destination.prefixLength);
            } catch (Exception e) {
                log("Cannot add the route '" + route + "': " + e);
            }
        }
        for (String dns : dnsServers) {
            try {
                builder.addDnsServer(dns);
            } catch (Exception e) {
                log("Cannot add the DNS server '" + dns + "': " + e);
            }
        }
        for (String domain : searchDomains) {
            try {
                builder.addSearchDomain(domain);
            } catch (Exception e) {
                log("Cannot add the search domain '" + domain + "': " + e);
            }
        }
        // An mtu of 0, the default, or below leaves the MTU to the system.
        if (mtu > 0) {
            builder.setMtu(mtu);
        }
    }

    /**
     * Messages are dropped when no logger was given.
     */
    public final void log(String message) {
        if (logger != null) {
            logger.log(message);
        }
    }
}
