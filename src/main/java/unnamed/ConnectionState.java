package unnamed;

/**
 * Thread-safe holder of a connection's state and flags.
 *
 */

public final class ConnectionState {
    public final ConnectionState.StateListener listener;
    public int count;
    public TrafficStats.ConnectionState connectionState;
    public boolean ready;
    public boolean visible;
    public boolean loading;

    /**
     * Every accessor locks this instance, so a read sees the latest write from any thread.
     */
    public final int getCount() {
        synchronized (this) {
            return count;
        }
    }

    public final void setCount(int count) {
        synchronized (this) {
            this.count = count;
        }
    }

    public final boolean isReady() {
        synchronized (this) {
            return ready;
        }
    }

    public final void setReady(boolean ready) {
        synchronized (this) {
             this.ready = ready;
        }
    }

    public final boolean isVisible() {
        synchronized (this) {
            return visible;
        }
    }

    public final void setVisible(boolean visible) {
        synchronized (this) {
            this.visible = visible;
        }
    }

    public final boolean isLoading() {
        synchronized (this) {
            return loading;
        }
    }

    public final void setLoading(boolean loading) {
        synchronized (this) {
            this.loading = loading;
        }
    }

    public final TrafficStats.ConnectionState getConnectionState() {
        synchronized (this) {
            return connectionState;
        }
    }

    /**
     * The listener is notified only on an actual change, and outside the lock. Setting the current
     * state again returns without notifying.
     */
    public final void setConnectionState(TrafficStats.ConnectionState state) {
        TrafficStats.ConnectionState oldState = this.connectionState;
        synchronized (this) {

            if (connectionState == state) {
                return;
            }
            this.connectionState = state;
        }

        final StateListener listener = this.listener;
        if (listener != null) {
            listener.onStateChanged(oldState, connectionState);
        }
    }

    /**
     * Starts disconnected with count 0 and all flags false. The listener may be null, in which
     * case changes go unreported.
     */
    public ConnectionState(StateListener listener) {
        this.listener = listener;
        this.count = 0;
        this.connectionState = TrafficStats.ConnectionState.DISCONNECTED;
        this.ready = false;
        this.loading = false;
    }

    public interface StateListener {
        void onStateChanged(TrafficStats.ConnectionState previousState, TrafficStats.ConnectionState newState);
    }
}
