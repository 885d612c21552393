/*
 * Delivers a stored id and value as a purchase result to the billing controller's host, which must
 * be a DonateFragment. The arguments are passed in swapped order, value first and id second.
 */
package unnamed;

public class SettingsWriter implements SettingsSink {

    public final BillingController settings;

    @Override
    public void setStoredValue(int id, String value) {

        ((DonateFragment) this.settings.host).onPurchaseResult(value, id);
    }

    public SettingsWriter(BillingController billingController) {
        this.settings = billingController;
    }
}
