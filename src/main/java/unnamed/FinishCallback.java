/*
 * Result callback that finishes the hosting activity once the dialog result arrives.
 */
package unnamed;

import it.valrevan.vpnservice.ServiceDialogActivity$DialogHost;

public final class FinishCallback<T> implements ResultCallback {
  public final ServiceDialogActivity$DialogHost dialogHost;

  public FinishCallback(ServiceDialogActivity$DialogHost dialogHost) {
    this.dialogHost = dialogHost;
  }

  @Override
  public void onResult(Object result) {
    // A non-null result of any other type makes this cast throw before finish runs.
    ConfirmDialog dialog = (ConfirmDialog) result;
    dialogHost.activity.finish();
  }
}
