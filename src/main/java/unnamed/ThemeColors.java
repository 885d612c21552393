/*
 * Reads colors from the context's theme by attribute and derives the color a view shows when
 * disabled. resolveColor and resolveColorStateList each load one attribute through
 * obtainStyledAttributes and recycle the array afterward. getDisabledColor uses the state list
 * when it is stateful, and otherwise fades the plain color by the theme's disabledAlpha.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.core.graphics.ColorUtils;

public class ThemeColors {

    /**
     * A negative attribute matches states where that flag is off, so this selects the not-enabled
     * state.
     */
    public static final int[] STATE_DISABLED = new int[]{-android.R.attr.state_enabled};
    public static final int[] STATE_FOCUSED = new int[]{android.R.attr.state_focused};
    public static final int[] STATE_PRESSED = new int[]{android.R.attr.state_pressed};
    public static final int[] STATE_CHECKED = new int[]{android.R.attr.state_checked};
    private static final int[] STATE_ACTIVATED = new int[]{android.R.attr.state_activated};
    private static final int[] STATE_SELECTED = new int[]{android.R.attr.state_selected};
    public static final int[] EMPTY_STATE = new int[0];
    /**
     * One-slot attribute array reused by both resolve methods; each overwrites slot 0 before its
     * lookup.
     */
    public static final int[] SCRATCH_ATTR = new int[1];

    /**
     * One TypedValue per thread, reused for the disabledAlpha lookup instead of allocating one on
     * each call.
     */
    public static final ThreadLocal<TypedValue> TYPED_VALUE_CACHE = new ThreadLocal<>();

    public static int getDisabledColor(Context context, int i) {
        ColorStateList resolveColorStateList = resolveColorStateList(context, i);
        if (resolveColorStateList == null || !resolveColorStateList.isStateful()) {
            TypedValue typedValue = TYPED_VALUE_CACHE.get();
            if (typedValue == null) {
                typedValue = new TypedValue();
                TYPED_VALUE_CACHE.set(typedValue);
            }
            context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, typedValue, true);
            float f = typedValue.getFloat();
            int resolveColor = resolveColor(context, i);
            // Example: a color with alpha 255 and a disabledAlpha of 0.5 gets round(127.5) = 128
            // as its new alpha, and red, green and blue are kept.
            return ColorUtils.setAlphaComponent(resolveColor, Math.round(((float) Color.alpha(resolveColor)) * f));
        }
        int[] disabledState = STATE_DISABLED;
        // Falls back to the list's default color when no entry matches the disabled state.
        return resolveColorStateList.getColorForState(disabledState, resolveColorStateList.getDefaultColor());
    }

    public static int resolveColor(Context context, int i) {
        int[] attrs = SCRATCH_ATTR;
        attrs[0] = i;
        TypedArray array = context.obtainStyledAttributes(null, attrs);
        try {
            // An unset attribute yields 0, which is fully transparent.
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    public static ColorStateList resolveColorStateList(Context context, int i) {
        int[] attrs = SCRATCH_ATTR;
        attrs[0] = i;
        TypedArray array = context.obtainStyledAttributes(null, attrs);
        try {
            if (array.hasValue(0)) {
                // A resource reference is loaded through ColorStateListCompat first; an inline
                // color, or a failed load, falls back to the array's own list, which may be null.
                int resourceId = array.getResourceId(0, 0);
                if (resourceId != 0) {
                    ColorStateList list = ColorStateListCompat.getColorStateList(context, resourceId);
                    if (list != null) {
                        return list;
                    }
                }
            }
            return array.getColorStateList(0);
        } finally {
            array.recycle();
        }
    }

}
