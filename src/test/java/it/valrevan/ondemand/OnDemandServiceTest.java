/*
 * Saves on-demand profiles, starts OnDemandService through its Controller and lets it build its
 * tunnel through a shadowed VpnService.Builder. Tests check the routes it adds and that an IPv4
 * packet written into the tunnel starts the connect service for the matching profile. Static
 * fields carry the pipe file, its descriptor number and the route list from the shadows to the
 * test thread. setUp resets them, along with the Controller's stop flag, before each test. Other
 * tests stop the service from its notification action and then restart it through
 * OnDemandTileService.
 */
package it.valrevan.ondemand;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import it.valrevan.sstpvpnclient.OnDemandTileService;
import unnamed.ConfigStore;
import unnamed.OnDemandEntry;
import unnamed.SstpProfile;
import unnamed.VpnProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On-demand: the service's tunnel routes every on-demand route, and the first packet to one of them connects its
 * profile. The tunnel is a named pipe: establish() hands it out as the tun, the test writes an IPv4 packet into
 * it, and the certutils stand-in reads it as the tun device. (Robolectric has no VPN tun; the JVM's descriptor
 * number of the pipe is taken from /proc/self/fd.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OnDemandServiceTest.ShadowTunBuilder.class, OnDemandServiceTest.ShadowTun.class})
public class OnDemandServiceTest {

    static File tun;
    // Volatile because it is written in establish() while the test thread polls, as the waiting
    // loop in start() shows.
    static volatile int tunFd = -1;
    // Null until establish() runs, so start() polls it to know the tunnel is up.
    static volatile String routes;

    /** The builder as on a device, but its address checks need Android's InetAddress.parseNumericAddress. */
    @Implements(VpnService.Builder.class)
    public static class ShadowTunBuilder {
        @RealObject VpnService.Builder builder;
        /**
         * Each route is recorded as address/prefix in call order and joined by establish() into
         * the routes string.
         */
        final List<String> routed = new ArrayList<>();

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            // Accepts any address without checking it and returns the builder for chaining.
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            routed.add(address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            routes = routed.toString();
            // Opening the FIFO read-write keeps the open from waiting for a second party, since on
            // Linux an O_RDWR open of a FIFO returns at once.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
            // Scans /proc/self/fd for links to the pipe to get its JVM descriptor number; max()
            // picks one when several point at it, and getAsInt throws if none does.
            try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
                tunFd = fds.filter(p -> {
                    try {
                        return Files.readSymbolicLink(p).equals(tun.toPath());
                    } catch (IOException e) {
                        return false;
                    }
                }).mapToInt(p -> Integer.parseInt(p.getFileName().toString())).max().getAsInt();
            }
            return pfd;
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class ShadowTun extends ShadowParcelFileDescriptor {
        @Implementation
        @Override
        protected int getFd() {
            // Every ParcelFileDescriptor in this class reports the pipe's descriptor, so the code
            // that reads the tun gets the FIFO's real descriptor.
            return tunFd;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        tun = new File(app.getCacheDir(), "tun");
        // The external mkfifo command must exit with status 0.
        assertEquals(0, new ProcessBuilder("mkfifo", tun.getPath()).start().waitFor());
        // A null prepare result makes VpnService.prepare report the app as already allowed, so no
        // consent activity is needed.
        ShadowVpnService.setPrepareResult(null);
        // Static state of the app outlives a test in this class's JVM.
        OnDemandService.Controller.setStopRequested(false);
        routes = null;
    }

    private static SstpProfile onDemand(String name, String address, int prefix) {
        SstpProfile profile = new SstpProfile();
        profile.setProfileName(name);
        profile.setBoolOption90010(true);
        // Each profile gets exactly one route, with the address and prefix as given.
        profile.setOnDemandRoutes(Collections.singletonList(new OnDemandEntry(address, prefix)));
        ConfigStore.Companion.instance().save(profile);
        return profile;
    }

    private ServiceController<OnDemandService> start() throws InterruptedException {
        // startIfNeeded only records a start intent with action A01; the service is then built by
        // hand from that intent.
        OnDemandService.Controller.startIfNeeded(app);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("A01", intent.getAction());
        ServiceController<OnDemandService> service = Robolectric.buildService(OnDemandService.class, intent).create();
        service.startCommand(0, 1);
        // Polls up to 100 times at 20 ms, about two seconds, for establish() to set routes.
        for (int i = 0; i < 100 && routes == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(routes);
        return service;
    }

    @Test
    public void theFirstPacketToARouteConnectsItsProfile() throws Exception {
        onDemand("A", "10.1.0.0", 16);
        SstpProfile b = onDemand("B", "192.168.7.0", 24);
        start();
        // Both profiles' routes must end up in the one tunnel; the message shows the full list if
        // not.
        assertTrue(routes, routes.contains("10.1.0.0/16") && routes.contains("192.168.7.0/24"));

        byte[] packet = new byte[20];
        // 0x45 in the first byte means IPv4 with a 20-byte header, the minimum, which matches the
        // array size.
        packet[0] = 0x45;
        System.arraycopy(new byte[] {(byte) 192, (byte) 168, 7, 9}, 0, packet, 16, 4);
        // Opening the FIFO for writing returns at once because the service already holds it open
        // read-write.
        try (FileOutputStream out = new FileOutputStream(tun)) {
            out.write(packet);
        }
        Intent connect = null;
        // The connect intent is started from the thread that reads the tun, so it is polled for
        // with the same limits as routes.
        for (int i = 0; i < 100 && connect == null; i++) {
            Thread.sleep(20);
            connect = shadowOf(app).getNextStartedService();
        }
        assertEquals(VpnProfile.ACTION_CONNECT, connect.getAction());
        assertEquals(b.getUuid(), connect.getStringExtra("P01"));
    }

    @Test
    public void theNotificationButtonStopsIt() throws Exception {
        onDemand("A", "10.1.0.0", 16);
        ServiceController<OnDemandService> service = start();
        assertTrue(OnDemandService.Controller.isRunning());

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The first notification action's saved intent is delivered to the service as start id 2.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        assertFalse(OnDemandService.Controller.isRunning());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Stopped by the user: a later start request is refused until the network changes.
        OnDemandService.Controller.startIfNeeded(app);
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    /** After the notification's stop, the on-demand tile turned off and on starts it again. */
    @Test
    public void theTileStartsItAgainAfterTheNotificationStop() throws Exception {
        onDemand("A", "10.1.0.0", 16);
        ServiceController<OnDemandService> service = start();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        OnDemandTileService tile = Robolectric.buildService(OnDemandTileService.class).create().get();
        // The earlier notification stop must not block this start, unlike the plain startIfNeeded
        // call in the previous test.
        tile.onClick();
        tile.onClick();
        assertEquals("A01", shadowOf(app).getNextStartedService().getAction());
    }
}
