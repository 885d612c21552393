/*
 * Runs the licence check the way StartTask does and records which VpnStateListener callback fires,
 * with which id, into results. runCheck builds a VpnStatusNotifier on a set-up MainActivity, runs
 * the task on the test thread, then idles the main looper until a callback is recorded or about
 * three seconds pass. Each test first decides what binding the licensing service yields:
 * LicensingServiceStandIn's binder, or a refused bind.
 */
package unnamed;

import android.app.Application;
import android.content.ComponentName;

import com.android.vending.licensing.ILicensingService;
import com.android.vending.licensing.LicensingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import it.valrevan.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The licence check, run as StartTask runs it, against the refusing store stand-in and against no store. */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only by the listener in runCheck; each entry is the callback kind and its id, for
     * example "failure 5589".
     */
    private final List<String> results = new ArrayList<>();

    private void runCheck() throws InterruptedException {
        VpnStatusNotifier notifier = new VpnStatusNotifier(Robolectric.buildActivity(MainActivity.class).setup().get());
        notifier.listener = new VpnStateListener() {
            @Override public void onSuccess(int id) { results.add("success " + id); }
            @Override public void onFailure(int id) { results.add("failure " + id); }
            @Override public void onError(int id) { results.add("error " + id); }
        };
        // run() is called directly, so the task's own work happens on the test thread; callbacks
        // posted to the main thread run only while the loop below idles the looper.
        new StartTask(notifier).run();
        // Up to 150 rounds of 20 ms, about three seconds; the loop stops at the first recorded
        // callback.
        for (int i = 0; i < 150 && results.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void theStoreAnswerIsRefused() throws Exception {
        ComponentName store = new ComponentName("com.android.vending", LicensingServiceStandIn.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(store,
                Robolectric.setupService(LicensingServiceStandIn.class).onBind(null));
        runCheck();
        assertEquals(List.of("failure 5589"), results);
    }

    @Test
    public void withoutALicensingServiceTheCheckAsksForARetry() throws Exception {
        // Makes bindService fail for intents with this action, so the check never reaches a
        // licensing service.
        shadowOf(app).declareActionUnbindable(ILicensingService.Stub.DESCRIPTOR);
        runCheck();
        assertEquals(List.of("failure 9447"), results);
    }
}
