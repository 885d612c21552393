/*
 * Holds one connection's state and several flags, each read and written under the object's own
 * monitor. setConnectionState is the only setter that notifies: it swaps the state under the lock
 * and then calls the StateListener outside it with the old and new values. The pausedByUser and
 * resumeBlocked getters report true only while the state is PAUSED.
 */
package unnamed;

/**
 * Thread-safe holder of a connection's state and flags.
 *
 */

public final class ConnectionState {
    public final ConnectionState.StateListener listener;
    public int count;
    public VpnConnection.State connectionState;
    public boolean ready;
    public boolean visible;
    public boolean loading;
    public boolean pausedByUser;
    public boolean resumeBlocked;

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

    public final VpnConnection.State getConnectionState() {
        synchronized (this) {
            return connectionState;
        }
    }

    /**
     * Each of these three checks takes the lock separately through getConnectionState, so two
     * checks in a row may see different states.
     */
    public final boolean isConnected() {
        return getConnectionState() == VpnConnection.State.CONNECTED;
    }

    public final boolean isPaused() {
        return getConnectionState() == VpnConnection.State.PAUSED;
    }

    /** A session of this profile exists (any state but DISCONNECTED). */
    public final boolean isActive() {
        return getConnectionState() != VpnConnection.State.DISCONNECTED;
    }

    /** Paused because the user asked for it. */
    public final boolean isPausedByUser() {
        synchronized (this) {
            // The flag is not reset when the state leaves PAUSED. Pairing it with the state here
            // makes a stale flag read false: pausedByUser true with CONNECTED gives false.
            return pausedByUser && connectionState == VpnConnection.State.PAUSED;
        }
    }

    public final void setPausedByUser(boolean pausedByUser) {
        synchronized (this) {
            this.pausedByUser = pausedByUser;
        }
    }

    /**
     * Paused by the server or the engine, not by the user or the screen-off check: a plain resume
     * is not offered, the user has to look at the session first.
     */
    public final boolean isResumeBlocked() {
        synchronized (this) {
            return resumeBlocked && connectionState == VpnConnection.State.PAUSED;
        }
    }

    public final void setResumeBlocked(boolean resumeBlocked) {
        synchronized (this) {
            this.resumeBlocked = resumeBlocked;
        }
    }

    public final void setConnectionState(VpnConnection.State state) {
        VpnConnection.State oldState;
        synchronized (this) {
            oldState = this.connectionState;
            // Setting the state it already has returns without calling the listener, so the
            // listener sees only real changes.
            if (connectionState == state) {
                return;
            }
            this.connectionState = state;
        }

        // The listener runs after the monitor is released, so other threads are not blocked while
        // it runs. Calls from two threads may reach the listener in a different order than their
        // states were set.
        final StateListener listener = this.listener;
        if (listener != null) {
            listener.onStateChanged(oldState, state);
        }
    }

    /**
     * Starts DISCONNECTED with count 0. The listener may be null, and then state changes are not
     * reported.
     */
    public ConnectionState(StateListener listener) {
        this.listener = listener;
        this.count = 0;
        this.connectionState = VpnConnection.State.DISCONNECTED;
        this.ready = false;
        this.loading = false;
    }

    public interface StateListener {
        void onStateChanged(VpnConnection.State previousState, VpnConnection.State newState);
    }
}
