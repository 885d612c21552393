/*
 * Exposes a Drawable's alpha as an Integer property for animation. From API 19 on, get reads
 * Drawable.getAlpha. Below that, set records each value in a weak-keyed map and get returns it, or
 * 255 for a drawable that was never set.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Property;

import java.util.WeakHashMap;

/**
 * Alpha property for drawables; below API 19 the last value set is remembered in a map.
 */
public class DrawableAlphaProperty extends Property<Drawable, Integer> {
    public static final Property<Drawable, Integer> drawableAlpha = new DrawableAlphaProperty();

    public final WeakHashMap<Drawable, Integer> alphaMap;

    public DrawableAlphaProperty() {
        super(Integer.class, "drawableAlphaCompat");
        alphaMap = new WeakHashMap<>();
    }

    @Override
    public Integer get(Drawable object) {
        if (Build.VERSION.SDK_INT >= 19) {
            return object.getAlpha();
        }

        if (alphaMap.containsKey(object)) {
            return alphaMap.get(object);
        }
        return 255;
    }

    @Override
    public void set(Drawable object, Integer value) {
        if (Build.VERSION.SDK_INT < 19) {
            alphaMap.put(object, value);
        }
        // setAlpha is called on every API level; the map only serves reads on old ones.
        object.setAlpha(value);
    }
}
