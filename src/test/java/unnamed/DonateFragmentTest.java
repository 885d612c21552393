/*
 * Drives the donation dialog of MainActivity under Robolectric, either with no billing service
 * bound or with InAppBillingServiceStandIn registered as the store's billing service. installStore
 * must run before open(), because the dialog binds while it is being shown. open() then idles the
 * main looper so the fragment is attached and can be found by its tag. Products and purchases
 * added to InAppBillingServiceStandIn are static state, which reset() clears after every test.
 * Later replies on the main thread are waited for with await(), which polls a condition while
 * idling the looper.
 */
package unnamed;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.view.View;

import com.android.vending.billing.InAppBillingServiceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import it.valrevan.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The donation dialog from the settings page, against no store and against the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DonateFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        // Products and purchases live in static fields of InAppBillingServiceStandIn, so without
        // this a later test would see the previous test's store contents.
        InAppBillingServiceStandIn.reset();
    }

    /**
     * Makes the package manager resolve the billing BIND intent to a service in the store package.
     * It also routes bindService for that component to the binder of a real setupService instance.
     * All three registrations are needed for the dialog's bind to reach the service.
     */
    private void installStore() {
        ComponentName store = new ComponentName("com.android.vending", InAppBillingServiceStandIn.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(app).setComponentNameAndServiceForBindService(store,
                Robolectric.setupService(InAppBillingServiceStandIn.class).onBind(null));
    }

    private static DonateFragment open() {
        // setup() takes the activity through create, start and resume, so it is able to show a
        // dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showDdfDialog();
        // The fragment transaction is committed only when queued main-thread work runs; without
        // idling, findFragmentByTag would return null.
        ShadowLooper.idleMainLooper();
        return (DonateFragment) activity.getSupportFragmentManager().findFragmentByTag("DDF");
    }

    /**
     * Polls up to 100 times, 20 ms apart, so about two seconds. It idles the main looper after
     * each sleep so that callbacks posted from the billing binder are delivered. The final assert
     * fails the test if the condition never became true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aDonationAttemptEndsUnpaid() throws Exception {
        installStore();
        InAppBillingServiceStandIn.addProduct("donation.small", "inapp", "1 EUR", 1000000, "Small");
        InAppBillingServiceStandIn.addProduct("donation.medium", "inapp", "3 EUR", 3000000, "Medium");
        InAppBillingServiceStandIn.addProduct("donation.large", "inapp", "5 EUR", 5000000, "Large");
        DonateFragment dialog = open();
        // The product list fills from the store's reply after open() returns, hence the wait for
        // all three items.
        await(() -> dialog.itemAdapter.getCount() == 3);
        assertEquals("donation.small", dialog.itemAdapter.getItem(0).productId);
        assertEquals("donation.large", dialog.itemAdapter.getItem(2).productId);
        // The button is visible here, with products loaded; the test without a store expects it
        // GONE.
        assertTrue(dialog.donateButton.isShown());

        dialog.donateButton.performClick();
        ShadowLooper.idleMainLooper();
        // The store answers BILLING_UNAVAILABLE to the buy request: no purchase screen, no thanks, nothing owned.
        assertEquals(null, shadowOf(dialog.getActivity()).getNextStartedActivity());
        assertNotEquals(View.VISIBLE, dialog.errorView.getVisibility());
        assertTrue(dialog.billingHelper.purchases.isEmpty());
        assertEquals(null, dialog.billingHelper.pendingTokens);
    }

    @Test
    public void withoutABillingServiceTheDialogShowsBillingUnavailable() {
        DonateFragment dialog = open();
        // With nothing to bind, the error text is already set when open() returns, so no await is
        // needed here.
        assertEquals("Billing error\nBILLING_UNAVAILABLE", dialog.errorView.getText().toString());
        assertTrue(dialog.errorView.isShown());
        assertEquals(View.GONE, dialog.donateButton.getVisibility());
    }

    @Test
    public void anOwnedDonationIsConsumedOnce() throws Exception {
        installStore();
        InAppBillingServiceStandIn.addProduct("donation.small", "inapp", "1 EUR", 1000000, "Small");
        // addPurchase returns the purchase token, which is what pendingTokens is compared against
        // below.
        String token = InAppBillingServiceStandIn.addPurchase(app.getPackageName(), "donation.small", "inapp");
        String other = InAppBillingServiceStandIn.addPurchase(app.getPackageName(), "sub.other", "inapp");
        DonateFragment dialog = open();
        // pendingTokens stays null until the helper has handled a purchase query result, so a
        // non-null value means the consume was sent.
        await(() -> dialog.billingHelper.pendingTokens != null);
        // Only the donation token is queued; the owned "sub.other" purchase is left alone.
        assertEquals(java.util.Collections.singleton(token), dialog.billingHelper.pendingTokens);
        // A second query result that still lists the purchase sends no second consume.
        dialog.billingHelper.onQueryResult(0, new java.util.ArrayList<>(dialog.billingHelper.purchases));
        assertEquals(1, dialog.billingHelper.pendingTokens.size());
        // Consumed at the store: a new query lists only the purchase that is no donation.
        await(() -> {
            dialog.billingHelper.queryPurchases();
            return dialog.billingHelper.purchases.size() == 1;
        });
        assertEquals(other, dialog.billingHelper.purchases.get(0).getToken());
    }
}
