/*
 * Turns store response data into records that keep the raw JSON text, its parsed form and the
 * matching signature side by side. The constructor parses eagerly, so a malformed entry fails with
 * JSONException before any record exists. fromBundle relies on that to reject a whole response,
 * and QueryResult pairs the resulting list with a response code.
 */
package unnamed;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One purchase as the store reports it: its JSON data (productId, purchaseToken, ...) and the
 * store's signature of that data.
 */
public final class PurchaseRecord {
    public final String originalJson;
    public final String signature;
    public final JSONObject json;

    public PurchaseRecord(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getToken() {
        // A "token" key wins over "purchaseToken"; with neither present the result is optString's
        // default rather than null.
        return json.optString("token", json.optString("purchaseToken"));
    }

    /**
     * Reads the purchases of a store response: the lists "INAPP_PURCHASE_DATA_LIST" /
     * "INAPP_DATA_SIGNATURE_LIST", or the single "INAPP_PURCHASE_DATA" / "INAPP_DATA_SIGNATURE"
     * of a purchase flow. Null when the bundle has none or one cannot be read.
     */
    public static List<PurchaseRecord> fromBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        List<String> data = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        List<String> signatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The single form is read only when the list key is absent; its signature is read even if
        // missing, so the list may hold one null signature.
        if (data == null) {
            String single = bundle.getString("INAPP_PURCHASE_DATA");
            if (single == null) {
                return null;
            }
            data = new ArrayList<>();
            data.add(single);
            signatures = new ArrayList<>();
            signatures.add(bundle.getString("INAPP_DATA_SIGNATURE"));
        }
        List<PurchaseRecord> list = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            // Signatures pair with data by index, and a short or absent signature list is
            // tolerated: 3 data strings with 2 signatures give a third record whose signature is
            // null.
            String signature = signatures != null && i < signatures.size() ? signatures.get(i) : null;
            try {
                list.add(new PurchaseRecord(data.get(i), signature));
            } catch (JSONException e) {
                BillingLogger.logWarn("BillingClient", "Got an exception trying to decode the purchase: " + e);
                // One unreadable entry discards the whole response, so callers see null rather
                // than a partial list.
                return null;
            }
        }
        return list;
    }

    /**
     * Result of StoreBillingClient.queryPurchases.
     */
    public static final class QueryResult {
        public final int responseCode;
        public final List<PurchaseRecord> purchaseList;

        public QueryResult(int responseCode, List<PurchaseRecord> purchaseList) {
            this.responseCode = responseCode;
            this.purchaseList = purchaseList;
        }
    }
}
