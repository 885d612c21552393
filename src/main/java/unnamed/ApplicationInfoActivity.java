/*
 * Base screen for editing a plugin when another app starts it. At creation it applies the app's
 * locale and theme, then titles the window with the calling app's label. The menu adds save and
 * cancel, a breadcrumb subtitle, an up arrow and the caller's icon. Every exit path finishes the
 * activity, but only save sets the saved flag, which subclasses or callers can read through
 * isSaved.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public abstract class ApplicationInfoActivity extends BaseActivity {

    /**
     * Starts false and is set true only by the save action; no path resets it.
     */
    public boolean saved = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locale and theme are applied before any title or view is set, so those pick up the
        // updated settings.
        AppUtils.updateLocale(this);
        AppUtils.applyTheme(this);
        CharSequence label = null;
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getCallingPackage(), 0);
            label = getPackageManager().getApplicationLabel(info);
        } catch (NameNotFoundException ignored) {
        }

        // If the package lookup fails, label stays null and the window keeps its default title.
        if (label != null) {
            setTitle(label);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.plugin_edit, menu);
        getSupportActionBar().setSubtitle(DialogUtils.breadcrumb(this.getApplicationContext(), this.getIntent(), this.getString(R.string.plugin_name)));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A failed icon lookup is ignored, so the action bar simply shows no icon.
        try {
            Drawable icon = getPackageManager().getApplicationIcon(getCallingPackage());
            getSupportActionBar().setIcon(icon);
        } catch (NameNotFoundException ignored) { }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // This id finishes without marking the edit as saved, the same as cancel.
        if (16908332 == id) {
            this.finish();
            return true;
        } else if (R.id.action_save == id) {
            // The flag is set before finish so it is already true when lifecycle callbacks run
            // during teardown.
            this.saved = true;
            this.finish();
            return true;
        } else if (R.id.menu_cancel == id) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True only after the save item was chosen in this instance.
     */
    public boolean isSaved() {
        return saved;
    }
}
