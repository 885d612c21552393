/*
 * Robolectric JVM tests that drive MainActivity through its launcher intent and check what taps,
 * menus and dialog buttons do to the profiles stored in ConfigStore, to the service intents queued
 * for VpnClientService and to the activities started. Each test saves SstpProfile records first,
 * then calls launch(), which builds the activity and calls layOut(); layOut() runs posted work and
 * forces a 480x800 layout so list rows exist as child views. Dialogs and the profile card are
 * found by fragment tag and answered through answer(). ConfigStore and the preference store
 * persist from test to test in the same JVM, which is why resetSettings runs after each one. Tests
 * that need a live session build a RunningSession, whose server socket shadow is installed by
 * @Config, and end it in finally.
 */
package it.valrevan.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import it.valrevan.common.filepicker.FilePickerActivity;
import it.valrevan.common.saveto.SaveToDeviceStorageActivity;
import it.valrevan.sstpvpn.EditActivity;
import it.valrevan.vpnservice.RunningSession;
import it.valrevan.vpnservice.ServiceDialogActivity;
import it.valrevan.vpnservice.VpnClientService;
import unnamed.AppUtils;
import unnamed.ButtonDialogFragment;
import unnamed.ConfigStore;
import unnamed.EncryptedPreferences;
import unnamed.ImportProfileActivity;
import unnamed.R;
import unnamed.SessionListAdapter;
import unnamed.SstpProfile;
import unnamed.VpnConnection;
import unnamed.VpnConnection.State;
import unnamed.VpnProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the launcher screen: the profile list, the profile card with its menu, backup and restore. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningSession.ShadowWaitingServerSocket.class)
public class MainScreenTest {
    /**
     * The Robolectric application; its shadow queues every service and activity started in the
     * test, from whatever activity starts it, so tests can pop them with
     * getNextStartedService/getNextStartedActivity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch() or by tests that build their own controller; layOut, answer and noErrorShown
     * all read it, so they only work after it has been set.
     */
    private MainActivity activity;

    /** The app's preference store and ConfigStore outlive a test in this JVM (one process on a device): reset what tests change. */
    @org.junit.After
    public void resetSettings() {
        // These keys are the settings tests change through the UI or AppUtils setters, such as the
        // file browser choice in exportWritesTheProfileFile and the floating button switch;
        // removing them brings back whatever default the app reads when a key is absent.
        EncryptedPreferences prefs = AppUtils.getPreferences(app);
        prefs.remove("hide_floating_buttons");
        prefs.remove("use_android_filebrowser");
        prefs.remove("show_log_time");
        prefs.remove("data_unit");
        // The removals are only written to the store by save(); without it the next test would
        // still read the old values.
        prefs.save();
        // theSortOrderChosenInTheSettingsOrdersTheList switches to usage order, while other tests
        // assert row positions under name order.
        ConfigStore.Companion.setSortOrder(ConfigStore.SortOrder.SORT_BY_NAME);
    }

    /**
     * Stores the profile straight away, so a later launch() or layOut() lists it; the returned
     * instance gives tests its generated uuid.
     */
    private static SstpProfile save(String name, boolean preferred) {
        SstpProfile profile = new SstpProfile();
        profile.setProfileName(name);
        profile.setPreferred(preferred);
        ConfigStore.Companion.instance().save(profile);
        return profile;
    }

    private RecyclerView launch() {
        // The package's launcher intent, as a home screen would send it; it resolves to
        // MainActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, post-create, resume and makes the window visible, so
        // fragments and the list adapter are attached before layout.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return layOut();
    }

    private RecyclerView layOut() {
        // Fragment transactions and adapter updates are posted to the main looper; idling first
        // means the measure below sees the current views, and without the layout pass the
        // RecyclerView has no children, so getChildAt returns null.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Looked up again on each call, since after a recreate or a fragment change the list may
        // be a different view than the one a test held.
        return activity.findViewById(R.id.rv_session_list);
    }

    private static String title(RecyclerView list, int row) {
        // Row is a child index, not an adapter position; the two agree only while every row fits
        // in the 800px layout, which holds for the two or three profiles these tests save.
        return ((TextView) list.getChildAt(row).findViewById(R.id.name)).getText().toString();
    }

    private static int row(RecyclerView list, String name) {
        // A linear scan over the attached rows, comparing their shown names.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(title(list, i))) {
                return i;
            }
        }
        // Returns -1 when no row shows the name; getChildAt(-1) then gives null, and the caller
        // fails on its click.
        return -1;
    }

    /** Presses a button of the dialog shown under tag (R.id.positive_button / negative_button). */
    private void answer(String tag, int button) {
        // A dialog shown with a fragment commit is only in the fragment manager once the looper
        // has run, so the lookup comes after idling.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("dialog " + tag + " shown", dialog);
        // Clicks the button inside the fragment's own content view, the way a user's tap reaches
        // it.
        dialog.requireView().findViewById(button).performClick();
        // Runs whatever the button posts, such as dismissing the dialog or saving, before the test
        // checks the result.
        ShadowLooper.idleMainLooper();
    }

    private static DialogFragment dialog(androidx.fragment.app.FragmentActivity on, String tag) {
        ShadowLooper.idleMainLooper();
        // Gives null when no fragment is shown under tag.
        return (DialogFragment) on.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The title the dialog shown under tag shows at its top (none: null). */
    private static String shownTitle(androidx.fragment.app.FragmentActivity on, String tag) {
        // The title is looked up in the Dialog window; shownTitle throws if no dialog is shown
        // under tag, and gives null if the dialog has no title view or has hidden it.
        TextView title = dialog(on, tag).requireDialog().findViewById(android.R.id.title);
        return title != null && title.isShown() ? title.getText().toString() : null;
    }

    /** No error message (DialogUtils.showError shows it under "MDF") is up. */
    private void noErrorShown() {
        ShadowLooper.idleMainLooper();
        // Idling first lets an error dialog that was posted late show up before the check.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MDF"));
    }

    private Intent nextService() {
        // Pops the oldest queued service intent and gives null once the queue is empty; tests loop
        // on it to drop intents sent during launch before they press something.
        return shadowOf(app).getNextStartedService();
    }

    /** Saved profiles, preferred first; a profile saved meanwhile and a ticked box show at once. */
    @Test
    public void listShowsSavedProfilesPreferredFirstAndRefreshes() {
        // Alpha is saved not preferred and Zulu preferred, so Zulu is first in spite of name
        // order.
        save("Alpha", false);
        save("Zulu", true);
        RecyclerView list = launch();
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 0 is Zulu: preferred profiles come before the others.
        assertEquals("Zulu", title(list, 0));

        // Saved after the screen is up, and only a layout pass follows, no relaunch: the list
        // picks up the new record from ConfigStore by itself.
        SstpProfile beta = save("Beta", false);
        list = layOut();
        assertEquals(3, list.getAdapter().getItemCount());

        // Tick "preferred" on Beta's row: stored, and the list moves it before the other one not preferred.
        ((CheckBox) list.getChildAt(row(list, "Beta")).findViewById(R.id.checkbox)).setChecked(true);
        // The checkbox listener writes to the store at once, so the stored copy read below already
        // has preferred set.
        list = layOut();
        assertTrue(ConfigStore.findProfile(beta.getUuid(), true).isPreferred());
        // Beta now comes before Alpha even though Alpha was saved first and both sort the same by
        // name otherwise.
        assertTrue(row(list, "Beta") < row(list, "Alpha"));
    }

    /** The row switch connects the profile and disconnects it (service intents to VpnClientService). */
    @Test
    public void rowSwitchConnectsAndDisconnects() {
        SstpProfile profile = save("Office", false);
        RecyclerView list = launch();
        CompoundButton connect = list.getChildAt(0).findViewById(R.id.connect_switch);
        // Drops the intents queued while the screen started, so the next one popped is the
        // switch's own.
        while (nextService() != null) { }

        connect.setChecked(true);
        Intent start = nextService();
        // The intent is addressed to VpnClientService by class name.
        assertEquals(VpnClientService.class.getName(), start.getComponent().getClassName());
        assertEquals(VpnProfile.ACTION_CONNECT, start.getAction());
        // The "P01" extra carries the profile's uuid; the disconnect intent below carries it too.
        assertEquals(profile.getUuid(), start.getStringExtra("P01"));

        // Unchecking sends a disconnect for the same profile rather than a stop with no target.
        connect.setChecked(false);
        Intent stop = nextService();
        assertEquals(VpnProfile.ACTION_DISCONNECT, stop.getAction());
        assertEquals(profile.getUuid(), stop.getStringExtra("P01"));
    }

    /** A tap opens the card; delete asks first, Cancel keeps the profile, OK removes it. */
    @Test
    public void tapOpensCardAndDeleteRemovesAfterConfirm() {
        SstpProfile profile = save("Office", false);
        RecyclerView list = launch();
        // A tap on a row, outside selection mode, shows the profile card under the fragment tag
        // "PF".
        list.getChildAt(0).performClick();
        layOut();
        TextView name = activity.getSupportFragmentManager().findFragmentByTag("PF").requireView().findViewById(R.id.name);
        assertTrue(name.isShown());
        assertEquals("Office", name.getText().toString());

        // The delete item sits in the activity's options menu while the card is shown.
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        // The confirmation uses a ButtonDialogFragment under "MDF"; its title field is what the
        // dialog shows at its top.
        assertEquals(((ButtonDialogFragment<?>) dialog(activity, "MDF")).title, shownTitle(activity, "MDF"));
        answer("MDF", R.id.negative_button);
        // Cancel leaves the stored profile in place.
        assertNotNull(ConfigStore.findProfile(profile.getUuid(), true));

        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        answer("MDF", R.id.positive_button);
        // OK removes the record from ConfigStore, and the screen goes back to the empty list.
        assertEquals(0, ConfigStore.Companion.getRecords().size());
        list = layOut();
        assertTrue(list.isShown());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** A row whose profile file can't be read offers to delete it; OK removes the row and the file. */
    @Test
    public void anUnreadableProfileIsDeletedAfterConfirm() throws Exception {
        // The profile is saved, then deleted and queued for saving again, so the store still has a
        // row for its uuid.
        SstpProfile broken = save("Broken", false);
        ConfigStore.Companion.instance().delete(broken);
        ConfigStore.Companion.instance().queueSave(broken);
        File file = new File(AppUtils.getConfigDir(ConfigStore.Companion.instance().context), broken.getUuid() + ".cfg");
        // The .cfg file is then overwritten with bytes the loader can't read as a profile.
        java.nio.file.Files.write(file.toPath(), "vpnc\0\0\0\4garbage".getBytes("UTF-8"));
        // A tap on that row asks, under "MDF", whether to delete it, in place of opening the card.
        launch().getChildAt(0).performClick();
        answer("MDF", R.id.positive_button);
        // Confirming deletes the file on disk as well as the row.
        assertFalse(file.exists());
        assertEquals(0, layOut().getAdapter().getItemCount());
    }

    /** A long press selects rows; "delete" asks for all selected; the user name and password are set on each. */
    @Test
    public void longPressSelectsSeveralToSetAnOptionOrDelete() {
        save("Alpha", false);
        save("Beta", false);
        save("Gamma", false);
        RecyclerView list = launch();
        // A long press starts selection mode with the first row selected.
        list.getChildAt(0).performLongClick();
        list = layOut();
        // In selection mode a tap adds the row to the selection instead of opening the card.
        list.getChildAt(1).performClick();
        SessionListAdapter adapter = (SessionListAdapter) list.getAdapter();
        assertEquals(2, adapter.getSelectedItems().size());
        // The selection is kept as a map of entries, read here by index; the uuids are noted so
        // the stored profiles can be checked later.
        String first = adapter.getSelectedItems().valueAt(0).uuid;
        String second = adapter.getSelectedItems().valueAt(1).uuid;
        android.view.ActionMode mode = adapter.actionMode;
        // Edit is hidden while two profiles are selected.
        assertFalse(mode.getMenu().findItem(R.id.menu_edit).isVisible());

        // The action item handler is called directly with the mode's own menu item, as the action
        // bar would call it.
        adapter.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_set_name_value));
        ShadowLooper.idleMainLooper();
        // The dialog under "UADF" has a name field and a value field; they become the username and
        // password of each selected profile.
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("UADF").requireView();
        ((TextView) dialog.findViewById(R.id.name)).setText("carol");
        ((TextView) dialog.findViewById(R.id.value)).setText("secret");
        answer("UADF", R.id.positive_button);
        // Both selected profiles get the same username and password.
        for (String uuid : new String[] {first, second}) {
            assertEquals("carol", ConfigStore.findProfile(uuid, true).getUsername());
            assertEquals("secret", ConfigStore.findProfile(uuid, true).getUserPassword());
        }

        // Selection mode ended when the dialog was answered, so rows are selected again from
        // scratch for the delete below.
        list = layOut();
        list.getChildAt(0).performLongClick();
        list = layOut();
        list.getChildAt(1).performClick();
        // The mode is read again from the adapter, since the earlier one was finished.
        adapter.onActionItemClicked(adapter.actionMode, adapter.actionMode.getMenu().findItem(R.id.menu_delete));
        answer("MDF", R.id.positive_button);
        // Three profiles minus the two selected leaves one, in the store and in the list.
        assertEquals(1, ConfigStore.Companion.getRecords().size());
        assertEquals(1, layOut().getAdapter().getItemCount());
    }

    /** The card's enable box is stored; its buttons connect and pause the shown profile. */
    @Test
    public void cardEnableBoxAndButtons() {
        SstpProfile profile = save("Office", false);
        launch().getChildAt(0).performClick();
        View card = activity.getSupportFragmentManager().findFragmentByTag("PF").requireView();
        // Drops the intents queued by launch and by opening the card.
        while (nextService() != null) { }

        ((CheckBox) card.findViewById(R.id.checkbox)).setChecked(!profile.isEnabled());
        // The box's new state is written to the store at once: the stored copy agrees with the
        // instance the test holds.
        assertEquals(profile.isEnabled(), ConfigStore.findProfile(profile.getUuid(), true).isEnabled());
        // The toggle button connects the profile shown on the card.
        card.findViewById(R.id.toggle_button).performClick();
        assertEquals(VpnProfile.ACTION_CONNECT, nextService().getAction());
        // With a connect requested, the action button asks for a pause.
        card.findViewById(R.id.action_button).performClick();
        assertEquals(VpnProfile.ACTION_PAUSE, nextService().getAction());
    }

    private View openCard(String name) {
        // Opens the named profile's card and returns its view; the name is looked up with row(),
        // because list order depends on the saved names.
        RecyclerView list = launch();
        list.getChildAt(row(list, name)).performClick();
        layOut();
        return activity.getSupportFragmentManager().findFragmentByTag("PF").requireView();
    }

    /** While another profile runs, the card's connect asks first; Cancel keeps the session, OK switches to this one. */
    @Test
    public void connectingWhileAnotherProfileRunsAsksFirst() throws Exception {
        SstpProfile office = save("Office", false);
        SstpProfile home = save("Home", false);
        // A RunningSession stands up VpnClientService with Office as its profile.
        RunningSession session = new RunningSession(office);
        try {
            // Reporting connected makes Office the current profile, so connecting Home conflicts
            // with it.
            session.report(State.CONNECTED);
            View card = openCard("Home");
            while (nextService() != null) { }

            card.findViewById(R.id.toggle_button).performClick();
            // Cancel sends no service intent and leaves Office running.
            answer("MDF", R.id.negative_button);
            assertNull(nextService());
            assertTrue(VpnClientService.isCurrentProfile(office));

            card.findViewById(R.id.toggle_button).performClick();
            // OK sends a connect for Home while Office is still running.
            answer("MDF", R.id.positive_button);
            Intent connect = nextService();
            assertEquals(VpnProfile.ACTION_CONNECT, connect.getAction());
            assertEquals(home.getUuid(), connect.getStringExtra("P01"));
            // Delivering the intent to the running service makes it switch, and the switch is
            // written to Office's log file.
            session.deliver(connect);
            String log = new String(java.nio.file.Files.readAllBytes(office.getLogFile(app).toPath()), "UTF-8");
            assertTrue(log, log.contains("Switching to Home"));
        } finally {
            // Ending the session in finally keeps it from carrying over into the next tests, even
            // when an assertion fails.
            session.end();
        }
    }

    /**
     * The row and the card follow the session's states; the card's action button shows the prompt the
     * engine waits for (password, then the server's certificate) and resumes a paused session.
     */
    @Test
    public void rowAndCardFollowTheSessionAndAnswerItsRequests() {
        SstpProfile office = save("Office", false);
        RunningSession session = new RunningSession(office);
        try {
            RecyclerView list = launch();
            // The state is reported after the list is built; the next layout pass shows it without
            // a relaunch.
            session.report(State.CONNECTED);
            list = layOut();
            String connected = VpnConnection.STATE_TEXT.getText(app, State.CONNECTED);
            String summary = ((TextView) list.getChildAt(0).findViewById(R.id.summary)).getText().toString();
            // The row summary ends with the state text in parentheses, and the row switch turns on
            // for a connected profile.
            assertTrue(summary, summary.endsWith("(" + connected + ")"));
            assertTrue(((CompoundButton) list.getChildAt(0).findViewById(R.id.connect_switch)).isChecked());

            list.getChildAt(0).performClick();
            layOut();
            View card = activity.getSupportFragmentManager().findFragmentByTag("PF").requireView();
            // The card's status line shows the same state text as the row.
            assertEquals(connected, ((TextView) card.findViewById(R.id.status_text)).getText().toString());

            // The engine asks for the credentials the profile lacks; the prompt shown then was dismissed.
            session.service.connection.onCodeFlag(session.service.connection.controlChannel, 7, false);
            // After the code flag set on the control channel, the session reports a password
            // request; the card's action button then asks the service to show the prompt again.
            session.report(State.PWD_REQUEST);
            // Cleared so the next started activity is the one the service starts for the request.
            shadowOf(app).clearNextStartedActivities();
            while (nextService() != null) { }
            card.findViewById(R.id.action_button).performClick();
            Intent show = nextService();
            assertEquals(VpnProfile.ACTION_SHOW_PASSWORD_REQUEST, show.getAction());
            session.deliver(show);
            // The "P03" extra of the activity the service starts is checked against the value it
            // sets for a password request; the certificate request below gives 6.
            assertEquals(3, shadowOf(app).getNextStartedActivity().getIntExtra("P03", 0));

            session.service.connection.onTextFlag(session.service.connection.controlChannel, 8, "CN=server", true);
            // A text flag with a certificate subject on the control channel, then the matching
            // state, stands for the server asking whether to save its certificate.
            session.report(State.SAVE_SERVER_CERT_REQUEST);
            shadowOf(app).clearNextStartedActivities();
            card.findViewById(R.id.action_button).performClick();
            show = nextService();
            assertEquals(VpnProfile.ACTION_SHOW_SERVER_CERT_REQUEST, show.getAction());
            session.deliver(show);
            Intent question = shadowOf(app).getNextStartedActivity();
            assertEquals(6, question.getIntExtra("P03", 0));
            // the server's question is headed by what the service's task names its title
            assertEquals(app.getString(R.string.event_up),
                    shownTitle(Robolectric.buildActivity(ServiceDialogActivity.class, question).setup().get(), "SD"));

            // Once the session is paused, the action button sends a resume.
            session.report(State.PAUSED);
            card.findViewById(R.id.action_button).performClick();
            assertEquals(VpnProfile.ACTION_RESUME, nextService().getAction());
        } finally {
            session.end();
        }
    }

    /** C1 from a widget or shortcut: the intent opens its profile on the tab it names; Back returns to the list. */
    @Test
    public void anIntentForAProfileOpensItOnItsTab() {
        SstpProfile profile = save("Office", false);
        save("Home", false);
        // The last argument names the tab the card opens on; the null and 0 arguments are passed
        // as they stand.
        Intent intent = MainActivity.createIntent(app, profile, null, 0, "T03");
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        layOut();
        View card = activity.getSupportFragmentManager().findFragmentByTag("PF").requireView();
        assertTrue(card.isShown());
        assertEquals("Office", ((TextView) card.findViewById(R.id.name)).getText().toString());
        // The card is shown at once, on the tab the intent named.
        assertEquals("T03", ((android.widget.TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());

        // Back closes the card and shows the list instead of finishing the activity.
        activity.onBackPressed();
        assertTrue(layOut().isShown());
        assertFalse(activity.isFinishing());
    }

    /** The sort order chosen on the settings page orders the list (by name, or last used first). */
    @Test
    public void theSortOrderChosenInTheSettingsOrdersTheList() {
        save("Alpha", false);
        SstpProfile zulu = new SstpProfile();
        zulu.setProfileName("Zulu");
        // Only Zulu gets a usage time, set to now; Alpha is saved without one.
        zulu.setUsageTimestamp(System.currentTimeMillis());
        ConfigStore.Companion.instance().save(zulu);
        // Under the default name order Alpha comes first.
        assertEquals("Alpha", title(launch(), 0));

        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        layOut();
        ((android.widget.Spinner) activity.findViewById(R.id.vpn_sort_mode)).setSelection(ConfigStore.SortOrder.SORT_BY_USAGE.ordinal());
        layOut();
        // Leaving the settings page shows the list again, sorted by the new order.
        activity.onBackPressed();
        assertEquals("Zulu", title(layOut(), 0));
    }

    /** The add menu opens the editor on a new SSTP profile; ovpn/opnc stay hidden, duplicate needs a profile. */
    @Test
    public void addMenuOpensTheEditorOnANewSstpProfile() {
        launch();
        // The floating button opens the add menu as a popup.
        activity.findViewById(R.id.sessions_fab).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        assertFalse(menu.findItem(R.id.session_menu_import_ovpn_string).isVisible());
        assertFalse(menu.findItem(R.id.session_menu_import_opnc_string).isVisible());
        // Disabled here, with no profile saved; duplicateOpensTheEditorOnACopy uses this same item
        // for duplicate once a profile exists.
        assertFalse(menu.findItem(R.id.session_menu_import_auto_fetch).isEnabled());

        // The popup's listener is called directly with the item, as a tap on it would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.session_menu_import_sstp_uri));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor gets a new SstpProfile in the "P02" extra.
        assertTrue(edit.getSerializableExtra("P02") instanceof SstpProfile);
    }

    /** C7 duplicate: the add menu's "duplicate" lists the saved profiles and opens the editor on a copy. */
    @Test
    public void duplicateOpensTheEditorOnACopy() {
        SstpProfile original = save("Office", false);
        launch();
        activity.findViewById(R.id.sessions_fab).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // With one profile saved, the same item is enabled.
        assertTrue(popup.getMenu().findItem(R.id.session_menu_import_auto_fetch).isEnabled());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.session_menu_import_auto_fetch));
        ShadowLooper.idleMainLooper();
        // Picking it lists the saved profiles in a dialog under "VLD".
        ListView profiles = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("VLD")).requireView().findViewById(R.id.list);
        assertEquals(1, profiles.getAdapter().getCount());
        // Choosing the only entry opens the editor.
        profiles.performItemClick(null, 0, 0);

        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        // The copy's uuid, sent in "P01", differs from the original's.
        assertFalse(original.getUuid().equals(edit.getStringExtra("P01")));
    }

    /** C9: "create shortcut" opens the shortcut screen for the shown profile; once made, the screen closes. */
    @Test
    public void createShortcutOpensTheShortcutScreen() {
        SstpProfile profile = save("Office", false);
        launch().getChildAt(0).performClick();
        // Create shortcut is in the options menu while the card is shown.
        shadowOf(activity).clickMenuItem(R.id.menu_create_shortcut);
        Intent shortcut = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShortcutActivity.class.getName(), shortcut.getComponent().getClassName());
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, shortcut.getAction());
        assertEquals(profile.getUuid(), shortcut.getStringExtra("P01"));
        // An OK result from the shortcut screen makes MainActivity finish.
        shadowOf(activity).receiveResult(shortcut, Activity.RESULT_OK, new Intent());
        assertTrue(activity.isFinishing());
    }

    /** The add menu's import picks a profile file in the file picker and opens it in the editor. */
    @Test
    public void importPicksAProfileFileAndOpensItInTheEditor() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("import").toFile();
        SstpProfile exported = new SstpProfile();
        exported.setProfileName("Imported");
        // The profile is written to a file in a fresh temporary folder, so that folder holds only
        // that file.
        VpnProfile.helper.writeTo(exported, app, Uri.fromFile(new File(dir, "office.sstp")), false);

        launch();
        activity.findViewById(R.id.sessions_fab).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.session_menu_import));
        // The add menu's import starts ImportProfileActivity; Robolectric only records the intent,
        // so the test builds that activity itself.
        Intent importIntent = shadowOf(activity).getNextStartedActivity();
        Activity importer = Robolectric.buildActivity(ImportProfileActivity.class, importIntent).setup().get();

        // The importer in turn starts the file picker, which is built by hand as well.
        Intent pickIntent = shadowOf(importer).getNextStartedActivity();
        pickIntent.putExtra("P02", dir.getPath()); // the folder the user went to
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pickIntent).setup().get();
        View root = picker.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // The same forced layout as layOut(), so the picker's rows exist as child views.
        root.layout(0, 0, 480, 800);
        // The last row is taken as the exported file, and a tap on a file closes the picker with
        // it as the result.
        picker.recyclerView.getChildAt(picker.recyclerView.getChildCount() - 1).performClick();
        assertTrue(picker.isFinishing());

        // The results are passed back by hand: picker to importer, then importer to MainActivity.
        shadowOf(importer).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        shadowOf(activity).receiveResult(importIntent, Activity.RESULT_OK, shadowOf(importer).getResultIntent());
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(exported.getUuid(), ((VpnProfile) edit.getSerializableExtra("P02")).getUuid());
        // The editor gets the imported profile, same uuid, with "P03" set to true.
        assertTrue(edit.getBooleanExtra("P03", false));
    }

    /**
     * Export, with the app's "use Android file browser" setting, writes the profile to the picked document.
     * The menu shows "export" only for OVPN profiles (ProfileFragment.onCreateOptionsMenu), so it is pressed by id.
     */
    @Test
    public void exportWritesTheProfileFile() throws Exception {
        save("Office", false);
        // With this setting on, export goes through ACTION_CREATE_DOCUMENT and not through the
        // app's own folder browser.
        AppUtils.setUseAndroidFileBrowser(app, true);
        launch().getChildAt(0).performClick();
        layOut();

        shadowOf(activity).clickMenuItem(R.id.menu_export);
        ShadowLooper.idleMainLooper();
        // Export first shows a chooser under "SDF" that lists the matching activities as
        // ResolveInfo entries.
        DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SDF");
        ListView targets = chooser.requireView().findViewById(R.id.list);
        int row = -1;
        // The loop keeps the last row whose activity is SaveToDeviceStorageActivity; row stays -1
        // if none matches.
        for (int i = 0; i < targets.getAdapter().getCount(); i++) {
            ResolveInfo info = (ResolveInfo) targets.getAdapter().getItem(i);
            if (SaveToDeviceStorageActivity.class.getName().equals(info.activityInfo.name)) {
                row = i;
            }
        }
        assertTrue("the app's own save screen is offered", row >= 0);
        targets.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();

        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The suggested file name is the profile name with the .ovpn extension.
        assertEquals("Office.ovpn", create.getStringExtra(Intent.EXTRA_TITLE));
        File file = File.createTempFile("export", ".ovpn");
        // Returning a file Uri stands for the document the user picked; the profile is then
        // written to it.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(text, text.contains("Office"));
        noErrorShown();
    }

    /** Settings page: "back up" writes all profiles to the picked document, "restore" brings them back. */
    @Test
    public void backupThenRestoreBringsProfilesBack() throws Exception {
        SstpProfile profile = save("Office", false);
        launch();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        layOut();
        File backup = File.createTempFile("profiles", ".bak");

        // The button with id btnImportConnection starts the backup: it first asks under "IDF", and
        // OK with an empty field goes on to create a document.
        activity.findViewById(R.id.btnImportConnection).performClick();
        answer("IDF", R.id.positive_button);
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        // The profiles were written to the picked file.
        assertTrue(backup.length() > 26);
        noErrorShown();

        // The profile is deleted directly, so the restore below has to bring it back.
        profile.delete2(activity);
        assertNull(ConfigStore.findProfile(profile.getUuid(), true));

        // The button with id btnBackupConnection starts the restore by asking for a document to
        // open; this backup has no password, so no prompt comes up.
        activity.findViewById(R.id.btnBackupConnection).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        // The restore brings back exactly the one saved profile, with its uuid and name.
        assertEquals(1, ConfigStore.Companion.getRecords().size());
        assertEquals("Office", ConfigStore.findProfile(profile.getUuid(), true).getProfileName());
        noErrorShown();
    }

    /** A backup written with a password asks for it on restore: a wrong one is refused and changes nothing. */
    @Test
    public void aPasswordProtectedBackupRestoresOnlyWithItsPassword() throws Exception {
        SstpProfile profile = save("Office", false);
        launch();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        layOut();
        File backup = File.createTempFile("profiles", ".bak");
        activity.findViewById(R.id.btnImportConnection).performClick();
        // Typed into the same "IDF" dialog, the password protects the backup written next.
        typeAndConfirm("secret");
        Intent create = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        profile.delete2(activity);

        activity.findViewById(R.id.btnBackupConnection).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        // Restoring this backup asks for its password under "IDF"; with the wrong one nothing is
        // restored.
        typeAndConfirm("wrong");
        assertEquals(0, ConfigStore.Companion.getRecords().size());
        // The refusal shows an error under "MDF", which is dismissed before the next try.
        answer("MDF", R.id.positive_button); // the error message

        // The same open result is delivered again, so the password prompt comes up once more.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        typeAndConfirm("secret");
        assertEquals("Office", ConfigStore.findProfile(profile.getUuid(), true).getProfileName());
        noErrorShown();
    }

    private void typeAndConfirm(String password) {
        // The prompt is added to the fragment manager only once the looper runs, so the field is
        // looked up after idling.
        ShadowLooper.idleMainLooper();
        ((TextView) activity.getSupportFragmentManager().findFragmentByTag("IDF").requireView().findViewById(R.id.input)).setText(password);
        answer("IDF", R.id.positive_button);
    }

    /** "Hide floating buttons" (settings page) recreates the screen on leaving it: the add menu is then in the bar. */
    @Test
    public void withoutTheFloatingButtonTheAddMenuIsInTheBar() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The controller is kept because changing this setting recreates the activity; the
        // activity is read from it again afterwards.
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        layOut();
        ((CheckBox) activity.findViewById(R.id.hide_floating_buttons)).setChecked(true);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The setting is saved by the time the settings page is left.
        assertTrue(AppUtils.isHideFloatingButtons(app));
        activity = controller.get();
        layOut();
        View fab = activity.findViewById(R.id.sessions_fab);
        // Once recreated, the floating button is gone or hidden.
        assertTrue(fab == null || !fab.isShown());
        Menu bar = shadowOf(activity).getOptionsMenu();
        // The add menu's items are in the options menu now, with the same item hidden as in the
        // popup.
        assertFalse(bar.findItem(R.id.session_menu_import_ovpn_string).isVisible());
        shadowOf(activity).clickMenuItem(R.id.session_menu_import_sstp_uri);
        assertEquals(EditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A configuration change (rotation) keeps the opened profile, its tabs and the list. */
    @Test
    public void aRecreatedScreenKeepsTheOpenProfile() {
        save("Office", false);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        layOut().getChildAt(0).performClick();
        ((android.widget.TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("T02");

        // recreate() runs a configuration change, saving and restoring the instance state as a
        // rotation would.
        activity = controller.recreate().get();
        layOut();
        View card = activity.getSupportFragmentManager().findFragmentByTag("PF").requireView();
        assertTrue(card.isShown());
        assertEquals("Office", ((TextView) card.findViewById(R.id.name)).getText().toString());
        assertEquals("T02", ((android.widget.TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        activity.onBackPressed();
        // Back from the restored card shows the list, which still holds the profile.
        assertEquals(1, layOut().getAdapter().getItemCount());
    }

    /** A tablet in landscape (dual pane): list and card side by side, the first profile shown; a tap shows another. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void dualPaneShowsListAndCardSideBySide() {
        save("Alpha", false);
        save("Beta", false);
        RecyclerView list = launch();
        // The qualifiers select the dual pane resources, and the test checks they took effect.
        assertTrue(activity.getResources().getBoolean(R.bool.dual_pane));
        // In this layout the card is shown at launch, with the first row's profile, next to the
        // list.
        View card = activity.getSupportFragmentManager().findFragmentByTag("PF").requireView();
        assertTrue(list.isShown() && card.isShown());
        TextView name = card.findViewById(R.id.name);
        assertEquals(title(list, 0), name.getText().toString());

        // A tap on the second row shows it in the same card view; the list stays visible.
        list.getChildAt(1).performClick();
        layOut();
        assertTrue(list.isShown());
        // The row not shown on the card, noted so the delete below can be checked against it.
        String other = title(list, 0);
        assertEquals(title(list, 1), name.getText().toString());

        // Deleting the shown profile shows the one left.
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        // Deleting the profile on the card leaves one row, and the same name view now shows that
        // remaining profile.
        answer("MDF", R.id.positive_button);
        list = layOut();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(other, name.getText().toString());
    }
}
