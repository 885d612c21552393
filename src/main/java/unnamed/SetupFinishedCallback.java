/*
 * Carries only the code, so success is recognised by comparing resultCode with 0.
 */
package unnamed;

/**
 * Result of connecting to the store's billing service: 0 connected, otherwise a billing
 * response code (3 BILLING_UNAVAILABLE, 5 DEVELOPER_ERROR ...).
 */
public interface SetupFinishedCallback {
    void onSetupFinished(int resultCode);
}
