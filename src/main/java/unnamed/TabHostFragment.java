package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

/**
 * Hosts four child fragments under tags T01 to T04. The current tag is saved under "S01", and the
 * selected VpnProfile goes only to the visible tab.
 */
public final class TabHostFragment extends Fragment {
    public Fragment currentFragment;
    public String currentTag;
    public TrafficFragment firstFragment;
    public FourthTabFragment fourthFragment;
    public VpnProfile selection;
    public StatusFragment secondFragment;
    public TabHost tabHost;
    public LogFragment thirdFragment;
    public HashMap viewCache;

    public interface SelectionListener {
        void setSelection(VpnProfile vpnProfile);
    }

    @Override
    public void d0() {
        this.F = true;
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        View inflate = layoutInflater.inflate(2131493022, viewGroup, false);
       tabHost = (TabHost) inflate.findViewById(16908306);
        // On recreation the children are looked up by container id instead of being created again.
        // Each must exist with the expected type, or this throws.
        if (bundle != null) {
            FragmentManager fragmentManager = this.s;
            if (fragmentManager != null) {
                Fragment fragment = fragmentManager.a(R.id.firstTab);
                boolean z = fragment instanceof TrafficFragment;
                Fragment fragment2 = fragment;
                if (!z) {
                    fragment2 = null;
                }
                TrafficFragment trafficFragment = (TrafficFragment) fragment2;
                if (trafficFragment != null) {
                    this.firstFragment = trafficFragment;
                    Fragment fragment3 = fragmentManager.a(R.id.secondTab);
                    StatusFragment statusFragment = (StatusFragment) (fragment3 instanceof StatusFragment ? fragment3 : null);
                    if (statusFragment != null) {
                        this.secondFragment = statusFragment;
                        Fragment fragment4 = fragmentManager.a(R.id.thirdTab);
                        LogFragment logFragment = (LogFragment) (fragment4 instanceof LogFragment ? fragment4 : null);
                        if (logFragment != null) {
                            this.thirdFragment = logFragment;
                            Fragment fragment5 = fragmentManager.a(R.id.fourthTab);
                            FourthTabFragment fourthTabFragment = (FourthTabFragment) (fragment5 instanceof FourthTabFragment ? fragment5 : null);
                            if (fourthTabFragment != null) {
                                this.fourthFragment = fourthTabFragment;
                                // A missing saved tag falls back to "T01".
                                this.currentTag = bundle.getString("S01", "T01");
                            } else {
                                Intrinsics.a();
                                throw null;
                            }
                        } else {
                            Intrinsics.a();
                            throw null;
                        }
                    } else {
                        Intrinsics.a();
                        throw null;
                    }
                } else {
                    Intrinsics.a();
                    throw null;
                }
            } else {
                Intrinsics.a();
                throw null;
            }
        } else {
            // First creation: all four children are added to their containers in one transaction.
            this.firstFragment = new TrafficFragment();
            this.secondFragment = new StatusFragment();
            this.thirdFragment = new LogFragment();
            this.fourthFragment = new FourthTabFragment();
            FragmentManager fragmentManager2 = this.s;
            if (fragmentManager2 != null) {
                FragmentTransaction fragmentTransaction = fragmentManager2.a();
                fragmentTransaction.a(R.id.firstTab, this.firstFragment);
                fragmentTransaction.a(R.id.secondTab, this.secondFragment);
                fragmentTransaction.a(R.id.thirdTab, this.thirdFragment);
                fragmentTransaction.a(R.id.fourthTab, this.fourthFragment);
                fragmentTransaction.a();
            } else {
                Intrinsics.a();
                throw null;
            }
        }
        // p0 later selects this tag, so it must never be null.
        if (this.currentTag == null) {
            this.currentTag = "T01";
        }
        // Matches tab 0, which the first addTab makes current. When p0 switches to a different
        // restored tag, the listener updates this.
        this.currentFragment = this.firstFragment;
        // setup() must run before any addTab.
        this.tabHost.setup();
        // These tags must match the strings the listener compares and the "T01" default.
        TabHost.TabSpec newTabSpec = this.tabHost.newTabSpec("T01");
        newTabSpec.setIndicator(a(2131690013));
        newTabSpec.setContent(R.id.firstTab);
        this.tabHost.addTab(newTabSpec);
        TabHost.TabSpec newTabSpec2 = this.tabHost.newTabSpec("T02");
        newTabSpec2.setIndicator(a(2131689921));
        newTabSpec2.setContent(R.id.secondTab);
        this.tabHost.addTab(newTabSpec2);
        TabHost.TabSpec newTabSpec3 = this.tabHost.newTabSpec("T03");
        newTabSpec3.setIndicator(a(2131689814));
        newTabSpec3.setContent(R.id.thirdTab);
        this.tabHost.addTab(newTabSpec3);
        TabHost.TabSpec newTabSpec4 = this.tabHost.newTabSpec("T04");
        newTabSpec4.setIndicator(a(2131690045));
        newTabSpec4.setContent(R.id.fourthTab);
        this.tabHost.addTab(newTabSpec4);
        this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public final void onTabChanged(String tag) {
                // An unknown tag is stored but changes no fragment and clears nothing.
                TabHostFragment.this.currentTag = tag;
                // Only the visible tab receives the selection, the others are cleared
                if (Intrinsics.a("T01", tag)) {
                    TabHostFragment.this.currentFragment = TabHostFragment.this.firstFragment;
                    TabHostFragment.this.secondFragment.setSelection((VpnProfile) null);
                    TabHostFragment.this.thirdFragment.setSelection((VpnProfile) null);
                    TabHostFragment.this.fourthFragment.setSelection((VpnProfile) null);
                } else if (Intrinsics.a("T02", tag)) {
                    TabHostFragment.this.currentFragment = TabHostFragment.this.secondFragment;
                    TabHostFragment.this.firstFragment.setSelection((VpnProfile) null);
                    TabHostFragment.this.thirdFragment.setSelection((VpnProfile) null);
                    TabHostFragment.this.fourthFragment.setSelection((VpnProfile) null);
                } else if (Intrinsics.a("T03", tag)) {
                    TabHostFragment.this.currentFragment = TabHostFragment.this.thirdFragment;
                    TabHostFragment.this.firstFragment.setSelection((VpnProfile) null);
                    TabHostFragment.this.secondFragment.setSelection((VpnProfile) null);
                    TabHostFragment.this.fourthFragment.setSelection((VpnProfile) null);
                } else if (Intrinsics.a("T04", tag)) {
                    TabHostFragment.this.currentFragment = TabHostFragment.this.fourthFragment;
                    TabHostFragment.this.firstFragment.setSelection((VpnProfile) null);
                    TabHostFragment.this.secondFragment.setSelection((VpnProfile) null);
                    TabHostFragment.this.thirdFragment.setSelection((VpnProfile) null);
                }
                Fragment fragment = TabHostFragment.this.currentFragment;
                // The visible child must implement SelectionListener, or this throws.
                SelectionListener selectionListener = (SelectionListener) (!(fragment instanceof SelectionListener) ? null : fragment);
                if (selectionListener == null) {
                    Intrinsics.a();
                    throw null;
                }
                selectionListener.setSelection(TabHostFragment.this.selection);
                Activity activity = TabHostFragment.this.m();
                if (activity != null) {
                    // The options menu is rebuilt on every tab change.
                    activity.invalidateOptionsMenu();
                }
            }
        });
        return inflate;
    }

    @Override
    public void p0() {
        this.F = true;
        // Fires the change listener only when the tag differs from the tab already shown.
        this.tabHost.setCurrentTabByTag(this.currentTag);
    }

    @Override
    public void d(Bundle bundle) {
        // Read back under the same key in onCreateView.
        bundle.putString("S01", this.currentTag);
    }

    /**
     * The selection is always stored so later tab changes can forward it. Before onCreateView,
     * currentFragment is null and nothing is forwarded.
     */
    public final void setSelection(VpnProfile vpnProfile) {
        this.selection = vpnProfile;
        Fragment fragment = this.currentFragment;
        if (fragment != null) {
            Fragment fragment2 = fragment;
            if (!(fragment2 instanceof SelectionListener)) {
                fragment2 = null;
            }
            SelectionListener selectionListener = (SelectionListener) fragment2;
            if (selectionListener != null) {
                selectionListener.setSelection(vpnProfile);
            } else {
                Intrinsics.a();
                throw null;
            }
        }
    }
}
