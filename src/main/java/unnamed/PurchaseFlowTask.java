/*
 * Captures one purchase request's arguments in a Runnable so the launch can run later; the
 * controller's client and activity are read only when run() executes, not when the task is built.
 */
package unnamed;

/**
 * Starts the store's purchase screen for one product from the controller's activity.
 */
public final class PurchaseFlowTask implements Runnable {
    public final BillingController controller;
    public final String oldSku;
    public final String type;
    public final String sku;

    public PurchaseFlowTask(BillingController controller, String oldSku, String type, String sku) {
        this.controller = controller;
        this.oldSku = oldSku;
        this.type = type;
        this.sku = sku;
    }

    /**
     * The cast means a billingClient of any other type throws ClassCastException when the task
     * runs.
     */
    @Override
    public void run() {
        ((PlayBillingClient) controller.billingClient).launchBillingFlow(controller.activity, sku, type, oldSku);
    }
}
