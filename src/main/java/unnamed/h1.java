/*
 * Keeps an ArrowDrawable and an activity's action bar home button in step with the start drawer of
 * a DrawerLayout. Action bar work goes through a ToggleDelegate: the activity's own when it is a
 * ThemeProvider, otherwise ActionBarDelegate, which uses the platform ActionBar from SDK 18 and
 * ActionBarHelper below that. The callbacks a and b move the arrow to position 1 or 0 and switch
 * the description between the two resource ids, while onOptionsItemSelected turns a home tap into
 * toggle.
 */
package unnamed;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Provides a binding between an application Actionbar and a DrawerLayout.
 */
public class h1 implements DrawerLayout.d {

    public interface ThemeProvider {
        ToggleDelegate getDelegate();
    }

    public interface ToggleDelegate {
        Context getActionBarThemeContext();
        Drawable getThemeUpIndicator();
        void setActionBarImage(Drawable drawable, int i);
        void setActionBarDescription(int i);
        boolean isNavigationVisible();
    }

    public boolean descriptionEnabled = true;
    public Drawable homeIcon;
    public boolean indicatorEnabled = true;
    public final int openResId;
    public final int closeResId;
    public boolean fallbackWarned = false;
    public final DrawerLayout drawerLayout;
    public ArrowDrawable arrowDrawable;
    public final ToggleDelegate delegate;

    /**
     * The delegate is chosen first because both the arrow's themed context and the saved home icon
     * come from it.
     */
    public h1(Activity activity, DrawerLayout drawerLayout, int openResId, int closeResId) {
        super();
        ToggleDelegate delegate;
        if (activity instanceof ThemeProvider) delegate = ((ThemeProvider)activity).getDelegate();
        else delegate = new ActionBarDelegate(activity);
        this.drawerLayout = drawerLayout;
        this.openResId = openResId;
        this.closeResId = closeResId;
        arrowDrawable = new ArrowDrawable(delegate.getActionBarThemeContext());
        // The theme's up indicator is captured once, here, and is what
        // setDrawerIndicatorEnabled(false) puts back.
        homeIcon = delegate.getThemeUpIndicator();
        this.delegate = delegate;
    }

    @Override
    public void a(View view) {
        setPosition(1.0f);
        // descriptionEnabled also serves as the indicator flag, so after
        // setDrawerIndicatorEnabled(false) these callbacks still move the arrow but leave the
        // description alone.
        if (descriptionEnabled)
            delegate.setActionBarDescription(closeResId);
    }

    @Override
    public void b(View drawerView) {
        setPosition(0f);
        if (descriptionEnabled)
            delegate.setActionBarDescription(openResId);
    }

    public final void setPosition(float position) {
        // Only the exact ends 0 and 1 change flag i; a middle value such as 0.5 leaves it at the
        // last end reached and changes only j.
        if (position == 1f) {
            if (arrowDrawable.i != true) {
                arrowDrawable.i = true;
                arrowDrawable.invalidateSelf();
            }
        }
        else if (position == 0f) {
            if (arrowDrawable.i != false) {
                arrowDrawable.i = false;
                arrowDrawable.invalidateSelf();
            }
        }
        // invalidateSelf runs only when a field actually changes, so repeating a position requests
        // no redraw, while a move to an end can request two.
        if (arrowDrawable.j != position) {
            arrowDrawable.j = position;
            arrowDrawable.invalidateSelf();
        }
    }

    /** Toggles the start drawer open/closed */
    public void toggle() {
        // The lock mode from c gates both branches: LOCK_MODE_LOCKED_OPEN blocks the call to a and
        // LOCK_MODE_LOCKED_CLOSED blocks the call to g; when f is true but the mode is locked
        // open, the else branch can still call g.
        int lockMode = drawerLayout.c(GravityCompat.START);
        if (drawerLayout.f(GravityCompat.START) && lockMode != DrawerLayout.LOCK_MODE_LOCKED_OPEN)
            drawerLayout.a(GravityCompat.START);
        else if (lockMode != DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            drawerLayout.g(GravityCompat.START);
    }

    public void setActionBarDescription(int resId) {}

    public void setActionBarImage(Drawable drawable, int resId) {
        // fallbackWarned latches true the first time home-as-up is found off; the image is set
        // regardless.
        if (!fallbackWarned && !delegate.isNavigationVisible())
            fallbackWarned = true;
        delegate.setActionBarImage(drawable, resId);
    }

    public void setDrawerIndicatorEnabled(boolean enable) {
        // The state is read from descriptionEnabled, which starts true, so enabling an already
        // enabled indicator does nothing.
        if (enable != descriptionEnabled) {
            Drawable icon;
            int description;
            if (enable) {
                icon = arrowDrawable;
                description = drawerLayout.e(GravityCompat.START) ? closeResId : openResId;
            }
            else {
                icon = homeIcon;
                description = 0;
            }
            setActionBarImage(icon, description);
            descriptionEnabled = enable;
        }
    }

    public static class ActionBarDelegate implements ToggleDelegate {
        public final Activity activity;
        public ActionBarHelper.IndicatorInfo cachedUpIndicator;

        public ActionBarDelegate(Activity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public Context getActionBarThemeContext() {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null)
                return actionBar.getThemedContext();
            return activity;
        }

        @Override
        public Drawable getThemeUpIndicator() {
            // From SDK 18 the icon comes from homeAsUpIndicator in the action bar style of the
            // themed context, and below that from the first entry of ActionBarHelper.THEME_ATTRS
            // in the activity theme; each TypedArray is recycled once the drawable has been read.
            if (Build.VERSION.SDK_INT >= 18) {
                TypedArray attrs = getActionBarThemeContext().obtainStyledAttributes(null, new int[]{android.R.attr.homeAsUpIndicator}, android.R.attr.actionBarStyle, 0);
                Drawable drawable = attrs.getDrawable(0);
                attrs.recycle();
                return drawable;
            }
            else {
                TypedArray typedArray = activity.obtainStyledAttributes(ActionBarHelper.THEME_ATTRS);
                Drawable drawable2 = typedArray.getDrawable(0);
                typedArray.recycle();
                return drawable2;
            }
        }

        @Override
        public void setActionBarDescription(int description) {
            if (Build.VERSION.SDK_INT >= 18) {
                ActionBar actionBar = activity.getActionBar();
                if (actionBar != null)
                    actionBar.setHomeActionContentDescription(description);
            }
            else
                cachedUpIndicator = ActionBarHelper.setActionBarDescription(cachedUpIndicator, activity, description);
        }

        @Override
        public boolean isNavigationVisible() {
            ActionBar actionBar = activity.getActionBar();
            // Bit 4 is ActionBar.DISPLAY_HOME_AS_UP, so this is false without an action bar or
            // when home-as-up is off.
            return actionBar != null && (actionBar.getDisplayOptions() & 4) != 0;
        }

        @Override
        public void setActionBarImage(Drawable icon, int contentDescription) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                if (Build.VERSION.SDK_INT >= 18) {
                    actionBar.setHomeAsUpIndicator(icon);
                    actionBar.setHomeActionContentDescription(contentDescription);
                }
                else {
                    // Below SDK 18, show-home is switched on only for the helper call and is left
                    // off afterwards; the IndicatorInfo returned replaces the cached one.
                    actionBar.setDisplayShowHomeEnabled(true);
                    cachedUpIndicator = ActionBarHelper.setActionBarIcon(activity, icon, contentDescription);
                    actionBar.setDisplayShowHomeEnabled(false);
                }
            }
        }
    }

    /**
     * This method should be called from your <code>Activity.onOptionsItemSelected(MenuItem)</code>
     * method to provide the toggle functionality.
     *
     * @param item The item that was clicked
     * @return <code>true</code> if the event was handled, <code>false</code> otherwise
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the platform home item is handled, and only while the indicator is enabled; any
        // other item returns false.
        if (item != null && item.getItemId() == android.R.id.home && descriptionEnabled) {
            toggle();
            return true;
        }
        return false;
    }
}
