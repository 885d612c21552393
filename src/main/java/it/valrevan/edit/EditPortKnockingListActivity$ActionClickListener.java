/*
 * Shared click listener for the port knocking list activity, where an integer action picks the
 * behaviour on the owning activity.
 */
package it.valrevan.edit;

import android.view.View;

public final class EditPortKnockingListActivity$ActionClickListener implements View.OnClickListener {
    public final int action;
    /**
     * Held as Object and cast on each click, so it must be an EditPortKnockingListActivity for
     * every action.
     */
    public final Object owner;

    public EditPortKnockingListActivity$ActionClickListener(int i, Object obj) {
        this.action = i;
        this.owner = obj;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                EditPortKnockingListActivity.addEntry((EditPortKnockingListActivity) this.owner);
                return;
            case 1:
                // Actions 1 and 2 behave the same, opening the editor with no entry and index -1.
                EditPortKnockingListActivity.editEntry((EditPortKnockingListActivity) this.owner, null, -1);
                return;
            case 2:
                EditPortKnockingListActivity.editEntry((EditPortKnockingListActivity) this.owner, null, -1);
                return;
            default:
                // Any action other than 0 to 2 throws a NullPointerException on click.
                throw null;
        }
    }
}
