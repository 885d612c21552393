package it.valrevan.common.asynctask;

import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The task dialog closing when its task ends while the screen is not in front. */
@RunWith(RobolectricTestRunner.class)
public class AsyncTaskDialogFragmentTest {
    private final List<Runnable> background = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();

    /** Shows the dialog; its task waits in background until finish() runs it. */
    private void show(ActivityController<FragmentActivity> screen, boolean withResult) {
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        AsyncTaskDialogFragment dialog = new AsyncTaskDialogFragment();
        dialog.backgroundTask = () -> "done";
        if (withResult)
            dialog.onResult = result -> { results.add(result); return null; };
        dialog.show(screen.get().getSupportFragmentManager(), "T");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finish() {
        background.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTaskEndingWhileTheScreenIsCoveredOrStoppedClosesTheDialog() {
        // Paused only, as under a system dialog: the result comes on resume.
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        show(screen, true);
        screen.pause();
        finish();
        assertEquals(0, results.size());
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("done"), results);
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("T"));

        // Stopped with its state saved and no result wanted: the dialog closes without a crash.
        screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        show(screen, false);
        screen.pause().saveInstanceState(new Bundle()).stop();
        finish();
        screen.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("T"));
    }
}
