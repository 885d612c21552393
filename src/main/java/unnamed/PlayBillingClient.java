/*
 * Talks to the store's billing service through IInAppBillingService, always at API version 3.
 * BillingServiceConnection sets service on bind and checks billing support on a single worker
 * thread. Only after that check does it set clientState to 2, and isReady gates calls on that
 * state, a live service and a connection. Queries and consume make blocking binder calls and
 * return response codes, with 0 as success. service, clientState and subscriptionsSupported are
 * written on the worker thread and in connection callbacks, and are read from the callers'
 * threads.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Billing client bound to the store's in-app billing service (API version 3). BillingController
 * starts the connection; DonateFragment closes it. clientState: 0 disconnected, 1 connecting,
 * 2 connected, 3 closed.
 */
public final class PlayBillingClient extends StoreBillingClient {
    public final Context context;
    public final PurchaseUpdateListener listener;
    public final PurchasesBroadcastManager broadcastManager;
    /**
     * Main-looper handler, so setup results reach the listener on the UI thread whichever thread
     * finished the check.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * In the code shown, onServiceConnected sets this to 2 or 0 and onServiceDisconnected sets 0.
     */
    public int clientState = 0;
    public BillingServiceConnection serviceConnection;
    public IInAppBillingService service;
    public ExecutorService executorService;
    /**
     * True only if the last setup found subs billing supported. It is set before the inapp check
     * runs.
     */
    public boolean subscriptionsSupported;

    /**
     * Result of a purchase flow, sent by BillingProxyActivity.
     */
    public final BroadcastReceiver proxyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // A missing response code counts as 6, the same default the queries use for a missing
            // RESPONSE_CODE.
            int responseCode = intent.getIntExtra("response_code_key", 6);
            Bundle result = intent.getBundleExtra("response_bundle_key");
            // fromBundle may return null, and the listener gets whatever it returns.
            listener.onQueryResult(responseCode, PurchaseRecord.fromBundle(result));
        }
    };

    public PlayBillingClient(Context context, PurchaseUpdateListener listener) {
        // Storing the application context means an Activity passed in is not retained.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.broadcastManager = new PurchasesBroadcastManager(this.context, listener);
    }

    @Override
    public boolean isReady() {
        // All three must hold. A disconnect clears service and resets the state, and a failed
        // support check does the same.
        return clientState == 2 && service != null && serviceConnection != null;
    }

    public void executeAsync(Runnable runnable) {
        // The executor is created on first use. With one thread, tasks run one at a time in the
        // order they were submitted.
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(1);
        }
        executorService.submit(runnable);
    }

    public void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    @Override
    public PurchaseRecord.QueryResult queryPurchases(String type) {
        if (!isReady()) {
            // When the client is not ready, -1 is returned without touching the service.
            return new PurchaseRecord.QueryResult(-1, null);
        }
        List<PurchaseRecord> purchases = new ArrayList<>();
        String continueToken = null;
        try {
            do {
                // Each call returns one page. A null token asks for the first page, and the
                // previous page's token asks for the next.
                Bundle ownedItems = service.getPurchases(3, context.getPackageName(), type, continueToken);
                if (ownedItems == null) {
                    return new PurchaseRecord.QueryResult(6, null);
                }
                int responseCode = ownedItems.getInt("RESPONSE_CODE", 6);
                if (responseCode != 0) {
                    return new PurchaseRecord.QueryResult(responseCode, null);
                }
                List<PurchaseRecord> page = PurchaseRecord.fromBundle(ownedItems);
                // A page that fromBundle cannot read while purchase data is present fails the
                // whole query with 6. A page with no data list simply adds nothing.
                if (page == null && ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST") != null) {
                    return new PurchaseRecord.QueryResult(6, null);
                }
                if (page != null) {
                    purchases.addAll(page);
                }
                continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            } while (continueToken != null && !continueToken.isEmpty());
        } catch (Exception e) {
            BillingLogger.logWarn("BillingClient", "Got exception trying to get purchases: " + e);
            // Any exception, including a RemoteException from a dead binder, returns -1 and
            // discards the pages gathered so far.
            return new PurchaseRecord.QueryResult(-1, null);
        }
        return new PurchaseRecord.QueryResult(0, purchases);
    }

    /**
     * Details of the given products, asked in groups of 20 as the service allows. Runs off the
     * main thread.
     */
    public SkuDetailsResult querySkuDetails(String skuType, List<String> skuList) {
        List<SkuDetailsEntry> details = new ArrayList<>();
        // start steps by 20. For 45 products the chunks are 0-19, 20-39 and 40-44, which makes
        // three calls. An empty list makes no call and returns 0 with an empty list.
        for (int start = 0; start < skuList.size(); start += 20) {
            // Copied into a new ArrayList because putStringArrayList takes an ArrayList and
            // subList is only a view.
            ArrayList<String> chunk = new ArrayList<>(skuList.subList(start, Math.min(start + 20, skuList.size())));
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", chunk);
            try {
                // There is no readiness check here. If service is null the call throws, and the
                // catch below returns -1.
                Bundle skuDetails = service.getSkuDetails(3, context.getPackageName(), skuType, query);
                if (skuDetails == null) {
                    return new SkuDetailsResult(4, null);
                }
                if (!skuDetails.containsKey("DETAILS_LIST")) {
                    int responseCode = skuDetails.getInt("RESPONSE_CODE", 6);
                    // Without DETAILS_LIST the store's code is returned, with a 0 turned into 6 so
                    // success is never reported this way. Details from earlier chunks are returned
                    // with it.
                    return new SkuDetailsResult(responseCode != 0 ? responseCode : 6, details);
                }
                ArrayList<String> list = skuDetails.getStringArrayList("DETAILS_LIST");
                if (list == null) {
                    // A DETAILS_LIST key holding null returns 4 with no list.
                    return new SkuDetailsResult(4, null);
                }
                for (String json : list) {
                    details.add(new SkuDetailsEntry(json));
                }
            } catch (Exception e) {
                BillingLogger.logWarn("BillingClient", "querySkuDetailsAsync got a remote exception: " + e);
                // One failed chunk drops every detail collected so far, unlike the missing-list
                // case above.
                return new SkuDetailsResult(-1, null);
            }
        }
        return new SkuDetailsResult(0, details);
    }

    /**
     * Asks the store for the purchase screen of a product and shows it through
     * BillingProxyActivity; the result comes back to proxyReceiver. A failure is reported to
     * the listener at once. oldSku is the product a subscription replaces (null for none).
     */
    public int launchBillingFlow(Activity activity, String sku, String skuType, String oldSku) {
        if (!isReady()) {
            listener.onQueryResult(-1, null);
            return -1;
        }
        try {
            Bundle buyIntentBundle;
            // Only a plain purchase goes to the store. With oldSku set, the call stops with -2
            // before the store is asked.
            if (oldSku == null) {
                buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, skuType, null);
            } else {
                // Replacing a subscription needs the newer API of the store; version 3 has none.
                listener.onQueryResult(-2, null);
                return -2;
            }
            // A null bundle counts as 6, the same as a missing code.
            int responseCode = buyIntentBundle != null ? buyIntentBundle.getInt("RESPONSE_CODE", 6) : 6;
            if (responseCode != 0) {
                BillingLogger.logWarn("BillingClient", "Unable to buy item, Error response code: " + responseCode);
                listener.onQueryResult(responseCode, null);
                return responseCode;
            }
            Intent intent = new Intent(activity, BillingProxyActivity.class);
            // Returning 0 only means the purchase screen was launched. The outcome arrives later
            // through proxyReceiver.
            intent.putExtra("BUY_INTENT", (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"));
            activity.startActivity(intent);
            return 0;
        } catch (Exception e) {
            BillingLogger.logWarn("BillingClient", "Exception while launching billing flow: " + e);
            listener.onQueryResult(-1, null);
            return -1;
        }
    }

    /**
     * Consumes a purchase so the same product can be bought again. Runs off the main thread.
     */
    public int consume(String purchaseToken) {
        if (!isReady()) {
            return -1;
        }
        try {
            // Returns the store's code as it is, 0 on success. Errors are only returned, never
            // reported to the listener.
            return service.consumePurchase(3, context.getPackageName(), purchaseToken);
        } catch (Exception e) {
            BillingLogger.logWarn("BillingClient", "Error consuming purchase with token: " + e);
            return -1;
        }
    }

    /**
     * Product details and the store's response code.
     */
    public static final class SkuDetailsResult {
        public final int responseCode;
        public final List<SkuDetailsEntry> list;

        public SkuDetailsResult(int responseCode, List<SkuDetailsEntry> list) {
            this.responseCode = responseCode;
            this.list = list;
        }
    }

    /**
     * Connection to the store's billing service: checks billing support once bound and then
     * reports the setup result on the main thread.
     */
    public final class BillingServiceConnection implements ServiceConnection {
        public final SetupFinishedCallback listener;

        public BillingServiceConnection(SetupFinishedCallback listener) {
            this.listener = listener;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            BillingLogger.logVerbose("BillingClient", "Billing service connected.");
            // service is set at once, but isReady stays false until the check below sets
            // clientState to 2.
            service = IInAppBillingService.Stub.asInterface(binder);
            // isBillingSupported is a blocking binder call, so it runs on the executor rather than
            // on the main thread where this callback arrives.
            executeAsync(new Runnable() {
                @Override
                public void run() {
                    int response;
                    try {
                        String packageName = context.getPackageName();
                        // If the subs check throws, the inapp check is skipped and the whole setup
                        // fails with -1.
                        subscriptionsSupported = service.isBillingSupported(3, packageName, "subs") == 0;
                        response = service.isBillingSupported(3, packageName, "inapp");
                    } catch (Exception e) {
                        BillingLogger.logWarn("BillingClient", "Exception while checking if billing is supported; try to reconnect");
                        response = -1;
                    }
                    // Setup succeeds only when in-app billing is supported. Otherwise service is
                    // dropped, so isReady stays false.
                    if (response == 0) {
                        clientState = 2;
                    } else {
                        clientState = 0;
                        service = null;
                    }
                    // Copied to a final local so the posted Runnable can capture it.
                    final int result = response;
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSetupFinished(result);
                        }
                    });
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            BillingLogger.logWarn("BillingClient", "Billing service disconnected.");
            // Android keeps the binding after a disconnect. Clearing service and state keeps
            // isReady false until onServiceConnected runs again.
            service = null;
            clientState = 0;
        }
    }
}
