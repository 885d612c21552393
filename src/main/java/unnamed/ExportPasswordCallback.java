/*
 * Passes the text typed in the password prompt to ProfileFragment.requestExport, but only when OK
 * was pressed.
 */
package unnamed;

/**
 * Answer to the export password prompt of the profile card: OK exports with the typed password
 * (an empty one keeps the private key as it is), Cancel exports nothing.
 */
public final class ExportPasswordCallback implements ResultCallback<ConfirmDialogFragment> {
    public final ProfileFragment fragment;

    public ExportPasswordCallback(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(ConfirmDialogFragment dialog) {
        // Cancel reaches this method too, and this check is what keeps it from exporting.
        if (dialog.isPositiveClicked()) {
            ProfileFragment.requestExport(fragment, dialog.getInputText());
        }
    }
}
