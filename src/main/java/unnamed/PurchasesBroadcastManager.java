/*
 * Turns each broadcast its receiver gets into one listener call carrying the response code and the
 * purchases parsed from the intent's extras; destroy unregisters that same receiver from the
 * stored context.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's "com.android.vending.billing.PURCHASES_UPDATED" broadcast (registered by
 * BillingController.startConnection) and hands the purchases in it to the listener.
 */
public final class PurchasesBroadcastManager {
    public final Context context;
    public final BroadcastReceiver receiver;

    public PurchasesBroadcastManager(Context context, final PurchaseUpdateListener listener) {
        this.context = context;
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // A missing RESPONSE_CODE defaults to 6, which is nonzero and so reaches the
                // listener as a failure; the purchases may also be null when fromBundle finds
                // none.
                int responseCode = intent.getIntExtra("RESPONSE_CODE", 6);
                listener.onQueryResult(responseCode, PurchaseRecord.fromBundle(intent.getExtras()));
            }
        };
    }

    public void destroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so a second destroy, or one before registration, only logs a warning.
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            BillingLogger.logWarn("BillingBroadcastManager", "Receiver was already unregistered: " + e);
        }
    }
}
