/*
 * Clears the owning fragment's profile editor and forgets its load task, but only when the
 * reported task is the fragment's current one.
 */
package unnamed;

public final class DetachListener implements ProfileLoadTask.OnTabChangedListener {
    public final MainFragment owner;

    public DetachListener(MainFragment mainFragment) {
        super();
        owner = mainFragment;
    }

    @Override
    public final void onTabChanged(ProfileLoadTask loadTask) {
        if (owner.loadTask != loadTask) return;

        owner.getProfileEditor().setProfile(null);
        owner.loadTask = null;
    }
}
