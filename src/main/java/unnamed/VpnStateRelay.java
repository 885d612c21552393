/*
 * Forwards each VpnStateListener callback, with its id unchanged, to the matching StateListener
 * method supplied at construction.
 */
package unnamed;

import android.content.Context;

public final class VpnStateRelay implements VpnStateListener {
    public VpnService2 service;
    public final Context context;
    public final StateListener listener;

    public VpnStateRelay(Context context, StateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onSuccess(int id) {
        listener.handleSuccess(id);
    }

    @Override
    public void onFailure(int id) {
        listener.handleFailure(id);
    }

    @Override
    public void onError(int id) {
        listener.handleError(id);
    }

    /**
     * Receives the three outcomes in the order they arrive; the relay adds no filtering or thread
     * switching.
     */
    public interface StateListener {
        void handleSuccess(int id);
        void handleFailure(int id);
        void handleError(int id);
    }
}
