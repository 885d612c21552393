/*
 * Hosts four child fragments behind a TabHost with the tags T01 to T04, and passes the current
 * VpnProfile selection to whichever tab is visible. onCreateView either creates the children and
 * adds them to their containers in one transaction or, when saved state exists, looks them up
 * again in the child FragmentManager. The tab-change listener, setSelection and showTab share
 * currentTag, currentFragment and selection. The tag is saved under S01 and applied to the TabHost
 * in onResume, so a showTab call made before the view exists still takes effect.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;

public final class TabHostFragment extends Fragment {
    /**
     * Fragment of the visible tab, null until onCreateView. Each value it takes must implement
     * SelectionListener, or setSelection and the tab listener throw.
     */
    public Fragment currentFragment;
    /**
     * Tag to show. It is applied in onResume and saved across recreation, and showTab may set it
     * before tabHost exists.
     */
    public String currentTag;
    public TrafficFragment firstFragment;
    public UsageFragment fourthFragment;
    /**
     * Last profile given to setSelection, kept so that a tab which becomes visible later receives
     * it too.
     */
    public VpnProfile selection;
    public StatusFragment secondFragment;
    public TabHost tabHost;
    public LogFragment thirdFragment;
    /**
     * Emptied in onDestroyView when it is non-null.
     */
    public HashMap viewCache;

    /**
     * Implemented by the tab fragments. A fragment receives null when its tab stops being the
     * visible one.
     */
    public interface SelectionListener {
        void setSelection(VpnProfile vpnProfile);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        // attachToRoot is false, so the returned view is the inflated layout itself and the
        // fragment framework attaches it.
        View inflate = layoutInflater.inflate(R.layout.fragment_tabhost, viewGroup, false);
       tabHost = (TabHost) inflate.findViewById(16908306);
        // After recreation the child FragmentManager already holds the four restored fragments, so
        // they are looked up by container id; creating them again would add second instances. Each
        // must be found with its expected type, otherwise throw null raises a
        // NullPointerException.
        if (bundle != null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            if (fragmentManager != null) {
                Fragment fragment = fragmentManager.findFragmentById(R.id.firstTab);
                boolean z = fragment instanceof TrafficFragment;
                Fragment fragment2 = fragment;
                if (!z) {
                    fragment2 = null;
                }
                TrafficFragment trafficFragment = (TrafficFragment) fragment2;
                if (trafficFragment != null) {
                    this.firstFragment = trafficFragment;
                    Fragment fragment3 = fragmentManager.findFragmentById(R.id.secondTab);
                    StatusFragment statusFragment = (StatusFragment) (fragment3 instanceof StatusFragment ? fragment3 : null);
                    if (statusFragment != null) {
                        this.secondFragment = statusFragment;
                        Fragment fragment4 = fragmentManager.findFragmentById(R.id.thirdTab);
                        LogFragment logFragment = (LogFragment) (fragment4 instanceof LogFragment ? fragment4 : null);
                        if (logFragment != null) {
                            this.thirdFragment = logFragment;
                            Fragment fragment5 = fragmentManager.findFragmentById(R.id.fourthTab);
                            UsageFragment fourthTabFragment = (UsageFragment) (fragment5 instanceof UsageFragment ? fragment5 : null);
                            if (fourthTabFragment != null) {
                                this.fourthFragment = fourthTabFragment;
                                // Falls back to T01 when no tag was saved.
                                this.currentTag = bundle.getString("S01", "T01");
                            } else {
                                throw null;
                            }
                        } else {
                            throw null;
                        }
                    } else {
                        throw null;
                    }
                } else {
                    throw null;
                }
            } else {
                throw null;
            }
        } else {
            // Fresh start: the four children are created and added to their containers in a single
            // transaction. commit schedules that transaction rather than running it immediately.
            this.firstFragment = new TrafficFragment();
            this.secondFragment = new StatusFragment();
            this.thirdFragment = new LogFragment();
            this.fourthFragment = new UsageFragment();
            FragmentManager fragmentManager2 = getChildFragmentManager();
            if (fragmentManager2 != null) {
                FragmentTransaction fragmentTransaction = fragmentManager2.beginTransaction();
                fragmentTransaction.add(R.id.firstTab, this.firstFragment);
                fragmentTransaction.add(R.id.secondTab, this.secondFragment);
                fragmentTransaction.add(R.id.thirdTab, this.thirdFragment);
                fragmentTransaction.add(R.id.fourthTab, this.fourthFragment);
                fragmentTransaction.commit();
            } else {
                throw null;
            }
        }
        // Here currentTag is non-null only when it was restored or set by an earlier showTab call;
        // otherwise T01 is used.
        if (this.currentTag == null) {
            this.currentTag = "T01";
        }
        // Starts at the first fragment to match the first tab added below, whatever currentTag
        // holds. If currentTag names another tab, onResume switches to it and the listener then
        // moves currentFragment.
        this.currentFragment = this.firstFragment;
        // setup must run before addTab on a TabHost obtained by id.
        this.tabHost.setup();
        // These tag strings must match the ones compared in the listener and the T01 default used
        // for currentTag.
        TabHost.TabSpec newTabSpec = this.tabHost.newTabSpec("T01");
        newTabSpec.setIndicator(getString(R.string.tab_traffic));
        newTabSpec.setContent(R.id.firstTab);
        this.tabHost.addTab(newTabSpec);
        TabHost.TabSpec newTabSpec2 = this.tabHost.newTabSpec("T02");
        newTabSpec2.setIndicator(getString(R.string.tab_status));
        newTabSpec2.setContent(R.id.secondTab);
        this.tabHost.addTab(newTabSpec2);
        TabHost.TabSpec newTabSpec3 = this.tabHost.newTabSpec("T03");
        newTabSpec3.setIndicator(getString(R.string.tab_log));
        newTabSpec3.setContent(R.id.thirdTab);
        this.tabHost.addTab(newTabSpec3);
        TabHost.TabSpec newTabSpec4 = this.tabHost.newTabSpec("T04");
        newTabSpec4.setIndicator(getString(R.string.tab_usage));
        newTabSpec4.setContent(R.id.fourthTab);
        this.tabHost.addTab(newTabSpec4);
        this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public final void onTabChanged(String tag) {
                // Recorded first, so that onSaveInstanceState and onResume use the tab the user
                // picked.
                TabHostFragment.this.currentTag = tag;
                // Only the visible tab receives the selection, the others are cleared
                if ("T01".equals(tag)) {
                    TabHostFragment.this.currentFragment = TabHostFragment.this.firstFragment;
                    TabHostFragment.this.secondFragment.setSelection((VpnProfile) null);
                    TabHostFragment.this.thirdFragment.setSelection((VpnProfile) null);
                    TabHostFragment.this.fourthFragment.setSelection((VpnProfile) null);
                } else if ("T02".equals(tag)) {
                    TabHostFragment.this.currentFragment = TabHostFragment.this.secondFragment;
                    TabHostFragment.this.firstFragment.setSelection((VpnProfile) null);
                    TabHostFragment.this.thirdFragment.setSelection((VpnProfile) null);
                    TabHostFragment.this.fourthFragment.setSelection((VpnProfile) null);
                } else if ("T03".equals(tag)) {
                    TabHostFragment.this.currentFragment = TabHostFragment.this.thirdFragment;
                    TabHostFragment.this.firstFragment.setSelection((VpnProfile) null);
                    TabHostFragment.this.secondFragment.setSelection((VpnProfile) null);
                    TabHostFragment.this.fourthFragment.setSelection((VpnProfile) null);
                } else if ("T04".equals(tag)) {
                    TabHostFragment.this.currentFragment = TabHostFragment.this.fourthFragment;
                    TabHostFragment.this.firstFragment.setSelection((VpnProfile) null);
                    TabHostFragment.this.secondFragment.setSelection((VpnProfile) null);
                    TabHostFragment.this.thirdFragment.setSelection((VpnProfile) null);
                }
                // A tag outside T01 to T04 leaves currentFragment unchanged, and that fragment
                // still receives the selection.
                Fragment fragment = TabHostFragment.this.currentFragment;
                SelectionListener selectionListener = (SelectionListener) (!(fragment instanceof SelectionListener) ? null : fragment);
                // throw null raises a NullPointerException when the visible fragment does not
                // implement SelectionListener.
                if (selectionListener == null) {
                    throw null;
                }
                selectionListener.setSelection(TabHostFragment.this.selection);
                // getActivity returns null once the fragment is detached; otherwise the options
                // menu is invalidated so it is rebuilt for the new tab.
                Activity activity = TabHostFragment.this.getActivity();
                if (activity != null) {
                    activity.invalidateOptionsMenu();
                }
            }
        });
        return inflate;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies a tag restored in onCreateView or requested through showTab before the view
        // existed. The tag is passed to the TabHost without checking it.
        this.tabHost.setCurrentTabByTag(this.currentTag);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Stores the tag under S01, the key that onCreateView reads back with T01 as its default.
        bundle.putString("S01", this.currentTag);
    }

    /**
     * Shows the tab with this tag, now if the tabs exist, else when the fragment resumes.
     */
    public final void showTab(String tag) {
        this.currentTag = tag;
        if (this.tabHost != null) {
            this.tabHost.setCurrentTabByTag(tag);
        }
    }

    public final void setSelection(VpnProfile vpnProfile) {
        // Stored before forwarding, so a later tab switch passes the same profile. Before
        // onCreateView, currentFragment is null and the profile is only stored.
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
                // Reached when the current fragment does not implement SelectionListener; throw
                // null raises a NullPointerException.
                throw null;
            }
        }
    }
}
