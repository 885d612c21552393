/*
 * Places home-screen widgets through Robolectric's AppWidgetManager shadow, configures them
 * through their configuration activities, and taps the buttons in the views their providers sent.
 * Each tap returns the service intent it started, and the test checks the profile action in it. A
 * RunningSession then reports states for the profile, so the next view of the widget shows the
 * matching button. Sessions are ended after each test so none leaks into the next.
 */
package it.valrevan.widgets;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import it.valrevan.sstpvpnclient.AppWidget1x1;
import it.valrevan.sstpvpnclient.AppWidgetSmall;
import it.valrevan.sstpvpnclient.R;
import it.valrevan.vpnservice.RunningSession;
import unnamed.ConfigStore;
import unnamed.SstpProfile;
import unnamed.VpnConnection;
import unnamed.VpnProfile;
import unnamed.WidgetConfigActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widgets as a launcher runs them: the widget is placed (APPWIDGET_UPDATE), its configuration
 * screen is started with the widget id, and the user taps the buttons of the views the provider sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningSession.ShadowWaitingServerSocket.class)
public class WidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once per test instance from the application; getViewFor gives the views the provider
     * last sent for a widget.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Only a name is set, since the widgets show the profile's name and send its uuid.
     */
    private SstpProfile saveProfile() {
        SstpProfile profile = new SstpProfile();
        profile.setProfileName("Office");
        ConfigStore.Companion.instance().save(profile);
        return profile;
    }

    /** Picks the profile (entry 1; 0 is "none") and a theme, then saves from the menu. */
    private void configure(Class<? extends WidgetConfigActivity> screen, int widgetId, String theme) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ((Spinner) activity.findViewById(R.id.spinnerServer)).setSelection(1);
        Spinner themes = activity.findViewById(R.id.spinnerTheme);
        // Matches the theme by its item text; if several items match, the last one stays selected.
        for (int i = 0; i < themes.getCount(); i++) {
            if (theme.equals(themes.getItemAtPosition(i))) {
                themes.setSelection(i);
            }
        }
        // Saving must end the activity with RESULT_OK and echo the widget id, as a launcher
        // expects before it places the widget.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menuItemSave));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /** The session of the profile, started as the widget's connect starts it; torn down after each test. */
    private RunningSession session;

    @After
    public void endSession() {
        // Null when a test started no session, for example if it failed before creating one.
        if (session != null) {
            session.end();
        }
    }

    private Intent tap(int widgetId, int viewId) {
        // The view is looked up afresh on each tap, because the provider sends new views whenever
        // the state changes.
        View button = widgets.getViewFor(widgetId).findViewById(viewId);
        // performClick returns true only if the button has a click handler attached.
        assertTrue(button.performClick());
        ShadowLooper.idleMainLooper();
        // Gives null if the tap started no service.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void oneByOneWidgetIsConfiguredThenConnectsAndDisconnects() {
        VpnProfile profile = saveProfile();
        int id = widgets.createWidget(AppWidget1x1.class, R.layout.appwidget_1x1_light);
        TextView name = widgets.getViewFor(id).findViewById(R.id.name);
        // Before configuration the widget is linked to no profile and shows this text.
        assertEquals("The VPN not exist!", name.getText().toString());

        configure(AppWidget1x1Config.class, id, app.getString(R.string.widgetDarkTheme));
        assertEquals(WidgetConfigActivity.WidgetConfig.Theme.DARK,
                WidgetConfigActivity.companion.loadConfig(app, id, AppWidget1x1Config.class).theme);
        // The view is fetched again because configuring made the provider send new views.
        name = widgets.getViewFor(id).findViewById(R.id.name);
        assertEquals("Office", name.getText().toString());

        Intent connect = tap(id, R.id.toggle_button);
        assertEquals(VpnProfile.ACTION_CONNECT, connect.getAction());
        assertEquals(profile.getUuid(), connect.getStringExtra("P01"));

        session = new RunningSession(profile);
        session.report(VpnConnection.State.CONNECTED);
        // Once the session reports CONNECTED, the same button sends a disconnect.
        assertEquals(VpnProfile.ACTION_DISCONNECT, tap(id, R.id.toggle_button).getAction());
        // Paused by the user (from the card or the notification), the widget offers to resume.
        profile.pause(app, "Pausing request by test");
        // The pause intent is handed to the session, which then reports PAUSED so the widget
        // offers resume.
        session.deliver(shadowOf(app).getNextStartedService());
        session.report(VpnConnection.State.PAUSED);
        assertEquals(VpnProfile.ACTION_RESUME, tap(id, R.id.toggle_button).getAction());
    }

    @Test
    public void smallWidgetPausesAndResumes() {
        VpnProfile profile = saveProfile();
        int id = widgets.createWidget(AppWidgetSmall.class, R.layout.appwidget_small_light);
        configure(AppWidgetSmallConfig.class, id, app.getString(R.string.widgetLightTheme));

        // The small widget's disconnect button sends a connect while no session is running.
        assertEquals(VpnProfile.ACTION_CONNECT, tap(id, R.id.disconnect_button).getAction());
        session = new RunningSession(profile);
        session.report(VpnConnection.State.CONNECTED);
        Intent pause = tap(id, R.id.pause_icon);
        assertEquals(VpnProfile.ACTION_PAUSE, pause.getAction());
        session.deliver(pause);
        session.report(VpnConnection.State.PAUSED);
        assertEquals(VpnProfile.ACTION_RESUME, tap(id, R.id.pause_icon).getAction());
        assertEquals(VpnProfile.ACTION_DISCONNECT, tap(id, R.id.disconnect_button).getAction());
    }
}
