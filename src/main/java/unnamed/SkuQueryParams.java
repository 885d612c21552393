/*
 * Mutable holder with no defaults; both fields stay null until set.
 */
package unnamed;

import java.util.List;

/**
 * What BillingController.querySkuDetails asks for: product ids and their type ("inapp", "subs").
 */
public final class SkuQueryParams {
    public List<String> skuList;
    public String skuType;
}
