package it.valrevan.common.asynctask;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.activity.ComponentActivity;

import unnamed.ValueProvider;
import unnamed.PostExecuteRunner;
import unnamed.Mapper;
import unnamed.fc;
import unnamed.jc;
import unnamed.hc;
import unnamed.ll;
import unnamed.pc;
import unnamed.rs;

/**
 * Dialog that runs backgroundTask on an AsyncTask while it is shown. It dismisses itself and
 * passes the result to onResult only when the activity is resumed.
 */
public final class AsyncTaskDialogFragment extends ll implements hc {
    public AsyncTask<Void, Void, Void> task;
    /**
     * The default provider means get2 is never called on null.
     */
    public ValueProvider<? extends Object> backgroundTask = UnitSupplier.INSTANCE;
    public ValueProvider<rs> preTask;
    public Mapper<Object, rs> onResult;
    public Object taskResult;
    /**
     * The task runs only on the first o0 call; later calls only deliver a deferred dismiss.
     */
    public boolean firstStart = true;
    public boolean pendingDismiss;

    @Override
    public void o0() {
        super.F = true;
        if (firstStart) {
            firstStart = false;
            final AsyncTask<Void, Void, Void> pendingTask = this.task;
            if (pendingTask != null) {
                // An AsyncTask can be executed only once, and a second execute throws, hence the
                // firstStart guard.
                pendingTask.execute(new Void[0]);
            }
        } else if (pendingDismiss) {
            ComponentActivity activity = m();
            fc lifecycle;
            fc.b state = ((activity != null) && (lifecycle = activity.a()) != null) ? ((jc) lifecycle).b_2 : null;
            // If the activity is not resumed, the fragment hands itself to the activity's
            // lifecycle object; onActivityResumed then finishes the dismiss.
            if (state == fc.b.RESUMED) {
                dismissAfterTask();
            } else {
                activity = m();
                if (activity != null) {
                    lifecycle = activity.a();
                    if (lifecycle != null) {
                        lifecycle.a(this);
                    }
                }
            }
        }
    }

    @Override
    public void b(final Bundle savedInstanceState) {
        super.b(savedInstanceState);
        this.task = new AsyncTask<Void, Void, Void>() {
            public Void doInBackground(Void... params) {
                try {
                    // If the provider throws, the exception propagates after the finally block and
                    // taskResult keeps its old value.
                    taskResult = backgroundTask.get2();
                } finally {
                    // AsyncTask does not call onPostExecute for a cancelled task, so a cancel is
                    // handed to PostExecuteRunner on the UI thread.
                    if (this.isCancelled()) {
                        Activity activity = AsyncTaskDialogFragment.this.m();
                        if (activity != null) {
                            activity.runOnUiThread(new PostExecuteRunner(this));
                        }
                    }
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                fc lifecycle;
                fc.b state;
                // Without onResult the dialog closes at once; otherwise closing waits for a
                // resumed activity.
                if (onResult == null) {
                    H0();
                } else {
                    ComponentActivity activity = AsyncTaskDialogFragment.this.m();
                    state = ((activity != null) && (lifecycle = activity.a()) != null) ? ((jc) lifecycle).b_2 : null;
                    if (state == fc.b.RESUMED) {
                        AsyncTaskDialogFragment.this.dismissAfterTask();
                    } else {
                        AsyncTaskDialogFragment.this.pendingDismiss = true;
                    }
                }
            }

            protected void onPreExecute() {
                super.onPreExecute();
                ValueProvider<rs> preTaskProvider = AsyncTaskDialogFragment.this.preTask;
                if (preTaskProvider != null) {
                    // Runs on the UI thread before the background work. Its result is discarded.
                    rs preResult = preTaskProvider.get2();
                }
            }
        };
    }

    @Override
    public Dialog l(Bundle savedInstanceState) {
        Dialog dialog = super.l(savedInstanceState);
        if (K0()) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // Back cancels the task with interrupt. Every key returns true, so no key
                    // reaches the dialog's default handling.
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

    @pc(fc.a.ON_RESUME)
    private final void onActivityResumed() {
        dismissAfterTask();
    }

    /**
     * This fragment is removed from the lifecycle object first, so a later resume does not run
     * this again. H0 runs before onResult sees taskResult.
     */
    public final void dismissAfterTask() {
        final ComponentActivity activity = this.m();
        final fc lifecycle;
        if ((activity != null) && (lifecycle = activity.a()) != null) {
            ((jc) lifecycle).a_3.remove(this);
        }
        this.pendingDismiss = false;
        this.H0();
        final Mapper<Object, rs> mapper = this.onResult;
        if (mapper != null) {
            final rs mapped = mapper.map(taskResult);
        }
    }
}
