/*
 * Runs VpnClientService through Robolectric's service controller with no real engine behind it.
 * The constructor clears the started-service queue, asks the profile to connect, and builds the
 * service from the resulting intent. That intent is then delivered as the first start command.
 * After that the test drives the service through deliver and report, each followed by idling the
 * main looper. The test must call end to destroy the service.
 */
package it.valrevan.vpnservice;

import android.app.Application;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import unnamed.VpnConnection;
import unnamed.VpnProfile;

import static org.robolectric.Shadows.shadowOf;

/**
 * A session of VpnClientService for the tests of the screens and entry points that follow one: started from the
 * profile's connect intent as Android hands it over, with no engine behind it. The test reports what the engine
 * would (states, requests) through the service's connection. Test classes using it run with
 * {@code @Config(shadows = RunningSession.ShadowWaitingServerSocket.class)}.
 */
public final class RunningSession {

    /**
     * The main side's server socket: Robolectric has no AF_UNIX sockets, so accept() waits for a peer as on a
     * device, until closed; none comes through it here.
     */
    @Implements(LocalServerSocket.class)
    public static class ShadowWaitingServerSocket {
        /**
         * Counted down once by close; accept blocks on it.
         */
        private final CountDownLatch closed = new CountDownLatch(1);

        @Implementation
        protected void __constructor__(String name) {
        }

        @Implementation
        protected LocalSocket accept() throws IOException {
            try {
                // An interruption ends the wait too; either way accept throws, as a closed socket
                // does.
                closed.await();
            } catch (InterruptedException ignored) {
            }
            throw new IOException("closed");
        }

        @Implementation
        protected void close() {
            closed.countDown();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<VpnClientService> controller;
    private int startId;
    public final VpnClientService service;

    /** Connects the saved profile with the VPN consent given. */
    public RunningSession(VpnProfile profile) {
        // A null prepare result means consent is already granted, so connect goes ahead without a
        // consent activity.
        ShadowVpnService.setPrepareResult(null);
        // Drains earlier starts so the next read returns the connect intent.
        while (shadowOf(app).getNextStartedService() != null) { }
        profile.connect(app, "Connecting request by test");
        Intent intent = shadowOf(app).getNextStartedService();
        // create() runs onCreate once; the intent is then delivered as start id 1.
        controller = Robolectric.buildService(VpnClientService.class, intent).create();
        deliver(intent);
        service = controller.get();
        // Taken off the queue so later reads in the test see only their own starts.
        shadowOf(app).getNextStartedService(); // the bind of the sandbox service
    }

    /** Hands the service an intent the app started for it, as Android does. */
    public void deliver(Intent intent) {
        // startId counts up from 1 with each call, as successive starts do on a device.
        controller.withIntent(intent).startCommand(0, ++startId);
        ShadowLooper.idleMainLooper();
    }

    /** The engine reports a new state. */
    public void report(VpnConnection.State state) {
        // Called on the service directly; the looper is idled so work the service posts has run
        // before the test checks.
        service.onStateChanged(state);
        ShadowLooper.idleMainLooper();
    }

    public void end() {
        controller.destroy();
    }
}
