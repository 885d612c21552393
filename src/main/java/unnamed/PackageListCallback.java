/*
 * Deletes a list of profiles once a ProfileLoadTask reports it has loaded. For each OvpnProfile, a
 * PackageLookup run through WidgetUpdater.companion.runQuery finds the stored item with the same
 * name. If that item has a detailed VpnProfile, that one is deleted first with delete2, and then
 * the OvpnProfile itself is deleted.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public final class PackageListCallback implements ProfileLoadTask.OnTabChangedListener {
    public final MainFragment fragment;
    public final List profiles;

    public PackageListCallback(MainFragment fragment, List profiles) {
        this.fragment = fragment;
        this.profiles = profiles;
    }

    @Override // ProfileLoadTask.OnTabChangedListener
    public final void onLoaded(ProfileLoadTask tabLayout) {
        for (OvpnProfile profile : (List<OvpnProfile>) profiles) {
            try {
                VpnProfileDbItem dbItem = WidgetUpdater.companion.runQuery(new PackageLookup(profile));
                if (dbItem != null) {
                    VpnProfile profileWithDetails = dbItem.getVpnProfileWithDetails();
                    if (profileWithDetails != null) {
                        Context ctx = fragment.s();
                        if (ctx == null) {
                            throw null;
                        }
                        profileWithDetails.delete2(ctx);
                    }
                }
                Context context = fragment.s();
                if (context == null) {
                    throw null;
                }
                // Any exception for one profile, including a null context from fragment.s(), skips
                // the rest of that profile, and the loop goes on with the next one.
                profile.delete(context);
            } catch (Exception e) {
            }
        }
    }
}
