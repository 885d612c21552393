/*
 * Forwards success, failure and error callbacks to a replaceable listener on the main thread, each
 * by posting a small task through SstpApp.companion.postToMain. The listener is read twice. A task
 * is posted only when a listener is set at call time. The task reads the field again when it runs,
 * so it reaches whichever listener is current then.
 */
package unnamed;

import android.app.Activity;

import kotlin.jvm.internal.Intrinsics;

public final class VpnStatusNotifier implements VpnStateListener {

    /**
     * Set from outside; while it is null, events are dropped at call time.
     */
    public VpnStateListener listener;
    public final Activity activity;

    public VpnStatusNotifier(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(final int state) {
        if (this.listener != null) {

            final class ConnectedNotifyTask implements ValueProvider<Unit> {

                @Override
                public Unit get() {
                    VpnStateListener current = listener;
                    // If the listener was cleared between posting and running, the task throws
                    // NullPointerException on the main thread rather than skipping the call.
                    if (current == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    current.onSuccess(state);
                    return Unit.INSTANCE;
                }
            }

            // The state value is captured at post time, so each task carries the value from its
            // own call.
            SstpApp.companion.postToMain(new ConnectedNotifyTask());
        }
    }

    @Override
    public void onFailure(final int i) {
        if (this.listener != null) {

            final class DisconnectedNotifyTask implements ValueProvider<Unit> {

                @Override
                public Unit get() {
                    VpnStateListener current = listener;
                    if (current == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    current.onFailure(i);
                    return Unit.INSTANCE;
                }
            }

            SstpApp.companion.postToMain(new DisconnectedNotifyTask());
        }
    }

    @Override
    public void onError(final int i) {
        if (this.listener != null) {

            final class LogNotifyTask implements ValueProvider<Unit> {

                @Override
                public Unit get() {
                    VpnStateListener current = listener;
                    if (current == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    current.onError(i);
                    return Unit.INSTANCE;
                }
            }

            SstpApp.companion.postToMain(new LogNotifyTask());
        }
    }

}
