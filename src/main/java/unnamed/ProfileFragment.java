/*
 * Shows one VPN profile's name, enabled checkbox and connection status, and lets the user connect,
 * disconnect, pause or resume it, answer password or server-certificate requests, edit, delete,
 * export it or pin a shortcut. The profile field is shared by nearly every method, and setProfile
 * needs the views bound in onCreateView before it can fill them. Each user action is first
 * reported to the host activity if it implements ProfileActions, then passed on to VpnProfile.
 * Between onResume and onPause a ConfigChangeReceiver is registered to deliver listener callbacks.
 * Export runs through an app chooser: either a document picker whose result comes back to
 * onActivityResult, or a file-provider URI shared by a send intent, with exportFile doing the
 * write in both cases.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.fragment.app.Fragment;

import it.valrevan.certutils.CertUtils;
import it.valrevan.common.saveto.SaveToDeviceStorageActivity;
import it.valrevan.main.ShortcutActivity;
import it.valrevan.vpnservice.VpnClientService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

public final class ProfileFragment extends Fragment implements ConfigChangeReceiver.ConfigChangeListener {
   /**
    * Set in onCreateView and never reset here. onCreateOptionsMenu inflates the menu only when
    * this is true and a profile is set.
    */
   public boolean viewCreated;
   public VpnProfile profile;
   /**
    * Holds the export password string while the document picker (request code 2) is open.
    * onActivityResult hands it to exportFile and then sets it back to null.
    */
   public String pendingPath;
   public ImageButton actionButton;
   public View progress;
   public ImageButton toggleConnButton;
   public CheckBox enableCheck;
   public TextView nameText;
   public TextView statusText;
   /**
    * Only cleared in onDestroyView; nothing in this class puts entries into it.
    */
   public HashMap findViewCache;
   private ConfigChangeReceiver broadcastReceiver;
   /**
    * Handles both control buttons: R.id.action_button is bound to actionButton and
    * R.id.toggle_button to toggleConnButton in onCreateView.
    */
   public final View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
         switch (view.getId()) {
         case R.id.action_button:
            // A pending password or server-certificate request is answered first. Paused is
            // checked before the final branch, so a paused connection is resumed and any other
            // state is paused.
            if (profile.getStateTracker().getConnectionState() == VpnConnection.State.PWD_REQUEST) {
               if (getActivity() instanceof ProfileActions) {
                  ((ProfileActions) getActivity()).onPasswordRequest();
               }
               profile.handlePasswordRequest(Objects.requireNonNull(getContext()));
            } else if (profile.getStateTracker().getConnectionState() == VpnConnection.State.SAVE_SERVER_CERT_REQUEST) {
               if (getActivity() instanceof ProfileActions) {
                  ((ProfileActions) getActivity()).onSaveServerCert();
               }
               profile.handleServerCertRequest(Objects.requireNonNull(getContext()));
            } else if (profile.getStateTracker().isPaused()) {
               if (getActivity() instanceof ProfileActions) {
                  ((ProfileActions) getActivity()).onResumeConnection();
               }
               profile.resume(Objects.requireNonNull(getContext()), "Resuming request by user");
            } else {
               if (getActivity() instanceof ProfileActions) {
                  ((ProfileActions) getActivity()).onPauseConnection();
               }
               profile.pause(Objects.requireNonNull(getContext()), "Pausing request by user");
            }
            break;
         case R.id.toggle_button:
            // Active profiles are disconnected. Anything else goes through connect, which may
            // first ask for confirmation.
            if (profile.getStateTracker().isActive()) {
               disconnect();
            } else {
               connect();
            }
            break;
         }
      }
   };

   // Created on first use and kept for the fragment's lifetime.
   private synchronized ConfigChangeReceiver getBroadcastReceiver() {
      if (broadcastReceiver == null) {
         broadcastReceiver = new ConfigChangeReceiver(Objects.requireNonNull(getContext()), this);
      }
      return broadcastReceiver;
   }

   /**
    * Connects this profile, first asking for confirmation when the service reports a different
    * current profile. With no current profile, or the same one, it connects at once.
    */
   public final void connect() {
      VpnProfile current = VpnClientService.getCurrentProfile();
      if (current != null && !current.equals(this.profile)) {
         ConfirmDialog.create(getString(R.string.confirm), getString(R.string.switch_profile_message, current.getProfileName()), new ResultCallback() {
            @Override
            public void onResult(Object sender) {
               if (((ConfirmDialog) sender).isPositiveClicked()) {
                  if (ProfileFragment.this.getActivity() instanceof ProfileActions) {
                     ProfileActions actions = (ProfileActions) ProfileFragment.this.getActivity();
                     actions.onConnect(Objects.requireNonNull(ProfileFragment.this.profile));
                  }
                  ProfileFragment.this.profile.connect(Objects.requireNonNull(ProfileFragment.this.getContext()), "Connecting request by user");
               } else {
                  // On a declined switch, the service is asked to resend its current state, so the
                  // screen goes on showing the connection that stays as it is.
                  VpnClientService.sendCurrentState(Objects.requireNonNull(ProfileFragment.this.getContext()), ProfileFragment.this.profile);
               }
            }
         }).show(Objects.requireNonNull(getFragmentManager()), "MDF");
      } else {
         // The host is notified before the connect call, the same order used in the confirmed
         // branch above.
         Object activity = getActivity();
         ProfileActions actions = activity instanceof ProfileActions ? (ProfileActions) activity : null;
         if (actions != null) {
            actions.onConnect(Objects.requireNonNull(this.profile));
         }
         this.profile.connect(Objects.requireNonNull(getContext()), "Connecting request by user");
      }
   }

   /**
    * Picks a message from the list size and each profile's active flag, then deletes every listed
    * profile only after the user confirms.
    */
   public final void confirmDelete(final ArrayList<VpnProfile> profiles) {
      String message;
      // Any count other than one, including an empty list, uses the multi-profile texts. For
      // example, with three profiles where the second is active, the loop stops there and
      // R.string.confirm_delete_active_profiles is used. With none active it falls back to
      // R.string.confirm_delete_profiles.
      if (profiles.size() != 1) {
         Iterator<VpnProfile> iterator = profiles.iterator();
         while (true) {
            if (!iterator.hasNext()) {
               message = null;
               break;
            }
            if (iterator.next().getStateTracker().isActive()) {
               message = getString(R.string.confirm_delete_active_profiles);
               break;
            }
         }
         if (message == null) {
            message = getString(R.string.confirm_delete_profiles);
         }
      } else {
         int messageId;
         if (profiles.get(0).getStateTracker().isActive()) {
            messageId = R.string.confirm_delete_active_profile;
         } else {
            messageId = R.string.confirm_delete_profile;
         }
         message = getString(messageId);
      }

      ConfirmDialog.create(getString(R.string.confirm), message, new ResultCallback() {
         @Override
         public void onResult(Object sender) {
            // Profiles are deleted in list order before the host is told, so the host sees the
            // final list when onProfilesChanged runs.
            if (((ConfirmDialog) sender).isPositiveClicked()) {
               for (VpnProfile item : profiles) {
                  item.delete2(Objects.requireNonNull(ProfileFragment.this.getContext()));
               }
               Object activity = ProfileFragment.this.getActivity();
               VpnListFragment2.VpnListCallbacks callbacks = activity instanceof VpnListFragment2.VpnListCallbacks ? (VpnListFragment2.VpnListCallbacks) activity : null;
               callbacks.onProfilesChanged();
            }
         }
      }).show(Objects.requireNonNull(getFragmentManager()), "MDF");
   }

   /**
    * A non-empty path makes exportFile re-encrypt the private key with it before writing. An empty
    * path writes the profile as it is.
    */
   public final void exportProfile(final String path) {
      AppChooserDialog.create(getString(R.string.export_profile), "text/plain", new ResultCallback() {
         @Override
         public void onResult(Object sender) {
            AppChooserDialog chooser = (AppChooserDialog) sender;
            if (!chooser.cancelled) {
               String fileName = ViewUtils2.concat(ProfileFragment.this.profile.getProfileName(), ".ovpn");
               // Saving to storage with the system file browser setting opens a create-document
               // picker. Its result arrives as request code 2, with pendingPath carrying the
               // password until then. If starting the picker throws, control drops through to the
               // sharing path below.
               if (chooser.isSaveToStorageSelected()) {
                  if (AppUtils.isUseAndroidFileBrowser(Objects.requireNonNull(ProfileFragment.this.getContext()))) {
                     try {
                        ProfileFragment.this.pendingPath = path;
                        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                        intent.putExtra("android.intent.extra.TITLE", fileName);
                        intent.addCategory("android.intent.category.OPENABLE");
                        intent.setType("application/octet-stream");
                        ProfileFragment.this.startActivityForResult(intent, 2, null);
                        return;
                     } catch (Exception e) {
                        // fall back to sharing through the file provider
                     }
                  }
               }

               try {
                  Context context = Objects.requireNonNull(ProfileFragment.this.getContext());
                  // The confs cache directory is emptied before each export, so only the file
                  // about to be written stays there for the provider to serve.
                  File dir = new File(context.getCacheDir(), "confs");
                  dir.mkdirs();
                  AppUtils.deleteChildFiles(dir);
                  Uri.Builder builder = new Uri.Builder().scheme("content");
                  StringBuilder authority = new StringBuilder();
                  Context packageContext = Objects.requireNonNull(ProfileFragment.this.getContext());
                  Uri uri = builder.authority(authority.append(packageContext.getPackageName()).append(".fileprovider").toString()).appendPath("confs").appendPath(fileName).build();
                  ProfileFragment.this.exportFile(uri, path);
                  Intent intent = new Intent("android.intent.action.SEND");
                  intent.setClassName(chooser.getPackageName(), chooser.getClassName());
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.STREAM", uri);
                  // Flag value 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the chosen
                  // app read the content URI.
                  intent.setFlags(1);
                  // The app's own save-to-storage activity is started for a result with request
                  // code 1, and the path it returns is stored in onActivityResult. Any other
                  // chosen app is started without waiting for a result.
                  if (SaveToDeviceStorageActivity.class.getName().equals(chooser.getClassName())) {
                     intent.putExtra("P01", AppUtils.getExportPath(Objects.requireNonNull(ProfileFragment.this.getContext()), ""));
                     intent.putExtra("P02", AppUtils.getThemeResId(Objects.requireNonNull(ProfileFragment.this.getContext())));
                     ProfileFragment.this.startActivityForResult(intent, 1, null);
                     return;
                  }
                  ProfileFragment.this.startActivity(intent, null);
               } catch (Exception e) {
                  // Failures while writing or launching are shown in an error dialog with the
                  // exception text instead of being thrown.
                  DialogUtils.showError(ProfileFragment.this, ProfileFragment.this.getString(R.string.error), e.toString());
               }
            }
         }
      }).show(Objects.requireNonNull(getFragmentManager()), "SDF");
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      HashMap cache = this.findViewCache;
      if (cache != null) {
         cache.clear();
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      // Registering here and unregistering in onPause means receiver callbacks only arrive while
      // the fragment is resumed.
      getBroadcastReceiver().register(false);
      // When no profile was set but the service is running, the service's current profile is shown
      // in its place.
      if (VpnClientService.isRunning() && this.profile == null) {
         this.profile = VpnClientService.getCurrentProfile();
      }
      // Also runs for a null profile, which clears the checkbox and refreshes the menu.
      setProfile(this.profile);
   }

   @Override
   public void onPause() {
      super.onPause();
      getBroadcastReceiver().unregister();
   }

   public final void openEditor(VpnProfile profile, boolean interactive) {
      if (profile != null) {
         Intent intent = profile.createIntent(Objects.requireNonNull(getContext()), interactive);
         // Request code 8 has no case in onActivityResult, so the editor's result is not acted on
         // here.
         startActivityForResult(intent, 8, null);
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // -1 is Activity.RESULT_OK. Cancelled results are ignored, so a cancelled picker leaves
      // pendingPath as it was.
      if (resultCode == -1) {
         switch (requestCode) {
         case 1:
            // If data or its extra is absent, null is stored as last_ovpn_path.
            String path = data != null ? data.getStringExtra("P01") : null;
            EncryptedPreferences preferences = AppUtils.getPreferences(Objects.requireNonNull(getContext()));
            preferences.putString("last_ovpn_path", path);
            preferences.save();
            break;
         case 2:
            try {
               // A missing intent or URI is passed on to exportFile as null. Any failure is shown
               // as a dialog, and pendingPath is cleared either way.
               exportFile(data != null ? data.getData() : null, this.pendingPath);
            } catch (Exception e) {
               DialogUtils.showError(this, getString(R.string.error), e.toString());
            }
            this.pendingPath = null;
            break;
         case 3:
            // Request code 3 belongs to the pin-shortcut flow. A successful result closes the host
            // activity.
            Activity activity = getActivity();
            if (activity != null) {
               activity.finish();
            }
            break;
         }
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      case R.id.menu_create_shortcut:
         // When pinning is not supported, the item does nothing but still reports the event as
         // handled.
         if (ShortcutManagerCompat.isRequestPinShortcutSupported(Objects.requireNonNull(getContext()))) {
            ShortcutActivity.ShortcutHelper helper = ShortcutActivity.Companion.getHelper();
            startActivityForResult(helper.createShortcutIntent(Objects.requireNonNull(getContext()), this.profile), 3, null);
         }
         return true;
      case R.id.menu_delete:
         ArrayList<VpnProfile> list = new ArrayList<>();
         list.add(Objects.requireNonNull(this.profile));
         confirmDelete(list);
         return true;
      case R.id.menu_edit:
         openEditor(this.profile, false);
         return true;
      case R.id.menu_export:
         // A profile with a private key first asks for a password, and ExportPasswordCallback
         // receives the answer. Without a key, the profile is exported with an empty path, so the
         // file is written unchanged.
         if (this.profile.hasPrivateKey()) {
            ConfirmDialogFragment.confirm(getString(R.string.password), getString(R.string.export_password_prompt), new ExportPasswordCallback(this)).show(Objects.requireNonNull(getFragmentManager()), "IDF");
         } else {
            exportProfile("");
         }
         return true;
      default:
         return false;
      }
   }

   /**
    * Static entry point to exportProfile that takes the fragment as an explicit argument.
    */
   public static final void requestExport(ProfileFragment fragment, String path) {
      fragment.exportProfile(path);
   }

   public final void disconnect() {
      if (getActivity() instanceof ProfileActions) {
         ((ProfileActions) getActivity()).onDisconnect();
      }
      this.profile.disconnect(Objects.requireNonNull(getContext()), "Disconnecting request by user");
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      // A retained instance keeps fields such as profile and pendingPath when the host activity is
      // recreated.
      setRetainInstance(true);
      setHasOptionsMenu(true);
      this.viewCreated = true;
      View view = inflater.inflate(R.layout.fragment_profile, container, false);
      this.actionButton = (ImageButton) view.findViewById(R.id.action_button);
      this.progress = view.findViewById(R.id.progress);
      this.toggleConnButton = (ImageButton) view.findViewById(R.id.toggle_button);
      this.enableCheck = (CheckBox) view.findViewById(R.id.checkbox);
      this.nameText = (TextView) view.findViewById(R.id.name);
      this.statusText = (TextView) view.findViewById(R.id.status_text);
      this.toggleConnButton.setOnClickListener(this.clickListener);
      this.actionButton.setOnClickListener(this.clickListener);
      // 8 is View.GONE. The spinner stays hidden until onProfileSelectedWithType sets it to 0
      // (View.VISIBLE).
      this.progress.setVisibility(8);
      this.enableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (ProfileFragment.this.profile != null) {
               // Only a real change is written. The setChecked call in setProfile fires this
               // listener, and the comparison keeps it from storing the same value back or calling
               // refreshState.
               if (ProfileFragment.this.profile.isEnabled() != checked) {
                  ProfileFragment.this.profile.setEnabled(checked);
                  ProfileFragment.this.profile.refreshState(Objects.requireNonNull(ProfileFragment.this.getContext()));
               }
            }
         }
      });
      return view;
   }

   // Writes the profile to uri, first re-encrypting its private key when a path is given.
   public final void exportFile(Uri uri, String path) throws Exception {
      // Saved before anything changes, so the finally block can restore it even when writeTo
      // throws.
      String originalKey = this.profile.getPrivateKey();
      boolean replaced = false;
      if (path != null && path.length() != 0) {
         String key = this.profile.getPrivateKey();
         if (key == null) {
            key = "";
         }
         String encrypted = CertUtils.encryptPrivateKey(key, path);
         // An empty encryption result keeps the current key. A new key is used only for writing
         // and the original is put back afterwards.
         if (!TextUtils.isEmpty(encrypted)) {
            this.profile.setPrivateKey(encrypted);
            replaced = true;
         }
      }

      VpnProfile.Helper helper = VpnProfile.helper;
      try {
         helper.writeTo(Objects.requireNonNull(this.profile), Objects.requireNonNull(getContext()), uri, false);
      } finally {
         if (replaced) {
            this.profile.setPrivateKey(originalKey);
         }
      }
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      // The menu needs both a profile and a created view. Export is shown only for OVPN profiles,
      // and the shortcut item is always made visible.
      if (this.profile != null && this.viewCreated) {
         inflater.inflate(R.menu.profile, menu);
         MenuItem item = menu.findItem(R.id.menu_export);
         if (item != null) {
            item.setVisible(this.profile.getType() == VpnProfile.ProfileType.OVPN);
         }
         menu.findItem(R.id.menu_create_shortcut).setVisible(true);
      }
   }

   @Override
   public void onProfileSelected(VpnProfile selected) {
   }

   @Override
   public void onProfileSelectedWithType(VpnProfile selected, VpnConnection.State state) {
      // Returns early while detached, because the drawables and menu refresh below need the
      // activity.
      if (getActivity() == null) {
         return;
      }
      Activity activity = getActivity();
      if (activity != null) {
         activity.invalidateOptionsMenu();
      }

      // Only an active profile gets the detailed display. Every other case falls through to the
      // disconnected look at the end.
      if (this.profile != null) {
         if (this.profile.getStateTracker().isActive()) {
            VpnConnection.StateText stateText = VpnConnection.STATE_TEXT;
            // The status text comes from the tracker's own state, while the icon choices further
            // down use the state argument supplied by the caller.
            String status = stateText.getText(Objects.requireNonNull(getContext()), this.profile.getStateTracker().getConnectionState());
            ImageButton button;
            Drawable drawable;
            // When the user paused, the spinner is hidden. A pause from any other cause shows the
            // spinner and a connect icon on the action button. In both cases the toggle shows
            // disconnect.
            if (this.profile.getStateTracker().isPaused()) {
               if (this.profile.getStateTracker().isPausedByUser()) {
                  this.progress.setVisibility(8);
               } else {
                  this.progress.setVisibility(0);
                  this.actionButton.setImageDrawable(DialogUtils.getDrawable(getActivity(), R.attr.ic_connect));
               }
               button = this.toggleConnButton;
               drawable = DialogUtils.getDrawable(getActivity(), R.attr.ic_disconnect);
            } else {
               this.progress.setVisibility(0);
               ImageButton action;
               Drawable actionDrawable;
               // A pending password or certificate request puts the connect icon on the action
               // button, matching the click handler that answers the request. All other states
               // show pause.
               if (state != VpnConnection.State.PWD_REQUEST && state != VpnConnection.State.SAVE_SERVER_CERT_REQUEST) {
                  action = this.actionButton;
                  actionDrawable = DialogUtils.getDrawable(getActivity(), R.attr.ic_pause);
               } else {
                  action = this.actionButton;
                  actionDrawable = DialogUtils.getDrawable(getActivity(), R.attr.ic_connect);
               }
               action.setImageDrawable(actionDrawable);

               // For DISCONNECTED, the spinner hides and the toggle shows connect. For
               // DISCONNECTING, the spinner hides but the toggle still shows disconnect. Any other
               // state keeps the spinner visible with the disconnect icon.
               switch (state) {
               case DISCONNECTING:
                  this.progress.setVisibility(8);
                  button = this.toggleConnButton;
                  drawable = DialogUtils.getDrawable(getActivity(), R.attr.ic_disconnect);
                  break;
               case DISCONNECTED:
                  this.progress.setVisibility(8);
                  button = this.toggleConnButton;
                  drawable = DialogUtils.getDrawable(getActivity(), R.attr.ic_connect);
                  break;
               default:
                  button = this.toggleConnButton;
                  drawable = DialogUtils.getDrawable(getActivity(), R.attr.ic_disconnect);
                  break;
               }
            }
            button.setImageDrawable(drawable);
            this.statusText.setText(status);
            return;
         }
      }

      // Default look for no profile or an inactive one: no spinner, a connect icon and the
      // disconnected text.
      this.progress.setVisibility(8);
      this.toggleConnButton.setImageDrawable(DialogUtils.getDrawable(getActivity(), R.attr.ic_connect));
      this.statusText.setText(R.string.disconnected);
   }

   public final void setProfile(VpnProfile profile) {
      this.profile = profile;
      if (this.profile != null) {
         this.enableCheck.setChecked(this.profile.isEnabled());
         this.nameText.setText(this.profile.getProfileName());
         // The refresh passes the service's current profile and state, not values taken from this
         // fragment.
         onProfileSelectedWithType(VpnClientService.getCurrentProfile(), VpnClientService.getCurrentState());
      } else {
         this.enableCheck.setChecked(false);
         Activity activity = getActivity();
         if (activity != null) {
            activity.invalidateOptionsMenu();
         }
      }
   }

   @Override
   public void onServiceUpdate() {
   }

   /**
    * Optional host callbacks. Each one is invoked just before the matching VpnProfile call, and
    * hosts that do not implement this interface are skipped.
    */
   public interface ProfileActions {
      void onConnect(VpnProfile profile);

      void onResumeConnection();

      void onDisconnect();

      void onSaveServerCert();

      void onPasswordRequest();

      void onPauseConnection();
   }
}
