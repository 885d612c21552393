/*
 * Handles a click by index, acting on a MainFragment passed as Object. Index 0 first flags the
 * first required input item without a value. When nothing is missing, it either shows the
 * fragment's message through its host (no pending profiles) or replaces any running load task with
 * a new ProfileLoadTask over those profiles. That task gets a detach listener, a title and the
 * activity before it runs. Index 1 clears the controller's selection with select(null).
 */
package unnamed;

import android.os.AsyncTask;
import android.view.View;

import java.util.List;

public final class ActionClickListener implements android.view.View.OnClickListener {
	
    public final int index;
	public final Object fragment;
	
	@Override
	public final void onClick(final View view) {
		switch(this.index) {
            case 0: {
                // The first item that is not optional and has no value gets an error message
                for (final InputItem item : ((MainFragment) fragment).actions.items) {
                    if (!item.optional && item.value == null) {
                        item.error = ((MainFragment) fragment).getString(2131689700);
                        ((MainFragment) fragment).actions.observable.notifyChanged();
                        // Nothing is loaded until every required item has a value; the list is
                        // redrawn so the error shows.
                        return;
                    }
                }

                if(((MainFragment) fragment).pendingProfiles.isEmpty()) {
                    ((MainFragment) fragment).requireHost().show(((MainFragment) fragment).message);
                } else {
                    final List<OvpnProfile> profiles = ((MainFragment) fragment).pendingProfiles;
			
                    final AsyncTask task = ((MainFragment) fragment).loadTask;
			
                    // The previous load is cancelled, with interruption, before its field is
                    // replaced by the new task.
                    if(task != null)
                        task.cancel(true);

                    ((MainFragment) fragment).loadTask = new ProfileLoadTask(new ProfileLoader(((MainFragment) fragment), profiles));
					
                    // Each following step re-reads loadTask from the fragment and throws if it has
                    // become null.
                    ProfileLoadTask currentTask = ((MainFragment) fragment).loadTask;
					
                    if(currentTask == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
					
                    currentTask.detachListener = new DetachListener(((MainFragment) fragment));
			
                    final ProfileLoadTask loadTask = ((MainFragment) fragment).loadTask;
					
                    if(loadTask == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
					
                    loadTask.title = ((MainFragment) fragment).getString(2131689780);
			
                    currentTask = ((MainFragment) fragment).loadTask;
			
                    if(currentTask == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
			
                    currentTask.attach(((MainFragment) fragment).getActivity());
			
                    final AsyncTask task1 = ((MainFragment) fragment).loadTask;
			
                    if(task1 == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }

                    // An AsyncTask can run only once, so each click builds a fresh task; it is
                    // given one null Void argument.
                    task1.execute(new Void[]{(Void)null});
                }
			
                break;
            }
            case 1: {
                MainFragment.controller(((MainFragment) fragment)).select(null);
                break;
            }
            default:
                // Any other index throws a NullPointerException.
                throw null;
        }
	}

	public ActionClickListener(final int index, final Object fragment) {
		this.index = index;
		this.fragment = fragment;
	}

}
