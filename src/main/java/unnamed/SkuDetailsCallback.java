/*
 * Delivers the store's code and the parsed product entries together in one call.
 */
package unnamed;

import java.util.List;

/**
 * Product details asked of the store; list is null on failure.
 */
public interface SkuDetailsCallback {
    void onSkuDetailsResponse(int resultCode, List<SkuDetailsEntry> list);
}
