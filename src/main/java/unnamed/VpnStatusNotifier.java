package unnamed;

import android.app.Activity;

public final class VpnStatusNotifier implements VpnStateListener {

    public VpnStateListener listener;
    public final Activity activity;

    public VpnStatusNotifier(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onStateChanged(final int state) {
        // Each callback is forwarded later through SstpApp.Companion.post. The argument is
        // captured as final, so the task delivers the value seen at call time.
        if (this.listener != null) {

            final class ConnectedNotifyTask extends ot implements dt {

                @Override
                public Object a() {
                    // listener is read again when the task runs. If it was cleared after posting,
                    // the task throws a NullPointerException.
                    VpnStateListener current = listener;
                    if (current == null) {
                        nt.a();
                        throw null;
                    }
                    current.onStateChanged(state);
                    return rs.a;
                }

                public ConnectedNotifyTask() {
                    super(0);
                }
            }

            SstpApp.Companion.post(new ConnectedNotifyTask());
        }
    }

    @Override
    public void onErrorChanged(final int i) {
        if (this.listener != null) {

            final class DisconnectedNotifyTask extends ot implements dt {

                @Override
                public Object a() {
                    // Same late read as in onStateChanged; a cleared listener makes the task
                    // throw.
                    VpnStateListener current = listener;
                    if (current == null) {
                        nt.a();
                        throw null;
                    }
                    current.onErrorChanged(i);
                    return rs.a;
                }

                public DisconnectedNotifyTask() {
                    super(0);
                }
            }

            SstpApp.Companion.post(new DisconnectedNotifyTask());
        }
    }

    @Override
    public void onLogChanged(final int i) {
        if (this.listener != null) {

            final class LogNotifyTask extends ot implements dt {

                @Override
                public Object a() {
                    // Same late read; a cleared listener makes the task throw.
                    VpnStateListener current = listener;
                    if (current == null) {
                        nt.a();
                        throw null;
                    }
                    current.onLogChanged(i);
                    return rs.a;
                }

                public LogNotifyTask() {
                    super(0);
                }
            }

            SstpApp.Companion.post(new LogNotifyTask());
        }
    }

}
