package unnamed;

import android.widget.CheckBox;

/**
 * Check-box helper of the profile pages: ticks the box when the stored option equals the given
 * value (a null option leaves it unticked).
 */
public final class CheckBoxUtils {
    private CheckBoxUtils() {
    }

    public static void setChecked(boolean value, Boolean option, CheckBox checkBox) {
        ViewUtils2.setCheckedFromBoolean(value, option, checkBox);
    }
}
