/*
 * Edits one SSTP VPN profile on a screen with a profile-name field and ten settings pages, each a
 * fragment. On phones a ViewFlipper shows child 0 (name field and page list) or one page at a
 * time; on dual-pane layouts the page list picks the page. A retained EditStateFragment keeps the
 * edited profile, the shown page index, the reconnect flag and the credentials digest across
 * activity recreation. Saving runs validateAndConnect, then an optional fingerprint step that
 * encrypts secrets, then confirmOverwriteAndSave and saveProfile. At creation, a profile with a
 * key password is unlocked through a fingerprint dialog before its content is shown.
 */
package it.valrevan.sstpvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import it.valrevan.autoconnect.AutoConnectService;
import it.valrevan.ondemand.OnDemandService;

import java.io.Serializable;
import java.util.HashMap;

import javax.crypto.Cipher;

import kotlin.jvm.internal.Intrinsics;

import unnamed.Api26SettingsFragment;
import unnamed.AppFilterFragment2;
import unnamed.AppUtils;
import unnamed.CertificateFormFragment;
import unnamed.ConfigStore;
import unnamed.ConfirmDialog;
import unnamed.ConnectionsListFragment;
import unnamed.DialogUtils;
import unnamed.Expandable;
import unnamed.FeatureUtils;
import unnamed.FingerprintDialogFragment;
import unnamed.IPv6RoutesFragment2;
import unnamed.IntentShortcutFragment;
import unnamed.ProfileSelectionFragment;
import unnamed.ResultCallback;
import unnamed.RingtoneSettingsFragment;
import unnamed.RouteListFragment;
import unnamed.SettingsFragment;
import unnamed.SettingsHost;
import unnamed.SsidFilterFragment;
import unnamed.SstpApp;
import unnamed.SstpProfile;
import unnamed.VpnListFragment;
import unnamed.VpnProfile;
import unnamed.VpnProfileDao;
import unnamed.VpnProfileDbItem;
import unnamed.ValueProvider;

/**
 * Serves as the settings host that pages read the profile from through getProfile, and as the
 * listener for the page list in protocolPage.
 */
public final class EditActivity extends SettingsHost implements VpnListFragment.OnOptionSelectedListener {
    /**
     * Tag under which the retained EditStateFragment is added on a fresh start and found again on
     * restore.
     */
    public static final String FRAGMENT_TAG = EditActivity.class.getName();

    /**
     * Holds the editing state, which must outlive the activity. It is added without a container,
     * and its fields are read and written directly by the activity.
     */
    public static final class EditStateFragment extends Fragment {
        /**
         * True when the intent named a start page through P04; onBackPressed then leaves the
         * activity instead of returning to the page list.
         */
        public boolean startPageSet = false;
        /**
         * Index last passed to showPage, or -1 when no page was requested; onStart uses it to show
         * the same page again.
         */
        public int displayMode;
        /**
         * Set when validateAndConnect opens a page whose settings block saving; showPage always
         * clears it again.
         */
        public boolean reconnect;
        public SstpProfile profile;
        /**
         * Holds the credentials digest taken right after the secrets were decrypted;
         * validateAndConnect compares it with the current digest to see whether the credentials
         * changed.
         */
        public String filterText = "";
        public HashMap savedViews;

        /* Intent extras:
         * P01 profile key
         * P02 profile
         * P03 apply on start
         * P04 initial page
         */

        public EditStateFragment() {
            // Retaining the instance lets findFragmentByTag in onCreate return this same object,
            // fields included, after a configuration change.
            setRetainInstance(true);
        }

        public final void setFilterText(String text) {
            filterText = text;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // The map is emptied whenever the fragment's view is destroyed; a null map is skipped.
            HashMap views = savedViews;
            if (views != null)
                views.clear();
        }
    }

    /**
     * The trimmed text must not be empty; on save it becomes the profile name and the key for the
     * name lookups.
     */
    public EditText hostInput;
    /**
     * The pages that are only known as Expandable; currentPage is the one being shown, and it is
     * null while the flipper shows child 0.
     */
    public Expandable firstPage, secondPage, thirdPage, sixthPage, seventhPage, eighthPage, ninthPage, tenthPage,
            currentPage;
    /**
     * Kept as its concrete type so onCreate can set resolveHosts before adding it.
     */
    public RouteListFragment fourthPage;
    /**
     * Kept as its concrete type so onCreate can set ipv6Enabled before adding it.
     */
    public IPv6RoutesFragment2 fifthPage;
    public VpnListFragment protocolPage;
    /**
     * Child 0 is the name and list screen; children 1 to 10 hold the ten pages in order.
     */
    public ViewFlipper pageFlipper;
    public EditStateFragment state;
    /**
     * Read from R.bool.dual_pane; when true every page is reached through protocolPage and the
     * flipper checks are skipped.
     */
    public boolean tablet;

    /**
     * Checks the name field and every page, and opens the first page that blocks saving. If
     * nothing blocks, it may ask for a fingerprint to encrypt changed credentials, then passes on
     * to confirmOverwriteAndSave. It returns without saving when anything is invalid.
     */
    public final void validateAndConnect() {
        boolean invalid = false;
        // The name is only checked here while the field is visible, which means dual pane or
        // flipper child 0.
        if (tablet || pageFlipper.getDisplayedChild() == 0) {
            hostInput.setError(null);
            String value = hostInput.getText().toString();
            // Trims characters up to and including space from both ends without allocating.
            // Example: "  ab " gives l=2 and i=3, so the subsequence is "ab". For "   ", l runs
            // past i to 3 and subSequence(3, 3) is empty, so the name is invalid.
            int l = 0;
            int i = value.length() - 1;
            boolean lm = false;

            while (l <= i) {
                char thisChar = value.charAt(!lm ? l : i);
                boolean hasSpace = thisChar <= ' ';
                if (!lm) {
                    if (!hasSpace)
                        lm = true;
                    else
                        l++;
                } else {
                    if (!hasSpace)
                        break;
                    i--;
                }
            }

            invalid = value.subSequence(l, i + 1).toString().length() == 0;
            if (invalid)
                hostInput.setError(getResources().getString(R.string.connection_value_required));
        }

        // Proceeds only if no shown page blocks it: no current page, or one that is not expanded
        // or reports isCollapsed(). Otherwise the else branch marks the attempt invalid without
        // setting any error.
        if (!invalid && (currentPage == null || !currentPage.isExpanded() || currentPage.isCollapsed())) {
            // With a page shown on a phone the name field is hidden, so the same trim check is
            // repeated here. On failure, onBackPressed returns to child 0 before the error is set
            // on the field.
            if (!tablet && pageFlipper.getDisplayedChild() != 0) {
                String value = hostInput.getText().toString();
                int l = 0;
                int i = value.length() - 1;
                boolean lm = false;

                while (l <= i) {
                    char thisChar = value.charAt(!lm ? l : i);
                    boolean hasSpace = thisChar <= ' ';
                    if (!lm) {
                        if (!hasSpace)
                            lm = true;
                        else
                            l++;
                    } else {
                        if (!hasSpace)
                            break;
                        i--;
                    }
                }

                invalid = value.subSequence(l, i + 1).toString().length() == 0;
                if (invalid) {
                    onBackPressed();
                    hostInput.setError(getResources().getString(R.string.connection_value_required));
                }
            }

            // open the first page whose settings are not valid
            if (!invalid) {
                // Pages are tested in order from first to tenth, and a page passes if it is the
                // current one or isCollapsed(). The first page that fails is opened, using list
                // indices 0, 1, 3, 4, 5, 7, 8, 9, 10 and 11, which match the cases in showPage.
                // Example: if only the third page fails, index 3 is used and on a phone the
                // flipper shows child 3.
                if (firstPage == currentPage || firstPage.isCollapsed()) {
                    if (secondPage == currentPage || secondPage.isCollapsed()) {
                        if (thirdPage == currentPage || thirdPage.isCollapsed()) {
                            if (fourthPage == currentPage || fourthPage.isCollapsed()) {
                                if (fifthPage == currentPage || fifthPage.isCollapsed()) {
                                    if (sixthPage == currentPage || sixthPage.isCollapsed()) {
                                        if (seventhPage == currentPage || seventhPage.isCollapsed()) {
                                            if (eighthPage == currentPage || eighthPage.isCollapsed()) {
                                                if (ninthPage == currentPage || ninthPage.isCollapsed()) {
                                                    // The tenth page is innermost and has no else
                                                    // branch, so its test is inverted to open it only
                                                    // when it fails.
                                                    if (tenthPage != currentPage && !tenthPage.isCollapsed()) {
                                                        invalid = true;
                                                        state.reconnect = true;
                                                        if (tablet)
                                                            protocolPage.selectItem(11);
                                                        else
                                                            showPage(11);
                                                    }
                                                } else {
                                                    invalid = true;
                                                    state.reconnect = true;
                                                    if (tablet)
                                                        protocolPage.selectItem(10);
                                                    else
                                                        showPage(10);
                                                }
                                            } else {
                                                invalid = true;
                                                state.reconnect = true;
                                                if (tablet)
                                                    protocolPage.selectItem(9);
                                                else
                                                    showPage(9);
                                            }
                                        } else {
                                            invalid = true;
                                            state.reconnect = true;
                                            if (tablet)
                                                protocolPage.selectItem(8);
                                            else
                                                showPage(8);
                                        }
                                    } else {
                                        invalid = true;
                                        state.reconnect = true;
                                        if (tablet)
                                            protocolPage.selectItem(7);
                                        else
                                            showPage(7);
                                    }
                                } else {
                                    invalid = true;
                                    state.reconnect = true;
                                    if (tablet)
                                        protocolPage.selectItem(5);
                                    else
                                        showPage(5);
                                }
                            } else {
                                invalid = true;
                                state.reconnect = true;
                                if (tablet)
                                    protocolPage.selectItem(4);
                                else
                                    showPage(4);
                            }
                        } else {
                            invalid = true;
                            state.reconnect = true;
                            if (tablet)
                                protocolPage.selectItem(3);
                            else
                                showPage(3);
                        }
                    } else {
                        invalid = true;
                        state.reconnect = true;
                        if (tablet)
                            protocolPage.selectItem(1);
                        else
                            showPage(1);
                    }
                } else {
                    invalid = true;
                    state.reconnect = true;
                    if (tablet)
                        protocolPage.selectItem(0);
                    else
                        showPage(0);
                }
            }
        } else {
            invalid = true;
        }

        if (invalid)
            return;

        // The fingerprint step only runs when FeatureUtils reports fingerprint support; otherwise
        // saving goes straight to confirmOverwriteAndSave. The second page is collapsed before the
        // digest is read.
        if (FeatureUtils.isFingerprintAvailable(this)) {
            secondPage.collapse();
            {
                // An empty digest skips encryption entirely.
                CharSequence digest = state.profile.getCredentialsDigest();
                if (digest.length() != 0) {
                    // credentials changed, or a key password is set but empty
                    if (!Intrinsics.areEqual(digest, state.filterText)
                            || (state.profile.getKeyPassword() != null
                            && state.profile.getKeyPassword().length() == 0)) {
                        try {
                            // The dialog gets an encrypt-mode cipher from the profile. Only on
                            // successful authentication are the secrets encrypted and saving
                            // continued; if authentication does not succeed, the user stays on the
                            // screen.
                            FingerprintDialogFragment.newInstance(
                                    getString(R.string.settings_credentials_save),
                                    state.profile.getCipher(Cipher.ENCRYPT_MODE),
                                    new ResultCallback() {
                                        @Override
                                        public void onResult(Object r) {
                                            FingerprintDialogFragment r1 = (FingerprintDialogFragment) r;
                                            if (r1.authenticated) {
                                                try {
                                                    Cipher cipher = r1.getCipher();
                                                    if (cipher != null)
                                                        state.profile.encryptSecrets(cipher);

                                                } catch (Exception e) {
                                                    // The message gets the cause on a second line when
                                                    // there is one; the save still continues below after
                                                    // the error is shown.
                                                    String msg = e.getMessage();
                                                    if (e.getCause() != null) {
                                                        msg = String.format("Error:\n%s\n%s",
                                                                new Object[]{msg, String.valueOf(e.getCause())});
                                                    }
                                                    DialogUtils.showMessage(EditActivity.this,
                                                            getString(R.string.dlg_error_title),
                                                            getString(R.string.dlg_error_message, msg));

                                                }
                                                // Runs even when encryption threw, so the profile is
                                                // saved after the error message.
                                                confirmOverwriteAndSave();
                                            }
                                        }
                                    }).show(getSupportFragmentManager(), "FAD");
                        } catch (Exception e) {
                            // Reached when the cipher or dialog cannot be created; the error is
                            // shown and nothing is saved.
                            String msg = e.getMessage();
                            if (e.getCause() != null) {
                                msg = String.format("Error:\n%s\n%s", new Object[]{msg, String.valueOf(e.getCause())});
                            }
                            DialogUtils.showMessage(this, getString(R.string.dlg_error_title),
                                    getString(R.string.dlg_error_message, msg));
                        }

                        // Saving from here on happens only in the dialog callback.
                        return;
                    }
                }
            }
        }

        confirmOverwriteAndSave();
    }

    /**
     * Looks up a stored profile under the name now typed in the field. If one exists with a
     * different uuid, saving waits for the user to confirm the overwrite; a negative answer leaves
     * everything unsaved. With no match, or a match with the same uuid, it saves at once.
     */
    private void confirmOverwriteAndSave() {
        // callAndWait returns the lookup's result to this method, which then acts on it directly.
        VpnProfileDbItem dbProfile = SstpApp.companion.callAndWait(new HostSecretLookup());
        if (dbProfile != null && !Intrinsics.areEqual(dbProfile.uuid, state.profile.getUuid())) {
            ConfirmDialog.create(getString(R.string.dlg_save_title),
                    getString(R.string.dlg_save_message, hostInput.getText().toString()),
                    new ResultCallback() {
                        @Override
                        public void onResult(Object r1) {
                            if (((ConfirmDialog) r1).isPositiveClicked()) {
                                saveProfile();
                            }
                        }
                    }).show(getSupportFragmentManager(), "MDF");

            return;
        }

        saveProfile();
    }

    /**
     * Commits the edit. It copies the name into the profile, collapses every page, removes a
     * different stored profile of the same name, refreshes the profile state, starts the
     * auto-connect and on-demand services, and finishes, first offering a reconnect if the profile
     * is connected.
     */
    public final void saveProfile() {
        state.profile.setProfileName(hostInput.getText().toString());
        firstPage.collapse();
        secondPage.collapse();
        thirdPage.collapse();
        fourthPage.collapse();
        fifthPage.collapse();
        sixthPage.collapse();
        seventhPage.collapse();
        eighthPage.collapse();
        ninthPage.collapse();
        tenthPage.collapse();

        // Finds a stored profile with the new name. If its uuid differs from the edited one it is
        // deleted, so the rename replaces it; this is what the overwrite confirmation in
        // confirmOverwriteAndSave agreed to.
        VpnProfileDbItem profile = SstpApp.companion.callAndWait(new ProfileSecretLookup());
        if (profile != null) {
            if (!Intrinsics.areEqual(profile.uuid, state.profile.getUuid())) {
                VpnProfile vpnProfile = profile.getVpnProfile();
                if (vpnProfile != null) {
                    vpnProfile.delete2(this);
                }
            }
        }

        // Secrets are cleared from the edited profile before refreshState, and the two services
        // are started only after that refresh.
        state.profile.clearSecrets();
        state.profile.refreshState(this);
        AutoConnectService.controller.start(this);
        OnDemandService.Controller.startIfNeeded(this);

        // RESULT_OK is set before any dialog, so the caller gets it whether or not the user
        // accepts the reconnect.
        setResult(Activity.RESULT_OK);
        // A connected profile is asked to reconfigure only on a positive answer; the activity
        // finishes after either answer.
        if (state.profile.getStateTracker().isConnected()) {
            ConfirmDialog.create(
                    this.getString(R.string.edit_activity_title),
                    this.getString(R.string.edit_activity_must_reconnect, state.profile.getProfileName()),
                    new ResultCallback() {
                @Override
                public void onResult(Object r2) {
                    if (((ConfirmDialog) r2).isPositiveClicked()) {
                        state.profile.reconfigure(EditActivity.this, "Reconfigure request by user");
                    }

                    EditActivity.this.finish();
                }
            }).show(EditActivity.this.getSupportFragmentManager(), "MDF");
        } else {
            finish();
        }
    }

    /**
     * Shows the page for a list index and records that index in displayMode. All pages are first
     * unexpanded, then the chosen one is expanded. Indices map to flipper children as 0→1, 1→2,
     * 3→3, 4→4, 5→5, 7→6, 8→7, 9→8, 10→9 and 11→10; indices 2 and 6 have no case.
     */
    public final void showPage(int index) {
        state.displayMode = index;
        firstPage.setExpanded(false);
        secondPage.setExpanded(false);
        thirdPage.setExpanded(false);
        fourthPage.setExpanded(false);
        fifthPage.setExpanded(false);
        sixthPage.setExpanded(false);
        seventhPage.setExpanded(false);
        eighthPage.setExpanded(false);
        tenthPage.setExpanded(false);
        ninthPage.setExpanded(false);
        switch (index) {
            case 0: {
                currentPage = firstPage;
                pageFlipper.setDisplayedChild(1);
                break;
            }
            case 1: {
                currentPage = secondPage;
                pageFlipper.setDisplayedChild(2);
                break;
            }
            case 3: {
                currentPage = thirdPage;
                thirdPage.collapse();
                thirdPage.expand();
                pageFlipper.setDisplayedChild(3);
                break;
            }
            case 4: {
                currentPage = fourthPage;
                pageFlipper.setDisplayedChild(4);
                break;
            }
            case 5: {
                currentPage = fifthPage;
                pageFlipper.setDisplayedChild(5);
                break;
            }
            case 7: {
                currentPage = sixthPage;
                pageFlipper.setDisplayedChild(6);
                break;
            }
            case 8: {
                currentPage = seventhPage;
                pageFlipper.setDisplayedChild(7);
                break;
            }
            case 9: {
                currentPage = eighthPage;
                pageFlipper.setDisplayedChild(8);
                break;
            }
            case 10: {
                currentPage = ninthPage;
                pageFlipper.setDisplayedChild(9);
                break;
            }
            case 11: {
                currentPage = tenthPage;
                pageFlipper.setDisplayedChild(10);
                break;
            }
        }
        currentPage.setExpanded((true));

        // Both branches end with reconnect false, so the flag set by validateAndConnect is
        // consumed by the next showPage call.
        if (state.reconnect) {
            boolean invalidated = false;
            if (currentPage.isCollapsed()) {
                state.reconnect = false;
                invalidated = true;
            }
            if (!invalidated)
                state.reconnect = false;
        }

        // On phones the up arrow is shown while a page is open; onBackPressed hides it again on
        // the way back to child 0.
        if (!tablet) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Uses the default back action on dual pane, on child 0, or when the screen was opened
     * straight onto a page through P04. Otherwise it returns from the page to the list.
     */
    @Override
    public void onBackPressed() {
        if (tablet || pageFlipper.getDisplayedChild() == 0 || state.startPageSet) {
            super.onBackPressed();
        } else {
            AppUtils.hideKeyboard(this);
            currentPage.setExpanded(false);
            currentPage = null;
            // The push animations apply only to this flip; the no-push pair is restored right
            // after, so flips made by showPage do not slide.
            pageFlipper.setInAnimation(this, R.anim.push_to_right);
            pageFlipper.setOutAnimation(this, R.anim.push_from_left);
            pageFlipper.setDisplayedChild(0);
            pageFlipper.setInAnimation(this, R.anim.no_push_to_right);
            pageFlipper.setOutAnimation(this, R.anim.no_push_from_left);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme and locale are applied before setContentView, so the layout is inflated with them.
        AppUtils.applyTheme(this);
        AppUtils.updateLocale(this);
        // The value depends on the resource configuration, so it is read again at every creation.
        tablet = getResources().getBoolean(R.bool.dual_pane);
        setContentView(R.layout.layout_edit_profile);

        pageFlipper = (ViewFlipper) findViewById(R.id.anim_flipper);
        hostInput = (EditText) findViewById(R.id.edit_text_host);

        // On restore the FragmentManager has already re-created every fragment, so they are found
        // by tag or container id instead of being built again.
        if (savedInstanceState != null) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment frag = fm.findFragmentByTag(FRAGMENT_TAG);
            state = (EditStateFragment) frag;
            // After the process was killed the state comes back empty, and the profile is read
            // from the intent again, as on a first start.
            if (state.profile == null)
                state.profile = getIntent().hasExtra("P01")
                        ? (SstpProfile) ConfigStore.findProfile(getIntent().getStringExtra("P01"), true).clone2()
                        : (SstpProfile) getIntent().getSerializableExtra("P02");

            frag = fm.findFragmentById(R.id.fragment_list);
            protocolPage = (VpnListFragment) frag;

            frag = fm.findFragmentById(R.id.settings_card_fragment_1);
            firstPage = (Expandable) frag;

            frag = fm.findFragmentById(R.id.settings_card_fragment_2);
            secondPage = (Expandable) frag;

            frag = fm.findFragmentById(R.id.settings_card_fragment_3);
            thirdPage = (Expandable) frag;

            frag = fm.findFragmentById(R.id.settings_card_fragment_4);
            fourthPage = (RouteListFragment) frag;

            frag = fm.findFragmentById(R.id.settings_card_fragment_5);
            fifthPage = (IPv6RoutesFragment2) frag;

            frag = fm.findFragmentById(R.id.settings_card_fragment_6);
            sixthPage = (Expandable) frag;

            frag = fm.findFragmentById(R.id.settings_card_fragment_7);
            seventhPage = (Expandable) frag;

            frag = fm.findFragmentById(R.id.settings_card_fragment_8);
            eighthPage = (Expandable) frag;

            frag = fm.findFragmentById(R.id.settings_card_fragment_9);
            ninthPage = (Expandable) frag;

            frag = fm.findFragmentById(R.id.settings_card_fragment_10);
            tenthPage = (Expandable) frag;
        } else {
            // On a fresh start every fragment is built here, and all of them are added in one
            // transaction.
            state = new EditStateFragment();
            protocolPage = new VpnListFragment();
            protocolPage.vpnType = VpnProfile.ProfileType.SSTP;
            firstPage = new ConnectionsListFragment();
            secondPage = new CertificateFormFragment();
            thirdPage = new SettingsFragment();
            fourthPage = new RouteListFragment();
            fourthPage.resolveHosts = false;
            fifthPage = new IPv6RoutesFragment2();
            fifthPage.ipv6Enabled = false;
            sixthPage = new SsidFilterFragment();
            seventhPage = new ProfileSelectionFragment();
            eighthPage = new IntentShortcutFragment();
            ninthPage = new AppFilterFragment2();
            // The tenth page depends on the platform level, with API 26 and above getting its own
            // fragment.
            tenthPage = ((Build.VERSION.SDK_INT >= 26) ? new Api26SettingsFragment() : (Expandable) new RingtoneSettingsFragment());

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(state, FRAGMENT_TAG);
            transaction.add(R.id.fragment_list, protocolPage);
            // The pages typed as Expandable are added as Fragment when they are one.
            Expandable xpander = firstPage;
            Fragment f = null;
            if (xpander instanceof Fragment)
                f = (Fragment) xpander;
            transaction.add(R.id.settings_card_fragment_1, f);
            xpander = secondPage;
            f = null;
            if (xpander instanceof Fragment)
                f = (Fragment) xpander;
            transaction.add(R.id.settings_card_fragment_2, f);
            xpander = thirdPage;
            f = null;
            if (xpander instanceof Fragment)
                f = (Fragment) xpander;
            transaction.add(R.id.settings_card_fragment_3, f);
            f = fourthPage;
            transaction.add(R.id.settings_card_fragment_4, f);
            f = fifthPage;
            transaction.add(R.id.settings_card_fragment_5, f);
            xpander = sixthPage;
            f = null;
            if (xpander instanceof Fragment)
                f = (Fragment) xpander;
            transaction.add(R.id.settings_card_fragment_6, f);
            xpander = seventhPage;
            f = null;
            if (xpander instanceof Fragment)
                f = (Fragment) xpander;
            transaction.add(R.id.settings_card_fragment_7, f);
            xpander = eighthPage;
            f = null;
            if (xpander instanceof Fragment)
                f = (Fragment) xpander;
            transaction.add(R.id.settings_card_fragment_8, f);
            xpander = ninthPage;
            f = null;
            if (xpander instanceof Fragment)
                f = (Fragment) xpander;
            transaction.add(R.id.settings_card_fragment_9, f);
            xpander = tenthPage;
            f = null;
            if (xpander instanceof Fragment)
                f = (Fragment) xpander;
            transaction.add(R.id.settings_card_fragment_10, f);
            // The commit runs later, but state is the same object that is filled in below, so the
            // values set here are the ones the retained fragment keeps.
            transaction.commit();

            Intent intent = getIntent();
            // P01 takes precedence over P02. With P01 the profile is looked up by that key and the
            // clone2() result is what gets edited; with P02 the serialized profile from the intent
            // is used as is.
            if (intent.hasExtra("P01")) {
                String uuid = intent.getStringExtra("P01");
                VpnProfile vpnProfile = ConfigStore.findProfile(uuid, true);

                state.profile = (SstpProfile) vpnProfile;
                EditStateFragment stateFragment = state;
                VpnProfile clone = state.profile.clone2();
                stateFragment.profile = (SstpProfile) clone;
            } else if (intent.hasExtra("P02")) {
                Serializable serializableExtra = intent.getSerializableExtra("P02");
                state.profile = (SstpProfile) serializableExtra;
            }

            hostInput.setText(state.profile.getProfileName());
            // P04 gives the page to open, and -1 means none. A non-negative value also sets
            // startPageSet, which changes what back does.
            state.displayMode = getIntent().getIntExtra("P04", -1);
            if (state.displayMode >= 0)
                state.startPageSet = true;
            // filterText stays empty unless decryption succeeds below. In that case a non-empty
            // digest differs from it, and validateAndConnect asks for a fingerprint on save.
            state.setFilterText("");

            if (state.profile.getKeyPassword() != null && FeatureUtils.isFingerprintAvailable(this)) {
                // Content stays hidden until the fingerprint dialog returns. It is shown again
                // after authentication or when the cipher cannot be obtained; otherwise the
                // activity finishes without showing the profile.
                findViewById(R.id.content_layout).setVisibility(View.INVISIBLE);

                try {
                    FingerprintDialogFragment.newInstance(
                            getString(R.string.settings_credentials_load),
                            state.profile.getCipher(Cipher.DECRYPT_MODE),
                            new ResultCallback() {
                                @Override
                                public void onResult(Object r) {
                                    FingerprintDialogFragment r1 = (FingerprintDialogFragment) r;
                                    if (r1.authenticated) {
                                        findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
                                        try {
                                            Cipher cipher = r1.getCipher();
                                            if (cipher != null) {
                                                state.profile.decryptSecrets(cipher);
                                                // The digest taken right after decryption becomes
                                                // the reference that validateAndConnect compares
                                                // against.
                                                state.setFilterText((String)state.profile.getCredentialsDigest());
                                                secondPage.expand();
                                            }

                                        } catch (Exception e) {
                                            String msg = e.getMessage();
                                            if (e.getCause() != null) {
                                                msg = String.format("Error:\n%s\n%s",
                                                        new Object[]{msg, String.valueOf(e.getCause())});
                                            }
                                            DialogUtils.showMessage(EditActivity.this,
                                                    getString(R.string.dlg_error_title),
                                                    getString(R.string.dlg_error_message, msg));

                                        }
                                    } else {
                                        // If authentication does not succeed, the activity closes
                                        // without ever showing the profile.
                                        EditActivity.this.finish();
                                    }
                                }
                            }
                    ).show(getSupportFragmentManager(), "FAD");
                } catch (Exception e) {
                    String msg = e.getMessage();
                    if (e.getCause() != null) {
                        msg = String.format("Error:\n%s\n%s", new Object[]{msg, String.valueOf(e.getCause())});
                    }
                    // The content is shown again here, because no dialog callback will arrive
                    // after this failure.
                    findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
                    DialogUtils.showMessage(this, this.getString(R.string.dlg_error_title),
                            this.getString(R.string.dlg_error_message, msg));
                }
            }
        }

        getWindow().setSoftInputMode(3);
    }

    /**
     * Shows the remembered page and runs the apply-on-start request. It runs at every start, so
     * the remembered page is shown again after recreation as well.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (tablet) {
            // On dual pane -1 becomes 0, so the list always has a page selected.
            if (state.displayMode == -1)
                state.displayMode = 0;
            protocolPage.selectItem(state.displayMode);
            pageFlipper.setInAnimation(this, R.anim.no_push_to_left);
            pageFlipper.setOutAnimation(this, R.anim.no_push_from_right);
        } else {
            // On phones the animations are cleared, so the remembered page is restored without a
            // slide; the no-push pair is then set for later flips.
            pageFlipper.setInAnimation(null);
            pageFlipper.setOutAnimation(null);
            if (state.displayMode != -1) {
                showPage(state.displayMode);
            }
            pageFlipper.setInAnimation(this, R.anim.no_push_to_right);
            pageFlipper.setOutAnimation(this, R.anim.no_push_from_left);
        }

        // P03 is removed after use, so later starts of the same activity do not save again. The
        // name field is reset from the profile before validation runs.
        if (getIntent().getBooleanExtra("P03", false)) {
            getIntent().removeExtra("P03");
            hostInput.setText(state.profile.getProfileName());
            validateAndConnect();
        }
    }

    /**
     * Returns the profile held in the retained state, so it is the same object before and after
     * recreation.
     */
    @Override
    public VpnProfile getProfile() {
        return state.profile;
    }

    /**
     * Called when a page is picked in the list; the keyboard is hidden before the page changes.
     */
    @Override
    public void onItemSelected(int i) {
        AppUtils.hideKeyboard(this);
        showPage(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.switch_profile_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean z = true;
        switch (item.getItemId()) {
            case R.id.action_apply: {
                validateAndConnect();
                return z;
            }
            // Finishes without calling setResult, so the caller keeps Android's default result,
            // RESULT_CANCELED.
            case R.id.action_cancel: {
                finish();
                return z;
            }
            // Up only navigates on a phone with a page open; in any other case it is consumed
            // without action.
            case 16908332 /* android.R.id.home */: {
                if (!tablet && pageFlipper.getDisplayedChild() != 0) {
                    onBackPressed();
                }
                return z;
            }
            default: {
                z = false;
                break;
            }
        }
        return z;
    }

    /**
     * Looks up the stored profile by the edited profile's current name; saveProfile uses it after
     * copying the name field into the profile.
     */
    private final class ProfileSecretLookup implements ValueProvider<VpnProfileDbItem> {
        @Override
        public VpnProfileDbItem get() {
            VpnProfileDao dbHandle = SstpApp.companion.getDatabase().vpnProfileDao();
            VpnProfileDbItem profile = dbHandle.getProfileByName(getProfile().getProfileName());
            return profile;
        }

        ProfileSecretLookup() {
        }
    }

    /**
     * Looks up the stored profile by the text now in the name field, before that text is copied
     * into the profile.
     */
    private final class HostSecretLookup implements ValueProvider<VpnProfileDbItem> {
        @Override
        public VpnProfileDbItem get() {
            VpnProfileDao dbHandle = SstpApp.companion.getDatabase().vpnProfileDao();
            VpnProfileDbItem profile = dbHandle.getProfileByName(hostInput.getText().toString());
            return profile;
        }

        private HostSecretLookup() {
        }
    }
}
