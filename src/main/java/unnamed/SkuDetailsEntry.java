/*
 * Parses one product's JSON at construction and copies the fields the donation list needs into
 * final fields, keeping the parsed object as json for anything else.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one product as the store reports them (JSON of "DETAILS_LIST").
 */
public final class SkuDetailsEntry {
    public final JSONObject json;
    public final String productId;
    public final String type;
    public final String price;
    public final long priceAmountMicros;
    public final String title;
    public final String description;

    public SkuDetailsEntry(String originalJson) throws JSONException {
        this.json = new JSONObject(originalJson);
        // The opt getters never throw on a missing key and give their defaults instead, so only
        // malformed JSON makes the constructor fail.
        this.productId = json.optString("productId");
        this.type = json.optString("type");
        this.price = json.optString("price");
        this.priceAmountMicros = json.optLong("price_amount_micros");
        this.title = json.optString("title");
        this.description = json.optString("description");
    }
}
