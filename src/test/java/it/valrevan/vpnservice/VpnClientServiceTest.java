/*
 * Drives a whole VPN session end to end under Robolectric: a profile's connect intent reaches
 * VpnClientService, which binds a real SstpSandBoxService, and the engine there runs against
 * sockets on 127.0.0.1. The helpers set up the test's side of this. deliverServiceIntents plays
 * Android's part for started services. connect wires the two SessionClients together through carry
 * and deliver. await idles the main looper so broadcasts and handler work run. A receiver
 * registered in setUp records every state broadcast with the warning subtitle current at that
 * moment. The tests then check the recorded sequences, the log file, the notification and the
 * usage database.
 */
package it.valrevan.vpnservice;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalSocket;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVpnService;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import it.valrevan.certutils.CertUtils;
import it.valrevan.sstpvpn.SstpClient;
import it.valrevan.sstpvpn.SstpSandBoxService;
import unnamed.BaseConnection;
import unnamed.ConfigStore;
import unnamed.R;
import unnamed.SessionClient;
import unnamed.SstpApp;
import unnamed.SstpProfile;
import unnamed.UsageRecord;
import unnamed.VpnConnection;
import unnamed.VpnCredentialsDialog;
import unnamed.VpnConnection.State;
import unnamed.VpnProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Connect and disconnect from the start of the app: VpnProfile's intents reach VpnClientService, which binds
 * the sandbox service; the sandbox runs the engine (SstpClient and the libsstpclient stand-in) against a
 * ServerSocket on 127.0.0.1, and the states, texts and prompts come back to the service and the screens.
 *
 * Robolectric has no AF_UNIX sockets (LocalServerSocket/LocalSocket fail with "socket not created") and the
 * JVM's FileDescriptor has no getInt$/setInt$. So the waiting LocalServerSocket of the main side is a shadow
 * that waits as on a device (RunningSession's), and {@link #carry} takes the socket's place between the two SessionClients,
 * frame by frame; the engine gets vpnId -1 (no descriptor number to hand it) and no descriptors travel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningSession.ShadowWaitingServerSocket.class)
public class VpnClientServiceTest {

    private Application app;
    private ServiceController<VpnClientService> controller;
    private int startId;
    /**
     * Filled from the main looper in the receiver and read by tests while reader threads are
     * running, hence the copy-on-write lists.
     */
    private final List<State> states = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<CharSequence> warnings = new CopyOnWriteArrayList<>();
    /** The commands (ops) the sandbox received from the main side. */
    private final List<Integer> toSandbox = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Fixes the pid that android.os.Process.myPid() returns, so the hello frame and the
        // ShadowProcess.wasKilled check in the refused-server test use the same number.
        ShadowProcess.setPid(4242);
        // The VPN consent was given (Robolectric's default asks for it).
        ShadowVpnService.setPrepareResult(null);
        // One receiver covers the state, stopped and profile broadcasts, so events keeps their
        // relative order, which aRefusedServerEndsTheSessionWithItsMessage relies on when it
        // expects the profile broadcast first.
        IntentFilter filter = new IntentFilter(VpnClientService.BROADCAST_STATE);
        filter.addAction(VpnClientService.BROADCAST_STOPPED);
        filter.addAction(VpnClientService.BROADCAST_PROFILE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction());
                if (VpnClientService.BROADCAST_STATE.equals(intent.getAction())) {
                    // Maps the state ordinal in extra P01 back to the enum; a broadcast without
                    // that extra would give -1 and throw here.
                    states.add(State.values()[intent.getIntExtra("P01", -1)]);
                    // Sampled at the moment of each state broadcast, so warnings stays
                    // index-aligned with states.
                    warnings.add(VpnClientService.getWarningSubtitle());
                }
            }
        }, filter);
    }

    private SstpProfile saveProfile(int port, String username, String password) {
        return saveProfile(port, username, password, null);
    }

    private SstpProfile saveProfile(int port, String username, String password, String knocks) {
        SstpProfile profile = new SstpProfile();
        profile.setProfileName("Office");
        BaseConnection server = new BaseConnection();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setPortKnocking(knocks);
        profile.setConnections(Collections.singletonList(server));
        profile.setUsername(username);
        profile.setPassword(password);
        ConfigStore.Companion.instance().save(profile);
        return profile;
    }

    /** Hands the intents the app started for VpnClientService to it, as Android does. */
    private void deliverServiceIntents() {
        Intent intent;
        // getNextStartedService drains the queue of recorded starts and gives null once it is
        // empty, which ends the loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!VpnClientService.class.getName().equals(intent.getComponent().getClassName())) {
                continue; // the bind of the sandbox service
            }
            // The service is created only on the first intent and later intents reuse it, as a
            // running service gets repeated onStartCommand calls rather than a new instance.
            if (controller == null) {
                controller = Robolectric.buildService(VpnClientService.class, intent).create();
            }
            // Each start gets a fresh, increasing startId, as Android gives it, so the service's
            // stopSelf(startId) bookkeeping behaves as on a device.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, so about 5 s, idling the main looper each round so
     * posted work and local broadcasts run. It idles once more before the final assert so that
     * work queued by the last change is also done.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Carries the frames written on from to the reader of to, in order, on a thread of its own as the
     * socket's reader thread would; when to has been told the peer closed (op 2), to's listener gets onClose
     * as readLoop gives it.
     */
    private static void carry(SessionClient from, SessionClient to, List<Integer> ops) {
        // Unbounded and blocking: the writer never waits, and the reader thread blocks in take
        // until a frame comes.
        LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        // A non-null socket is set so that from treats itself as connected, while all writes go to
        // the overriding output below.
        from.socket = new LocalSocket();
        from.output = new OutputStream() {
            @Override
            public void write(int b) {
                // Only whole-frame array writes are carried; a single-byte write fails loudly
                // instead of splitting a frame.
                throw new UnsupportedOperationException();
            }

            @Override
            public void write(byte[] b, int off, int len) {
                // The slice is copied because the writer may reuse its buffer after write returns.
                frames.add(Arrays.copyOfRange(b, off, off + len));
            }
        };
        deliver(frames::take, to, ops);
    }

    /** Hands the frames next gives, in order, to the reader of to, as carry does. */
    private static void deliver(Callable<byte[]> next, SessionClient to, List<Integer> ops) {
        Thread reader = new Thread(() -> {
            try {
                // The loop stops once dispatchMessages has marked to as closed, so the peer-closed
                // frame is the last one handed over before onClose.
                while (!to.closed) {
                    byte[] frame = next.call();
                    // Byte 6 of each frame is recorded as its op, in arrival order.
                    ops.add((int) frame[6]);
                    to.dispatchMessages(ByteBuffer.wrap(frame));
                }
                to.listener.onClose(to);
            } catch (Exception ignored) {
            }
        });
        // A daemon, so a reader still blocked after the test ends does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Starts a connect from the profile as a screen does, delivers the bind to the real sandbox service and
     * starts its engine on the request the sandbox received.
     */
    private SstpSandBoxService connect(VpnProfile profile, boolean startEngine) throws Exception {
        // The sandbox is created and its binder registered before the connect, so the bind that
        // VpnClientService makes is answered with this instance.
        SstpSandBoxService sandbox = Robolectric.buildService(SstpSandBoxService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SstpSandBoxService.class),
                sandbox.onBind(null));
        profile.connect(app, "Connecting request by test");
        deliverServiceIntents();
        VpnClientService service = controller.get();
        assertTrue(VpnClientService.isRunning());
        assertTrue(VpnClientService.isCurrentProfile(profile));
        // The sandbox's session appears only once the bind has been answered on the main looper.
        await(() -> sandbox.session != null);
        // The sandbox's own channel cannot open its socket under Robolectric; the carrier replaces it.
        sandbox.session.thread.join(5000);
        // One carrier each way; only the main-to-sandbox direction is recorded into toSandbox,
        // while the other direction's ops go to a throwaway list.
        carry(sandbox.session, service.connection.controlChannel, new CopyOnWriteArrayList<>());
        carry(service.connection.controlChannel, sandbox.session, toSandbox);
        // What the sandbox's readLoop and onRequestReady do once connected: the pid, then the engine.
        ByteBuffer hello = sandbox.session.beginMessage(1, 4);
        hello.putInt(android.os.Process.myPid());
        sandbox.session.flushBuffer(hello);
        // vpnId is -1 because no descriptor can be passed; tests that drive states by hand create
        // the client but leave its thread unstarted.
        sandbox.client = new SstpClient(sandbox, -1, sandbox, sandbox.remoteArgs, sandbox.remoteLabel);
        if (startEngine) {
            sandbox.client.startThread();
        }
        return sandbox;
    }

    private String log(VpnProfile profile) throws IOException {
        File file = profile.getLogFile(app);
        // A missing log reads as an empty string, so contains checks on it fail instead of
        // throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * True when no two neighbouring states are equal, for example [A, B, A] gives true and [A, A,
     * B] gives false; an empty or one-element list gives true.
     */
    private static boolean changesOnly(List<State> states) {
        for (int i = 1; i < states.size(); i++) {
            if (states.get(i) == states.get(i - 1)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void consentIsAskedBeforeTheFirstConnectAndTheConnectFollowsIt() {
        Intent consent = new Intent("com.android.vpndialogs.ConfirmDialog");
        // With a non-null prepare result the service cannot start the VPN, so the connect must go
        // through the consent activity.
        ShadowVpnService.setPrepareResult(consent);
        VpnProfile profile = saveProfile(443, "user", "secret");

        profile.connect(app, "Connecting request by test");
        deliverServiceIntents();
        assertFalse(VpnClientService.isRunning());
        Intent prepare = shadowOf(app).getNextStartedActivity();
        assertEquals(PrepareVpnServiceActivity.class.getName(), prepare.getComponent().getClassName());
        // The consent activity carries the profile's uuid in P01 so that it can resume that
        // profile's connect afterwards.
        assertEquals(profile.getUuid(), prepare.getStringExtra("P01"));

        PrepareVpnServiceActivity activity = Robolectric.buildActivity(PrepareVpnServiceActivity.class, prepare)
                .setup().get();
        assertEquals(consent, shadowOf(activity).getNextStartedActivityForResult().intent);
        deliverServiceIntents();
        assertFalse("the consent screen's idle start must not connect", VpnClientService.isRunning());

        // Consent is recorded as given before the result arrives, so the connect that follows
        // finds nothing more to ask.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        deliverServiceIntents();
        assertTrue(VpnClientService.isCurrentProfile(profile));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedServerEndsTheSessionWithItsMessage() throws Exception {
        int port;
        // The port is taken from a socket that is closed again at once, so nothing listens on it
        // and the engine's connect is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        // Left open so the knock has something to reach; its backlog of 1 holds the knock's
        // connection until the accept further down.
        ServerSocket knocked = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        // "T" followed by the knock port is the server entry's port-knocking setting.
        VpnProfile profile = saveProfile(port, "user", "secret", "T" + knocked.getLocalPort());
        SstpSandBoxService sandbox = connect(profile, true);
        // Only the first engine argument is compared: it must name the server's host and port.
        assertEquals(Arrays.asList("server=127.0.0.1:" + port), Arrays.asList(sandbox.remoteArgs).subList(0, 1));
        // The engine's host runs in a process of its own, which the main side ends with the session.
        String process = app.getPackageManager().getServiceInfo(new ComponentName(app, SstpSandBoxService.class), 0)
                .processName;
        assertTrue(process, process.startsWith(app.getPackageName() + ":"));

        // The service went to the foreground; its notification tells the profile and the state.
        VpnClientService service = controller.get();
        assertEquals(VpnClientService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(VpnClientService.NOTIFICATION_ID);
        assertEquals("Office", shadowOf(shown).getContentTitle());

        await(() -> events.contains(VpnClientService.BROADCAST_STOPPED));
        // CONNECTING appears twice, before and after the resolve; changesOnly on the next line
        // shows that no state is ever broadcast twice in a row.
        assertEquals(Arrays.asList(State.CONNECTING, State.CONNECTING_RESOLVE, State.CONNECTING_RESOLVE_DONE,
                State.CONNECTING, State.DISCONNECTING, State.DISCONNECTED), states);
        assertTrue(changesOnly(states));
        assertEquals(VpnClientService.BROADCAST_PROFILE, events.get(0));
        String refused = "Connection to 127.0.0.1 port " + port + " failed: Connection refused";
        // The warning recorded with DISCONNECTING is the refusal text, which the log also
        // contains.
        assertEquals(refused, warnings.get(states.indexOf(State.DISCONNECTING)).toString());
        assertTrue(log(profile).contains(refused));
        // The server entry's port knocking ran against the resolved address before the connect.
        knocked.setSoTimeout(5000);
        knocked.accept().close();
        knocked.close();
        String log = log(profile);
        assertTrue(log.indexOf("127.0.0.1:" + knocked.getLocalPort() + "/TCP") < log.indexOf(refused));

        assertFalse(VpnClientService.isRunning());
        // The main side kills the sandbox's process when the session ends; the pid is the one
        // fixed in setUp.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(State.DISCONNECTED, VpnClientService.getCurrentState());
        assertEquals(State.DISCONNECTED, profile.getStateTracker().getConnectionState());
        assertTrue(shadowOf(service).isStoppedBySelf());
        Notification last = shadowOf(nm).getNotification(VpnClientService.NOTIFICATION_ID);
        assertEquals(app.getString(2131689635), shadowOf(last).getContentText());
    }

    /** A descriptor of a socket made by native code (the certutils stand-in's socket pair). */
    private static FileDescriptor fd(int number) throws Exception {
        // Builds a FileDescriptor by writing the number into its private fd field through
        // reflection, since this JVM's FileDescriptor has no setter for it.
        FileDescriptor fd = new FileDescriptor();
        Field field = FileDescriptor.class.getDeclaredField("fd");
        field.setAccessible(true);
        field.setInt(fd, number);
        return fd;
    }

    /**
     * The engine's session moves a packet each way and is disconnected within a second: the session's usage row
     * holds both packets' bytes (the engine's last statistics come before its end; the frame headers don't count).
     * As on a device, the sandbox's channel and the engine's statistics share one socket (vpnId); the engine's
     * tun is a socket pair whose other end the test reads and writes.
     */
    @Test
    public void theUsageRowHoldsAllBytesOfTheSession() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            VpnProfile profile = saveProfile(server.getLocalPort(), "user", "secret");
            SstpSandBoxService sandbox = connect(profile, false);
            int[] tun = new int[2];
            int[] vpn = new int[2];
            // Each array is filled with the two ends of a socket pair; [0] goes to the engine or
            // the sandbox, and [1] is the test's end.
            assertTrue(CertUtils.checkIntArray(tun) && CertUtils.checkIntArray(vpn));
            // The sandbox's channel writes into the same socket that the engine gets as vpnId, so
            // statistics and session frames share one stream.
            sandbox.session.output = new FileOutputStream(fd(vpn[0]));
            DataInputStream channel = new DataInputStream(new FileInputStream(fd(vpn[1])));
            deliver(() -> {
                // Frames start with a 2-byte length that counts itself: a value of 10 gives a
                // 10-byte array, the length is written back into bytes 0 to 1, and the remaining 8
                // bytes are read.
                byte[] frame = new byte[channel.readUnsignedShort()];
                ByteBuffer.wrap(frame).putShort((short) frame.length);
                channel.readFully(frame, 2, frame.length - 2);
                return frame;
            }, controller.get().connection.controlChannel, new CopyOnWriteArrayList<>());
            SstpClient.SessionHost host = (SstpClient.SessionHost) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] {SstpClient.SessionHost.class},
                    (proxy, method, args) -> method.getName().equals("getStatus") ? tun[0] : method.invoke(sandbox, args));
            sandbox.client = new SstpClient(sandbox, vpn[0], host, sandbox.remoteArgs, sandbox.remoteLabel);
            sandbox.client.startThread();
            Socket peer = server.accept();
            await(() -> states.contains(State.CONNECTED));

            // 20 bytes into the tun must reach the server as 22 bytes, and only the 20 must be
            // counted as sent.
            new FileOutputStream(fd(tun[1])).write(new byte[20]);
            new DataInputStream(peer.getInputStream()).readFully(new byte[22]);
            // A 32-byte frame with byte 1 set to 30 from the server must yield 30 bytes on the
            // tun, which is what must be counted as received.
            byte[] frame = new byte[32];
            frame[1] = 30;
            peer.getOutputStream().write(frame);
            new DataInputStream(new FileInputStream(fd(tun[1]))).readFully(new byte[30]);
            profile.disconnect(app, "Disconnecting request by test");
            deliverServiceIntents();
            // The usage row is written only once the session ends, so the test waits for it after
            // the disconnect.
            await(() -> !sessions(profile).isEmpty());
            assertEquals(20, sessions(profile).get(0).sent);
            assertEquals(30, sessions(profile).get(0).received);
        }
    }

    private static List<UsageRecord> sessions(VpnProfile profile) {
        // callAndWait runs the query and blocks for its result; the range 0 to Long.MAX_VALUE
        // takes every session of the profile.
        return SstpApp.companion.callAndWait(
                () -> SstpApp.db.usageStatisticsDao().querySessions(profile.getUuid(), 0, Long.MAX_VALUE));
    }

    /**
     * The test takes the engine's seat and reports states and statistics through the sandbox, as SstpClient
     * does.
     */
    @Test
    public void aConnectedSessionPausesResumesAndDisconnects() throws Exception {
        VpnProfile profile = saveProfile(443, "user", "secret");
        SstpSandBoxService sandbox = connect(profile, false);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        sandbox.notifyState(4);
        // Op 12 with 20 bytes of payload: two longs (6000 in, 2000 out) and an int, 8 + 8 + 4 =
        // 20.
        ByteBuffer stats = sandbox.session.beginMessage(12, 20);
        stats.putLong(6000).putLong(2000).putInt(2000);
        sandbox.session.flushBuffer(stats);
        // Waits for both the statistics and the state, since they arrive as separate frames.
        await(() -> VpnClientService.getBytesIn() == 6000 && states.contains(State.CONNECTED));
        assertEquals(app.getString(2131689598), VpnClientService.getMessageTitle().toString());
        assertEquals(2000, VpnClientService.getBytesOut());
        assertEquals(3000, VpnClientService.getDownloadRates()[VpnClientService.HISTORY_SIZE - 1]);

        // Pause from the notification's action.
        Notification shown = shadowOf(nm).getNotification(VpnClientService.NOTIFICATION_ID);
        assertEquals(app.getString(2131689598), shadowOf(shown).getContentText());
        // The connected notification has two actions; the first is the one used here as pause.
        assertEquals(2, shown.actions.length);
        // Replays the PendingIntent's saved intent as a start command, as a tap on the
        // notification action would deliver it.
        controller.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, ++startId);
        // The pause must first reach the sandbox as op 6 before the test reports the pausing and
        // paused states in reply.
        await(() -> toSandbox.contains(6));
        sandbox.notifyState(7);
        sandbox.notifyState(8);
        await(VpnClientService::isPaused);
        assertTrue(profile.getStateTracker().isPaused());

        profile.resume(app, "Resuming request by test");
        deliverServiceIntents();
        await(() -> toSandbox.contains(5));
        sandbox.notifyState(4);
        await(() -> VpnClientService.getCurrentState() == State.CONNECTED);

        profile.disconnect(app, "Disconnecting request by test");
        deliverServiceIntents();
        await(() -> toSandbox.contains(9));
        // The engine, told to stop, ends its session and the sandbox reports the end.
        sandbox.client.startThread();
        await(() -> events.contains(VpnClientService.BROADCAST_STOPPED));
        assertEquals(Arrays.asList(State.CONNECTING, State.CONNECTED, State.PAUSING, State.PAUSED, State.CONNECTED,
                State.DISCONNECTING, State.DISCONNECTED), states);
        assertFalse(VpnClientService.isRunning());
        // Byte counters are reset when the session stops.
        assertEquals(0, VpnClientService.getBytesIn());
    }

    /**
     * The engine asks for the password the profile lacks; the prompt's answer goes back to it. A server that
     * carries Ethernet frames (tap) says so first.
     */
    private VpnCredentialsDialog promptFor(VpnProfile profile, ServerSocket server, boolean tap) throws Exception {
        // The engine is started for real, so its connect reaches the test's server socket.
        connect(profile, true);
        Socket accepted = server.accept();
        if (tap) {
            // With tap, the server sends two zero bytes before closing; otherwise it closes at
            // once.
            accepted.getOutputStream().write(new byte[2]);
        }
        accepted.close();
        await(() -> states.contains(State.PWD_REQUEST));
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(ServiceDialogActivity.class.getName(), prompt.getComponent().getClassName());
        // The prompt activity is started with 3 in P03, which selects the credentials prompt that
        // is then looked up by its tag.
        assertEquals(3, prompt.getIntExtra("P03", 0));
        ServiceDialogActivity activity = Robolectric.buildActivity(ServiceDialogActivity.class, prompt).setup().get();
        VpnCredentialsDialog dialog = (VpnCredentialsDialog) activity.getSupportFragmentManager().findFragmentByTag("SD");
        // The prompt shows the profile's saved user name.
        assertEquals(profile.getUsername(), dialog.usernameField.getText().toString());
        return dialog;
    }

    @Test
    public void aPasswordPromptCancelledDisconnects() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            // A null password makes the engine ask for credentials.
            VpnProfile profile = saveProfile(server.getLocalPort(), "user", null);
            VpnCredentialsDialog dialog = promptFor(profile, server, false);

            dialog.getDialog().findViewById(R.id.negative_button).performClick();
            // Runs the click's posted work, which starts the disconnect that deliverServiceIntents
            // then hands to the service.
            ShadowLooper.idleMainLooper();
            deliverServiceIntents();
            await(() -> events.contains(VpnClientService.BROADCAST_STOPPED));
            assertTrue(log(profile).contains("Disconnecting request by user"));
            assertTrue(log(profile).contains("No credentials were given"));
            assertEquals(State.DISCONNECTED, states.get(states.size() - 1));
            assertTrue(changesOnly(states));
        }
    }

    @Test
    public void aPasswordTypedInThePromptReachesTheEngine() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            VpnProfile profile = saveProfile(server.getLocalPort(), "user", null);
            VpnCredentialsDialog dialog = promptFor(profile, server, false);
            dialog.usernameField.setText("user");
            dialog.passwordField.setText("secret");
            dialog.getDialog().findViewById(R.id.positive_button).performClick();
            ShadowLooper.idleMainLooper();
            deliverServiceIntents();
            // With the answer the engine goes on and reports the tunnel's address (link-local, from the
            // server's address); the tun itself cannot be built under Robolectric (VpnService.Builder calls
            // Android-only InetAddress methods), so the session goes no further here.
            VpnClientService service = controller.get();
            // The builder's address list fills once the engine goes on with the typed credentials.
            await(() -> !service.builder.ipv4Addresses.isEmpty());
            assertTrue(service.builder.ipv4Addresses.get(0).toString().startsWith("169.254."));
            assertFalse(log(profile).contains("No credentials were given"));
            // The prompt is followed directly by CONNECTING again, with no disconnect in between.
            assertEquals(State.CONNECTING, states.get(states.indexOf(State.PWD_REQUEST) + 1));
        }
    }

    /** The tunnel gets the MTU of the server entry that connected, not the first one's. */
    @Test
    public void theMtuIsTheOneOfTheServerThatConnected() throws Exception {
        int refused;
        // The first server entry gets a refused port, as in
        // aRefusedServerEndsTheSessionWithItsMessage, so only the second one connects.
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            refused = closed.getLocalPort();
        }
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            VpnProfile profile = saveProfile(refused, "user", "secret");
            BaseConnection second = new BaseConnection();
            second.setHost("127.0.0.1");
            second.setPort(server.getLocalPort());
            second.setMtu(1300);
            // Different MTUs on the two entries, so the one used shows which entry it came from.
            profile.getConnections().get(0).setMtu(1400);
            profile.setConnections(Arrays.asList(profile.getConnections().get(0), second));
            ConfigStore.Companion.instance().save(profile);
            connect(profile, true);
            server.accept().close();
            VpnClientService service = controller.get();
            // mtu stays 0 until the engine sets it for the tunnel.
            await(() -> service.builder.mtu != 0);
            assertEquals(1300, service.builder.mtu);
        }
    }

    /** A server that carries Ethernet frames: the tun goes through the TAP emulator, which reports the connect. */
    @Test
    public void aServerOfEthernetFramesRunsTheTapEmulator() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            VpnProfile profile = saveProfile(server.getLocalPort(), "user", null);
            VpnCredentialsDialog dialog = promptFor(profile, server, true);
            dialog.usernameField.setText("user");
            dialog.passwordField.setText("secret");
            dialog.getDialog().findViewById(R.id.positive_button).performClick();
            ShadowLooper.idleMainLooper();
            deliverServiceIntents();
            // The main looper is left alone until the emulator has run, so the session's end can't come first.
            for (int i = 0; i < 500 && !log(profile).contains("TapEmulator started"); i++) {
                Thread.sleep(10);
            }
            assertTrue(log(profile).contains("TapEmulator started"));
            await(() -> states.contains(State.CONNECTED));
            // The state list must include the wait for the TAP emulator somewhere before the test
            // ends.
            assertTrue(states.indexOf(State.CONNECTING_WAIT_TAP_EMULATOR) >= 0);
        }
    }
}
