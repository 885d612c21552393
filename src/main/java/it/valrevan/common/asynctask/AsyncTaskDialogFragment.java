/*
 * Shows a dialog while backgroundTask runs on an AsyncTask, and delivers the result once the host
 * activity is resumed. onCreate builds the Task and the first onStart executes it. onPreExecute
 * runs preTask on the UI thread, and doInBackground stores backgroundTask's value in taskResult.
 * On completion the dialog closes at once when onResult is null. Otherwise dismissAfterTask, which
 * closes it and calls onResult, waits until the activity is RESUMED, tracked through
 * pendingDismiss and a lifecycle observer. When the dialog is cancelable, the back key cancels the
 * task.
 */
package it.valrevan.common.asynctask;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import kotlin.Unit;
import unnamed.ValueProvider;
import unnamed.PostExecuteRunner;
import unnamed.Mapper;

public final class AsyncTaskDialogFragment extends DialogFragment implements LifecycleObserver {
    public AsyncTask<Void, Void, Void> task;
    public ValueProvider<? extends Object> backgroundTask = UnitSupplier.INSTANCE;
    public ValueProvider<Unit> preTask;
    public Mapper<Object, Unit> onResult;
    public Object taskResult;
    /**
     * The task executes only on the first onStart, because an AsyncTask can be executed once;
     * later starts instead complete a deferred dismiss.
     */
    public boolean firstStart = true;
    public boolean pendingDismiss;

    @Override
    public void onStart() {
        super.onStart();
        if (firstStart) {
            firstStart = false;
            final AsyncTask<Void, Void, Void> pendingTask = this.task;
            if (pendingTask != null) {
                pendingTask.execute(new Void[0]);
            }
        } else if (pendingDismiss) {
            ComponentActivity activity = getActivity();
            Lifecycle lifecycle;
            Lifecycle.State state = ((activity != null) && (lifecycle = activity.getLifecycle()) != null) ? lifecycle.getCurrentState() : null;
            if (state == Lifecycle.State.RESUMED) {
                dismissAfterTask();
            } else {
                activity = getActivity();
                if (activity != null) {
                    lifecycle = activity.getLifecycle();
                    if (lifecycle != null) {
                        lifecycle.addObserver(this);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.task = new Task();
    }

    /**
     * Named so PostExecuteRunner can deliver onPostExecute for a cancelled task.
     */
    public final class Task extends AsyncTask<Void, Void, Void> {
            public Void doInBackground(Void... params) {
                try {
                    // The finally block runs even if backgroundTask throws. A cancelled AsyncTask
                    // gets onCancelled instead of onPostExecute, so PostExecuteRunner is posted to
                    // the UI thread; nothing is posted once the activity is gone.
                    taskResult = backgroundTask.get();
                } finally {
                    if (this.isCancelled()) {
                        Activity activity = AsyncTaskDialogFragment.this.getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new PostExecuteRunner(this));
                        }
                    }
                }
                return null;
            }

            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                Lifecycle lifecycle;
                Lifecycle.State state;
                // Without onResult nothing needs the activity, so the dialog is dropped even if
                // its state has already been saved.
                if (onResult == null) {
                    dismissAllowingStateLoss();
                } else {
                    ComponentActivity activity = AsyncTaskDialogFragment.this.getActivity();
                    state = ((activity != null) && (lifecycle = activity.getLifecycle()) != null) ? lifecycle.getCurrentState() : null;
                    // dismiss() is called only in the RESUMED state; otherwise pendingDismiss lets
                    // the next onStart finish the job if the activity was stopped.
                    if (state == Lifecycle.State.RESUMED) {
                        AsyncTaskDialogFragment.this.dismissAfterTask();
                    } else {
                        AsyncTaskDialogFragment.this.pendingDismiss = true;
                        // A paused activity resumes without a new onStart, so the resume itself
                        // finishes the dismiss.
                        if (activity != null) {
                            activity.getLifecycle().addObserver(AsyncTaskDialogFragment.this);
                        }
                    }
                }
            }

            protected void onPreExecute() {
                super.onPreExecute();
                ValueProvider<Unit> preTaskProvider = AsyncTaskDialogFragment.this.preTask;
                if (preTaskProvider != null) {
                    Unit preResult = preTaskProvider.get();
                }
            }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (isCancelable()) {
            // The listener returns true for every key, so back never closes the dialog directly;
            // it only cancels the task, and the dialog closes through the completion path.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        AsyncTask<?, ?, ?> task = AsyncTaskDialogFragment.this.task;
                        if (task != null) {
                            task.cancel(true);
                        }
                    }

                    return true;
                }
            });
        }

        return dialog;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private final void onActivityResumed() {
        dismissAfterTask();
    }

    /**
     * The observer is removed first so a later resume cannot dismiss twice. onResult then receives
     * taskResult after the dismiss, and its return value is discarded.
     */
    public final void dismissAfterTask() {
        final ComponentActivity activity = this.getActivity();
        final Lifecycle lifecycle;
        if ((activity != null) && (lifecycle = activity.getLifecycle()) != null) {
            lifecycle.removeObserver(this);
        }
        this.pendingDismiss = false;
        this.dismiss();
        final Mapper<Object, Unit> mapper = this.onResult;
        if (mapper != null) {
            final Unit mapped = mapper.map(taskResult);
        }
    }
}
