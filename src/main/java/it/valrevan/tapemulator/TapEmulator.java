/*
 * Sets up and runs one VPN link around native methods from the tapemulator library, meant to run
 * on its own thread. The constructor obtains two descriptor pairs through b. run then calls a,
 * loops on e when the builder has no IPv4 address, and pushes IPv4 routes, addresses, DNS servers
 * and search domains to the owning service. It does the same for IPv6 after an optional f/g loop,
 * reports CONNECTED, and passes the descriptors, tunnel id and port to d. Each phase is gated on
 * the shared stopRequested flag, and every service access goes through serviceHost cast to
 * VpnClientService.TapEmulatorCallback and its outer instance.
 */
package it.valrevan.tapemulator;

import it.valrevan.vpnservice.VpnClientService;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kotlin.jvm.internal.Intrinsics;

import unnamed.Ipv6Prefix;
import unnamed.Route;
import unnamed.Route2;
import unnamed.Subnet;
import unnamed.VpnBuilder;
import unnamed.VpnConnection;
import unnamed.VpnProfile;

public final class TapEmulator implements Runnable {

    /**
     * Passed unchanged to d as its sixth argument; run only reads it, so its value must be set
     * before run reaches d.
     */
    public int mtuOffset;
    public final short vlanId;
    public final String deviceName;
    public final ServiceHost serviceHost;
    public final byte[] macAddress;

    /**
     * Checked between the phases of run; once true, the remaining configuration is skipped and run
     * calls c on the descriptors and returns. Within run it is set only when getTunnelId returns
     * -1.
     */
    public boolean stopRequested;
    /**
     * True only from just before the CONNECTED state change until d returns or the -1 tunnel id
     * branch finishes.
     */
    public boolean running;

    /**
     * Each descriptor defaults to -1 and keeps that value when the matching b call returns false.
     */
    public int tunFd;
    public int tunAuxFd;
    public int arpFd;
    public int arpAuxFd;

    /**
     * When zero at the start of the IPv4 phase it is loaded from connection.protocol; its value
     * then becomes the gateway of every builder route that has none.
     */
    public int retryCount;
    /**
     * Passed to d as its seventh argument.
     */
    public int flags;
    /**
     * run only reads these lists, so whatever fills them must do so before the phase of run that
     * uses them.
     */
    public final List<Subnet> ipv4Addresses;
    public final Set<Route> ipv4Routes;
    public final List<Inet4Address> ipv4DnsServers;
    public final List<String> ipv4SearchDomains;
    /**
     * Loaded from connection.tunnelCookie in the IPv6 phase and used as the gateway for builder
     * IPv6 routes that lack one.
     */
    public byte[] gatewayAddress;
    public final List<Ipv6Prefix> ipv6Addresses;
    public final Set<Route2> ipv6Routes;
    public final List<Inet6Address> ipv6DnsServers;
    public final List<String> ipv6SearchDomains;

    public final native void a();
    public final native boolean b(int runFlags, int[] outFds);
    public final native void c(int fd);
    public final native void d(int arpFd, int tunFd, int cookie, int port, byte[] mac, int runFlags1, int runFlags2, String deviceName, short vlanId);
    public final native boolean e(int arpFd, int tunFd, byte[] mac, String deviceName, int timeout, short vlanId, short dhcpFlags);
    public final native int g(int arpFd, int tunFd, byte[] mac, byte[] addr, int runFlags, short vlanId);
    public final native void h(int fd);
    public final native boolean f(int tunFd, byte[] mac, byte[] tunnelCookie, short vlanId);

    /**
     * run casts this to VpnClientService.TapEmulatorCallback at every use, so any other
     * implementation fails there with ClassCastException.
     */
    public interface ServiceHost {}

    static {
        // Runs at class initialization, before any native method can be called; a missing library
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("tapemulator");
    }

    public TapEmulator(short vlanId, byte[] macAddress, String deviceName, ServiceHost serviceHost) {
        this.vlanId = vlanId;
        this.deviceName = deviceName;
        this.serviceHost = serviceHost;
        this.stopRequested = false;
        this.running = false;
        this.tunFd = -1;
        this.tunAuxFd = -1;

        // The same two-slot array receives both b results, so each pair is copied out before the
        // next call can overwrite it.
        int[] fdPair = new int[2];
        if (b(5, fdPair)) {
            this.tunFd = fdPair[0];
            this.tunAuxFd = fdPair[1];
        }
        this.arpFd = -1;
        this.arpAuxFd = -1;
        if (b(2, fdPair)) {
            this.arpFd = fdPair[0];
            this.arpAuxFd = fdPair[1];
        }
        // Cloned so later writes to the caller's array do not change the address handed to the
        // native calls.
        this.macAddress = macAddress.clone();
        this.retryCount = 0;
        this.flags = 0;
        this.ipv4Addresses = new ArrayList<>();
        // TreeSet keeps routes ordered and free of duplicates by their natural ordering, so Route
        // and Route2 must be Comparable.
        this.ipv4Routes = new TreeSet<>();
        this.ipv4DnsServers = new ArrayList<>();
        this.ipv4SearchDomains = new ArrayList<>();
        this.gatewayAddress = null;
        this.ipv6Addresses = new ArrayList<>();
        this.ipv6Routes = new TreeSet<>();
        this.ipv6DnsServers = new ArrayList<>();
        this.ipv6SearchDomains = new ArrayList<>();
    }

    @Override
    public void run() {
        String logMsg;
        a();
        // The acquisition loop runs only when the builder has no preset IPv4 address.
        if (((VpnClientService.TapEmulatorCallback) serviceHost).outer.builder.ipv4Addresses.isEmpty()) {
            // Only the first attempt uses 1400; after any timeout dhcpFlags is 0 for all later
            // attempts.
            short dhcpFlags = 1400;
            int timeout = 2;
            // There is no attempt limit: the loop ends only when e succeeds or stopRequested is
            // set.
            while (true) {
                if (vlanId > 0) {
                    logMsg = new StringBuilder("DHCP client started on VLAN ")
                            .append(vlanId).toString();
                    ((VpnClientService.TapEmulatorCallback) serviceHost).outer.log(logMsg);
                } else {
                    ((VpnClientService.TapEmulatorCallback) serviceHost).outer.log("DHCP client started");
                }
                if (e(arpFd, tunFd, macAddress, deviceName, timeout, vlanId, dhcpFlags)) {
                    ((VpnClientService.TapEmulatorCallback) serviceHost).outer.log("DHCP client completed");
                    break;
                } else if (!stopRequested) {
                    ((VpnClientService.TapEmulatorCallback) serviceHost).outer.log("DHCP client timeout");
                    // Successive timeouts give 2, 5, 7, 15, 32; 32 has no case, so it stays 32 for
                    // every later attempt.
                    switch (timeout) {
                        case 2:
                            timeout = 5;
                            break;
                        case 5:
                            timeout = 7;
                            break;
                        case 7:
                            timeout = 15;
                            break;
                        case 15:
                            timeout = 32;
                            break;
                    }
                    dhcpFlags = 0;
                } else {
                    break;
                }
            }
            // Tests this object's own ipv4Addresses; when it is empty the service is told to
            // disconnect, c is called on all four descriptors, and run returns.
            if (!stopRequested && ipv4Addresses.isEmpty()) {
                ((VpnClientService.TapEmulatorCallback) serviceHost).outer.log(
                        "Please assign at least one IPv4 address. Disconnect");
                ((VpnClientService.TapEmulatorCallback) serviceHost).outer.disconnect();

                c(tunFd);
                c(tunAuxFd);
                c(arpFd);
                c(arpAuxFd);
                return;
            }
        }
        if (!stopRequested) {
            // Each service call is wrapped on its own, so one failing route, address or server
            // does not stop the rest; the same pattern repeats below.
            for (Route route : ipv4Routes) {
                try {
                    ((VpnClientService.TapEmulatorCallback) serviceHost).outer.addRoute(
                            Subnet.toInet4Address((int) route.destination.address).getHostAddress(),
                            route.destination.prefixLength,
                            Subnet.toInet4Address(route.gateway).getHostAddress(),
                            route.metric);
                } catch (Exception ignored) {}
            }

            // Loaded only once, so a nonzero value set earlier is kept; if connection is null the
            // thrown exception is swallowed and retryCount stays 0.
            if (retryCount == 0) {
                try {
                    final VpnConnection connection =
                            ((VpnClientService.TapEmulatorCallback) serviceHost).outer.connection;
                    if (connection == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    retryCount = connection.protocol;
                } catch (Exception ignored) {}
            }
            // Captured once, so every gateway-less route below gets the same value.
            int gateway = retryCount;
            VpnBuilder builder = ((VpnClientService.TapEmulatorCallback) serviceHost).outer.builder;
            Iterator<Route> iterator = builder.ipv4Routes.iterator();
            while (iterator.hasNext()) {
                Route route = iterator.next();
                // Multicast destinations (224.0.0.0/4) are routed without a gateway
                if ((0xF0000000 & (int) route.destination.address) == 0xE0000000) {
                    route.gateway = 0;
                    continue;
                }
                // The builder's route cache is cleared whenever a gateway-less route is either
                // filled in or removed.
                if (route.gateway == 0) {
                    builder.ipv4RouteCache = null;
                    if (gateway == 0) {
                        VpnBuilder.Logger logger = builder.logger;
                        if (logger == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }
                        logger.log(new StringBuilder("Cannot add the route '").append(route.toString())
                                .append("' because the gateway is needed but is not set").toString());
                        // Removing through the iterator avoids ConcurrentModificationException
                        // while walking builder.ipv4Routes.
                        iterator.remove();
                        continue;
                    }
                    route.gateway = gateway;
                }
            }
            for (Subnet subnet : ipv4Addresses) {
                try {
                    ((VpnClientService.TapEmulatorCallback) serviceHost).outer.addAddress(
                            Subnet.toInet4Address((int) subnet.address).getHostAddress(),
                            subnet.prefixLength);
                } catch (Exception ignored) {}
            }
            // Each builder address gets a route for its network with an empty gateway string and
            // metric 0.
            for (Subnet subnet : ((VpnClientService.TapEmulatorCallback) serviceHost).outer.builder.ipv4Addresses) {
                try {
                    ((VpnClientService.TapEmulatorCallback) serviceHost).outer.addRoute(
                            Subnet.toInet4Address((int) subnet.network).getHostAddress(),
                            subnet.prefixLength,
                            "", 0);
                } catch (Exception ignored) {}
            }
            for (Inet4Address address : ipv4DnsServers) {
                try {
                    ((VpnClientService.TapEmulatorCallback) serviceHost).outer.addDns(address.getHostAddress());
                } catch (Exception ignored) {}
            }
            for (String dnsSuffix : ipv4SearchDomains) {
                try {
                    ((VpnClientService.TapEmulatorCallback) serviceHost).outer.addSearchDomain(dnsSuffix);
                } catch (Exception ignored) {}
            }
        }
        // Runs only when the service reports IPv6 and no stop was requested, whether or not the
        // IPv4 phase ran.
        if (!stopRequested && ((VpnClientService.TapEmulatorCallback) serviceHost).outer.hasIpv6()) {
            byte[] linkLocal = null;

            // First configured fe80::/10 address
            for (final Ipv6Prefix prefix :
                    ((VpnClientService.TapEmulatorCallback) serviceHost).outer.builder.ipv6Prefixes) {
                // Only the first two bytes are tested, so linkLocal is the first prefix address
                // starting FE 80, or null when none does.
                if ((prefix.address[0] & 0xFF) == 0xFE &&
                        (prefix.address[1] & 0xFF) == 0x80) {
                    linkLocal = prefix.address;
                    break;
                }
            }
            try {
                final VpnConnection connection =
                        ((VpnClientService.TapEmulatorCallback) serviceHost).outer.connection;
                if (connection == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                // On a null connection the exception is swallowed and gatewayAddress keeps its
                // previous value.
                gatewayAddress = connection.tunnelCookie;
            } catch (Exception ignored) {}

            final VpnProfile profile = ((VpnClientService.TapEmulatorCallback) serviceHost).outer.profile;
            if (profile == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            // The f/g exchange is skipped only when option 50110 is true; null or false runs it.
            if (!Intrinsics.areEqual(profile.getBoolOption50110(), true)) {
                final VpnProfile profile1 = ((VpnClientService.TapEmulatorCallback) serviceHost).outer.profile;
                if (profile1 == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                // Unset options default to 5 attempts and to 1 for the value passed to g as its
                // fifth argument.
                Integer raRetries = profile1.getIntOption50120();
                if (raRetries == null) {
                    raRetries = 5;
                }
                final VpnProfile profile2 = ((VpnClientService.TapEmulatorCallback) serviceHost).outer.profile;
                if (profile2 == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                Integer raTimeout = profile2.getIntOption50130();
                if (raTimeout == null) {
                    raTimeout = 1;
                }
                int attempt = 0;
                // Each round calls f, then g. The loop stops early when g returns nonzero or a
                // stop is requested, so at most raRetries rounds run, and none when raRetries is 0
                // or less.
                while (attempt < raRetries) {
                    f(tunFd, macAddress, linkLocal, vlanId);
                    if (g(arpFd, tunFd, macAddress, linkLocal, raTimeout, vlanId) != 0 ||
                            stopRequested) {
                        break;
                    }
                    attempt++;
                }
            }
            if (!stopRequested) {
                for (Route2 route : ipv6Routes) {
                    try {
                        ((VpnClientService.TapEmulatorCallback) serviceHost).outer.addRoute(
                                Ipv6Prefix.toInet6Address(route.destination.address).getHostAddress(),
                                route.destination.prefixLength,
                                Ipv6Prefix.toInet6Address(route.gateway).getHostAddress(),
                                route.metric);
                    } catch (Exception ignored) {}
                }
                // As with IPv4, one gateway value is shared by all builder IPv6 routes that lack
                // one.
                byte[] gateway = gatewayAddress;
                VpnBuilder builder = ((VpnClientService.TapEmulatorCallback) serviceHost).outer.builder;
                Iterator<Route2> iterator = builder.ipv6Routes.iterator();
                while (iterator.hasNext()) {
                    Route2 route = iterator.next();
                    if (route.gateway == null) {
                        builder.ipv6RouteCache = null;
                        if (gateway == null) {
                            VpnBuilder.Logger logger = builder.logger;
                            if (logger == null) {
                                Intrinsics.throwNpe();
                                throw null;
                            }
                            logger.log(new StringBuilder("Cannot add the route '").append(route.toString())
                                    .append("' because the gateway is needed but is not set").toString());
                            iterator.remove();
                            continue;
                        }
                        route.gateway = null;
                        // An unspecified (::) gateway leaves the route without one
                        if (!Ipv6Prefix.toInet6Address(gateway).isAnyLocalAddress()) {
                            // Cloned so each route owns its array and later changes to
                            // gatewayAddress do not alter it.
                            route.gateway = gateway.clone();
                        }
                    }
                }
                for (Ipv6Prefix addr : ipv6Addresses) {
                    try {
                        // Network bits from the prefix, host bits from the link-local address
                        final byte[] maskedIp = Ipv6Prefix.applyMask(addr.network, addr.prefixLength);
                        // maskIdx starts at the first byte holding host bits, and i is 8 minus the
                        // prefix bits inside it. For /64, maskIdx is 8 and i is 8, so bytes 8 to
                        // 15 are copied whole. For /60, maskIdx is 7 and i is 4: the byte mask
                        // 0xF0 keeps the prefix's high nibble of byte 7 and takes the low nibble
                        // from linkLocal, then bytes 8 to 15 are copied. For /128 the loop never
                        // runs.
                        for (int maskIdx = addr.prefixLength / 8, i = 8 - addr.prefixLength % 8;
                             maskIdx < maskedIp.length; ++maskIdx) {
                            if (i < 8) {
                                int mask = 0xFF << i;
                                maskedIp[maskIdx] = (byte) (
                                        maskedIp[maskIdx] & mask |
                                                linkLocal[maskIdx] & ~mask & 0xFF
                                );
                                i = 8;
                            } else {
                                maskedIp[maskIdx] = linkLocal[maskIdx];
                            }
                        }
                        ((VpnClientService.TapEmulatorCallback) serviceHost).outer.addAddress(
                                Ipv6Prefix.toInet6Address(maskedIp).getHostAddress(),
                                addr.prefixLength);
                    } catch (Exception ignored) {}
                }
                // Each builder IPv6 prefix gets a route for its network with an empty gateway
                // string and metric 0.
                for (Ipv6Prefix addr : ((VpnClientService.TapEmulatorCallback) serviceHost).outer.builder.ipv6Prefixes) {
                    try {
                        ((VpnClientService.TapEmulatorCallback) serviceHost).outer.addRoute(
                                Ipv6Prefix.toInet6Address(addr.network).getHostAddress(),
                                addr.prefixLength,
                                "", 0);
                    } catch (Exception ignored) {}
                }
                for (Inet6Address address : ipv6DnsServers) {
                    try {
                        ((VpnClientService.TapEmulatorCallback) serviceHost).outer.addDns(address.getHostAddress());
                    } catch (Exception ignored) {}
                }
                for (String dnsSuffix : ipv6SearchDomains) {
                    try {
                        ((VpnClientService.TapEmulatorCallback) serviceHost).outer.addSearchDomain(dnsSuffix);
                    } catch (Exception ignored) {}
                }
            }
        }
        // A stop requested during setup ends here: c is called on all four descriptors and the
        // service is cleaned up before CONNECTED is ever reported.
        if (stopRequested) {
            c(tunFd);
            c(tunAuxFd);
            c(arpFd);
            c(arpAuxFd);
            VpnClientService.cleanup(((VpnClientService.TapEmulatorCallback) serviceHost).outer);
            return;
        }
        running = true;
        if (vlanId > 0) {
            logMsg = new StringBuilder("TapEmulator started on VLAN ")
                    .append(vlanId).toString();
            ((VpnClientService.TapEmulatorCallback) serviceHost).outer.log(logMsg);
        } else {
            ((VpnClientService.TapEmulatorCallback) serviceHost).outer.log("TapEmulator started");
        }
        ((VpnClientService.TapEmulatorCallback) serviceHost).outer.applyState(VpnConnection.State.CONNECTED);
        int cookie = ((VpnClientService.TapEmulatorCallback) serviceHost).outer.getTunnelId();
        final VpnConnection connection =
                ((VpnClientService.TapEmulatorCallback) serviceHost).outer.connection;
        if (connection == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        int port = connection.port;
        // A tunnel id of -1 means d is never called: c is called on tunFd, stopRequested is set
        // and the service disconnects. Otherwise d gets the descriptors, tunnel id, port, MAC,
        // both flag fields, device name and VLAN.
        if (cookie == -1) {
            c(tunFd);
            stopRequested = true;
            ((VpnClientService.TapEmulatorCallback) serviceHost).outer.disconnect();
        } else {
            d(arpFd, tunFd, cookie, port, macAddress, mtuOffset, flags, deviceName, vlanId);
        }
        // Reached on both paths, so running is cleared and the service cleaned up whether d
        // returned or the -1 branch ran.
        running = false;
        VpnClientService.cleanup(((VpnClientService.TapEmulatorCallback) serviceHost).outer);
        ((VpnClientService.TapEmulatorCallback) serviceHost).outer.log("TapEmulator stopped");
        // Command 7 goes over the control channel only when the end was not caused by a stop
        // request, so the -1 branch, which sets stopRequested, never sends it.
        if (!stopRequested) {
            final VpnConnection connection1 =
                    ((VpnClientService.TapEmulatorCallback) serviceHost).outer.connection;
            if (connection1 == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            connection1.controlChannel.sendCommand(7);
        }
        c(tunAuxFd);
        c(arpFd);
        c(arpAuxFd);
    }
}
