/*
 * When run, builds a VpnService2 from the notifier's activity and starts it with that notifier.
 */
package unnamed;

public final class StartTask implements Runnable {

    public final VpnStatusNotifier notifier;

    public StartTask(VpnStatusNotifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public final void run() {
        new VpnService2(this.notifier.activity).start(this.notifier);
    }
}
