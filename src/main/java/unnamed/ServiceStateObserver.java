/*
 * Dialog result callback that exports the profile under the text the user typed, but only when the
 * positive button was clicked.
 */
package unnamed;

public final class ServiceStateObserver<T> implements ResultCallback {
    public final ProfileFragment fragment;

    public ServiceStateObserver(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Object result) {
        ConfirmDialogFragment confirmDialogFragment = (ConfirmDialogFragment) result;
        if (confirmDialogFragment.isPositiveClicked()) {
            this.fragment.exportProfile(confirmDialogFragment.getInputText());
        }
    }
}
