/*
 * Holds what one fingerprint prompt needs: the system fingerprint manager, the dialog's icon and
 * status views, and the cancellation signal of the running authentication. showStatus swaps in the
 * error icon and the warning text, then schedules resetRunnable on the status view. resetRunnable
 * restores the idle colour, the hint and the idle icon. cancellationSignal and selfCancelled are
 * plain mutable fields that other classes read and write.
 */
package unnamed;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * State of one fingerprint prompt: the system manager, the icon and status views of the dialog,
 * and the signal that cancels a running authentication. FingerprintDialogFragment starts and
 * cancels it; FingerprintAuthCallback reports the results into it.
 */
public final class FingerprintController {

    /** Told when the prompt ended with an error, so the dialog can close. */
    public interface Callback {
        void onDismissed();
    }

    public final FingerprintManager fingerprintManager;
    public final ImageView iconView;
    public final TextView statusText;
    public final Callback dialog;
    public CancellationSignal cancellationSignal;
    /** Set when the dialog itself cancelled the authentication, so the error that follows is ignored. */
    public boolean selfCancelled;

    /** Puts the icon and the hint back after an error or help message has been shown. */
    public final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            // getColor with a null theme resolves the colour from the resources alone.
            statusText.setTextColor(statusText.getResources().getColor(R.color.fingerprint_idle_color, null));
            statusText.setText(statusText.getResources().getString(StringIds.fingerprint_hint));
            iconView.setImageResource(R.drawable.ic_fp_40px);
        }
    };

    public FingerprintController(Context context, ImageView iconView, TextView statusText, Callback dialog) {
        this.fingerprintManager = FeatureUtils.getFingerprintManager(context);
        this.iconView = iconView;
        this.statusText = statusText;
        this.dialog = dialog;
    }

    public boolean isFingerprintAuthAvailable() {
        // Availability is asked of the icon view's context, not the context given to the
        // constructor.
        return FeatureUtils.isFingerprintAvailable(iconView.getContext());
    }

    /** Shows an error or help text in the warning colour for 1.6 s. */
    public void showStatus(CharSequence message) {
        iconView.setImageResource(R.drawable.ic_fingerprint_error);
        statusText.setText(message);
        statusText.setTextColor(statusText.getResources().getColor(R.color.fingerprint_warning_color, null));
        // A pending reset is removed first so the count restarts on each message. For example, two
        // messages 1 s apart keep the warning for 1.6 s after the second one, not 0.6 s.
        statusText.removeCallbacks(resetRunnable);
        statusText.postDelayed(resetRunnable, 1600L);
    }
}
