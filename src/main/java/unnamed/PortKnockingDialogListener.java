/*
 * Clears the owning list listener's dialog field when any button of the dialog is clicked, so the
 * owner no longer holds that dialog. The which argument is not consulted.
 */
package unnamed;

import android.content.DialogInterface;

import it.valrevan.edit.EditPortKnockingListActivity.PortKnockingListActivityListener;

public final class PortKnockingDialogListener implements DialogInterface.OnClickListener {

    public final PortKnockingListActivityListener owner;

    public PortKnockingDialogListener(PortKnockingListActivityListener listActivityListener) {
        this.owner = listActivityListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.owner.dialog = null;
    }
}
