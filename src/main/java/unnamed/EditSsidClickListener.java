/*
 * Opens EditSSIDListActivity from an SsidFilterFragment. It passes the fragment's current SSID
 * selection as P01 and, in P02, whether the allow-list text (index 1) or the block-list text
 * (index 0) was tapped. The edited list comes back through the fragment's onActivityResult under
 * request code 0.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import it.valrevan.edit.EditSSIDListActivity;

public final class EditSsidClickListener implements View.OnClickListener {

    public final int index;
    public final Object owner;

    public EditSsidClickListener(int index, Object owner) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        int i = index;
        if (i != 0) {
            if (i == 1) {
                Intent intent = new Intent(((SsidFilterFragment) owner).getActivity(), EditSSIDListActivity.class);
                intent.putExtra("P01", ((SsidFilterFragment) owner).selectedSsids);
                intent.putExtra("P02", true);
                ((SsidFilterFragment) owner).startActivityForResult(intent, 0, null);
                return;
            }
            // Any other index reaches throw null, which raises a NullPointerException.
            throw null;
        }
        Intent intent = new Intent(((SsidFilterFragment) owner).getActivity(), EditSSIDListActivity.class);
        intent.putExtra("P01", ((SsidFilterFragment) owner).selectedSsids);
        intent.putExtra("P02", false);
        ((SsidFilterFragment) owner).startActivityForResult(intent, 0, null);
    }
}
