/*
 * Works across two threads: run() schedules the consume call on the billing client's worker and
 * returns at once. When the call returns, its response code is posted to the main thread, where
 * the callback receives it together with the token.
 */
package unnamed;

/**
 * Consumes one purchase on the client's worker thread; the response code and token go to the
 * callback on the main thread.
 */
public final class ConsumeTask implements Runnable {
    public final BillingController controller;
    public final String token;
    public final SettingsSink callback;

    public ConsumeTask(BillingController controller, String token, SettingsSink callback) {
        this.controller = controller;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The cast requires the controller's client to be a PlayBillingClient.
        final PlayBillingClient client = (PlayBillingClient) controller.billingClient;
        client.executeAsync(new Runnable() {
            @Override
            public void run() {
                final int responseCode = client.consume(token);
                client.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.setStoredValue(responseCode, token);
                    }
                });
            }
        });
    }
}
