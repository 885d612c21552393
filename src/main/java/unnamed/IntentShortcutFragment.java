/*
 * Lets the user attach an app-launch intent to the profile: a checkbox enables it, and package,
 * action, category and data fields describe it. expand copies the profile's four options into the
 * fields, and collapse writes the fields back, clearing all four when the box is unchecked.
 * isCollapsed doubles as a check that an enabled shortcut names a package. The launch button
 * starts an intent built from the current fields, and the pick button fills the package from an
 * app picker.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * A {@link Fragment} that allows to configure custom intents.
 *
 */

public final class IntentShortcutFragment extends Fragment implements Expandable {

    /**
     * Taken from the SettingsHost in onCreateView. expand reads it and collapse writes it, so both
     * need onCreateView to have run first.
     */
    public VpnProfile settings;

    /**
     * Set through setExpanded and returned by isExpanded. When true, isCollapsed marks an empty
     * package as an error.
     */
    public boolean showErrors;

    public CheckBox enableCheckBox;
    public View detailsContainer;
    public View pickButton;
    public ImageView iconView;
    public TextView labelView;
    public TextView packageField;
    public AutoCompleteTextView actionField;
    public TextView categoryField;
    public TextView dataField;
    public Button launchButton;
    public HashMap viewCache;

    public IntentShortcutFragment() {
        // Retaining the instance keeps settings set across configuration changes.
        setRetainInstance(true);
    }

    public final void updateAppInfo() {
        // The icon is cleared first, so an empty package or a failed lookup leaves no stale icon.
        // On an empty package the label keeps whatever text it had.
        iconView.setImageDrawable(null);

        if (packageField.getText().length() == 0)  {
            return;
        }

        try {
            // A null context throws a NullPointerException, which the catch below turns into the
            // not-found label, just as for an unknown package.
            final Context context = IntentShortcutFragment.this.getContext();
            if (context == null) {
                throw null;
            }

            final PackageManager pm = context.getPackageManager();
            // An unknown package name throws NameNotFoundException, which ends in the same
            // not-found label.
            final ApplicationInfo applicationInfo = pm.getApplicationInfo(packageField.getText().toString(), 0);
            iconView.setImageDrawable(pm.getApplicationIcon(applicationInfo));
            this.labelView.setText(pm.getApplicationLabel(applicationInfo));
            this.labelView.setError(null);
        } catch (Exception ex) {
            this.labelView.setText(R.string.app_not_found);
            this.labelView.setError(this.getString(R.string.app_not_found));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_intent_shortcut, container, false);
        this.enableCheckBox = v.findViewById(R.id.intent_enable);
        this.detailsContainer = v.findViewById(R.id.app_details);
        this.pickButton = v.findViewById(R.id.pick_app);
        this.iconView = v.findViewById(R.id.app_icon);
        this.labelView = v.findViewById(R.id.app_label);
        this.packageField = v.findViewById(R.id.app_package);
        this.actionField = v.findViewById(R.id.intent_action);
        this.categoryField = v.findViewById(R.id.intent_category);
        this.dataField = v.findViewById(R.id.intent_data);
        this.launchButton = v.findViewById(R.id.launch_button);

        // Checking the box shows the details and moves focus to them. Unchecking only hides them,
        // and the fields keep their contents.
        enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    detailsContainer.setVisibility(View.VISIBLE);
                    AppUtils.requestFocusOnParent(detailsContainer);
                } else {
                    detailsContainer.setVisibility(View.GONE);
                }
            }
        });
        this.pickButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View clicked) {
                // The picker receives a MAIN/LAUNCHER intent. The callback gets the picker
                // fragment itself and copies selectedPackage only when the pick was not cancelled,
                // then refreshes the icon and label.
                Intent appDetailsIntent = new Intent("android.intent.action.MAIN");
                appDetailsIntent.addCategory("android.intent.category.LAUNCHER");

                final ResultCallback callback = new ResultCallback() {
                    @Override
                    public final void onResult(Object obj) {
                        AppPickerFragment appPickerFragment = (AppPickerFragment) obj;
                        if (!appPickerFragment.cancelled) {
                            IntentShortcutFragment.this.packageField.setText(appPickerFragment.selectedPackage);
                            IntentShortcutFragment.this.updateAppInfo();
                        }
                    }
                };

                ButtonDialogFragment pickerDialog = AppPickerFragment.Companion.newInstance(appDetailsIntent, null, callback);
                pickerDialog.show(IntentShortcutFragment.this.getParentFragmentManager(), "ALDF");
            }
        });

        Context context = getContext();
        if (context == null) {
            throw null;
        }
        // The dropdown offers two actions. Picking MAIN sets the category to LAUNCHER, picking
        // VIEW clears it, and a typed-in action changes nothing.
        final ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line);
        adapter.add("android.intent.action.MAIN");
        adapter.add("android.intent.action.VIEW");

        this.actionField.setAdapter(adapter);
        this.actionField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Object item = adapterView.getItemAtPosition(position);
                // A non-String item becomes null and matches neither action, so only the keyboard
                // is hidden.
                String action = (String) (!(item instanceof String) ? null : item);
                if (Intrinsics.areEqual(action, "android.intent.action.MAIN")) {
                    categoryField.setText("android.intent.category.LAUNCHER");
                }
                if (Intrinsics.areEqual(action, "android.intent.action.VIEW")) {
                    categoryField.setText("");
                }

                Activity activity = IntentShortcutFragment.this.getActivity();
                if (activity == null) {
                    throw null;
                }
                AppUtils.hideKeyboard(activity);
            }
        });
        launchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                try {
                    // Category and data are added only when non-empty, so an empty category field
                    // sends an intent with no category.
                    Intent intent = new Intent(IntentShortcutFragment.this.actionField.getText().toString());
                    intent.setPackage(IntentShortcutFragment.this.packageField.getText().toString());
                    if (IntentShortcutFragment.this.categoryField.getText().length() > 0) {
                        intent.addCategory(IntentShortcutFragment.this.categoryField.getText().toString());
                    }
                    if (IntentShortcutFragment.this.dataField.getText().length() > 0) {
                        intent.setData(Uri.parse(IntentShortcutFragment.this.dataField.getText().toString()));
                    }
                    PackageManager packageManager = null;
                    ResolveInfo resolveInfo = null;
                    // When the package manager resolves the intent, its component is set
                    // explicitly. Otherwise the intent goes out with only the package set.
                    Context context = IntentShortcutFragment.this.getContext();
                    if (context != null) {
                        packageManager = context.getPackageManager();
                    }
                    if (packageManager != null) {
                        resolveInfo = packageManager.resolveActivity(intent, 0);
                    }
                    if (resolveInfo != null) {
                        intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                    }
                    intent.addFlags(268435456);
                    IntentShortcutFragment.this.startActivity(intent, null);
                } catch (Exception ex) {
                    DialogUtils.showMessage(IntentShortcutFragment.this, IntentShortcutFragment.this.getString(R.string.error), ex.toString());
                }
            }
        });

        // The profile is loaded and the fields filled only on first creation, or after the process
        // was killed; on other restores they are not reloaded from the profile. The host context
        // must be a HostActivity, or a NullPointerException is thrown.
        if (savedInstanceState == null || settings == null) {
            Context hostContext = getContext();
            SettingsHost host = (SettingsHost) (!(hostContext instanceof SettingsHost) ? null : hostContext);
            if (host == null) {
                throw null;
            }
            // expand then fills every field from this profile.
            settings = host.getProfile();
            expand();
        }

        return v;
    }

    /**
     * Returns false only when the shortcut is enabled with an empty package. Checked with package
     * "" gives false, and with showErrors set the label also shows the mandatory-field error and
     * takes focus. Unchecked, or checked with any package, gives true.
     */
    @Override public boolean isCollapsed() {
        boolean collapsed = true;
        if (enableCheckBox.isChecked() && packageField.getText().length()==0) {
            collapsed = false;
            if (showErrors) {
                labelView.setError(getString(R.string.error_mandatory_field));
                AppUtils.requestFocusOnParent(labelView);
            }

        }
        return collapsed;
    }

    /**
     * These two only store and return showErrors; no view is shown or hidden.
     */
    @Override public void setExpanded(boolean showErrors) { this.showErrors = showErrors; }
    @Override public boolean isExpanded() { return showErrors; }

    @Override public void collapse() {
        // All four options are cleared first, so an unchecked box leaves the profile with no
        // shortcut.
        settings.setStringOption100010(null);
        settings.setStringOption100020(null);
        settings.setStringOption100030(null);
        settings.setUriOption100040(null);
        if (enableCheckBox.isChecked()) {
            // An empty package is stored as "" rather than null, so the next expand still sees the
            // shortcut as enabled.
            settings.setStringOption100010(packageField.getText().toString());
            settings.setStringOption100020(actionField.getText().toString());
            settings.setStringOption100030(categoryField.getText().toString());
            // Blank data, such as spaces only, leaves the URI option null.
            if (!StringsKt.isBlank(dataField.getText())) {
                settings.setUriOption100040(Uri.parse(dataField.getText().toString()));
            }
        }
    }

    @Override public void expand() {
        // setChecked fires the checkbox listener when the checked state changes, so the details
        // container follows it. If the state is unchanged, the container's visibility stays as it
        // was.
        enableCheckBox.setChecked(settings.getStringOption100010() != null);
        if (enableCheckBox.isChecked()) {
            packageField.setText(settings.getStringOption100010());
            actionField.setText(settings.getStringOption100020());
            categoryField.setText(settings.getStringOption100030());
            Uri uri = settings.getUriOption100040();
            // A null URI gives null text, which leaves the field empty.
            dataField.setText(uri == null ? null : uri.toString());
        } else {
            packageField.setText("");
            // updateAppInfo returns early on the empty package, so this label text stays.
            labelView.setText(R.string.no_app);
            actionField.setText("android.intent.action.MAIN");
            categoryField.setText("android.intent.category.LAUNCHER");
            dataField.setText("");
        }
        updateAppInfo();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        HashMap viewCache = this.viewCache;
        if (viewCache != null) {
            viewCache.clear();
        }
    }
}
