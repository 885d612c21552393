/*
 * Reacts to fingerprint sensor events by updating the controller's icon and status text. After a
 * short delay it either closes the dialog or marks it authenticated and hands the result to its
 * callback. The controller supplies the views, the dialog and a selfCancelled flag that tells
 * errors caused by its own cancellation apart from real ones.
 */
package unnamed;

import android.hardware.fingerprint.FingerprintManager;

public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
  public final FingerprintController controller;

  public FingerprintAuthCallback(FingerprintController controller) {
    this.controller = controller;
  }

  @Override
  public void onAuthenticationError(int errMsgId, CharSequence errString) {
    // Errors from the controller cancelling the scan itself are ignored; any other error shows its
    // message and closes the dialog after 1600 ms.
    if (!controller.selfCancelled) {
      controller.showStatus(errString);
      controller.iconView.postDelayed(new Runnable() {
        @Override public void run() {
          ((FingerprintDialogFragment) controller.dialog).onDismissed();
        }
      }, 1600L);
    }
  }

  @Override
  public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    controller.showStatus(helpString);
  }

  @Override
  public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
    // Drops any pending resetRunnable on statusText so the success message is not overwritten.
    controller.statusText.removeCallbacks(controller.resetRunnable);

    controller.iconView.setImageResource(R.drawable.ic_fingerprint_success);
    controller.statusText.setTextColor(controller.statusText.getResources().getColor(R.color.fingerprint_success_color, null));
    controller.statusText.setText(controller.statusText.getResources().getString(StringIds.fingerprint_success));

    controller.iconView.postDelayed(new Runnable() {
      @Override public void run() {
        final FingerprintDialogFragment dialog = (FingerprintDialogFragment) controller.dialog;
        // Set before notifyCallback, so the flag is already true when the callback runs.
        dialog.authenticated = true;
        dialog.notifyCallback();
        dialog.dismissAllowingStateLoss();
      }
    }, 1300L);
  }

  @Override
  public void onAuthenticationFailed() {
    controller.showStatus(controller.iconView.getResources().getString(StringIds.fingerprint_not_recognized));
  }
}
