package unnamed;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Method;

/**
 * Sets the {@link ActionBar} up indicator and its content description, through the
 * reflected {@code setHomeAsUpIndicator} and {@code setHomeActionContentDescription}
 * methods where they exist, otherwise through the ImageView beside the home view.
 */
public class ActionBarHelper {

    public static final int[] THEME_ATTRS = new int[] {
            android.R.attr.homeAsUpIndicator
    };

    // Icon management on AB
    public static class UpIndicatorHelper {
        public Method setIconMethod;
        public Method setDescriptionMethod;
        public ImageView iconView;

        public UpIndicatorHelper(Activity activity) {
            super();
            try {
                // Both methods are looked up in one try. The view fallback runs only when one of
                // them is missing.
                setIconMethod = ActionBar.class.getDeclaredMethod("setHomeAsUpIndicator", Drawable.class);
                setDescriptionMethod = ActionBar.class.getDeclaredMethod("setHomeActionContentDescription", int.class);
            } catch (NoSuchMethodException e) {
                // fall back to the view that sits next to the home view
                View home = activity.findViewById(android.R.id.home);
                // The fallback needs the home view to exist and its parent to hold exactly two
                // children. Otherwise iconView stays null and later calls change nothing.
                if (home == null) { return; }
                ViewGroup parent = (ViewGroup) home.getParent();
                int childCount = parent.getChildCount();
                if (childCount != 2) { return; }
                View first = parent.getChildAt(0);
                View second = parent.getChildAt(1);
                // The up indicator is taken to be whichever child is not the home view.
                View up = first.getId() == android.R.id.home ? second : first;
                if (up instanceof ImageView) { iconView = (ImageView) up; }
            }
        }
    }

    public static UpIndicatorHelper setActionBarIcon(
            Activity activity, Drawable drawable, int contentDescription) {
        UpIndicatorHelper helper = new UpIndicatorHelper(activity);

        // Use the reflected ActionBar methods
        if (helper.setIconMethod != null) {
            try {
                ActionBar ab = activity.getActionBar();
                helper.setIconMethod.invoke(ab, drawable);
                // Any reflective failure is swallowed, and the action bar is left as it was.
                helper.setDescriptionMethod.invoke(ab, contentDescription);
            } catch (Exception e) { }
        } else {
            // The fallback path sets only the drawable. The content description is not applied
            // there.
            if (helper.iconView != null) {
                helper.iconView.setImageDrawable(drawable);
            }
        }

        return helper;
    }

    public static UpIndicatorHelper setActionBarDescription(
            UpIndicatorHelper helper, Activity activity, int contentDescription) {
        // A null helper is allowed but repeats the reflection lookup. Passing back the helper from
        // setActionBarIcon avoids that.
        if (helper == null) {
            helper = new UpIndicatorHelper(activity);
        }

        // Use the reflected ActionBar methods
        if (helper.setIconMethod != null) {
            try {
                ActionBar ab = activity.getActionBar();
                helper.setDescriptionMethod.invoke(ab, contentDescription);
                // refresh the action bar on KitKat and below
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    ab.setSubtitle(ab.getSubtitle());
                }
            } catch (Exception e) { }
        }

        return helper;
    }
}
