/*
 * Edits one certificate set split over up to four tabs: a leaf certificate, a private-key
 * password, a chain list and an extra list, each present only when its intent flag is set.
 * onCreate seeds certData, chainCerts and extraCerts from intent extras, creates or recovers one
 * fragment per visible tab, and picks the start tab. pickFile starts a picker with request code 1.
 * onActivityResult probes the chosen file and prompts for a password when needed, then
 * loadCertificate fills the active tab and shares parts with sibling tabs. Save validates the tabs
 * and returns their contents under the input keys.
 */
package it.valrevan.edit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import it.valrevan.certutils.CertUtils;
import it.valrevan.certutils.PasswordException;

import java.io.Serializable;
import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.CertificateFragment;
import unnamed.CertificateListFragment;
import unnamed.CertificatePasswordFragment;
import unnamed.ConfirmDialogFragment;
import unnamed.DialogUtils;
import unnamed.EncryptedPreferences;
import unnamed.ResultCallback;

public final class EditCertificatesActivity extends BaseActivity {
    /**
     * The fragment that receives the next loaded bundle. onCreate points it at the lowest-numbered
     * visible tab, and the tab listener moves it with the selection. It stays null when no tab
     * flag is set, and loadCertificate then does nothing.
     */
    public TabContent activeTab;
    /**
     * Tag of the selected tab, saved under S01 and restored in onCreate. On a fresh start only the
     * tab listener sets it, so it can still be null when saved.
     */
    public String currentTab;
    /**
     * Tab flags from extras P07 to P10, defaulting to false. A false flag means no tab, no
     * fragment and no result extra for that part, and the matching fragment field stays null.
     */
    public boolean showFirstTab;
    public boolean showSecondTab;
    public boolean showThirdTab;
    public boolean showFourthTab;
    /**
     * Chain list from extra P04, or null when that extra is missing or is not an ArrayList.
     */
    public ArrayList<CertUtils.CertificateData> chainCerts;
    /**
     * Extra list from extra P05, null under the same rule as chainCerts.
     */
    public ArrayList<CertUtils.CertificateData> extraCerts;
    public TabHost tabHost;
    public HorizontalScrollView tabScroll;
    public CertificateFragment infoFragment;
    public CertificatePasswordFragment passwordFragment;
    public CertificateListFragment listFragment;
    public CertificateListFragment extraListFragment;
    /**
     * Initial data: one leaf certificate from extras P01 and P02, plus the P03 value stored as the
     * private key. getFirstCert and getPassword read it back.
     */
    public final CertUtils.CertificateBundle certData = new CertUtils.CertificateBundle();

    /**
     * Common contract of the tab fragments. setCertificates takes a parsed bundle from
     * loadCertificate, and refresh runs each time the tab listener selects a tab.
     */
    public interface TabContent {
        void setCertificates(CertUtils.CertificateBundle bundle);

        void refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locale and theme are applied before setContentView inflates the layout.
        AppUtils.updateLocale(this);
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_edit_certificates);
        this.showFirstTab = getIntent().getBooleanExtra("P07", false);
        this.showSecondTab = getIntent().getBooleanExtra("P08", false);
        this.showThirdTab = getIntent().getBooleanExtra("P09", false);
        this.showFourthTab = getIntent().getBooleanExtra("P10", false);
        this.tabHost = (TabHost) findViewById(android.R.id.tabhost);
        this.tabScroll = (HorizontalScrollView) findViewById(R.id.tab_scroll);
        // setup must precede addTab for a TabHost found by id. Tabs are added in order T01 to T04,
        // and the same tags serve as keys in the listener, S01 and P06.
        this.tabHost.setup();
        if (this.showFirstTab) {
            TabHost.TabSpec tabSpecNewTabSpec = this.tabHost.newTabSpec("T01");
            tabSpecNewTabSpec.setIndicator(getString(R.string.tab_certificate));
            tabSpecNewTabSpec.setContent(R.id.cert_tab_info);
            this.tabHost.addTab(tabSpecNewTabSpec);
        }
        if (this.showSecondTab) {
            TabHost.TabSpec tabSpecNewTabSpec2 = this.tabHost.newTabSpec("T02");
            tabSpecNewTabSpec2.setIndicator(getString(R.string.tab_key));
            tabSpecNewTabSpec2.setContent(R.id.cert_tab_key);
            this.tabHost.addTab(tabSpecNewTabSpec2);
        }
        if (this.showThirdTab) {
            TabHost.TabSpec tabSpecNewTabSpec3 = this.tabHost.newTabSpec("T03");
            tabSpecNewTabSpec3.setIndicator(getString(R.string.tab_chain));
            tabSpecNewTabSpec3.setContent(R.id.cert_tab_chain);
            this.tabHost.addTab(tabSpecNewTabSpec3);
        }
        if (this.showFourthTab) {
            TabHost.TabSpec tabSpecNewTabSpec4 = this.tabHost.newTabSpec("T04");
            tabSpecNewTabSpec4.setIndicator(getString(R.string.tab_extra));
            tabSpecNewTabSpec4.setContent(R.id.cert_tab_extra);
            this.tabHost.addTab(tabSpecNewTabSpec4);
        }
        // Registered only after the tabs are added, so adding them does not fire it. Later
        // selections update currentTab and activeTab, scroll the strip, then refresh the new tab.
        // T03 and T04 use the same right-end scroll as ScrollRunnable, while T01 and T02 pass a
        // different direction. An unknown tag leaves activeTab as it was but still refreshes it.
        this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public final void onTabChanged(String str3) {
                EditCertificatesActivity.this.currentTab = str3;
                if ("T01".equals(str3)) {
                    EditCertificatesActivity.this.activeTab = EditCertificatesActivity.this.infoFragment;
                    EditCertificatesActivity.this.tabScroll.fullScroll(17);
                } else if ("T02".equals(str3)) {
                    EditCertificatesActivity.this.activeTab = EditCertificatesActivity.this.passwordFragment;
                    EditCertificatesActivity.this.tabScroll.fullScroll(17);
                } else if ("T03".equals(str3)) {
                    EditCertificatesActivity.this.activeTab = EditCertificatesActivity.this.listFragment;
                    EditCertificatesActivity.this.tabScroll.fullScroll(66);
                } else if ("T04".equals(str3)) {
                    EditCertificatesActivity.this.activeTab = EditCertificatesActivity.this.extraListFragment;
                    EditCertificatesActivity.this.tabScroll.fullScroll(66);
                }
                TabContent tabContent = EditCertificatesActivity.this.activeTab;
                // activeTab is null when the fragment for the selected tag was not found on
                // restore, and then the refresh is skipped.
                if (tabContent != null) {
                    tabContent.refresh();
                }
            }
        });
        // The save path fills these same keys, P01 and P02, from the common name and data of the
        // selected certificate.
        this.certData.getCertificates().add(new CertUtils.CertificateData(getIntent().getStringExtra("P01"), getIntent().getStringExtra("P02")));
        // P03 also leaves through the save path, filled from the password field.
        this.certData.setPrivateKey(getIntent().getStringExtra("P03"));
        Serializable serializableExtra = getIntent().getSerializableExtra("P04");
        // A missing extra, or one of another type, becomes null instead of failing the cast.
        if (!(serializableExtra instanceof ArrayList)) {
            serializableExtra = null;
        }
        this.chainCerts = (ArrayList) serializableExtra;
        Serializable serializableExtra2 = getIntent().getSerializableExtra("P05");
        if (!(serializableExtra2 instanceof ArrayList)) {
            serializableExtra2 = null;
        }
        this.extraCerts = (ArrayList) serializableExtra2;
        // The blocks below run from the fourth tab to the first, so each later visible tab
        // overwrites activeTab and defaultTab and the lowest-numbered visible tab wins. With only
        // tabs 2 and 3 flagged, T03 is set and then replaced by T02. With no flags, defaultTab
        // stays empty.
        String defaultTab = "";
        if (savedInstanceState != null) {
            // On recreation the fragment manager has already re-added the tab fragments, so they
            // are looked up by container id instead of created. A fragment of another type, or
            // none at all, yields null.
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (this.showFourthTab) {
                Fragment fragmentFindFragmentById = fragmentManager.findFragmentById(R.id.cert_tab_extra);
                this.extraListFragment = (CertificateListFragment) (!(fragmentFindFragmentById instanceof CertificateListFragment) ? null : fragmentFindFragmentById);
                CertificateListFragment certificateListFragment3 = this.extraListFragment;
                if (certificateListFragment3 != null) {
                    // showExpired is set on the extra list in both paths: here on the recovered
                    // instance, below on the new one. The chain list never gets it.
                    certificateListFragment3.showExpired = true;
                }
                this.activeTab = this.extraListFragment;
                defaultTab = "T04";
            }
            if (this.showThirdTab) {
                Fragment fragmentFindFragmentById2 = fragmentManager.findFragmentById(R.id.cert_tab_chain);
                this.listFragment = (CertificateListFragment) (!(fragmentFindFragmentById2 instanceof CertificateListFragment) ? null : fragmentFindFragmentById2);
                this.activeTab = this.listFragment;
                defaultTab = "T03";
            }
            if (this.showSecondTab) {
                Fragment fragmentFindFragmentById3 = fragmentManager.findFragmentById(R.id.cert_tab_key);
                this.passwordFragment = (CertificatePasswordFragment) (!(fragmentFindFragmentById3 instanceof CertificatePasswordFragment) ? null : fragmentFindFragmentById3);
                this.activeTab = this.passwordFragment;
                defaultTab = "T02";
            }
            if (this.showFirstTab) {
                Fragment fragmentFindFragmentById4 = fragmentManager.findFragmentById(R.id.cert_tab_info);
                this.infoFragment = (CertificateFragment) (!(fragmentFindFragmentById4 instanceof CertificateFragment) ? null : fragmentFindFragmentById4);
                this.activeTab = this.infoFragment;
                defaultTab = "T01";
            }
            // The saved tag is preferred. Bundle.getString returns defaultTab both when S01 is
            // absent and when a null currentTab was saved.
            this.currentTab = savedInstanceState.getString("S01", defaultTab);
            this.tabHost.setCurrentTabByTag(this.currentTab);
        } else {
            // Fresh start: all visible fragments go into one transaction, which is committed
            // before the start tab is chosen.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (this.showFourthTab) {
                this.extraListFragment = new CertificateListFragment();
                CertificateListFragment certificateListFragment4 = this.extraListFragment;
                if (certificateListFragment4 != null) {
                    certificateListFragment4.showExpired = true;
                }
                fragmentTransaction.add(R.id.cert_tab_extra, this.extraListFragment);
                this.activeTab = this.extraListFragment;
                defaultTab = "T04";
            }
            if (this.showThirdTab) {
                this.listFragment = new CertificateListFragment();
                fragmentTransaction.add(R.id.cert_tab_chain, this.listFragment);
                this.activeTab = this.listFragment;
                defaultTab = "T03";
            }
            if (this.showSecondTab) {
                this.passwordFragment = new CertificatePasswordFragment();
                fragmentTransaction.add(R.id.cert_tab_key, this.passwordFragment);
                this.activeTab = this.passwordFragment;
                defaultTab = "T02";
            }
            if (this.showFirstTab) {
                this.infoFragment = new CertificateFragment();
                fragmentTransaction.add(R.id.cert_tab_info, this.infoFragment);
                this.activeTab = this.infoFragment;
                defaultTab = "T01";
            }
            fragmentTransaction.commit();
            // P06 names the start tab, falling back to defaultTab. Any value other than T02, T03
            // or T04, including the empty default, selects T01.
            String stringExtra = getIntent().getStringExtra("P06");
            if (stringExtra == null) {
                stringExtra = defaultTab;
            }
            if ("T02".equals(stringExtra)) {
                this.tabHost.setCurrentTabByTag("T02");
            } else if ("T03".equals(stringExtra)) {
                this.tabHost.setCurrentTabByTag("T03");
                // The right-end scroll is posted so it runs after the strip's pending layout
                // instead of now.
                this.tabScroll.post(new EditCertificatesActivity$ScrollRunnable(0, this));
            } else if ("T04".equals(stringExtra)) {
                this.tabHost.setCurrentTabByTag("T04");
                this.tabScroll.post(new EditCertificatesActivity$ScrollRunnable(1, this));
            } else {
                this.tabHost.setCurrentTabByTag("T01");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // onCreate reads this tag back through S01.
        savedInstanceState.putString("S01", this.currentTab);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; cancelled picks are ignored.
        if (resultCode == -1) {
            boolean passwordRequired = true;
            // Request code 1 is the one pickFile uses.
            if (requestCode == 1) {
                // The picker's P03 value is stored as last_cert_path, which pickFile hands to the
                // next picker. With no result intent, both this value and the Uri are null.
                String stringExtra = data != null ? data.getStringExtra("P03") : null;
                EncryptedPreferences localPreferences = AppUtils.getLocalPreferences(this);
                localPreferences.putString("last_cert_path", stringExtra);
                localPreferences.save();
                Uri data2 = data != null ? data.getData() : null;
                try {
                    if (false) {
                        throw (PasswordException) null;
                    }
                    // This probe parse with an empty password only decides whether to prompt. Its
                    // result is discarded, and loadCertificate reads the file again.
                    CertUtils.parseBundle(AppUtils.readUriBytes(this, data2), "");
                    passwordRequired = false;
                } catch (PasswordException e) {
                    // the file can only be read with a password
                } catch (Exception e2) {
                    // Any other failure skips the prompt; loadCertificate then meets the same
                    // failure and shows its own error.
                    passwordRequired = false;
                }
                if (passwordRequired) {
                    // The typed text reaches loadCertificate only on the positive button; any
                    // other answer leaves everything unchanged.
                    ConfirmDialogFragment.newInstance(getString(R.string.password), getString(R.string.cert_password_prompt), new ResultCallback() {
                        @Override
                        public void onResult(Object o) {
                            ConfirmDialogFragment dialog = (ConfirmDialogFragment) o;
                            if (dialog.isPositiveClicked()) {
                                EditCertificatesActivity.access$loadCertificate(EditCertificatesActivity.this, data2, dialog.getInputText());
                            }
                        }
                    }).show(getSupportFragmentManager(), "IDF");
                } else {
                    // A file that needs no password is read with the empty one, as in the probe.
                    loadCertificate(data2, "");
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.edit_certificates_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean valid = true;
        int itemId = item.getItemId();
        // Cancel sets RESULT_CANCELED and finishes, save validates first, and any other item goes
        // to the base class.
        if (itemId != R.id.menu_cancel) {
            if (itemId != R.id.menu_save) {
                return super.onOptionsItemSelected(item);
            }
            // Checks run in tab order and stop at the first failure. That failure shows its hint,
            // switches to its tab and returns true without finishing, so the user stays on the
            // screen. The extra list is never checked, and a tab whose fragment is null passes.
            CertificateFragment certificateFragment = this.infoFragment;
            if (certificateFragment != null) {
                CertUtils.CertificateData certificate = certificateFragment.selectedCert;
                CharSequence commonName = certificate != null ? certificate.getCommonName() : null;
                // A missing selected certificate counts as an empty name.
                if (commonName == null || commonName.length() == 0) {
                    certificateFragment.placeholder.setVisibility(0);
                    this.tabHost.setCurrentTabByTag("T01");
                    valid = false;
                }
            }
            if (valid) {
                CertificatePasswordFragment certificatePasswordFragment = this.passwordFragment;
                if (certificatePasswordFragment != null && certificatePasswordFragment.password.length() == 0) {
                    certificatePasswordFragment.errorView.setVisibility(0);
                    this.tabHost.setCurrentTabByTag("T02");
                    valid = false;
                }
            }
            if (valid) {
                CertificateListFragment certificateListFragment = this.listFragment;
                // An empty chain list fails only when the chain tab exists.
                if (certificateListFragment != null && certificateListFragment.adapter.isEmpty()) {
                    certificateListFragment.emptyView.setVisibility(0);
                    this.tabHost.setCurrentTabByTag("T03");
                    valid = false;
                }
            }
            if (!valid) {
                return true;
            }
            // Each visible tab writes under the key its data came in on, P01 to P05, so the caller
            // reads the result the way it built the request.
            Intent intent = new Intent();
            if (this.showFirstTab) {
                CertificateFragment certificateFragment2 = this.infoFragment;
                CertUtils.CertificateData selectedCert = certificateFragment2 != null ? certificateFragment2.selectedCert : null;
                // When infoFragment exists, the name check above ensures selectedCert is present
                // here.
                intent.putExtra("P01", selectedCert.getCommonName());
                intent.putExtra("P02", selectedCert.getData());
            }
            if (this.showSecondTab) {
                CertificatePasswordFragment certificatePasswordFragment2 = this.passwordFragment;
                intent.putExtra("P03", certificatePasswordFragment2 != null ? certificatePasswordFragment2.passwordField.getText().toString() : null);
            }
            if (this.showThirdTab) {
                CertificateListFragment certificateListFragment3 = this.listFragment;
                intent.putExtra("P04", certificateListFragment3 != null ? certificateListFragment3.adapter.items : null);
            }
            if (this.showFourthTab) {
                CertificateListFragment certificateListFragment4 = this.extraListFragment;
                intent.putExtra("P05", certificateListFragment4 != null ? certificateListFragment4.adapter.items : null);
            }
            setResult(-1, intent);
        } else {
            setResult(0);
        }
        finish();
        return true;
    }

    /**
     * First certificate of the initial bundle, or null when its list is empty.
     */
    public final CertUtils.CertificateData getFirstCert() {
        return !this.certData.getCertificates().isEmpty() ? this.certData.getCertificates().get(0) : null;
    }

    /**
     * Private key of the initial bundle, with null mapped to an empty string.
     */
    public final String getPassword() {
        String privateKey = this.certData.getPrivateKey();
        return privateKey == null ? "" : privateKey;
    }

    public final ArrayList<CertUtils.CertificateData> getChainCerts() {
        return this.chainCerts;
    }

    public final ArrayList<CertUtils.CertificateData> getExtraCerts() {
        return this.extraCerts;
    }

    /**
     * Builds the extension filter: .p12, .pfx and .key only when includeKeys is set, and the four
     * certificate extensions always. The picker opens at last_cert_path, empty by default, and its
     * result comes back to onActivityResult under request code 1.
     */
    public final void pickFile(String title, boolean includeKeys) {
        ArrayList<String> arrayList = new ArrayList<>();
        if (includeKeys) {
            arrayList.add(".p12");
            arrayList.add(".pfx");
            arrayList.add(".key");
        }
        arrayList.add(".pem");
        arrayList.add(".der");
        arrayList.add(".crt");
        arrayList.add(".cer");
        startActivityForResult(AppUtils.createFilePickerIntent(this, title, AppUtils.getLocalPreferences(this).getString("last_cert_path", ""), arrayList, true, false), 1);
    }

    /**
     * Static bridge the password dialog callback uses to reach loadCertificate.
     */
    public static final void access$loadCertificate(EditCertificatesActivity activity, Uri keystoreUri, String password) {
        activity.loadCertificate(keystoreUri, password);
    }

    /**
     * Reads and parses the file and shows one error dialog on failure. Otherwise it gives the
     * bundle to the active tab and shares parts with sibling tabs.
     */
    public final void loadCertificate(Uri keystoreUri, String password) {
        CertUtils.CertificateBundle certificateBundle;
        // The outer catch covers reading only. Parse errors are caught inside and return after
        // their own dialog, so the unreadable error never follows a parse error.
        try {
            byte[] bytes = AppUtils.readUriBytes(this, keystoreUri);
            try {
                if (false) {
                    throw (PasswordException) null;
                }
                // A PasswordException is reported as a wrong password; any other parse failure is
                // reported as an unparseable file.
                certificateBundle = CertUtils.parseBundle(bytes, password);
            } catch (PasswordException e) {
                DialogUtils.showError(this, R.string.error, R.string.error_wrong_password);
                return;
            } catch (Exception e2) {
                DialogUtils.showError(this, R.string.error, R.string.error_unparseable);
                return;
            }
        } catch (Exception e3) {
            DialogUtils.showError(this, R.string.error, R.string.error_unreadable);
            certificateBundle = null;
        }
        // Nothing is applied when there is no active tab.
        if (certificateBundle == null || this.activeTab == null) {
            return;
        }
        // The active tab gets the bundle before the first certificate is removed below, so at this
        // call it still holds the full list. With three certificates and the info tab active, the
        // info tab is passed all three and the chain tab then two.
        this.activeTab.setCertificates(certificateBundle);
        TabContent tabContent2 = this.activeTab;
        CertificateFragment certificateFragment = this.infoFragment;
        if (tabContent2 == certificateFragment) {
            // the first certificate goes to the info tab, the rest of the chain to the chain tab
            if (certificateBundle.getCertificates().size() > 1 && this.listFragment != null) {
                certificateBundle.getCertificates().remove(0);
                this.listFragment.setCertificates(certificateBundle);
            }
            // A bundle carrying a private key also goes to the password tab.
            if (certificateBundle.getPrivateKey() != null) {
                CertificatePasswordFragment certificatePasswordFragment = this.passwordFragment;
                if (certificatePasswordFragment != null) {
                    certificatePasswordFragment.setCertificates(certificateBundle);
                }
            }
        } else if (tabContent2 == this.passwordFragment && certificateBundle.getPrivateKey() != null && certificateFragment != null) {
            // From the password tab, a bundle with a private key is shared with the info tab. A
            // load from the chain or extra tab reaches only that tab.
            certificateFragment.setCertificates(certificateBundle);
        }
    }
}
