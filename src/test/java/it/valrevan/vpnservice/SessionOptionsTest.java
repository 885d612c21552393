/*
 * Checks how a profile's stored options and the global options reach a running VpnClientService.
 * Each test sets options, saves the profile and starts a RunningSession. It then reads one of
 * these: the engine argument list, the app lists captured by the Builder shadow, started
 * activities, notifications, vibration or the profile's log file. Timed behaviour is driven by
 * idling the main looper for set spans, and the log is searched for the request lines the service
 * writes. The EncryptedPreferences cache is reset before each test so global options are read
 * fresh, and the session is ended after each test.
 */
package it.valrevan.vpnservice;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import it.valrevan.certutils.CertUtils;
import it.valrevan.main.GlobalOptionsActivity;
import unnamed.AppFilterFragment;
import unnamed.BaseConnection;
import unnamed.ConfigStore;
import unnamed.EncryptedPreferences;
import unnamed.HostOptionsFragment;
import unnamed.IPv6RoutesFragment;
import unnamed.NameValuePair;
import unnamed.Route3;
import unnamed.SstpProfile;
import unnamed.VpnConnection;
import unnamed.VpnConnection.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a profile's pages and the global options set, as a session started from the profile's connect intent
 * puts it to work: the engine's arguments, the tun's app filter, the launch app, the alerts, keep-alive and the
 * screen-off usage check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RunningSession.ShadowWaitingServerSocket.class, SessionOptionsTest.ShadowVpnBuilder.class})
public class SessionOptionsTest {

    /** The system side of VpnService.Builder: the app filter it was given; no tun is made. */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        /**
         * Static, so the test can read what the service added without a handle on the shadow
         * instance.
         */
        static final List<String> allowed = new ArrayList<>();
        static final List<String> disallowed = new ArrayList<>();
        /**
         * The real Builder, returned so chained calls keep going.
         */
        @RealObject
        VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAllowedApplication(String packageName) {
            allowed.add(packageName);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            disallowed.add(packageName);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() {
            // No tun is made; the service gets null from establish.
            return null;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private RunningSession session;

    @Before
    public void freshStores() throws Exception {
        // The static cache is cleared by reflection; otherwise an instance cached by an earlier
        // test would keep its values.
        java.lang.reflect.Field cache = EncryptedPreferences.class.getDeclaredField("instances");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    @After
    public void end() {
        // Null when a test failed before connecting.
        if (session != null) {
            session.end();
        }
    }

    // Each host becomes one server entry in the given order, which is also the order of the
    // server= arguments.
    private static SstpProfile profile(String... hosts) {
        SstpProfile profile = new SstpProfile();
        profile.setProfileName("Office");
        List<BaseConnection> servers = new ArrayList<>();
        for (String host : hosts) {
            BaseConnection server = new BaseConnection();
            server.setHost(host);
            servers.add(server);
        }
        profile.setConnections(servers);
        return profile;
    }

    private RunningSession connect(SstpProfile profile) {
        ConfigStore.Companion.instance().save(profile);
        session = new RunningSession(profile);
        return session;
    }

    private static Route3 route(String address, int prefix) {
        Route3 route = new Route3();
        route.setAddress(address);
        route.setPrefixLength(prefix);
        return route;
    }

    // Empty when nothing has been logged yet, so contains checks fail and the count is zero.
    private String log(SstpProfile profile) throws Exception {
        File file = profile.getLogFile(app);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * The Settings page (global options for what it leaves unset), the IPv6 routes (global ones first), the
     * certificates and each server entry's own options reach the engine's arguments.
     */
    @Test
    public void theEngineGetsWhatThePagesSet() {
        // Global options are saved before the session starts, since the service reads them when it
        // connects.
        EncryptedPreferences global = GlobalOptionsActivity.Companion.getPreferences(app);
        HostOptionsFragment.SETTINGS.setRandomMac(global, true);
        HostOptionsFragment.SETTINGS.setIpv4Address(global, "10.0.0.53");
        IPv6RoutesFragment.Companion.saveRoutes(global, Collections.singletonList(route("2001:db8::", 32)));
        global.save();
        SstpProfile profile = profile("a.example", "b.example");
        profile.setBoolOption50100(true);
        profile.setIntOption50340(3);
        profile.setIpv6Routes(Collections.singletonList(route("2001:db9:1::", 48)));
        profile.setCaCertificate(new CertUtils.CertificateData("CA", "ca-data"));
        profile.setPkcs12Certificate(new CertUtils.CertificateData("me", "p12-data"));
        profile.setPkcs12Password("p12-secret");
        BaseConnection first = profile.getConnections().get(0);
        first.setMtu(1400);
        first.setPrimaryHost("proxy.example");
        first.setPrimaryPort(3128);
        first.setPrimaryEnabled(true);
        first.setHttpHeaders(Collections.singletonList(new NameValuePair("X-Office", "1")));
        profile.getConnections().get(1).setTimeout(20);

        // The expected order is global routes, then profile routes, then profile options, then
        // certificates, then each server followed by its own options. A host given without a port
        // gets 443, and the proxy appears because it is enabled.
        assertEquals(Arrays.asList("route=2001:db8::/32", "route=2001:db9:1::/48", "default-profile=true",
                "password-persist=true", "password=10.0.0.53", "override-int=3", "ca=ca-data", "pkcs12=p12-data",
                "pkcs12-password=p12-secret", "server=a.example:443", "mtu=1400", "http-proxy=proxy.example:3128",
                "header=X-Office: 1", "server=b.example:443", "timeout=20"),
                Arrays.asList(connect(profile).service.connection.options));
    }

    /** The tun gets the profile's app filter, or the global one when the profile sets no mode. */
    @Test
    public void theTunGetsTheAppFilter() {
        EncryptedPreferences global = GlobalOptionsActivity.Companion.getPreferences(app);
        // The profile sets no mode, so global mode 2 applies and its list comes out as disallowed
        // apps.
        AppFilterFragment.prefsHelper.setMode(global, 2);
        AppFilterFragment.prefsHelper.setPackageList(global, Collections.singletonList("com.example.mail"));
        global.save();
        SstpProfile profile = profile("a.example");
        VpnClientService service = connect(profile).service;
        // -1 because the shadow's establish returned null.
        assertEquals(-1, service.getFileDescriptor());
        assertEquals(Collections.singletonList("com.example.mail"), ShadowVpnBuilder.disallowed);

        // Mode 1 on the profile takes over from the global one and gives allowed apps;
        // getFileDescriptor is called again so the tun is built with it.
        profile.setIntOption110010(1);
        profile.setAppFilters(Collections.singletonList("com.example.chat"));
        service.getFileDescriptor();
        assertEquals(Collections.singletonList("com.example.chat"), ShadowVpnBuilder.allowed);
    }

    /** The "Launch app" page's intent starts when the session connects, once. */
    @Test
    public void theLaunchAppStartsOnceConnected() {
        SstpProfile profile = profile("a.example");
        profile.setStringOption100010("com.example.chat");
        profile.setStringOption100020(Intent.ACTION_MAIN);
        profile.setStringOption100030(Intent.CATEGORY_LAUNCHER);
        RunningSession running = connect(profile);
        // Nothing is launched while the session is only connecting.
        assertNull(shadowOf(app).getNextStartedActivity());
        running.report(State.CONNECTED);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.chat", launched.getPackage());
        assertEquals(Intent.ACTION_MAIN, launched.getAction());
        assertTrue(launched.hasCategory(Intent.CATEGORY_LAUNCHER));
        // A pause followed by a reconnect does not launch the app again.
        running.report(State.PAUSED);
        running.report(State.CONNECTED);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The alert boxes: connecting also shows a notification (global option) and vibrates (the profile's). */
    @Test
    public void alertsNotifyAndVibrate() {
        EncryptedPreferences global = GlobalOptionsActivity.Companion.getPreferences(app);
        HostOptionsFragment.SETTINGS.setEnabled(global, true);
        global.save();
        SstpProfile profile = profile("a.example");
        profile.setBoolOption50440(true);
        connect(profile).report(State.CONNECTED);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up under NOTIFICATION_ID + 2; its text is the state text for CONNECTED.
        Notification alert = shadowOf(nm).getNotification(VpnClientService.NOTIFICATION_ID + 2);
        assertNotNull(alert);
        assertEquals(VpnConnection.STATE_TEXT.getText(app, State.CONNECTED), shadowOf(alert).getContentText());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    /** Keep-alive: a lost connection is resumed after a minute, until its time (1 h) has passed. */
    @Test
    public void keepAliveResumesALostConnectionForItsTime() throws Exception {
        SstpProfile profile = profile("a.example");
        profile.setBoolOption50360(true);
        profile.setIntOption50370(1);
        RunningSession running = connect(profile);
        running.report(State.CONNECTED);
        running.report(State.PAUSED);
        // One minute of looper time runs the delayed resume.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(log(profile).contains("Resuming request (keep alive)"));

        running.report(State.CONNECTING);
        // Two hours pass, beyond the 1 h set, so the next loss is not resumed.
        ShadowLooper.idleMainLooper(2, TimeUnit.HOURS);
        running.report(State.PAUSED);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // split with limit -1 keeps trailing empty parts, so parts minus one counts occurrences: a
        // single keep-alive line gives two parts, hence 1.
        assertEquals(1, log(profile).split("keep alive", -1).length - 1);
    }

    /**
     * Dial on demand: with the screen off, a session under its count (KB a minute) is paused; it resumes when
     * the screen comes on.
     */
    @Test
    public void screenOffPausesAnIdleSessionAndScreenOnResumesIt() throws Exception {
        SstpProfile profile = profile("a.example");
        profile.setBoolOption50390(true);
        // The session reports no traffic, so after a minute with the screen off it is under the
        // count of 100.
        profile.setIntOption50420(100);
        RunningSession running = connect(profile);
        running.report(State.CONNECTED);
        // Sent to the app, it reaches the screen receiver the running service registered.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(running.service.pausedOnScreenOff);
        assertTrue(log(profile).contains("Pausing request (screen off)"));
        running.report(State.PAUSING);
        running.report(State.PAUSED);
        // A pause the service asked for itself does not block a later resume.
        assertFalse(profile.getStateTracker().resumeBlocked);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertTrue(log(profile).contains("Resuming request (screen on)"));
        // The flag is cleared once the screen-on resume has been requested.
        assertFalse(running.service.pausedOnScreenOff);
    }
}
