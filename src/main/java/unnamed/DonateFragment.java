/*
 * Donation dialog that starts out showing only a waiting indicator, then creates a billing
 * controller in onResume with itself as host. The donate button launches an in-app purchase for
 * the item selected in the spinner, and showBillingError replaces the content with an error
 * message and an OK button. The fragment is retained across configuration changes, so one
 * controller lives until onDestroy, which closes a ready Play billing client by hand: receiver,
 * broadcast manager, service binding and executor.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;

public class DonateFragment extends DialogFragment implements BillingController.Host {

    public Spinner itemSpinner;
    public Button donateButton;
    public Button cancelButton;
    public TextView messageView;
    public TextView errorView;
    public View waitingView;
    public ArrayAdapter<DonationItem> itemAdapter;
    public BillingController billingHelper;
    /**
     * Set to true only after launchPurchase has been called from the donate button.
     */
    public boolean purchaseStarted;

    public String[] productIds = {
            "donation.small",
            "donation.medium",
            "donation.large"
    };

    public DonateFragment() {
        // Reserved test product ids, not used
        String[] testSkus = {
                "android.test.purchased",
                "android.test.cancelled",
                "android.test.refunded",
                "android.test.item_unavailable"
        };
    }

    /**
     * One spinner entry; toString returns the title because ArrayAdapter uses toString for each
     * row's text.
     */
    public static class DonationItem {
        public String productId;
        public long price;
        public String title;

        @Override public String toString() {
            return title;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(StringIds.donate);
        View view = inflater.inflate(R.layout.donate_dialog, container);
        waitingView = view.findViewById(R.id.waiting);
        errorView = (TextView)view.findViewById(R.id.error);
        messageView = (TextView)view.findViewById(R.id.text);
        itemSpinner = (Spinner)view.findViewById(R.id.donate_items);
        donateButton = (Button)view.findViewById(R.id.donate_button);
        cancelButton = (Button)view.findViewById(R.id.negative_button);
        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DonationItem item = (DonationItem)itemSpinner.getSelectedItem();

                // The product type is passed as the fixed string "inapp", together with the
                // selected item's product id.
                billingHelper.launchPurchase("inapp", item.productId);
                purchaseStarted = true;
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The adapter starts empty, so the spinner has no entries until items are added to
        // itemAdapter.
        itemAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
        itemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        itemSpinner.setAdapter(itemAdapter);
        // Initial state: every control is hidden and only the waiting view is shown;
        // showBillingError is one path that replaces this state.
        itemSpinner.setVisibility(View.GONE);
        donateButton.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        waitingView.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        BillingController helper = this.billingHelper;
        if (helper != null) {
            StoreBillingClient client = helper.billingClient;
            // Teardown happens only when a client exists and reports ready; otherwise nothing is
            // closed here.
            if (client != null && client.isReady()) {
                // Close the billing connection
                PlayBillingClient clientImpl = (PlayBillingClient)helper.billingClient;
                // The receiver is unregistered before the broadcast manager is destroyed.
                LocalBroadcastManager.getInstance(clientImpl.context).unregisterReceiver(clientImpl.proxyReceiver);
                clientImpl.broadcastManager.destroy();
                clientImpl.clientState = 3;
                if (clientImpl.serviceConnection != null) {
                    BillingLogger.logVerbose("BillingClient", "Unbinding from service.");
                    clientImpl.context.unbindService(clientImpl.serviceConnection);
                    // Cleared after unbinding so the same connection is never unbound twice.
                    clientImpl.serviceConnection = null;
                }
                clientImpl.service = null;
                ExecutorService executor = clientImpl.executorService;
                if (executor != null) {
                    // shutdownNow interrupts running tasks and drops queued ones.
                    executor.shutdownNow();
                    clientImpl.executorService = null;
                }
                // Detaches the closed client from the controller.
                helper.billingClient = null;
            }
        }
    }

    /**
     * Purchase results cause no change in this dialog.
     */
    public void onPurchaseResult(String sku, int result) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The controller is created only once. With setRetainInstance(true) the same instance
        // survives a configuration change, so the existing controller and its connection are kept.
        // It starts once the views exist, because a store that cannot be bound is reported at once.
        if (billingHelper == null)
            billingHelper = new BillingController(getActivity(), this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Turns a billing response code into its name, for example 3 gives "Billing
     * error\nBILLING_UNAVAILABLE", and any code not listed, such as 9, gives UNKNOWN.
     */
    public void showBillingError(int code) {
        String errorMessage = String.format("Billing error\n%s", new Object[]{
                code == 3 ? "BILLING_UNAVAILABLE" :
                code == 5 ? "DEVELOPER_ERROR" :
                code == -2 ? "FEATURE_NOT_SUPPORTED" :
                code == 6 ? "ERROR" :
                code == 7 ? "ITEM_ALREADY_OWNED" :
                code == 8 ? "ITEM_NOT_OWNED" :
                code == 4 ? "ITEM_UNAVAILABLE" :
                code == 0 ? "OK" :
                code == -1 ? "SERVICE_DISCONNECTED" :
                code == 2 ? "SERVICE_UNAVAILABLE" :
                code == 1 ? "USER_CANCELED" : "UNKNOWN"});
        // Hides the waiting view and purchase controls and shows the error. The cancel button is
        // relabelled OK but still only dismisses the dialog.
        waitingView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        itemSpinner.setVisibility(View.GONE);
        donateButton.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(errorMessage);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(StringIds.ok);
    }
}
