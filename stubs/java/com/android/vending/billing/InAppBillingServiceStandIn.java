/*
 * STAND-IN, not part of the app: a plain stand-in for the store's in-app billing service
 * (com.android.vending, action "com.android.vending.billing.InAppBillingService.BIND"), which is
 * not here and is not rebuilt. It lets the donation code (BillingController, PlayBillingClient)
 * run against a bound service, for example in a test that registers it for the store's package
 * and answers bindService with its binder.
 *
 * It answers unpaid: it takes no payments (every purchase request is answered
 * BILLING_UNAVAILABLE) and owns no purchases. Its catalogue is empty. Only a test's own call to
 * addProduct / addPurchase puts a product or an owned purchase into it; nothing in the app calls
 * them.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class InAppBillingServiceStandIn extends Service {
    /** Billing response codes of the version 3 interface. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Products by id: the JSON the store gives in "DETAILS_LIST". */
    private static final Map<String, String> catalogue = new LinkedHashMap<>();
    /** Owned purchases by token: package name, type and the JSON of "INAPP_PURCHASE_DATA_LIST". */
    private static final Map<String, String[]> purchases = new LinkedHashMap<>();

    /** For tests only: puts a product into the catalogue. */
    public static synchronized void addProduct(String productId, String type, String price, long priceAmountMicros, String title)
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("productId", productId);
        json.put("type", type);
        json.put("price", price);
        json.put("price_amount_micros", priceAmountMicros);
        json.put("title", title);
        json.put("description", "");
        catalogue.put(productId, json.toString());
    }

    /** For tests only: records an owned purchase; returns its token. */
    public static synchronized String addPurchase(String packageName, String productId, String type) throws JSONException {
        String token = "token." + productId + "." + (purchases.size() + 1);
        JSONObject json = new JSONObject();
        json.put("packageName", packageName);
        json.put("productId", productId);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", 0);
        json.put("purchaseToken", token);
        purchases.put(token, new String[]{packageName, type, json.toString()});
        return token;
    }

    /** For tests only: empties the catalogue and the purchases. */
    public static synchronized void reset() {
        catalogue.clear();
        purchases.clear();
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            ArrayList<String> details = new ArrayList<>();
            ArrayList<String> ids = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
            synchronized (InAppBillingServiceStandIn.class) {
                if (ids != null) {
                    for (String id : ids) {
                        String json = catalogue.get(id);
                        try {
                            if (json != null && new JSONObject(json).optString("type").equals(type)) {
                                details.add(json);
                            }
                        } catch (JSONException e) {
                            // A product the stand-in cannot read is not offered.
                        }
                    }
                }
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // No payments are taken here.
            Bundle result = new Bundle();
            // This stub answers every purchase request with BILLING_UNAVAILABLE and no BUY_INTENT,
            // while the store's version 3 service gives a pending buy intent with RESPONSE_CODE 0
            // for a product it sells.
            result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (InAppBillingServiceStandIn.class) {
                for (String[] purchase : purchases.values()) {
                    if (purchase[0].equals(packageName) && purchase[1].equals(type)) {
                        try {
                            items.add(new JSONObject(purchase[2]).getString("productId"));
                        } catch (JSONException e) {
                            continue;
                        }
                        data.add(purchase[2]);
                        // The stand-in has no signing key; the billing client does not check it.
                        signatures.add("");
                    }
                }
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (InAppBillingServiceStandIn.class) {
                String[] purchase = purchases.get(purchaseToken);
                if (purchase == null || !purchase[0].equals(packageName)) {
                    return RESULT_ITEM_NOT_OWNED;
                }
                purchases.remove(purchaseToken);
                return RESULT_OK;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
