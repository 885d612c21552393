/*
 * Wraps an AsyncTaskDialogFragment task so that its onPostExecute can run as a Runnable, with null
 * always passed as the result.
 */
package unnamed;

import it.valrevan.common.asynctask.AsyncTaskDialogFragment;

public final class PostExecuteRunner implements Runnable {
    public final AsyncTaskDialogFragment.Task task;

    public PostExecuteRunner(AsyncTaskDialogFragment.Task task) {
        super();
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.onPostExecute(null);
    }
}
