/*
 * Drives the SSTP profile editor through Robolectric the way a user would, then checks what ends
 * up stored. Most tests get an editor intent either from the main list's add action or from a
 * stored profile's own intent, open pages by list position, fill dialogs found by fragment tag,
 * and press apply or cancel through menu items. Dialogs and popups only appear after the main
 * looper is idled, so every lookup idles it first. Results are read back through ConfigStore by
 * UUID, so each assertion sees what was persisted rather than the editor's in-memory state.
 */
package it.valrevan.sstpvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import it.valrevan.main.MainActivity;
import it.valrevan.vpnservice.RunningSession;
import unnamed.BaseConnection;
import unnamed.ConfigStore;
import unnamed.ConnectionsListFragment;
import unnamed.R;
import unnamed.Route3;
import unnamed.SstpApp;
import unnamed.SstpProfile;
import unnamed.VpnProfile;
import unnamed.VpnProfileDbItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SSTP profile editor as the app opens it: the main list's "create profile" or a stored profile's intent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningSession.ShadowWaitingServerSocket.class)
public class EditActivityTest {

    @Before
    public void started() throws Exception {
        SstpApp app = (SstpApp) RuntimeEnvironment.getApplication();
        // Polls every 10 ms for at most 200 rounds, about two seconds, before giving up and
        // failing the assertion below.
        for (int i = 0; i < 200 && !app.initialized; i++) {
            Thread.sleep(10);
        }
        assertTrue(app.initialized);
    }

    /** Main list → "create profile" → the intent the app starts for the editor. */
    private static Intent newProfileIntent() {
        // setup() runs the activity through create, start and resume, so the add action finds a
        // fully built screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onAddProfile();
        // Because the editor is only requested and never launched, the test reads the intent that
        // was queued and starts the editor from it itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        // Fragment transactions that show a dialog are posted, so the main looper is drained
        // before the lookup. The result is null when no dialog with that tag was shown.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void ok(DialogFragment dialog) {
        // The click goes through the dialog's own positive button, so its validation runs exactly
        // as it does for a user.
        dialog.requireDialog().findViewById(R.id.positive_button).performClick();
        // Drains whatever the click posted, such as the dismissal or a follow-up dialog, so
        // callers can check the outcome right away.
        ShadowLooper.idleMainLooper();
    }

    private static void type(DialogFragment dialog, int id, String text) {
        ((EditText) dialog.requireDialog().findViewById(id)).setText(text);
    }

    private static void addConnection(EditActivity editor, String name, String host, String port) {
        // On the connections page the add control is a floating button or a plain button depending
        // on the layout. Whichever is non-null is clicked.
        ConnectionsListFragment page = (ConnectionsListFragment) editor.firstPage;
        View add = page.addFab != null ? page.addFab : page.addButton;
        add.performClick();
        ShadowLooper.idleMainLooper();
        // With an empty list the click opens the connection dialog directly. With rows present it
        // opens a popup first, and the new-connection entry has to be chosen.
        if (!page.adapter.isEmpty()) {
            // with entries the add control opens the "new / copy" menu
            org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu()
                    .performIdentifierAction(R.id.new_connection, 0);
        }
        // Every editing dialog opened from the editor pages, whether for connections or routes,
        // uses the tag "ECDF".
        DialogFragment d = dialog(editor, "ECDF");
        type(d, R.id.edit_connection_name, name);
        type(d, R.id.edit_connection_host, host);
        type(d, R.id.edit_connection_port, port);
        ok(d);
    }

    @Test
    public void aNewProfileIsSavedWithTwoConnectionsAndARoute() {
        ActivityController<EditActivity> c = Robolectric.buildActivity(EditActivity.class, newProfileIntent()).setup();
        EditActivity editor = c.get();
        // hostInput holds the profile name here, since the saved row is later looked up by the
        // name typed into it.
        editor.hostInput.setText("Office");

        // Position 0 in the editor's list is the connections page, and position 4 further down is
        // the IPv4 routes page.
        editor.onItemSelected(0);
        // The host field carries a scheme, port and path, and the separate port field says 443.
        // The assertions below expect the port from the host text to win.
        addConnection(editor, "main", "sstp://vpn.example.com:8443/hub", "443");
        addConnection(editor, "backup", "10.0.0.2", "443");
        assertEquals(2, ((ConnectionsListFragment) editor.firstPage).adapter.getItemCount());

        // Opens the IPv4 routes page, where the add control is a FAB when one is shown and
        // otherwise the action button.
        editor.onItemSelected(4);
        View add = editor.fourthPage.getView().findViewById(R.id.fab);
        if (add == null || !add.isShown()) add = editor.fourthPage.getView().findViewById(R.id.action_button);
        add.performClick();
        DialogFragment route = dialog(editor, "ECDF");
        type(route, R.id.address, "192.168.10.0");
        type(route, R.id.network, "255.255.255.0");
        ok(route);

        // Apply validates every page, writes the profile and finishes with RESULT_OK. Idling
        // afterwards lets the posted finish run.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply));
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // The database lookup runs through the app's companion helper, which waits for the result,
        // so the row is ready before the assertion.
        VpnProfileDbItem row = SstpApp.companion.callAndWait(
                () -> SstpApp.db.vpnProfileDao().getProfileByName("Office"));
        assertNotNull(row);
        // read back from the stored file, not the cache
        VpnProfile read = ConfigStore.Companion.instance().load(row.uuid);
        List<BaseConnection> conns = read.getConnections();
        assertEquals(2, conns.size());
        assertEquals("main", conns.get(0).getName());
        assertEquals("vpn.example.com/hub", conns.get(0).getHost());
        assertEquals(8443, (int) conns.get(0).getPort());
        assertEquals("10.0.0.2", conns.get(1).getHost());
        // The second connection had no port in its host text, so the separate port field's 443 is
        // kept.
        assertEquals(443, (int) conns.get(1).getPort());
        List<Route3> routes = ((SstpProfile) read).getIpv4Routes();
        assertEquals(1, routes.size());
        assertEquals("192.168.10.0", routes.get(0).getAddress());
        assertEquals(24, routes.get(0).getPrefixLength());
    }

    private static SstpProfile stored(String name) throws Exception {
        // createProfile("sstp") creates an SstpProfile, which the cast relies on. refreshState is
        // then called with the store's context so the named profile is written and can be loaded
        // back by UUID.
        SstpProfile p = (SstpProfile) ConfigStore.Companion.createProfile("sstp");
        p.setProfileName(name);
        p.refreshState(ConfigStore.Companion.instance().context);
        return p;
    }

    /** A stored profile with one server, so every page is valid. */
    private static SstpProfile storedWithServer(String name) throws Exception {
        // refreshState is called a second time after the connection is added, so the stored copy
        // includes the server and passes the editor's validation.
        SstpProfile p = stored(name);
        BaseConnection conn = new BaseConnection();
        conn.setHost("vpn.example.com");
        conn.setPort(443);
        p.setConnections(java.util.Collections.singletonList(conn));
        p.refreshState(ConfigStore.Companion.instance().context);
        return p;
    }

    private static EditActivity open(VpnProfile profile) {
        // createIntent is called with false, and the same intent is used by every test that edits
        // an existing profile.
        Intent intent = profile.createIntent(RuntimeEnvironment.getApplication(), false);
        return Robolectric.buildActivity(EditActivity.class, intent).setup().get();
    }

    private static String storedName(String uuid) {
        // Loads from the store each time, so it reflects the last save and not any object the test
        // still holds.
        return ConfigStore.Companion.instance().load(uuid).getProfileName();
    }

    /** Android kills the process behind the editor and brings it back from its saved state. */
    @Test
    public void anEditorRestoredAfterTheProcessWasKilledSavesItsProfile() throws Exception {
        SstpProfile home = storedWithServer("Home");
        // Both editor instances are built from the same intent, as Android does when it recreates
        // an activity.
        Intent intent = home.createIntent(RuntimeEnvironment.getApplication(), false);
        Bundle saved = new Bundle();
        // Runs pause, then save, then stop, which is the order Android uses before it kills a
        // process. The Bundle receives exactly what the editor saved.
        Robolectric.buildActivity(EditActivity.class, intent).setup().pause().saveInstanceState(saved).stop();
        // setup(saved) creates the new instance from the saved bundle, so the editor has to
        // rebuild its profile from that state alone.
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, intent).setup(saved).get();
        editor.hostInput.setText("Renamed");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply));
        assertTrue(editor.isFinishing());
        // The rename must land on the original UUID, which shows the restored editor still edits
        // the same stored profile.
        assertEquals("Renamed", storedName(home.getUuid()));
    }

    @Test
    public void applyRefusesAnEmptyNameAndOpensTheFirstInvalidPage() {
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, newProfileIntent()).setup().get();
        // A name made only of spaces counts as empty. It sets an error on the field and apply
        // stops before anything is saved.
        editor.hostInput.setText("  ");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply));
        assertNotNull(editor.hostInput.getError());
        assertFalse(editor.isFinishing());

        // a profile without a server connection is not valid: its page is opened instead of saving
        editor.hostInput.setText("NoServer");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply));
        assertFalse(editor.isFinishing());
        // Validation switches to the first failing page. On a phone the flipper's child 0 is the
        // list and each page follows it, so the connections page appears as child 1.
        assertEquals(editor.firstPage, editor.currentPage);
        assertEquals(1, editor.pageFlipper.getDisplayedChild());
        // Back returns to the list (phone)
        editor.onBackPressed();
        // Back from a page returns to the list instead of leaving the editor.
        assertEquals(0, editor.pageFlipper.getDisplayedChild());
    }

    @Test
    public void editingAStoredProfileCancelKeepsItAndARenameOntoAnotherAsksFirst() throws Exception {
        SstpProfile home = storedWithServer("Home");
        SstpProfile work = stored("Work");

        EditActivity editor = open(home);
        assertEquals("Home", editor.hostInput.getText().toString());
        editor.hostInput.setText("Changed");
        // Cancel finishes without writing anything, so the stored name stays "Home" even though
        // the field was changed.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_cancel));
        assertTrue(editor.isFinishing());
        assertEquals("Home", storedName(home.getUuid()));

        // A fresh editor is opened because the previous one has already finished.
        editor = open(home);
        editor.hostInput.setText("Work");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply));
        // Renaming onto a name another profile already uses does not save right away. It opens a
        // confirmation under the tag "MDF".
        DialogFragment ask = dialog(editor, "MDF");
        assertNotNull(ask);
        assertFalse(editor.isFinishing());
        // the question names the profile that would be replaced
        assertTrue(((unnamed.ConfirmDialog) ask).message, ((unnamed.ConfirmDialog) ask).message.contains("\"Work\""));
        ok(ask);
        assertTrue(editor.isFinishing());
        // Confirming saves under the original UUID with the new name and removes the profile that
        // had that name, so loading Work's UUID returns null.
        assertEquals("Work", storedName(home.getUuid()));
        assertNull(ConfigStore.Companion.instance().load(work.getUuid()));
    }

    @Test
    public void aConnectedProfileIsAskedToReconnect() throws Exception {
        SstpProfile p = storedWithServer("Live");
        // A RunningSession is built for this profile, and reporting CONNECTED is what makes apply
        // ask before reconnecting.
        RunningSession session = new RunningSession(p);
        session.report(unnamed.VpnConnection.State.CONNECTED);

        EditActivity editor = open(p);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply));
        DialogFragment ask = dialog(editor, "MDF");
        assertNotNull(ask);
        ok(ask);
        assertTrue(editor.isFinishing());
        // After confirmation the editor starts the VPN service with the reconfigure action instead
        // of leaving the live session as it is.
        Intent service = shadowOf(editor).getNextStartedService();
        assertNotNull(service);
        assertEquals(VpnProfile.ACTION_RECONFIGURE, service.getAction());
        // Ending the session here keeps its state from reaching the tests that follow.
        session.end();
    }

    /**
     * With a fingerprint sensor, a certificate password the prompt remembers goes to the fingerprint step that
     * stores it (prompt 8), not into the profile as plain text; the editor then opens the profile.
     */
    @Test
    public void aPasswordRememberedWithAFingerprintSensorGoesToItsStoreStep() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Robolectric's fingerprint shadow is switched to detected hardware with enrolled
        // fingerprints. The test after this one leaves the default shadow, which has no sensor.
        org.robolectric.shadows.ShadowFingerprintManager sensor = org.robolectric.shadow.api.Shadow.extract(
                app.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        SstpProfile p = storedWithServer("Cert");
        RunningSession session = new RunningSession(p);
        session.service.connection.onFlag(session.service.connection.controlChannel, 9, false);
        // Reporting a password request makes the app start its prompt activity, which is taken
        // from the queued intents.
        session.report(unnamed.VpnConnection.State.PWD_REQUEST);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        unnamed.PasswordDialogFragment ask = (unnamed.PasswordDialogFragment) dialog(Robolectric.buildActivity(
                it.valrevan.vpnservice.ServiceDialogActivity.class, prompt).setup().get(), "SD");
        ask.passwordField.setText("pw");
        // Checking this box is what marks the password as one to remember.
        ask.keyfileCheckBox.setChecked(true);
        ok(ask);
        // The prompt answers through a service intent, which is handed to the session so it can
        // react as the service would.
        session.deliver(shadowOf(app).getNextStartedService());
        // The next activity's "P03" extra must be 8. Without the extra the default of 0 would fail
        // the check.
        assertEquals(8, shadowOf(app).getNextStartedActivity().getIntExtra("P03", 0));
        // Opening the editor afterwards must show its content, with no prompt standing in the way.
        assertTrue(open(p).findViewById(R.id.content_layout).isShown());
        session.end();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void onATabletTheListAndAPageShowSideBySide() throws Exception {
        EditActivity editor = open(stored("Tablet"));
        assertTrue(editor.tablet);
        // On a tablet the first page is opened at once. Both the name field on the list side and
        // that page's view are shown together.
        assertEquals(editor.firstPage, editor.currentPage);
        assertTrue(editor.hostInput.isShown());
        assertTrue(((androidx.fragment.app.Fragment) editor.firstPage).getView().isShown());
    }

    private static boolean refused(DialogFragment d) {
        // A dialog that passes validation is dismissed when OK is clicked. One that is still added
        // afterwards therefore refused its input.
        ok(d);
        return d.isAdded();
    }

    @Test
    public void theConnectionDialogChecksPortsAndHostsAndKeepsTheKnockSequence() {
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, newProfileIntent()).setup().get();
        editor.onItemSelected(0);
        ConnectionsListFragment page = (ConnectionsListFragment) editor.firstPage;
        (page.addFab != null ? page.addFab : page.addButton).performClick();
        DialogFragment d = dialog(editor, "ECDF");
        type(d, R.id.edit_connection_host, "vpn.example.com");
        // Zero, 65536 and a non-number must all be refused, which leaves 1 to 65535 as the only
        // accepted ports.
        for (String port : new String[]{"0", "65536", "x"}) {
            type(d, R.id.edit_connection_port, port);
            assertTrue(port, refused(d));
        }
        type(d, R.id.edit_connection_port, "443");
        // Refused host texts: a URL with port 0, a non-numeric port, two colons, and a scheme with
        // no host after it.
        for (String host : new String[]{"sstp://h:0", "h:x/p", "a:b:c", "sstp://"}) {
            type(d, R.id.edit_connection_host, host);
            assertTrue(host, refused(d));
        }
        // A scheme, port and path with a trailing slash. The saved host below expects the slash
        // dropped and the port taken from the text.
        type(d, R.id.edit_connection_host, "sstp://vpn.example.com:4433/a/");
        ((android.widget.CheckBox) d.requireDialog().findViewById(R.id.edit_connection_local_port_checkbox)).setChecked(true);
        type(d, R.id.edit_connection_local_port, "80");
        // With the local-port box checked, 80 is refused while 5000 further down is accepted.
        assertTrue(refused(d));
        type(d, R.id.edit_connection_local_port, "5000");
        int[][] options = {{R.id.edit_connection_mtu_checkbox, R.id.edit_connection_mtu, 1400},
                {R.id.edit_connection_mss_checkbox, R.id.edit_connection_mss, 1360},
                {R.id.edit_connection_keep_alive_checkbox, R.id.edit_connection_keep_alive, 30},
                {R.id.edit_connection_retries_checkbox, R.id.edit_connection_retries, 3},
                {R.id.edit_connection_http_checkbox, R.id.edit_connection_http, 20}};
        // For each optional number, the box is checked and then a value above the int maximum of
        // 2147483647 is typed. It must be refused, after which a valid value is typed back.
        for (int[] o : options) {
            ((android.widget.CheckBox) d.requireDialog().findViewById(o[0])).setChecked(true);
            // a number too big for the field is refused, not parsed when the dialog saves
            type(d, o[1], "99999999999");
            assertTrue(refused(d));
            type(d, o[1], String.valueOf(o[2]));
        }

        // port knocking: the box opens the sequence screen, whose result comes back into the dialog
        ((android.widget.CheckBox) d.requireDialog().findViewById(R.id.edit_connection_trust_box_six)).setChecked(true);
        d.requireDialog().findViewById(R.id.edit_connection_trust_box_five).performClick();
        Intent knockIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        ActivityController<it.valrevan.edit.EditPortKnockingListActivity> kc =
                Robolectric.buildActivity(it.valrevan.edit.EditPortKnockingListActivity.class, knockIntent).setup();
        it.valrevan.edit.EditPortKnockingListActivity knock = kc.get();
        // Each row is a spinner index and a port. Index 1 gives a T entry and index 0 a U entry,
        // as the expected string below shows.
        for (Object[] e : new Object[][]{{1, "7000"}, {0, "8000"}, {1, "70000"}}) {
            View add = knock.addFab != null ? knock.addFab : knock.addButton;
            add.performClick();
            // The knock-entry dialog is registered with an empty tag.
            DialogFragment k = dialog(knock, "");
            ((android.widget.Spinner) k.requireDialog().findViewById(R.id.spinner_protocol)).setSelection((Integer) e[0]);
            ((TextView) k.requireDialog().findViewById(R.id.edit_port)).setText((String) e[1]);
            // Port 70000 is above 65535, so it is refused and the dialog is dismissed by hand, and
            // nothing is added.
            if (e[1].equals("70000")) {
                assertTrue(refused(k));
                k.dismiss();
            } else {
                ok(k);
            }
        }
        shadowOf(knock).clickMenuItem(R.id.menu_save);
        // The sequence is saved in "P01" as comma-joined letter-and-port entries, in the order
        // they were added.
        assertEquals("T7000,U8000", shadowOf(knock).getResultIntent().getStringExtra("P01"));
        // Request code 1 is the knock screen's result, and it is fed straight back into the
        // connection dialog.
        d.onActivityResult(1, Activity.RESULT_OK, shadowOf(knock).getResultIntent());

        ok(d);
        BaseConnection saved = page.adapter.items.get(0);
        // Expects the scheme and port removed from the host text and the trailing slash dropped
        // from the path.
        assertEquals("vpn.example.com/a", saved.getHost());
        assertEquals(4433, (int) saved.getPort());
        assertEquals(5000, (int) saved.getLocalPort());
        assertEquals("[1400, 1360, 30, 3, 20]", java.util.Arrays.asList(saved.getMtu(), saved.getMss(),
                saved.getKeepAlive(), saved.getRetries(), saved.getTimeout()).toString());
        assertEquals("T7000,U8000", saved.getPortKnocking());
        List<it.valrevan.edit.EditPortKnockingListActivity.KnockEntry> read =
                it.valrevan.edit.EditPortKnockingListActivity.parseKnockEntries(saved.getPortKnocking() + ", X1, Uoops ,P250");
        assertEquals("[T7000, U8000, P250]", read.toString());
    }

    @Test
    public void routesAreCheckedAndImportedFromAFile() throws Exception {
        EditActivity editor = open(stored("Routes"));
        editor.onItemSelected(4);
        View page = editor.fourthPage.getView();
        View add = page.findViewById(R.id.fab);
        if (add == null || add.getVisibility() != View.VISIBLE) add = page.findViewById(R.id.action_button);
        add.performClick();
        DialogFragment d = dialog(editor, "ECDF");
        // An octet of 300 is out of range, so the address is refused.
        type(d, R.id.address, "300.1.1.1");
        type(d, R.id.network, "255.255.255.0");
        assertTrue(refused(d));
        type(d, R.id.address, "10.0.0.0");
        type(d, R.id.network, "255.0.255.0");
        assertTrue(refused(d));
        // The refused dialog stays open, so it is dismissed before the next page is used.
        d.dismiss();

        // IPv6 page: prefix 1..128
        editor.onItemSelected(5);
        View page6 = editor.fifthPage.getView();
        View add6 = page6.findViewById(R.id.fab);
        // On the IPv6 page the fallback add control has the id test1, not action_button.
        if (add6 == null || add6.getVisibility() != View.VISIBLE) add6 = page6.findViewById(R.id.test1);
        add6.performClick();
        DialogFragment d6 = dialog(editor, "ECDF");
        type(d6, R.id.address, "2001:db8::");
        // An IPv6 prefix above 128 is refused, and 32 is accepted.
        type(d6, R.id.prefix, "129");
        assertTrue(refused(d6));
        type(d6, R.id.prefix, "32");
        assertFalse(refused(d6));
        assertEquals(1, editor.fifthPage.adapter.getItemCount());

        // import: [!]address[/len|/mask] [gateway], bad lines skipped
        editor.onItemSelected(4);
        java.io.File file = java.io.File.createTempFile("routes", ".txt");
        java.nio.file.Files.write(file.toPath(),
                "10.1.0.0/16\n!172.16.0.0/255.240.0.0\nbogus\n10.2.0.0/40\n192.168.5.7\n".getBytes());
        shadowOf(editor).clickMenuItem(R.id.menu_import);
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The picked file comes back both as the result's data URI and as a "P03" extra holding
        // the file's parent directory.
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(file)).putExtra("P03", file.getParent()));
        ShadowLooper.idleMainLooper();
        // a tap on a row edits it in place
        layOut(editor);
        ((androidx.recyclerview.widget.RecyclerView) editor.fourthPage.getView().findViewById(R.id.route_list))
                .findViewHolderForAdapterPosition(2).itemView.performClick();
        DialogFragment edit = dialog(editor, "ECDF");
        assertEquals("192.168.5.7", ((EditText) edit.requireDialog().findViewById(R.id.address)).getText().toString());
        type(edit, R.id.address, "192.168.6.0");
        type(edit, R.id.network, "255.255.255.0");
        ok(edit);
        // The page is collapsed before the profile is read, and the assertions rely on the edited
        // row showing up in it.
        editor.fourthPage.collapse();
        List<Route3> routes = ((SstpProfile) editor.getProfile()).getIpv4Routes();
        assertEquals(3, routes.size());
        assertEquals("10.1.0.0", routes.get(0).getAddress());
        assertEquals(16, routes.get(0).getPrefixLength());
        assertEquals(12, routes.get(1).getPrefixLength());
        assertTrue(routes.get(1).isExcluded());
        assertEquals("192.168.6.0", routes.get(2).getAddress());
        assertEquals(24, routes.get(2).getPrefixLength());
    }

    private static void layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force a 480 by 800 window, so the layout does not depend on the test
        // device's screen size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** A swipe on the row, as the list's ItemTouchHelper reports it. */
    private static void swipe(unnamed.SelectionAdapter<?> adapter, androidx.recyclerview.widget.RecyclerView list, int pos)
            throws Exception {
        // mCallback is private in ItemTouchHelper. Reading it through reflection lets the test
        // call onSwiped just as a real swipe gesture would.
        java.lang.reflect.Field f = androidx.recyclerview.widget.ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ((androidx.recyclerview.widget.ItemTouchHelper.Callback) f.get(adapter.swipeHelper))
                .onSwiped(list.findViewHolderForAdapterPosition(pos), androidx.recyclerview.widget.ItemTouchHelper.START);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void headersAreAddedAndADeleteCanBeUndoneAndTheAddButtonComesBack() throws Exception {
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, newProfileIntent()).setup().get();
        editor.onItemSelected(0);
        ConnectionsListFragment page = (ConnectionsListFragment) editor.firstPage;
        (page.addFab != null ? page.addFab : page.addButton).performClick();
        DialogFragment d = dialog(editor, "ECDF");
        // The first trust box opens the HTTP header list for a result, with request code 2 as used
        // below.
        d.requireDialog().findViewById(R.id.edit_connection_trust_box_one).performClick();
        Intent headersIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        it.valrevan.edit.EditHttpHeaderListActivity headers =
                Robolectric.buildActivity(it.valrevan.edit.EditHttpHeaderListActivity.class, headersIntent).setup().get();

        View add = headers.addFab != null ? headers.addFab : headers.addButton;
        add.performClick();
        DialogFragment h = dialog(headers, "");
        // The header dialog reuses the username and password fields for the header's name and its
        // value.
        type(h, R.id.username, "X-Test");
        type(h, R.id.password, "1");
        ok(h);
        assertEquals(1, headers.headerAdapter.getItemCount());
        layOut(headers);

        // the add control was hidden (scrolling); deleting the last row shows it again
        if (headers.addFab != null) headers.addFab.hide(); else headers.addButton.setVisibility(View.GONE);
        swipe(headers.headerAdapter, headers.headerList, 0);
        layOut(headers);
        assertEquals(0, headers.headerAdapter.getItemCount());
        assertEquals(View.VISIBLE, add.getVisibility());
        // A delete shows a snackbar, and its action undoes the delete, bringing the count back to
        // 1.
        headers.headerAdapter.snackbar.getView()
                .findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(1, headers.headerAdapter.getItemCount());

        shadowOf(headers).clickMenuItem(2131296383);
        // The header list's result is passed to the dialog under request code 2, after which the
        // dialog's first trust box text lists the header name.
        d.onActivityResult(2, Activity.RESULT_OK, shadowOf(headers).getResultIntent());
        assertTrue(((TextView) d.requireDialog().findViewById(R.id.edit_connection_trust_box_one))
                .getText().toString().contains("X-Test"));
    }

    @Test
    public void wifiRulesTakeSsidsFromThePickerAndAreSaved() throws Exception {
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        android.net.wifi.WifiConfiguration home = new android.net.wifi.WifiConfiguration();
        // WifiConfiguration stores the SSID inside quotes. The picker is expected to list it
        // without them, as "Home".
        home.SSID = "\"Home\"";
        wifi.addNetwork(home);

        SstpProfile p = storedWithServer("Wifi");
        EditActivity editor = open(p);
        // Position 7 opens the Wi-Fi rules page, which is held as sixthPage.
        editor.onItemSelected(7);
        View page = ((androidx.fragment.app.Fragment) editor.sixthPage).getView();
        ((android.widget.CheckBox) page.findViewById(R.id.check_allow_list)).setChecked(true);
        page.findViewById(R.id.text_allow_list).performClick();
        Intent pickIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        it.valrevan.edit.EditSSIDListActivity picker =
                Robolectric.buildActivity(it.valrevan.edit.EditSSIDListActivity.class, pickIntent).setup().get();
        android.widget.ListView list = picker.listView;
        int at = -1;
        // The last matching row wins. If there is no match, at stays -1 and the assertion fails.
        for (int i = 0; i < list.getCount(); i++) {
            if ("Home".equals(list.getItemAtPosition(i).toString())) at = i;
        }
        assertTrue(at >= 0);
        list.setItemChecked(at, true);
        shadowOf(picker).clickMenuItem(2131296383);
        // The picker's result is delivered to the editor with the same intent that started the
        // picker, so it is matched to that request.
        shadowOf(editor).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("Home", ((TextView) page.findViewById(R.id.text_allow_list)).getText().toString());

        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply));
        assertTrue(editor.isFinishing());
        VpnProfile read = ConfigStore.Companion.instance().load(p.getUuid());
        // Checking the allow list must be saved as this option set to TRUE, along with exactly the
        // one chosen SSID.
        assertEquals(Boolean.TRUE, read.getBoolOption80090());
        assertEquals(1, read.getWifiSsids().size());
        assertEquals("Home", read.getWifiSsids().get(0).getSsid());
    }

    @Test
    public void storedCredentialsOpenWithoutASensorAndStay() throws Exception {
        SstpProfile p = stored("Keyed");
        // The key password is stored with the profile. With no sensor set up, no "FAD" fragment
        // may stand between the editor and its content.
        p.setKeyPassword("secret");
        p.refreshState(ConfigStore.Companion.instance().context);
        EditActivity editor = open(p);
        ShadowLooper.idleMainLooper();
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("FAD"));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.content_layout).getVisibility());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void aCaCertificateIsLoadedFromAPickedFileAndSaved() throws Exception {
        SstpProfile p = storedWithServer("Certs");
        EditActivity editor = open(p);
        // Position 1 opens the certificate page, which is held as secondPage.
        editor.onItemSelected(1);
        View page = ((androidx.fragment.app.Fragment) editor.secondPage).getView();
        ((android.widget.CheckBox) page.findViewById(R.id.caCertCheck)).setChecked(true);
        page.findViewById(R.id.caCertText).performClick();
        Intent certIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        it.valrevan.edit.EditCertificatesActivity certs =
                Robolectric.buildActivity(it.valrevan.edit.EditCertificatesActivity.class, certIntent).setup().get();
        ShadowLooper.idleMainLooper();
        certs.findViewById(R.id.bBrowse).performClick();
        Intent picker = shadowOf(certs).getNextStartedActivityForResult().intent;
        assertEquals("it.valrevan.common.filepicker.FilePickerActivity", picker.getComponent().getClassName());
        java.io.File file = java.io.File.createTempFile("cacert", ".der");
        // The certificate is copied from a test resource into a real temp file, since the picker
        // result needs a file URI.
        try (java.io.InputStream in = getClass().getResourceAsStream("/certs/cert.der")) {
            java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(certs).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(file)).putExtra("P03", file.getPath()));
        ShadowLooper.idleMainLooper();
        shadowOf(certs).clickMenuItem(2131296383);
        Intent result = shadowOf(certs).getResultIntent();
        assertNotNull(result);
        // The certificate screen returns a non-empty "P01", and its "P02" is what ends up as the
        // stored certificate's data.
        assertFalse(result.getStringExtra("P01").isEmpty());
        shadowOf(editor).receiveResult(certIntent, Activity.RESULT_OK, result);

        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply));
        assertTrue(editor.isFinishing());
        SstpProfile read = (SstpProfile) ConfigStore.Companion.instance().load(p.getUuid());
        assertNotNull(read.getCaCertificate());
        assertEquals(result.getStringExtra("P02"), read.getCaCertificate().getData());
    }

    @Test
    public void connectionsAreCopiedReorderedAndDeleted() throws Exception {
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, newProfileIntent()).setup().get();
        editor.onItemSelected(0);
        ConnectionsListFragment page = (ConnectionsListFragment) editor.firstPage;
        addConnection(editor, "first", "one.example.com", "443");

        // "copy from": pick the first entry, the editor opens filled with it
        (page.addFab != null ? page.addFab : page.addButton).performClick();
        ShadowLooper.idleMainLooper();
        // With one row already present, the add control opens the popup, and the copy entry opens
        // a picker of existing connections.
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu()
                .performIdentifierAction(R.id.copy_connection, 0);
        // The picker also uses the tag "ECDF". Clicking an item replaces it with a connection
        // dialog under the same tag, filled from that item.
        unnamed.ItemPickerDialog pick = (unnamed.ItemPickerDialog) dialog(editor, "ECDF");
        pick.listView.performItemClick(pick.listView.getChildAt(0) , 0, 0);
        DialogFragment d = dialog(editor, "ECDF");
        assertEquals("one.example.com",
                ((EditText) d.requireDialog().findViewById(R.id.edit_connection_host)).getText().toString());
        type(d, R.id.edit_connection_name, "second");
        ok(d);
        assertEquals(2, page.adapter.getItemCount());

        layOut(editor);
        java.lang.reflect.Field f = androidx.recyclerview.widget.ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ((androidx.recyclerview.widget.ItemTouchHelper.Callback) f.get(page.adapter.swipeHelper)).onMove(page.recyclerView,
                page.recyclerView.findViewHolderForAdapterPosition(0), page.recyclerView.findViewHolderForAdapterPosition(1));
        // After the swap, position 1 holds the original "first", so the swipe deletes it.
        swipe(page.adapter, page.recyclerView, 1);
        page.collapse();
        List<BaseConnection> conns = editor.getProfile().getConnections();
        assertEquals(1, conns.size());
        // Only the copy remains. It keeps the host it was copied from, under its new name.
        assertEquals("second", conns.get(0).getName());
        assertEquals("one.example.com", conns.get(0).getHost());
    }

    @Test
    public void everyPageOpensFromTheListOneAtATimeOnAPhone() throws Exception {
        SstpProfile p = storedWithServer("Pages");
        EditActivity editor = open(p);
        layOut(editor);
        // List positions 2 and 6 are skipped. Each remaining selection is expected to show flipper
        // child i+1, so the pages sit in the flipper in this same order.
        int[] items = {0, 1, 3, 4, 5, 7, 8, 9, 10, 11};
        for (int i = 0; i < items.length; i++) {
            editor.protocolPage.selectItem(items[i]);
            ShadowLooper.idleMainLooper();
            assertEquals(i + 1, editor.pageFlipper.getDisplayedChild());
            assertTrue(((androidx.fragment.app.Fragment) editor.currentPage).getView() != null);
            assertTrue(editor.currentPage.isExpanded());
            // The home button on a page returns to the list, which is checked as child 0 before
            // the next page is opened.
            editor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertEquals(0, editor.pageFlipper.getDisplayedChild());
        }
        // Opening every page without changes must still save, and the profile keeps its name.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply));
        assertTrue(editor.isFinishing());
        assertEquals("Pages", storedName(p.getUuid()));
    }
}
