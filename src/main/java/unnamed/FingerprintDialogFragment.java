/*
 * Dialog that asks for a fingerprint and reports the outcome through the ResultCallback set in
 * newInstance. onCreateView builds the layout and the FingerprintController, or shows an error
 * state if fingerprint auth is unavailable. Each onResume starts a fresh authenticate call with a
 * new CancellationSignal, and each onPause cancels it. So scanning runs only while the dialog is
 * in the foreground. The optional Cipher travels in a CryptoObject so the caller can get the
 * authenticated cipher back from getCipher.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import javax.crypto.Cipher;

@SuppressLint("NewApi")
public class FingerprintDialogFragment extends ButtonDialogFragment<FingerprintDialogFragment> implements FingerprintController.Callback {
    public FingerprintController controller;
    public FingerprintManager.CryptoObject cryptoObject;
    public boolean authenticated;
    public ImageView iconView;
    public TextView icon;

    public FingerprintDialogFragment() {
    }

    /**
     * With a null cipher no CryptoObject is made, so authentication runs without a crypto object
     * and getCipher returns null.
     */
    public static FingerprintDialogFragment newInstance(String title, Cipher cipher, ResultCallback<FingerprintDialogFragment> callback) {
        FingerprintDialogFragment fragment = new FingerprintDialogFragment();
        fragment.title = title;
        if (cipher != null) {
            fragment.cryptoObject = new FingerprintManager.CryptoObject(cipher);
        }

        fragment.callback = callback;
        return fragment;
    }

    public Cipher getCipher() {
        return this.cryptoObject != null ? this.cryptoObject.getCipher() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fingerprint_dialog, container, false);
        this.iconView = (ImageView) view.findViewById(R.id.fingerprint_icon);
        this.icon = (TextView) view.findViewById(R.id.fingerprint_status);
        // The null listener leaves the click handling to the base dialog class.
        this.setNegativeButton(StringIds.cancel, (View.OnClickListener)null);
        Button button = findButton(view, BUTTON_NEGATIVE);
        if (button != null) {
            button.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        }

        // The controller is created here and read unguarded in onPause and onResume, so those rely
        // on onCreateView having run first.
        this.controller = new FingerprintController(this.getActivity(), this.iconView, this.icon, this);
        // When unavailable, the icon and text switch to an error state and onResume skips starting
        // authentication.
        if (!this.controller.isFingerprintAuthAvailable()) {
            this.iconView.setImageResource(R.drawable.ic_fingerprint_error);
            this.icon.setText(this.getString(StringIds.fingerprint_not_available));
            this.icon.setTextColor(this.getResources().getColor(R.color.fingerprint_warning_color, null));
        }

        return view;
    }

    /**
     * Closes the dialog after an authentication error; the callback sees authenticated false.
     */
    public void onDismissed() {
        notifyCallback();
        // The state-loss variant avoids an exception if the host has already saved its instance
        // state.
        dismissAllowingStateLoss();
    }

    @Override
    public void onPause() {
        super.onPause();
        FingerprintController controller = this.controller;
        CancellationSignal signal = controller.cancellationSignal;
        if (signal != null) {
            // The flag is set before cancel() so it is already true when any cancellation callback
            // from the signal runs.
            controller.selfCancelled = true;
            signal.cancel();
            // Clearing the signal makes a repeated onPause a no-op.
            controller.cancellationSignal = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FingerprintController controller = this.controller;
        FingerprintManager.CryptoObject cryptoObject = this.cryptoObject;
        if (controller.isFingerprintAuthAvailable()) {
            // A new signal each time, because a CancellationSignal stays cancelled once cancel()
            // has been called.
            controller.cancellationSignal = new CancellationSignal();
            controller.selfCancelled = false;
            controller.iconView.setImageResource(R.drawable.ic_fp_40px);
            // Flags 0 and a null handler, so results are delivered on the main thread's looper to
            // the FingerprintAuthCallback.
            controller.fingerprintManager.authenticate(cryptoObject, controller.cancellationSignal, 0, new FingerprintAuthCallback(controller), null);
        }
    }
}
