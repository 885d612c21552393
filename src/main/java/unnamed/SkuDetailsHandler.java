/*
 * Takes the product query result and rebuilds the donation adapter from it: each product becomes a
 * DonationItem keyed by productId, labelled with title and price text, and ordered by
 * priceAmountMicros. The list controls are made visible only after a successful fill.
 */
package unnamed;

import android.view.View;

import java.util.List;

/**
 * Fills the donation dialog with the products the store offers and swaps the waiting indicator
 * for the list, the intro text and the buttons. A failure or an empty offer shows the billing
 * error instead.
 */
public final class SkuDetailsHandler implements SkuDetailsCallback {
    public final DonateFragment fragment;

    public SkuDetailsHandler(DonateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSkuDetailsResponse(int resultCode, List<SkuDetailsEntry> list) {
        // A result arriving after the fragment's view is gone is dropped, since there is nothing
        // left to update.
        if (fragment.getView() == null) {
            return;
        }
        // A success with no products counts as a failure, so an empty spinner is never shown.
        if (resultCode != 0 || list == null || list.isEmpty()) {
            // 4 is ITEM_UNAVAILABLE: the store offers none of the products.
            fragment.showBillingError(resultCode != 0 ? resultCode : 4);
            return;
        }
        // Clearing first keeps a repeated response from adding items twice.
        fragment.itemAdapter.clear();
        for (SkuDetailsEntry entry : list) {
            DonateFragment.DonationItem item = new DonateFragment.DonationItem();
            item.productId = entry.productId;
            // Micros keep the sort on exact integers: 990000 sorts before 4990000, that is 0.99
            // before 4.99 of the currency.
            item.price = entry.priceAmountMicros;
            item.title = entry.title + " - " + entry.price;
            fragment.itemAdapter.add(item);
        }
        // Cheapest first.
        fragment.itemAdapter.sort(new java.util.Comparator<DonateFragment.DonationItem>() {
            @Override
            public int compare(DonateFragment.DonationItem a, DonateFragment.DonationItem b) {
                return Long.compare(a.price, b.price);
            }
        });
        // errorView is hidden as well, so a success after an earlier error replaces the error.
        fragment.waitingView.setVisibility(View.GONE);
        fragment.errorView.setVisibility(View.GONE);
        fragment.messageView.setVisibility(View.VISIBLE);
        fragment.messageView.setText(R.string.donate_intro);
        fragment.itemSpinner.setVisibility(View.VISIBLE);
        fragment.donateButton.setVisibility(View.VISIBLE);
        fragment.cancelButton.setVisibility(View.VISIBLE);
    }
}
