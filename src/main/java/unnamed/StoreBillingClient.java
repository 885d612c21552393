package unnamed;

/**
 * In-app billing client as BillingController and DonateFragment see it; PlayBillingClient talks
 * to the store's billing service.
 */
public abstract class StoreBillingClient {
    /**
     * True while connected to the store's billing service.
     */
    public abstract boolean isReady();

    /**
     * Owned purchases of the given type ("inapp" or "subs"), read from the store synchronously.
     */
    public abstract PurchaseRecord.QueryResult queryPurchases(String type);
}
