/*
 * Empty subclass of BaseActivity that adds no members or behaviour.
 */
package unnamed;

public class BillingActivityBase extends BaseActivity {
}
