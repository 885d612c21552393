/*
 * run() calls querySkuDetails directly, so whatever thread runs the task waits for the store. It
 * then posts a second Runnable through postToMain that hands the code and list to the callback.
 */
package unnamed;

import java.util.List;

/**
 * Asks the store for product details on the client's worker thread and reports them on the main
 * thread.
 */
public final class SkuDetailsQueryTask implements Runnable {
    public final PlayBillingClient client;
    public final String skuType;
    public final List<String> skuList;
    public final SkuDetailsCallback callback;

    public SkuDetailsQueryTask(PlayBillingClient client, String skuType, List<String> skuList, SkuDetailsCallback callback) {
        this.client = client;
        this.skuType = skuType;
        this.skuList = skuList;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Final so the posted Runnable can still read the result after run() has returned.
        final PlayBillingClient.SkuDetailsResult result = client.querySkuDetails(skuType, skuList);
        client.postToMain(new Runnable() {
            @Override
            public void run() {
                callback.onSkuDetailsResponse(result.responseCode, result.list);
            }
        });
    }
}
