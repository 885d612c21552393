/*
 * Handles a tap in a tile's profile list: the tapped row's adapter item is stored as that tile's
 * connection, then the dialog closes and the tile redraws.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

/**
 * Profile picker of a "VPN n" tile: stores the tapped profile for that tile, closes the dialog
 * and refreshes the tile.
 */
public final class ConnectionPickListener implements AdapterView.OnItemClickListener {
    public final VpnQuickSettingsTile tile;
    public final AlertDialog dialog;

    public ConnectionPickListener(VpnQuickSettingsTile tile, AlertDialog dialog) {
        this.tile = tile;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast assumes that the dialog's adapter holds VpnProfile items.
        VpnQuickSettingsTile.storeSelectedConnection(tile, (VpnProfile) parent.getAdapter().getItem(position));
        dialog.dismiss();
        tile.refreshTile();
    }
}
