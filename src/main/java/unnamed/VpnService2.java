/*
 * Checks are created in start, queued until the licensing service is bound, then sent by runChecks
 * with a PendingCheck each; completeCheck unbinds once nothing is pending or queued. The queue,
 * the pending set and the service reference are changed while holding this object's monitor, and
 * timeouts run on a private handler thread.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.licensing.ILicensingService;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * Licence checker: binds the store's licensing service, asks it to check this app with a fresh
 * nonce and hands the signed answer to CertCheckTask (through PendingCheck, on the handler's
 * thread), which verifies it natively. No answer within 10 s, or no service to bind, counts as
 * "retry" and does not allow.
 */
public final class VpnService2 implements ServiceConnection {
    public final Activity activity;
    public final Handler handler;
    public final Set<CheckSession> pendingChecks = Collections.synchronizedSet(new HashSet<>());
    public final Queue<CheckSession> queuedChecks = new LinkedList<>();
    public final SecureRandom random = new SecureRandom();
    public ILicensingService service;

    public VpnService2(Activity activity) {
        this.activity = activity;
        // The thread's looper runs every PendingCheck timeout, so they never wait on the caller's
        // thread.
        HandlerThread thread = new HandlerThread("licence check");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    public synchronized void start(VpnStateListener listener) {
        // Every check gets its own nonce from random.nextInt().
        CheckSession check = new CheckSession(new NativeContext(activity.getApplicationContext()), random.nextInt(), listener);
        if (service == null) {
            try {
                Intent intent = new Intent(ILicensingService.Stub.DESCRIPTOR);
                intent.setPackage("com.android.vending");
                // Binding returns at once; the queued check is sent from onServiceConnected.
                if (activity.getApplicationContext().bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                    queuedChecks.offer(check);
                } else {
                    failCheck(check);
                }
            } catch (SecurityException e) {
                // 6: the CHECK_LICENSE permission is missing.
                listener.onError(6);
            }
        } else {
            // Already bound: the check is sent at once, on the caller's thread.
            queuedChecks.offer(check);
            runChecks();
        }
    }

    /**
     * Called only from synchronized methods, so the queue is drained under the monitor.
     */
    private void runChecks() {
        CheckSession check;
        // One failed call does not stop the loop: the remaining checks are still sent.
        while ((check = queuedChecks.poll()) != null) {
            try {
                // Pending before the store is asked: its answer may come on another thread at once.
                pendingChecks.add(check);
                service.checkLicense(check.level, activity.getPackageName(), new PendingCheck(this, check));
            } catch (RemoteException e) {
                pendingChecks.remove(check);
                failCheck(check);
            }
        }
    }

    /**
     * The store could not be asked or did not answer: "retry", which does not allow.
     */
    public synchronized void failCheck(CheckSession check) {
        // This only reports the result; removing the check from pendingChecks is left to
        // completeCheck.
        check.sendResult(9447);
    }

    public synchronized void completeCheck(CheckSession check) {
        pendingChecks.remove(check);
        // With two checks pending, finishing the first keeps the binding, and the second finishing
        // unbinds.
        if (pendingChecks.isEmpty() && queuedChecks.isEmpty()) {
            unbind();
        }
    }

    private void unbind() {
        if (service != null) {
            try {
                activity.getApplicationContext().unbindService(this);
            } catch (IllegalArgumentException e) {
                // Already unbound.
            }
            // Cleared so that the next start binds again instead of using a stale interface.
            service = null;
        }
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        service = ILicensingService.Stub.asInterface(binder);
        // Sends every check queued while binding.
        runChecks();
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        // Later checks made through start bind anew.
        service = null;
    }

    /**
     * The binder the store answers one check to (see RemoteService.Stub). It gives up after 10 s.
     */
    public static final class PendingCheck extends RemoteService.Stub {
        public final VpnService2 service;
        public final CheckSession check;
        public final Runnable timeoutTask;

        public PendingCheck(final VpnService2 service, final CheckSession check) {
            this.service = service;
            this.check = check;
            this.timeoutTask = new Runnable() {
                @Override
                public void run() {
                    service.failCheck(check);
                    service.completeCheck(check);
                }
            };
            // The timer starts as the check is sent; if it fires, the check is failed and then
            // completed, which may unbind.
            service.handler.postDelayed(this.timeoutTask, 10000L);
        }
    }
}
