package it.valrevan.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import it.valrevan.vpnservice.VpnClientService;

import org.robolectric.fakes.RoboMenuItem;
import unnamed.IPv6RoutesFragment;
import unnamed.SettingsFragment;
import unnamed.AppFilterFragment;
import unnamed.AppPickerFragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.Spinner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import it.valrevan.sstpvpn.EditActivity;
import unnamed.ConfigStore;
import unnamed.HostOptionsFragment;
import unnamed.R;
import unnamed.Route3;
import unnamed.RouteListFragment;
import unnamed.SstpProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The global options screen as the settings page opens it, and a profile that defers to it. */
@RunWith(RobolectricTestRunner.class)
public class GlobalOptionsTest {

    /** The stores are cached for the life of the process, which spans the tests of this class. */
    @org.junit.Before
    public void freshStores() throws Exception {
        java.lang.reflect.Field cache = unnamed.EncryptedPreferences.class.getDeclaredField("instances");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    private static ActivityController<GlobalOptionsActivity> openFromSettings() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.choose_ip).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(GlobalOptionsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(GlobalOptionsActivity.class, started).setup();
    }

    private static void pickTab(GlobalOptionsActivity activity, int row) {
        ListView list = activity.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(row), row, row);
        ShadowLooper.idleMainLooper();
        assertEquals(row + 1, ((ViewFlipper) activity.findViewById(R.id.view_flipper)).getDisplayedChild());
    }

    /**
     * A global IPv4 route added on its tab and applied is listed by a profile that
     * defers to it and goes to the engine when that profile connects, unless the profile ignores it.
     */
    @Test
    public void globalRouteAppliedIsSeenByAProfileThatDefersToIt() {
        ActivityController<GlobalOptionsActivity> controller = openFromSettings();
        GlobalOptionsActivity activity = controller.get();
        pickTab(activity, 1);

        activity.findViewById(R.id.btnAdd).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ECDF");
        ((TextView) dialog.getDialog().findViewById(R.id.address)).setText("10.20.0.0");
        ((TextView) dialog.getDialog().findViewById(R.id.network)).setText("255.255.0.0");
        dialog.getDialog().findViewById(R.id.positive_button).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.apply_global_options));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<Route3> global = GlobalOptionsActivity.Companion.getRoutes(activity);
        assertEquals(1, global.size());
        assertEquals("10.20.0.0", global.get(0).getAddress());
        assertEquals(16, global.get(0).getPrefixLength());

        SstpProfile profile = new SstpProfile();
        profile.setProfileName("Office");
        ConfigStore.Companion.instance().save(profile);
        Intent edit = new Intent(activity, EditActivity.class).putExtra("P01", profile.getUuid());
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        RouteListFragment routes = (RouteListFragment) editor.getSupportFragmentManager().findFragmentById(R.id.settings_card_fragment_4);
        assertEquals(1, routes.adapter.items.size());
        assertEquals("10.20.0.0", routes.adapter.items.get(0).getAddress());

        VpnClientService service = Robolectric.buildService(VpnClientService.class).create().get();
        assertTrue(Arrays.asList(service.buildArgs(profile)).contains("route=10.20.0.0/16"));
        profile.setBoolOption60030(true);
        assertFalse(Arrays.asList(service.buildArgs(profile)).contains("route=10.20.0.0/16"));
    }

    /**
     * A random MAC is made on the first opening and kept; Apply refuses a bad address and
     * opens its tab; Back returns to the list; Discard leaves the store as it was.
     */
    @Test
    public void applyRefusesABadAddressOnItsTabAndDiscardKeepsTheStore() {
        GlobalOptionsActivity first = openFromSettings().get();
        String mac = GlobalOptionsActivity.Companion.getMacAddress(first).toString();
        HostOptionsFragment host = (HostOptionsFragment) first.getSupportFragmentManager().findFragmentById(R.id.fragment_1);
        assertEquals(mac, host.macEdit.getText().toString());

        pickTab(first, 3);
        host.ipv4Check.setChecked(true);
        host.ipv4Edit.setText("300.1.1.1");
        assertTrue(shadowOf(first).clickMenuItem(R.id.apply_global_options));
        assertFalse(first.isFinishing());
        assertEquals(1, ((ViewFlipper) first.findViewById(R.id.view_flipper)).getDisplayedChild());
        assertNotNull(host.ipv4Edit.getError());

        host.ipv4Edit.setText("10.0.0.1");
        first.onBackPressed();
        assertEquals(0, ((ViewFlipper) first.findViewById(R.id.view_flipper)).getDisplayedChild());
        assertFalse(first.isFinishing());
        assertTrue(shadowOf(first).clickMenuItem(R.id.discard_global_options));
        assertTrue(first.isFinishing());
        assertEquals("", GlobalOptionsActivity.Companion.getUsername(first));

        GlobalOptionsActivity second = openFromSettings().get();
        assertEquals(mac, GlobalOptionsActivity.Companion.getMacAddress(second).toString());
        host = (HostOptionsFragment) second.getSupportFragmentManager().findFragmentById(R.id.fragment_1);
        pickTab(second, 0);
        host.ipv4Check.setChecked(true);
        host.ipv4Edit.setText("10.0.0.1");
        assertTrue(shadowOf(second).clickMenuItem(R.id.apply_global_options));
        assertTrue(second.isFinishing());
        assertEquals("10.0.0.1", GlobalOptionsActivity.Companion.getUsername(second));
    }
    private static java.net.InetAddress ip(String literal) throws Exception {
        return java.net.InetAddress.getByName(literal);
    }

    private static View row(GlobalOptionsActivity activity, androidx.recyclerview.widget.RecyclerView list, int i) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** IPv6 routes imported from a file (bad lines skipped), edited, deleted, and applied. */
    @Test
    public void ipv6RoutesAreImportedEditedDeletedAndApplied() throws Exception {
        GlobalOptionsActivity activity = openFromSettings().get();
        pickTab(activity, 2);
        IPv6RoutesFragment tab = (IPv6RoutesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_3);

        File file = File.createTempFile("routes", ".txt");
        Files.write(file.toPath(), "2001:db8::/32 fe80::1\n!2001:db9::/48\n2001:dba::/129\njunk\n\n2001:dbb::/x\n".getBytes());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.import_routes));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
        assertEquals(2, tab.adapter.items.size());
        Route3 first = tab.adapter.items.get(0);
        assertEquals(ip("2001:db8::"), ip(first.getAddress()));
        assertEquals(32, first.getPrefixLength());
        assertEquals(ip("fe80::1"), ip(first.getGateway()));
        assertFalse(first.isExcluded());
        assertTrue(tab.adapter.items.get(1).isExcluded());

        row(activity, tab.recyclerView, 0).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ECDF");
        ((TextView) dialog.getDialog().findViewById(R.id.prefix)).setText("64");
        dialog.getDialog().findViewById(R.id.positive_button).performClick();
        ShadowLooper.idleMainLooper();

        row(activity, tab.recyclerView, 1).performLongClick();
        assertTrue(tab.adapter.onActionItemClicked(tab.adapter.actionMode, new RoboMenuItem(R.id.menu_delete)));
        ShadowLooper.idleMainLooper();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.apply_global_options));
        List<Route3> stored = GlobalOptionsActivity.Companion.getExcludedRoutes(activity);
        assertEquals(1, stored.size());
        assertEquals(ip("2001:db8::"), ip(stored.get(0).getAddress()));
        assertEquals(64, stored.get(0).getPrefixLength());
    }
    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Opens the picker from the tab's add button and returns the packages it offers. */
    private static ListView openPicker(GlobalOptionsActivity activity) throws Exception {
        activity.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ALDF");
        ListView list = picker.getDialog().findViewById(R.id.list_view);
        ShadowLooper.idleMainLooper();
        return list;
    }

    private static int positionOf(ListView list, String pkg) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (pkg.equals(((AppPickerFragment.AppInfo) list.getAdapter().getItem(i)).packageName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A filter mode with no apps is refused on its tab; apps are picked from the installed
     * ones (those already listed are not offered again), and Apply saves mode and list.
     */
    @Test
    public void appFilterModeAndAppsPickedFromTheInstalledOnesAreApplied() throws Exception {
        install("com.example.mail");
        install("com.example.notes");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GlobalOptionsActivity activity = openFromSettings().get();
        pickTab(activity, 3);
        AppFilterFragment tab = (AppFilterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_4);
        ((Spinner) activity.findViewById(R.id.filterSpinner)).setSelection(1);
        ShadowLooper.idleMainLooper();

        pickTab(activity, 0);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.apply_global_options));
        assertFalse(activity.isFinishing());
        assertEquals(4, ((ViewFlipper) activity.findViewById(R.id.view_flipper)).getDisplayedChild());

        ListView list = openPicker(activity);
        int mail = positionOf(list, "com.example.mail");
        assertTrue(mail >= 0);
        assertTrue(positionOf(list, "com.example.notes") >= 0);
        list.performItemClick(null, mail, mail);
        ShadowLooper.idleMainLooper();
        assertEquals(1, tab.adapter.items.size());

        list = openPicker(activity);
        assertEquals(-1, positionOf(list, "com.example.mail"));
        int notes = positionOf(list, "com.example.notes");
        list.performItemClick(null, notes, notes);
        ShadowLooper.idleMainLooper();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.apply_global_options));
        assertTrue(activity.isFinishing());
        assertEquals(1, GlobalOptionsActivity.Companion.getDefaultAppFilterMode(activity));
        assertEquals(java.util.Arrays.asList("com.example.mail", "com.example.notes"),
                GlobalOptionsActivity.Companion.getServerList(activity));
    }
    /** Host options applied on their tab are the values a profile left "as global" shows. */
    /** Android kills the process behind the screen and brings it back from its saved state. */
    @Test
    public void aScreenRestoredAfterTheProcessWasKilledApplies() {
        ActivityController<GlobalOptionsActivity> first = openFromSettings();
        Bundle saved = new Bundle();
        first.pause().saveInstanceState(saved).stop();
        GlobalOptionsActivity activity = Robolectric.buildActivity(GlobalOptionsActivity.class, first.getIntent()).setup(saved).get();
        pickTab(activity, 0);
        HostOptionsFragment host = (HostOptionsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_1);
        host.ipv4Check.setChecked(true);
        host.ipv4Edit.setText("10.0.0.9");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.apply_global_options));
        assertTrue(activity.isFinishing());
        assertEquals("10.0.0.9", HostOptionsFragment.SETTINGS.getIpv4Address(GlobalOptionsActivity.Companion.getPreferences(activity)));
    }

    @Test
    public void hostOptionsAppliedAreTakenByAProfileLeftAsGlobal() {
        GlobalOptionsActivity activity = openFromSettings().get();
        pickTab(activity, 0);
        HostOptionsFragment host = (HostOptionsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_1);
        host.ipv4Check.setChecked(true);
        host.ipv4Edit.setText("10.0.0.1");
        host.ipv6Edit.setText(" fd00::1 ");
        host.retriesCheck.setChecked(true);
        host.retriesEdit.setText("0");
        host.timeoutEdit.setText("3");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.apply_global_options));
        assertFalse(activity.isFinishing());
        assertNotNull(host.retriesEdit.getError());
        host.retriesEdit.setText("7");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.apply_global_options));
        assertTrue(activity.isFinishing());

        SstpProfile profile = new SstpProfile();
        profile.setProfileName("Office");
        ConfigStore.Companion.instance().save(profile);
        Intent edit = new Intent(activity, EditActivity.class).putExtra("P01", profile.getUuid());
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        SettingsFragment page = (SettingsFragment) editor.getSupportFragmentManager().findFragmentById(R.id.settings_card_fragment_3);
        assertTrue(page.passwordBox.isIndeterminate());
        assertTrue(page.passwordBox.isChecked());
        assertEquals("10.0.0.1", page.passwordText.getText().toString());
        assertTrue(page.timeCheck.isIndeterminate());
        assertTrue(page.timeCheck.isChecked());
        assertEquals("7", page.timeHoursText.getText().toString());
        assertEquals("3", page.timeMinutesText.getText().toString());
    }
    /** IPv4 routes imported from a file: netmask or prefix, optional gateway, "!" excludes, bad lines skipped. */
    @Test
    public void ipv4RoutesImportedFromAFileAreApplied() throws Exception {
        GlobalOptionsActivity activity = openFromSettings().get();
        pickTab(activity, 1);
        File file = File.createTempFile("routes", ".txt");
        Files.write(file.toPath(), ("10.1.0.0/255.255.0.0 192.168.1.1\n!10.2.0.0/24\n10.3.0.0/33\n10.4.0.5\n"
                + "junk\n10.5.0.0/x\n").getBytes());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.showFileById));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.apply_global_options));

        List<Route3> stored = GlobalOptionsActivity.Companion.getRoutes(activity);
        assertEquals(3, stored.size());
        assertEquals("10.1.0.0", stored.get(0).getAddress());
        assertEquals(16, stored.get(0).getPrefixLength());
        assertEquals("192.168.1.1", stored.get(0).getGateway());
        assertTrue(stored.get(1).isExcluded());
        assertEquals(24, stored.get(1).getPrefixLength());
        assertEquals("10.4.0.5", stored.get(2).getAddress());
        assertEquals(32, stored.get(2).getPrefixLength());
    }

    /** A stored MAC in either separator form is kept; one that does not parse is replaced and saved. */
    @Test
    public void aMacThatDoesNotParseIsReplacedByALocalUnicastOne() {
        GlobalOptionsActivity activity = openFromSettings().get();
        unnamed.EncryptedPreferences store = GlobalOptionsActivity.Companion.getPreferences(activity);
        HostOptionsFragment.SETTINGS.setMacAddress(store, "0a-1b-2c-3d-4e-5f");
        assertEquals("0A:1B:2C:3D:4E:5F", GlobalOptionsActivity.Companion.getMacAddress(activity).toString());
        HostOptionsFragment.SETTINGS.setMacAddress(store, "0a:1b:2c:3d:4e");
        String mac = GlobalOptionsActivity.Companion.getMacAddress(activity).toString();
        assertTrue(mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertEquals(2, Integer.parseInt(mac.substring(0, 2), 16) & 3);
        assertEquals(mac, HostOptionsFragment.SETTINGS.getMacAddress(store));
    }
    /** C16 on a large landscape screen: the list stays beside the tab that Apply opens. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-w1024dp-h600dp-land")
    public void twoPanesKeepTheListBesideTheTabApplyOpens() {
        GlobalOptionsActivity activity = openFromSettings().get();
        pickTab(activity, 2);
        HostOptionsFragment host = (HostOptionsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_1);
        host.macEdit.setText("bad");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.apply_global_options));
        assertFalse(activity.isFinishing());
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.view_flipper)).getDisplayedChild());
        assertTrue(activity.findViewById(android.R.id.list).isShown());
    }
}
