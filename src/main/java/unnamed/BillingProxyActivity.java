/*
 * Runs the purchase flow in its own activity. onCreate launches the intent sender with request
 * code 100. onActivityResult turns the outcome into a response code, and sendResult posts that
 * code and the extras over LocalBroadcastManager before the activity finishes.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Invisible activity that shows the store's purchase screen (the BUY_INTENT PendingIntent) and
 * sends its result as the local broadcast "proxy_activity_response_intent_action" to
 * PlayBillingClient.proxyReceiver.
 */
public final class BillingProxyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start launches the flow, so recreating the activity does not start a second
        // purchase.
        if (savedInstanceState == null) {
            PendingIntent buyIntent = getIntent().getParcelableExtra("BUY_INTENT");
            try {
                // A missing BUY_INTENT leaves buyIntent null. The NullPointerException that
                // follows is caught as a RuntimeException and reported as code 6.
                startIntentSenderForResult(buyIntent.getIntentSender(), 100, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException | RuntimeException e) {
                BillingLogger.logWarn("ProxyBillingActivity", "Got exception while trying to start a purchase flow: " + e);
                sendResult(6, null);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes send nothing, but the activity still finishes.
        if (requestCode == 100) {
            Bundle extras = data != null ? data.getExtras() : null;
            int responseCode;
            if (extras != null) {
                // A result bundle without RESPONSE_CODE is reported as 6.
                responseCode = extras.getInt("RESPONSE_CODE", 6);
            } else {
                // No data: the user left the store's screen.
                responseCode = resultCode == RESULT_OK ? 6 : 1;
            }
            // The extras, possibly null, travel under response_bundle_key.
            sendResult(responseCode, extras);
        }
        finish();
    }

    private void sendResult(int responseCode, Bundle extras) {
        Intent intent = new Intent("proxy_activity_response_intent_action");
        intent.putExtra("response_code_key", responseCode);
        intent.putExtra("response_bundle_key", extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
