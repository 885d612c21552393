package unnamed;

/**
 * Result of the licence check (VpnService2): allowed, not allowed, or an error of the
 * application's setup (the store cannot check this app). The int is the reason code.
 */
public interface VpnStateListener {
    void onSuccess(int reason);

    void onFailure(int reason);

    void onError(int errorCode);
}
