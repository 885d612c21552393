/*
 * Drives a Play billing client for the donation screen. The constructor connects, then loads the
 * fragment's product details and owned purchases. launchPurchase, queryPurchases and
 * querySkuDetails each run their work at once when connected, or hand it to startConnection, which
 * runs it only after setup reports code 0. startConnection works on the PlayBillingClient state
 * directly, registering purchase-update receivers and binding to the billing service. Query
 * results collect in purchases, and each matching purchase token goes to a ConsumeTask once. The
 * host and client are cast to DonateFragment and PlayBillingClient throughout, so they must be
 * those types.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingController implements PurchaseUpdateListener {
    /**
     * Created once in the constructor and cast to PlayBillingClient by every query and by
     * startConnection, so it must be that type.
     */
    public StoreBillingClient billingClient;
    public final Activity activity;
    public final Host host;
    /**
     * Stays -1 until the first setup callback, then holds the last result code given to
     * onSetupFinished.
     */
    public int connectionState = -1;
    /**
     * Set true only by a setup result of 0 or by setConnected, and nothing here sets it false;
     * once true, queued work runs directly instead of reconnecting.
     */
    public boolean connected = false;
    /**
     * Filled by onQueryResult. queryPurchases clears it before each successful refresh, but other
     * callers of onQueryResult append to what is already there.
     */
    public final List<PurchaseRecord> purchases = new ArrayList<>();
    /**
     * Created lazily. Holds tokens already handed to a ConsumeTask, so repeated queries never
     * submit one token twice.
     */
    public Set<String> pendingTokens;

    public BillingController(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        // The check runs after the fields are set but before the client is built, so a null
        // activity fails before any billing object exists.
        if (this.activity == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        billingClient = new PlayBillingClient(this.activity, this);
        // On a successful first connection this loads details for the fragment's product ids as
        // in-app items and then the owned purchases; a failed setup shows the billing error
        // instead.
        startConnection(new Runnable() {
            @Override
            public void run() {
                DonateFragment fragment = (DonateFragment) BillingController.this.host;
                fragment.billingHelper.querySkuDetails("inapp", Arrays.asList(fragment.productIds), new SkuDetailsHandler(fragment));
                queryPurchases();
            }
        });
    }

    public void launchPurchase(String type, String productId) {
        // The task is built before the connection check so the same Runnable can either run now or
        // be deferred unchanged.
        Runnable purchaseFlowRequest = new PurchaseFlowTask(this, null, type, productId);
        if (connected) {
            purchaseFlowRequest.run();
        } else {
            startConnection(purchaseFlowRequest);
        }
    }

    /**
     * Any result code other than 0 is ignored, and so is the thank-you UI. A null list adds
     * nothing, but the stored purchases are still scanned.
     */
    public void onQueryResult(int resultCode, List<PurchaseRecord> purchases) {
        if (resultCode == 0) {
            if (purchases != null) {
                for (PurchaseRecord purchase : purchases) {
                    this.purchases.add(purchase);
                }
            }
            DonateFragment fragment = (DonateFragment) host;
            List<String> skuIds = Arrays.asList(fragment.productIds);
            for (PurchaseRecord purchase : this.purchases) {
                // A purchase matches when the productId field of its JSON is one of the fragment's
                // product ids; other purchases are left untouched.
                if (skuIds.contains(purchase.json.optString("productId"))) {
                    BillingController controller = fragment.billingHelper;
                    String token = purchase.getToken();
                    // The token set read and written here belongs to the fragment's billingHelper,
                    // which need not be this controller.
                    Set<String> tokens = controller.pendingTokens;
                    // each purchase token is consumed only once
                    if (tokens == null) {
                        controller.pendingTokens = new HashSet<>();
                    } else if (tokens.contains(token)) {
                        continue;
                    }
                    // The token is recorded before the request runs, so a query that arrives while
                    // a consume is still pending skips it.
                    controller.pendingTokens.add(token);
                    SettingsSink callback = new SettingsWriter(controller);
                    Runnable consumeRequest = new ConsumeTask(controller, token, callback);
                    if (controller.connected) {
                        consumeRequest.run();
                        continue;
                    }
                    // When not connected, the consume runs only if a new setup returns 0.
                    controller.startConnection(consumeRequest);
                }
            }
            // After a purchase flow, the donation controls give way to the thank-you text, with 8
            // being View.GONE and 0 being View.VISIBLE. Resetting the flag means later refreshes
            // leave the UI alone.
            if (fragment.purchaseStarted) {
                fragment.purchaseStarted = false;
                fragment.messageView.setVisibility(8);
                fragment.itemSpinner.setVisibility(8);
                fragment.donateButton.setVisibility(8);
                fragment.cancelButton.setVisibility(8);
                fragment.errorView.setVisibility(0);
                fragment.errorView.setText(StringIds.donate_thanks);
                // The cancel button, hidden above, is shown again here and relabelled OK so it
                // dismisses the screen.
                fragment.cancelButton.setVisibility(0);
                fragment.cancelButton.setText(StringIds.ok);
            }
        }
    }

    /**
     * Refreshes owned purchases: in-app items always, and subscriptions only when the client is
     * ready and supports them.
     */
    public void queryPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                PurchaseRecord.QueryResult purchasesResult = billingClient.queryPurchases("inapp");
                PlayBillingClient client = (PlayBillingClient) billingClient;
                // -1 while disconnected, -2 when subscriptions are not supported
                int subscriptionsResponse = -1;
                if (client.isReady()) {
                    subscriptionsResponse = client.subscriptionsSupported ? 0 : -2;
                }
                // Subscriptions are queried only in the 0 case. A failed subscription query is
                // dropped and the in-app results are kept.
                if (subscriptionsResponse == 0) {
                    PurchaseRecord.QueryResult purchasesResult2 = billingClient.queryPurchases("subs");
                    if (purchasesResult2.responseCode == 0) {
                        purchasesResult.purchaseList.addAll(purchasesResult2.purchaseList);
                    }
                } else {
                    int responseCode = purchasesResult.responseCode;
                }

                // Only a 0 in-app response replaces the list, which is cleared and then rebuilt
                // through onQueryResult. Any failure leaves the old purchases in place.
                if (billingClient == null || purchasesResult.responseCode != 0) {
                    // ignore
                } else {
                    purchases.clear();
                    onQueryResult(0, purchasesResult.purchaseList);
                }
            }
        };
        if (connected) {
            queryToExecute.run();
        } else {
            startConnection(queryToExecute);
        }
    }

    /**
     * Sends its result to listener through a wrapping callback. It reports -1 if the client is not
     * ready and 5, with a warning, for bad input. Otherwise the query runs asynchronously in a
     * SkuDetailsQueryTask.
     */
    public void querySkuDetails(final String type, final List<String> skus, final SkuDetailsCallback listener) {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                SkuQueryParams params = new SkuQueryParams();
                params.skuList = skus;
                params.skuType = type;
                StoreBillingClient client = billingClient;
                SkuDetailsCallback callback = new SkuDetailsCallback() {
                    @Override
                    public void onSkuDetailsResponse(int resultCode, List<SkuDetailsEntry> list) {
                        listener.onSkuDetailsResponse(resultCode, list);
                    }
                };
                PlayBillingClient playClient = (PlayBillingClient) client;
                if (!playClient.isReady()) {
                    callback.onSkuDetailsResponse(-1, null);
                    return;
                }
                String skuType = params.skuType;
                List<String> skuList = params.skuList;
                String message;
                if (TextUtils.isEmpty(skuType)) {
                    message = "Please fix the input params. SKU type can't be empty.";
                } else {
                    // Only a null list is rejected; an empty list is passed on to the task.
                    if (skuList != null) {
                        playClient.executeAsync(new SkuDetailsQueryTask(playClient, skuType, skuList, callback));
                        return;
                    }
                    message = "Please fix the input params. The list of SKUs can't be empty.";
                }
                BillingLogger.logWarn("BillingClient", message);
                callback.onSkuDetailsResponse(5, null);
            }
        };
        if (connected) {
            queryToExecute.run();
        } else {
            startConnection(queryToExecute);
        }
    }

    /**
     * Connects the billing client and runs runOnConnect once setup returns 0. Any other code goes
     * to the fragment's showBillingError, and the Runnable is dropped.
     */
    public void startConnection(final Runnable runOnConnect) {
        StoreBillingClient client = this.billingClient;
        SetupFinishedCallback listener = new SetupFinishedCallback() {
            @Override
            public void onSetupFinished(int resultCode) {
                connectionState = resultCode;
                if (connectionState == 0) {
                    connected = true;
                    if (runOnConnect != null) {
                        runOnConnect.run();
                    }
                } else {
                    ((DonateFragment) host).showBillingError(connectionState);
                }
            }
        };
        PlayBillingClient c = (PlayBillingClient) client;
        // An already ready client is reported as success at once, so runOnConnect runs
        // synchronously.
        if (c.isReady()) {
            BillingLogger.logVerbose("BillingClient", "Service connection is valid. No need to re-initialize.");
            listener.onSetupFinished(0);
            return;
        }
        // State 1 (connecting) and state 3 (closed) both report 5 without starting a new bind, so
        // that work goes to showBillingError rather than being queued.
        if (c.clientState == 1) {
            BillingLogger.logWarn("BillingClient", "Client is already in the process of connecting to billing service.");
            listener.onSetupFinished(5);
            return;
        }
        if (c.clientState == 3) {
            BillingLogger.logWarn("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
            listener.onSetupFinished(5);
            return;
        }
        // The client is marked as connecting before the receivers are registered, so an
        // overlapping call takes the state 1 branch above.
        c.clientState = 1;
        PurchasesBroadcastManager broadcastManager = c.broadcastManager;
        Context appContext = broadcastManager.context;
        appContext.registerReceiver(broadcastManager.receiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
        IntentFilter broadcastFilter = new IntentFilter("proxy_activity_response_intent_action");
        LocalBroadcastManager billingUpdatesListener = LocalBroadcastManager.getInstance(c.context);
        billingUpdatesListener.registerReceiver(c.proxyReceiver, broadcastFilter);

        BillingLogger.logVerbose("BillingClient", "Starting in-app billing setup.");
        // The setup listener is handed to the service connection. On a successful bind, no result
        // is reported in this method.
        c.serviceConnection = c.new BillingServiceConnection(listener);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        final String INAPP_BILLING_SERVICE_SECONDARY_PKG = "com.android.vending";
        serviceIntent.setPackage(INAPP_BILLING_SERVICE_SECONDARY_PKG);
        PackageManager pm = c.context.getPackageManager();
        List<ResolveInfo> intentServices = pm.queryIntentServices(serviceIntent, 0);
        // Only the first resolved service is tried, and only when it belongs to the
        // com.android.vending package and has a class name.
        if (intentServices != null && !intentServices.isEmpty()) {
            ResolveInfo resolveInfo = intentServices.get(0);
            if (resolveInfo.serviceInfo != null) {
                String packageNamePrimary = resolveInfo.serviceInfo.packageName;
                String serviceName = resolveInfo.serviceInfo.name;
                if (INAPP_BILLING_SERVICE_SECONDARY_PKG.equals(packageNamePrimary) && serviceName != null) {
                    ComponentName component = new ComponentName(packageNamePrimary, serviceName);
                    Intent bcCompatIntent = new Intent(serviceIntent);
                    bcCompatIntent.setComponent(component);
                    bcCompatIntent.putExtra("libraryVersion", "1.0");
                    int flags = Context.BIND_AUTO_CREATE;
                    // BIND_AUTO_CREATE starts the service if needed. A true return ends the method
                    // with the state left at 1.
                    if (c.context.bindService(bcCompatIntent, c.serviceConnection, flags)) {
                        Log.isLoggable("BillingClient", 2);
                        return;
                    }
                }
                Log.isLoggable("BillingClient", 5);
            }
        }
        // Every failure to resolve or bind falls through to here. The state goes back to 0, so a
        // later call can start again, and code 3 is reported.
        c.clientState = 0;
        Log.isLoggable("BillingClient", 2);
        listener.onSetupFinished(3);
    }

    /**
     * A static setter that returns the value it stored, so it can sit inside an expression.
     */
    public static boolean setConnected(BillingController controller, boolean connected) {
        controller.connected = connected;
        return connected;
    }

    /**
     * A marker with no methods. The controller casts it to DonateFragment wherever it uses it.
     */
    public interface Host {
    }
}
