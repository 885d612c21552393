/*
 * Carries what one licence check needs and turns its final reason code into exactly one listener
 * call, success or failure, through sendResult.
 */
package unnamed;

/**
 * One licence check: the context for the native response check, the nonce sent to the store
 * (level) and the listener that gets the result. Only 60880 (licensed) allows; every other
 * reason (5589 not licensed, 9447 retry) does not.
 */
public final class CheckSession {
    public final NativeContext target;
    public final int level;
    public final VpnStateListener listener;

    public CheckSession(NativeContext target, int level, VpnStateListener listener) {
        this.target = target;
        this.level = level;
        this.listener = listener;
    }

    /**
     * Called with the store's reason; any code other than the licensed one, unknown codes
     * included, goes to onFailure.
     */
    public void sendResult(int reason) {
        if (reason == 60880) {
            listener.onSuccess(reason);
        } else {
            listener.onFailure(reason);
        }
    }
}
