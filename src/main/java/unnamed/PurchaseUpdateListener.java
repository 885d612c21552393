/*
 * One callback shared by both delivery paths, so a single implementation handles flow results and
 * broadcasts alike.
 */
package unnamed;

import java.util.List;

/**
 * Receives purchases the store reports: after a purchase flow and on the store's
 * PURCHASES_UPDATED broadcast. Nonzero resultCode = failure (purchases may be null).
 */
public interface PurchaseUpdateListener {
    void onQueryResult(int resultCode, List<PurchaseRecord> purchases);
}
