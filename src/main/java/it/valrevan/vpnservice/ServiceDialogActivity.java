/*
 * Runs the dialogs a VPN service raises while a connection needs input. The service calls a
 * DialogHelper method, which starts ServiceDialogActivity with the profile UUID in P01, a dialog
 * type in P03 and that type's data in other extras. onCreate looks the profile up and passes the
 * type to showPrompt, which builds one dialog fragment for that type and shows it. Each fragment's
 * callback answers through the profile with credentials, a prompt reply, a disconnect or a
 * connect, then finishes the activity. Fingerprint failures show an error dialog whose
 * ServiceDialogCallback either closes the activity or reruns showPrompt with the fallback type
 * from P04. While started, the activity listens for configuration broadcasts and closes once the
 * profile reports it is disconnected.
 */
package it.valrevan.vpnservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.ButtonDialogFragment;
import unnamed.ConfigChangeReceiver;
import unnamed.ConfigStore;
import unnamed.ConfirmDialog;
import unnamed.ConnectFragment;
import unnamed.ConnectPromptFragment;
import unnamed.DialogUtils;
import unnamed.FeatureUtils;
import unnamed.FingerprintDialogFragment;
import unnamed.Group;
import unnamed.InputDialogFragment;
import unnamed.PasswordDialogFragment;
import unnamed.ProfileSelectFragment;
import unnamed.ResultCallback;
import unnamed.TextPromptFragment;
import unnamed.VpnConnection;
import unnamed.VpnCredentialsDialog;
import unnamed.VpnProfile;

/**
 * The profile, the current dialog and the receiver are shared by every dialog type, and one
 * instance shows one dialog at a time, replacing it whenever showPrompt runs again.
 */
public final class ServiceDialogActivity extends BaseActivity implements ConfigChangeReceiver.ConfigChangeListener {
    /**
     * Single launcher the service uses; it holds no state, and every method only builds an Intent
     * and starts the activity.
     */
    public static final DialogHelper LAUNCHER = new DialogHelper();
    /**
     * Profile found from P01 in onCreate; the callbacks of every dialog type except 5 send their
     * answers through it.
     */
    public VpnProfile vpnConnection;
    /**
     * Dialog currently shown under the tag SD; showPrompt dismisses it before it builds the next
     * one.
     */
    public DialogFragment dialog;
    /**
     * Built on first use in onStart, with this activity as both context and listener, then reused
     * for every later start and stop.
     */
    public final Lazy<ConfigChangeReceiver> mBroadcastReceiver;

    /**
     * Every method sends a dialog type in P03 with the same launch flag, and the extra keys it
     * puts must match the keys showPrompt reads for that type.
     */
    public static final class DialogHelper {
        public DialogHelper() {
        }

        /** Prompt 9 (groups); the service hands Group items. */
        @SuppressWarnings("unchecked")
        public final void show(Context context, VpnProfile vpnProfile, List<?> groups) {
            // The unchecked cast holds only if every element is a Group; any other element fails
            // with ClassCastException in showProfileChooser's loop.
            showProfileChooser(context, vpnProfile, (List<Group>) groups);
        }

        /**
         * Prompt 8 (store under the fingerprint key). The service hands username, password and key
         * password; prompt 8 decodes P05, P06 and P07 as key password, username and password, so
         * they go encoded and in that order.
         */
        public final void show(Context context, VpnProfile vpnProfile, String string, String username, String password, String keyPassword) {
            // Encoding happens here, so showCertificatePrompt puts the three values into the
            // extras unchanged.
            showCertificatePrompt(context, vpnProfile, string, VpnClientService.encode(keyPassword),
                    VpnClientService.encode(username), VpnClientService.encode(password));
        }

        /**
         * Type 5 needs no profile or text, so no P01 is sent; the profile to connect comes from
         * the dialog itself.
         */
        public final void startConnecting(Context context) {
            Intent intent = new Intent(context, ServiceDialogActivity.class);
            intent.addFlags(268435456);
            intent.putExtra("P03", 5);
            context.startActivity(intent);
        }

        /**
         * P02, P10, P14 and P15 are handed to TextPromptFragment in that order, matching title,
         * message, hint and startingValue here.
         */
        public final void showTextPrompt(Context context, VpnProfile vpnProfile, String title, String message, String hint, String startingValue) {
            Intent intent = new Intent(context, ServiceDialogActivity.class);
            intent.addFlags(268435456);
            intent.putExtra("P01", vpnProfile.getUuid());
            intent.putExtra("P02", title);
            intent.putExtra("P10", message);
            intent.putExtra("P14", hint);
            intent.putExtra("P15", startingValue);
            intent.putExtra("P03", 4);
            context.startActivity(intent);
        }

        /**
         * Type 2 is the password dialog; connTrigger becomes its P02 message, and P08 and P09 are
         * passed on as its two booleans.
         */
        public final void showDisconnectPrompt(Context context, VpnProfile vpnProfile, String connTrigger, boolean pauseDisconnected, boolean showPassword) {
            Intent intent = new Intent(context, ServiceDialogActivity.class);
            intent.addFlags(268435456);
            intent.putExtra("P01", vpnProfile.getUuid());
            intent.putExtra("P02", connTrigger);
            intent.putExtra("P03", 2);
            intent.putExtra("P08", pauseDisconnected);
            intent.putExtra("P09", showPassword);
            context.startActivity(intent);
        }

        /**
         * Type 7 unlocks stored secrets by fingerprint; reason goes into P04, which
         * handleStartIntent later shows as a dialog type when it is above 0, or treats as a reason
         * to close otherwise.
         */
        public final void showMessage(Context context, VpnProfile vpnProfile, String msg, int reason) {
            Intent intent = new Intent(context, ServiceDialogActivity.class);
            intent.addFlags(268435456);
            intent.putExtra("P01", vpnProfile.getUuid());
            intent.putExtra("P03", 7);
            intent.putExtra("P04", reason);
            intent.putExtra("P02", msg);
            context.startActivity(intent);
        }

        /**
         * Type 6 sends no P02; username, message and usernameEditable travel in P10, P11 and P12
         * and go straight to ConnectPromptFragment.
         */
        public final void showUserPrompt(Context context, VpnProfile vpnProfile, String username, String message, boolean usernameEditable) {
            Intent intent = new Intent(context, ServiceDialogActivity.class);
            intent.addFlags(268435456);
            intent.putExtra("P01", vpnProfile.getUuid());
            intent.putExtra("P03", 6);
            intent.putExtra("P10", username);
            intent.putExtra("P11", message);
            intent.putExtra("P12", usernameEditable);
            context.startActivity(intent);
        }

        /**
         * Type 3: the username is encoded before it goes into P06, and showPrompt decodes it
         * before handing it to VpnCredentialsDialog.
         */
        public final void showAuthPrompt(Context context, VpnProfile vpnProfile, String string, String username, boolean check1, boolean check2) {
            Intent intent = new Intent(context, ServiceDialogActivity.class);
            intent.addFlags(268435456);
            intent.putExtra("P01", vpnProfile.getUuid());
            intent.putExtra("P02", string);
            intent.putExtra("P03", 3);
            intent.putExtra("P06", VpnClientService.Companion.encode(username));
            intent.putExtra("P08", check1);
            intent.putExtra("P09", check2);
            context.startActivity(intent);
        }

        /**
         * Type 1, the single-field input dialog; its answer goes back as the first credential
         * value.
         */
        public final void showConnectPrompt(Context context, VpnProfile vpnProfile, String string, boolean check1, boolean check2) {
            Intent intent = new Intent(context, ServiceDialogActivity.class);
            intent.addFlags(268435456);
            intent.putExtra("P01", vpnProfile.getUuid());
            intent.putExtra("P02", string);
            intent.putExtra("P03", 1);
            intent.putExtra("P08", check1);
            intent.putExtra("P09", check2);
            context.startActivity(intent);
        }

        /**
         * Each Group is flattened to a string with GroupFactory.format so the list fits a
         * string-list extra; an empty groups list still sends an empty P13 list.
         */
        public final void showProfileChooser(Context context, VpnProfile vpnProfile, List<Group> groups) {
            Intent intent = new Intent(context, ServiceDialogActivity.class);
            intent.addFlags(268435456);
            intent.putExtra("P01", vpnProfile.getUuid());
            intent.putExtra("P03", 9);
            ArrayList<String> encodedGroups = new ArrayList<>();
            for (Group group : groups) {
                encodedGroups.add(Group.GroupFactory.format(group));
            }
            intent.putExtra("P13", encodedGroups);
            context.startActivity(intent);
        }

        /**
         * Values go into P05, P06 and P07 exactly as passed, and case 8 decodes all three.
         */
        public final void showCertificatePrompt(Context context, VpnProfile vpnProfile, String string, String caCert, String certificate, String key) {
            Intent intent = new Intent(context, ServiceDialogActivity.class);
            intent.addFlags(268435456);
            intent.putExtra("P01", vpnProfile.getUuid());
            intent.putExtra("P03", 8);
            intent.putExtra("P02", string);
            intent.putExtra("P05", caCert);
            intent.putExtra("P06", certificate);
            intent.putExtra("P07", key);
            context.startActivity(intent);
        }
    }

    public ServiceDialogActivity() {
        // Deferring creation means the receiver is built in onStart, after the activity has its
        // base context.
        mBroadcastReceiver = LazyKt.lazy(new Function0<ConfigChangeReceiver>() {
            @Override
            public ConfigChangeReceiver invoke() {
                return new ConfigChangeReceiver(ServiceDialogActivity.this, ServiceDialogActivity.this);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keep the listener active only while the
        // activity is started.
        this.mBroadcastReceiver.getValue().register(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.mBroadcastReceiver.getValue().unregister();
    }

    /**
     * Left empty; the prompts react only to the state reported in onProfileSelectedWithType.
     */
    @Override
    public void onProfileSelected(VpnProfile vpnProfile) {
    }

    @Override
    public void onProfileSelectedWithType(VpnProfile vpnProfile, VpnConnection.State connectionState) {
        // A disconnect closes the activity and with it any open prompt; other states leave the
        // prompt open.
        if (connectionState == VpnConnection.State.DISCONNECTED) {
            finish();
        }
    }

    @Override
    public void onServiceUpdate() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme and locale are applied before the dialog theme attribute is resolved, so it is
        // looked up in the app's chosen theme.
        AppUtils.applyTheme(this);
        AppUtils.updateLocale(this);
        int themeId = DialogUtils.resolveAttribute(this, android.R.attr.dialogTheme);
        // 0 means the current theme defines no dialog theme, and the activity keeps the theme it
        // has.
        if (themeId != 0) {
            setTheme(themeId);
        }
        String profileId = getIntent().getStringExtra("P01");
        // startConnecting sends no P01, so profileId is null there; type 5 is the one type whose
        // callbacks do not use vpnConnection.
        this.vpnConnection = ConfigStore.findProfile(profileId, false);
        // A missing P03 gives 0, which falls into showPrompt's default branch and finishes at
        // once.
        showPrompt(getIntent().getIntExtra("P03", 0));
    }

    // Shows the dialog type passed as fallback in P04, or closes the activity when there is none.
    public static final void handleStartIntent(ServiceDialogActivity activity) {
        // Called from ServiceDialogCallback kinds 1 and 2; for example showMessage with reason 2
        // turns a failed unlock into the type 2 password dialog, whose P08 and P09, never set by
        // showMessage, default to false.
        int fallbackDialog = activity.getIntent().getIntExtra("P04", 0);
        if (fallbackDialog > 0) {
            activity.showPrompt(fallbackDialog);
        } else {
            activity.finish();
        }
    }

    /**
     * Every type reads its extras from the activity's own intent, so a fallback shown later
     * through handleStartIntent sees the same P02 message.
     */
    public final void showPrompt(int dialogType) {
        String dialogMessage = getIntent().getStringExtra("P02");
        DialogFragment previousDialog = this.dialog;
        if (previousDialog != null) {
            // Dismissing with state loss allowed keeps this from throwing if the activity state is
            // already saved.
            previousDialog.dismissAllowingStateLoss();
            this.dialog = null;
        }
        switch (dialogType) {
            case 1:
                this.dialog = InputDialogFragment.FACTORY.create(dialogMessage, getIntent().getBooleanExtra("P08", false),
                        getIntent().getBooleanExtra("P09", false), new ResultCallback() {
                    @Override
                    public void onResult(Object data) {
                        InputDialogFragment frg = (InputDialogFragment) data;
                        // Positive sends the input as the first credential value with two empty
                        // strings and both check box flags; negative disconnects; any other
                        // outcome only closes.
                        if (frg.isPositiveClicked()) {
                            vpnConnection.sendCredentials(ServiceDialogActivity.this, frg.input.getText().toString(), "", "",
                                    frg.checkBox.isChecked(), frg.secondCheckBox.isChecked());
                        } else if (frg.pressedButton == ButtonDialogFragment.BUTTON_NEGATIVE) {
                            vpnConnection.disconnect(ServiceDialogActivity.this, "Disconnecting request by user");
                        }
                        // Every outcome ends the activity, so each launch answers the prompt at
                        // most once.
                        ServiceDialogActivity.this.finish();
                    }
                });
                break;
            case 2:
                this.dialog = PasswordDialogFragment.Companion.newInstance(dialogMessage, getIntent().getBooleanExtra("P08", false),
                        getIntent().getBooleanExtra("P09", false), new ResultCallback() {
                    @Override
                    public void onResult(Object data) {
                        PasswordDialogFragment frg = (PasswordDialogFragment) data;
                        if (frg.isPositiveClicked()) {
                            // Same outcome rules as type 1; the password goes first, and the key
                            // file and fingerprint check box states become the two flags.
                            vpnConnection.sendCredentials(ServiceDialogActivity.this, frg.passwordField.getText().toString(), "", "",
                                    frg.keyfileCheckBox.isChecked(), frg.fingerprintCheckBox.isChecked());
                        } else if (frg.pressedButton == ButtonDialogFragment.BUTTON_NEGATIVE) {
                            vpnConnection.disconnect(ServiceDialogActivity.this, "Disconnecting request by user");
                        }
                        ServiceDialogActivity.this.finish();
                    }
                });
                break;
            case 3:
                // P06 was encoded by showAuthPrompt, so it is decoded here.
                this.dialog = VpnCredentialsDialog.Companion.newInstance(dialogMessage,
                        VpnClientService.Companion.decode(getIntent().getStringExtra("P06")),
                        getIntent().getBooleanExtra("P08", false), getIntent().getBooleanExtra("P09", false),
                        new ResultCallback() {
                    @Override
                    public void onResult(Object data) {
                        VpnCredentialsDialog frg = (VpnCredentialsDialog) data;
                        if (frg.isPositiveClicked()) {
                            // Username and password fill the second and third credential slots and
                            // leave the first empty, unlike types 1, 2 and 4.
                            vpnConnection.sendCredentials(ServiceDialogActivity.this, "", frg.usernameField.getText().toString(),
                                    frg.passwordField.getText().toString(), frg.rememberCheckBox.isChecked(),
                                    frg.alwaysOnCheckBox.isChecked());
                        } else if (frg.isNegative()) {
                            vpnConnection.disconnect(ServiceDialogActivity.this, "Disconnecting request by user");
                        }
                        ServiceDialogActivity.this.finish();
                    }
                });
                break;
            case 4:
                this.dialog = TextPromptFragment.FACTORY.newInstance(dialogMessage, getIntent().getStringExtra("P10"),
                        getIntent().getStringExtra("P14"), getIntent().getStringExtra("P15"), new ResultCallback() {
                    @Override
                    public void onResult(Object data) {
                        TextPromptFragment frg = (TextPromptFragment) data;
                        if (frg.isPositiveClicked()) {
                            // Both flags are sent as false; only the text is read from this
                            // dialog.
                            vpnConnection.sendCredentials(ServiceDialogActivity.this, frg.input.getText().toString(), "", "", false, false);
                        } else if (frg.pressedButton == ButtonDialogFragment.BUTTON_NEGATIVE) {
                            vpnConnection.disconnect(ServiceDialogActivity.this, "Disconnecting request by user");
                        }
                        ServiceDialogActivity.this.finish();
                    }
                });
                break;
            case 5:
                // No extras are read: the profile comes from the dialog, and a null profile means
                // nothing was chosen, which only closes.
                this.dialog = ConnectFragment.FACTORY.newInstance(getString(R.string.connect_dialog_title), null, new ResultCallback() {
                    @Override
                    public void onResult(Object data) {
                        VpnProfile profile = ((ConnectFragment) data).profile;
                        if (profile != null) {
                            profile.setBoolOption80020(Boolean.valueOf(true));
                            profile.refreshState(ServiceDialogActivity.this);
                            profile.connect(ServiceDialogActivity.this, "Connecting request by user");
                        }
                        ServiceDialogActivity.this.finish();
                    }
                });
                break;
            case 6:
                this.dialog = ConnectPromptFragment.FACTORY.newInstance(getIntent().getStringExtra("P10"),
                        getIntent().getStringExtra("P11"), getIntent().getBooleanExtra("P12", false), new ResultCallback() {
                    @Override
                    public void onResult(Object data) {
                        ConnectPromptFragment frg = (ConnectPromptFragment) data;
                        // There is no button check: however the dialog closes, the username and
                        // forceEnabled flag are sent as a prompt reply.
                        vpnConnection.sendPromptReply(ServiceDialogActivity.this, frg.username, frg.forceEnabled);
                        ServiceDialogActivity.this.finish();
                    }
                });
                break;
            case 7:
                try {
                    // Without fingerprint support the error dialog's kind 1 callback falls back to
                    // the P04 type, or closes when P04 is 0.
                    if (!FeatureUtils.isFingerprintAvailable(this)) {
                        this.dialog = ConfirmDialog.create(getString(R.string.error), getString(R.string.unlock_failed, getString(R.string.fingerprint_not_available)),
                                new ServiceDialogCallback(1, this));
                        break;
                    }
                    // Cipher mode 2: decrypt the stored secrets
                    this.dialog = FingerprintDialogFragment.newInstance(dialogMessage, vpnConnection.getCipher(2), new ResultCallback() {
                        @Override
                        public void onResult(Object data) {
                            FingerprintDialogFragment frg = (FingerprintDialogFragment) data;
                            // Only an authenticated result reads secrets; otherwise negative
                            // disconnects and any other outcome only closes, as in type 1.
                            if (frg.authenticated) {
                                try {
                                    Cipher cipher = frg.getCipher();
                                    String keyPassword;
                                    String username;
                                    String password;
                                    // A null cipher skips decryption, and the service's fallback
                                    // password is sent with an empty key password and username.
                                    if (cipher != null) {
                                        vpnConnection.decryptSecrets(cipher);
                                        keyPassword = vpnConnection.getKeyPassword();
                                        username = vpnConnection.getUsername();
                                        password = vpnConnection.getUserPassword();
                                    } else {
                                        password = VpnClientService.Companion.getFallbackPassword();
                                        keyPassword = "";
                                        username = "";
                                    }
                                    // Sent in key password, username, password order with both
                                    // flags false.
                                    vpnConnection.sendCredentials(ServiceDialogActivity.this, keyPassword, username, password, false, false);
                                } catch (Exception e) {
                                    String errMsg = e.getMessage();
                                    // Without a cause only the message is used; with one, message
                                    // bad key and cause X give the text Error, bad key and X on
                                    // three lines.
                                    if (e.getCause() != null) {
                                        errMsg = String.format("Error:\n%s\n%s", errMsg, String.valueOf(e.getCause()));
                                    }
                                    // This error dialog is shown directly under the tag MDF rather
                                    // than stored in dialog, and its kind 2 callback later runs
                                    // the P04 fallback.
                                    ConfirmDialog.create(ServiceDialogActivity.this.getString(R.string.error),
                                            ServiceDialogActivity.this.getString(R.string.unlock_failed, errMsg), new ServiceDialogCallback(2, ServiceDialogActivity.this))
                                            .show(ServiceDialogActivity.this.getSupportFragmentManager(), "MDF");
                                    // Returning skips finish so the activity stays open behind the
                                    // error dialog.
                                    return;
                                } finally {
                                    // Decrypted secrets are dropped again in every case
                                    vpnConnection.clearSecrets();
                                }
                                ServiceDialogActivity.this.finish();
                                return;
                            }
                            if (frg.pressedButton == ButtonDialogFragment.BUTTON_NEGATIVE) {
                                vpnConnection.disconnect(ServiceDialogActivity.this, "Disconnecting request by user");
                            }
                            ServiceDialogActivity.this.finish();
                        }
                    });
                } catch (Exception e) {
                    // Reached when getCipher or building the dialog throws before any fingerprint
                    // prompt; the error dialog takes its place and, through kind 2, leads to the
                    // P04 fallback.
                    String errMsg = e.getMessage();
                    if (e.getCause() != null) {
                        errMsg = String.format("Error:\n%s\n%s", errMsg, String.valueOf(e.getCause()));
                    }
                    this.dialog = ConfirmDialog.create(getString(R.string.error), getString(R.string.unlock_failed, errMsg),
                            new ServiceDialogCallback(2, this));
                }
                break;
            case 8:
                try {
                    if (!FeatureUtils.isFingerprintAvailable(this)) {
                        // Unlike type 7 there is no error dialog: storing is skipped, the activity
                        // closes and dialog stays null.
                        finish();
                        break;
                    }
                    // Cipher mode 1: encrypt the secrets to store them
                    this.dialog = FingerprintDialogFragment.newInstance(dialogMessage, vpnConnection.getCipher(1), new ResultCallback() {
                        @Override
                        public void onResult(Object data) {
                            FingerprintDialogFragment frg = (FingerprintDialogFragment) data;
                            if (frg.authenticated) {
                                try {
                                    Intent intent = ServiceDialogActivity.this.getIntent();
                                    String keyPassword = VpnClientService.Companion.decode(intent.getStringExtra("P05"));
                                    String username = VpnClientService.Companion.decode(intent.getStringExtra("P06"));
                                    String password = VpnClientService.Companion.decode(intent.getStringExtra("P07"));
                                    // Each secret takes the new non-empty value first, then an
                                    // existing one; an empty key password with a current key
                                    // password k stores k again, and with neither current nor
                                    // saved value setKeyPassword is not called.
                                    if (!TextUtils.isEmpty(keyPassword)) {
                                        vpnConnection.setKeyPassword(keyPassword);
                                    } else if (vpnConnection.getCurrentKeyPassword() != null) {
                                        vpnConnection.setKeyPassword(vpnConnection.getCurrentKeyPassword());
                                    } else if (vpnConnection.getSavedKeyPassword() != null) {
                                        vpnConnection.setKeyPassword(vpnConnection.getSavedKeyPassword());
                                    }
                                    // Username and password have no current-value step, only the
                                    // saved value.
                                    if (!TextUtils.isEmpty(username)) {
                                        vpnConnection.setUsername(username);
                                    } else if (vpnConnection.getSavedUsername() != null) {
                                        vpnConnection.setUsername(vpnConnection.getSavedUsername());
                                    }
                                    if (!TextUtils.isEmpty(password)) {
                                        vpnConnection.setPassword(password);
                                    } else if (vpnConnection.getSavedPassword() != null) {
                                        vpnConnection.setPassword(vpnConnection.getSavedPassword());
                                    }
                                    // Encryption uses the cipher the fingerprint unlocked, then
                                    // the plain values are cleared and the profile state
                                    // refreshed.
                                    vpnConnection.encryptSecrets(frg.getCipher());
                                    vpnConnection.clearSecrets();
                                    vpnConnection.refreshState(ServiceDialogActivity.this);
                                } catch (Exception e) {
                                    String errMsg = e.getMessage();
                                    if (e.getCause() != null) {
                                        errMsg = String.format("Error:\n%s\n%s", errMsg, String.valueOf(e.getCause()));
                                    }
                                    // Kind 0 closes the activity once the error dialog is closed,
                                    // with no P04 fallback as in type 7.
                                    ConfirmDialog.create(ServiceDialogActivity.this.getString(R.string.error),
                                            ServiceDialogActivity.this.getString(R.string.store_secrets_failed, errMsg), new ServiceDialogCallback(0, ServiceDialogActivity.this))
                                            .show(ServiceDialogActivity.this.getSupportFragmentManager(), "MDF");
                                    return;
                                } finally {
                                    vpnConnection.clearSecrets();
                                }
                                ServiceDialogActivity.this.finish();
                                return;
                            }
                            // A result that is not authenticated leaves stored secrets unchanged
                            // and only closes, without disconnecting.
                            ServiceDialogActivity.this.finish();
                        }
                    });
                } catch (Exception e) {
                    String errMsg = e.getMessage();
                    if (e.getCause() != null) {
                        errMsg = String.format("Error:\n%s\n%s", errMsg, String.valueOf(e.getCause()));
                    }
                    // A failure before the prompt, for example from getCipher(1), also ends in a
                    // kind 0 error dialog that closes.
                    this.dialog = ConfirmDialog.create(getString(R.string.error), getString(R.string.store_secrets_failed, errMsg),
                            new ServiceDialogCallback(0, this));
                }
                break;
            case 9:
                // P13 holds the strings made by GroupFactory.format and is handed to
                // ProfileSelectFragment as it is.
                this.dialog = ProfileSelectFragment.FACTORY.create(getString(R.string.choose_group_title),
                        getIntent().getStringArrayListExtra("P13"), new ResultCallback() {
                    @Override
                    public void onResult(Object data) {
                        ProfileSelectFragment dialogFragment = (ProfileSelectFragment) data;
                        if (dialogFragment.isPositiveClicked()) {
                            Group group;
                            // With nothing selected, as with an empty P13 list, an empty Group is
                            // built so the reply still carries a value.
                            if (dialogFragment.spinner.getSelectedItem() != null) {
                                Object selectedItem = dialogFragment.spinner.getSelectedItem();
                                group = selectedItem instanceof Group ? (Group) selectedItem : null;
                            } else {
                                group = new Group("", "");
                            }
                            // The check box state goes along as the second part of the prompt
                            // reply.
                            vpnConnection.sendPromptReply(ServiceDialogActivity.this, group.getValue(), dialogFragment.checkBox.isChecked());
                        } else if (dialogFragment.pressedButton == ButtonDialogFragment.BUTTON_NEGATIVE) {
                            vpnConnection.disconnect(ServiceDialogActivity.this, "Disconnecting request by user");
                        }
                        ServiceDialogActivity.this.finish();
                    }
                });
                break;
            default:
                // Unknown types, including 0 from a missing P03, close the activity; returning
                // skips the show step below.
                finish();
                return;
        }
        DialogFragment currentDialog = this.dialog;
        if (currentDialog != null) {
            // A null dialog, as after type 8 finds no fingerprint support, shows nothing.
            currentDialog.show(getSupportFragmentManager(), "SD");
        }
    }
}
