/*
 * Click listener for the two add controls of EditHttpHeaderListActivity: onCreate attaches kind 0
 * to the plain button and kind 1 to the floating one. Both kinds call editHeader through its
 * bridge with no header and index -1, which appends a new entry.
 */
package it.valrevan.edit;

import android.view.View;

public final class EditHttpHeaderListActivity$AddHeaderClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                EditHttpHeaderListActivity.access$editHeader((EditHttpHeaderListActivity) this.target, null, -1);
                break;
            case 1:
                EditHttpHeaderListActivity.access$editHeader((EditHttpHeaderListActivity) this.target, null, -1);
                break;
            default:
                throw null;
        }
    }

    public EditHttpHeaderListActivity$AddHeaderClickListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }
}
