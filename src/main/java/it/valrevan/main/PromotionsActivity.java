/*
 * Shows the promotions text and switches between its two buttons depending on whether the other
 * package is installed. When it is installed, the gift button runs the backup transfer in
 * PromotionClickListener action 0; when it is not, the purchase button opens the store through
 * action 1. After a successful result for request 1, the other app is launched and this screen
 * closes.
 */
package it.valrevan.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.WindowCompat;

import unnamed.AppUtils;
import unnamed.BaseActivity;

public final class PromotionsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.updateLocale(this);
        AppUtils.applyTheme(this);
        // Hiding the action bar on content scroll needs it in overlay mode.
        supportRequestWindowFeature(WindowCompat.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_promotions);
        TextView textView = (TextView) findViewById(R.id.ondemand_entry);
        // The plugin name is passed as a format argument, and the result is rendered as HTML.
        textView.setText(Html.fromHtml(getString(R.string.promotions_text, getString(R.string.plugin_name))));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHideOnContentScrollEnabled(true);
        }
    }

    @Override
    public void onResume() {
        // Checked on every resume, so coming back from the store after an install switches the
        // buttons.
        super.onResume();
        boolean purchased = false;
        try {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // which leaves purchased false.
            getPackageManager().getApplicationInfo("com.example.vpnpro", 0);
            purchased = true;
        } catch (Exception ignored) {
        }
        Button purchaseButton = (Button) findViewById(R.id.purchase_button);
        Button giftButton = (Button) findViewById(R.id.gift_button);
        // Only the enabled button gets a listener on this pass.
        if (purchased) {
            purchaseButton.setEnabled(false);
            giftButton.setEnabled(true);
            giftButton.setOnClickListener(new PromotionsActivity$PromotionClickListener(0, this));
        } else {
            purchaseButton.setEnabled(true);
            giftButton.setEnabled(false);
            purchaseButton.setOnClickListener(new PromotionsActivity$PromotionClickListener(1, this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home or up button acts as back.
        if (item != null && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1 is the request code from action 0 and -1 is RESULT_OK; if the launch fails, the
        // exception is ignored and the screen stays open.
        if (requestCode == 1 && resultCode == -1) {
            try {
                startActivity(getPackageManager().getLaunchIntentForPackage("com.example.vpnpro"));
                finish();
            } catch (Exception ignored) {
            }
        }
    }
}
