/*
 * Lets the user pick a VPN profile and a theme for a home-screen widget, and stores the choice per
 * widget id. onCreate fills two spinners and either preloads them from the stored configuration or
 * restores the in-progress WidgetConfig from instance state. The Save menu item writes the
 * selection back through Companion.saveConfig, refreshes widgets and returns the widget id as the
 * result. Subclasses supply buildIntent. Settings live in widget preferences as a list of prefixed
 * strings under the widget id, which loadConfig parses back.
 */
package unnamed;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import it.valrevan.widgets.AppWidget1x1Config;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class WidgetConfigActivity extends BaseActivity {

	public Spinner serverSpinner;
	public Spinner themeSpinner;

	public WidgetConfig config;
	public int appWidgetId;
	public ItemArrayAdapter serverAdapter;
	public ArrayAdapter<String> themeAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.updateLocale(this);
		AppUtils.applyTheme(this);
		setContentView(R.layout.activity_widget_config);
		serverSpinner = (Spinner) findViewById(R.id.spinnerServer);
		themeSpinner = (Spinner) findViewById(R.id.spinnerTheme);
		serverAdapter = new ItemArrayAdapter(this);
		serverSpinner.setAdapter(serverAdapter);
		themeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		themeAdapter.addAll(getResources().getStringArray(R.array.themeOptions));
		// Only the 1x1 widget keeps the first theme entry; every other subclass drops it.
		if (!(this instanceof AppWidget1x1Config))
			themeAdapter.remove(themeAdapter.getItem(0));
		themeSpinner.setAdapter(themeAdapter);
		// A fresh launch reads the widget id from the intent, with INVALID_APPWIDGET_ID marking it
		// missing; a recreation restores the config saved under S01 instead.
		if (savedInstanceState == null) {
			appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
			                                      AppWidgetManager.INVALID_APPWIDGET_ID);
			config = companion.loadConfig(this, appWidgetId, getClass());
			if (config.server != null) {
				int position = serverAdapter.indexOfKey(
						config.server != null ? config.server.getUuid() : null);
				// A stored profile that is no longer in the adapter leaves the spinner at its
				// default position.
				if (position != AdapterView.INVALID_POSITION)
					serverSpinner.setSelection(position);
				// SHORTCUT is kept only for the 1x1 widget; other widgets switch to LIGHT.
				if (!(this instanceof AppWidget1x1Config) &&
						config.theme == WidgetConfig.Theme.SHORTCUT)
					config.theme = WidgetConfig.Theme.LIGHT;
				// The spinner is matched by label text, so each theme maps to its localized
				// string; any theme other than SHORTCUT or DARK selects the light label.
				if (config.theme == WidgetConfig.Theme.SHORTCUT)
					themeSpinner.setSelection(
							themeAdapter.getPosition(getString(R.string.widgetShortcutTheme)));
				else if (config.theme == WidgetConfig.Theme.DARK)
					themeSpinner.setSelection(
							themeAdapter.getPosition(getString(R.string.widgetDarkTheme)));
				else
					themeSpinner.setSelection(
							themeAdapter.getPosition(getString(R.string.widgetLightTheme)));
			}
		} else {
			// A missing or non-WidgetConfig value throws NullPointerException.
			Object s01 = savedInstanceState.getSerializable("S01");
			WidgetConfig localS01 = s01 instanceof WidgetConfig ? (WidgetConfig) s01 : null;
			if (localS01 == null) {
				Intrinsics.throwNpe();
				throw null;
			}
			config = localS01;
			appWidgetId = config.appWidgetId;
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public abstract Intent buildIntent(Context context, int widgetId);

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.fragment_connection_dialog, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int identifier = item.getItemId();
		// Cancel closes the screen without setting a result.
		if (identifier == R.id.menuItemCancel) {
			finish();
			return true;
		}
		if (identifier != R.id.menuItemSave)
			return false;
		boolean ok = true;
		// With no server selected, a warning is shown and the screen stays open; returning true
		// still consumes the click.
		if (serverSpinner.getSelectedItem() == null) {
			DialogUtils.showMessage(this, R.string.title_warning, R.string.msgNoServers);
			ok = false;
		}
		if (!ok)
			return true;

		Object selectedItem = serverSpinner.getSelectedItem();
		VpnProfileDbItem selectedProfile = selectedItem instanceof VpnProfileDbItem ? (VpnProfileDbItem) selectedItem : null;
		config.server = selectedProfile != null ? selectedProfile.getVpnProfileWithDetails() : null;
		// The selected label is compared with each theme string; a label matching neither the
		// shortcut nor the dark string saves LIGHT.
		if (Intrinsics.areEqual(getString(R.string.widgetShortcutTheme), themeSpinner.getSelectedItem()))
			config.theme = WidgetConfig.Theme.SHORTCUT;
		else if (Intrinsics.areEqual(getString(R.string.widgetDarkTheme), themeSpinner.getSelectedItem()))
			config.theme = WidgetConfig.Theme.DARK;
		else
			config.theme = WidgetConfig.Theme.LIGHT;
		companion.saveConfig(this, config);
		SstpApp.Companion.updateWidgets(SstpApp.companion, this, null, null, null, 14);
		// The result carries the widget id back to the host together with RESULT_OK.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps unsaved choices across recreation; onCreate reads the same key.
		outState.putSerializable("S01", config);
	}

	public static final Companion companion = new Companion(null);

	public static final class WidgetConfig implements Serializable {

		public VpnProfile server;
		public int appWidgetId;
		public Theme theme;
		public Class<? extends WidgetConfigActivity> activityClass;

		public enum Theme {
			LIGHT, DARK, SHORTCUT;
		}

		public WidgetConfig() {
			// A new config defaults to SHORTCUT, which loadConfig keeps when no THEME entry is
			// stored.
			theme = Theme.SHORTCUT;
		}
	}

	public static final class Companion {

		public final WidgetConfig loadConfig(Context context, int widgetId,
		                                     Class<? extends WidgetConfigActivity> klass) {
			WidgetConfig config = new WidgetConfig();
			EncryptedPreferences pref = AppUtils.getWidgetPreferences(context);
			config.appWidgetId = widgetId;
			config.activityClass = klass;
			// The preferences key is the widget id in decimal; for example, id 42 uses key "42".
			List<String> entries = pref.getStringList(Integer.toString(widgetId), Collections.<String>emptyList());
			// An empty list falls back to a plain string under the same key, which is treated as
			// the profile id.
			if (entries.isEmpty()) {
				config.server = ConfigStore.findProfile(
						pref.getString(Integer.toString(widgetId), ""), true);
			} else {
				for (String elem : entries) {
					// Prefixes are stripped by length: "ID:" is 3 characters and "THEME:" is 6, so
					// "THEME:DARK" yields DARK. Later entries overwrite earlier ones, and an
					// unknown theme name makes valueOf throw IllegalArgumentException.
					if (elem.startsWith("ID:")) {
						config.server = ConfigStore.findProfile(
								elem.substring(3), true);
					} else if (elem.startsWith("THEME:"))
						config.theme = WidgetConfig.Theme.valueOf(elem.substring(6));
				}
			}
			return config;
		}

		public final void saveConfig(Context context, WidgetConfig config) {
			ArrayList<String> list = new ArrayList<>();
			StringBuilder builder = ViewUtils2.newBuilder("ID:");
			// A config without a server cannot be saved and throws NullPointerException.
			if (config.server == null) {
				Intrinsics.throwNpe();
				throw null;
			}
			list.add(builder.append(config.server.getUuid()).toString());
			// Stores the theme as its enum name so loadConfig can read it back with valueOf.
			list.add("THEME:" + config.theme.name());
			EncryptedPreferences pref = AppUtils.getWidgetPreferences(context);
			pref.putStringList(Integer.toString(config.appWidgetId), list);
			pref.save();
		}

		public Companion(DefaultConstructorMarker marker) {
		}

	}

}
