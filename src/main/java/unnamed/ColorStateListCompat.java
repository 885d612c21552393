/*
 * Resolves a color resource to a ColorStateList. On API 23 and later it defers to the platform;
 * below that it inflates selector XML itself and keeps a per-Context cache. The cache maps each
 * Context weakly to a SparseArray of entries keyed by resource id. Each entry records the
 * Configuration it was built under, so a lookup after a configuration change discards the entry
 * and forces a fresh inflation. All cache reads and writes are guarded by the single cacheLock.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

@SuppressLint({"RestrictedAPI"})
public final class ColorStateListCompat {

	// One TypedValue per thread, reused across lookups so each call does not allocate a new one.
	public static final ThreadLocal<TypedValue> typedValueHolder = new ThreadLocal();
	// Weak keys let a Context and its cached lists be collected once nothing else holds that
	// Context.
	public static final WeakHashMap<Context, SparseArray<ColorStateListCompat.CacheEntry>> colorStateListCache = new WeakHashMap(0);
	public static final Object cacheLock = new Object();

	public static ColorStateList getColorStateList(Context context, int resId) {
		if (Build.VERSION.SDK_INT >= 23) {
			return context.getColorStateList(resId);
		} else {
			ColorStateList colorStateList = getCachedColorStateList(context, resId);
			if (colorStateList != null) {
				return colorStateList;
			} else {
				Resources resources = context.getResources();
				TypedValue value = typedValueHolder.get();
				if (value == null) {
					value = new TypedValue();
					typedValueHolder.set(value);
				}

				// The final true resolves references, so a resource that aliases another reports
				// the target's value type.
				resources.getValue(resId, value, true);
				// types 28..31 are plain color values, anything else may be a selector XML
				boolean isColorType = value.type >= 28 && value.type <= 31;
				if (!isColorType) {
					resources = context.getResources();
					XmlResourceParser xmlParser = resources.getXml(resId);

					try {
						// Any parse failure is swallowed and leaves colorStateList null, which
						// sends the call to the ContextCompat fallback below.
						colorStateList = ColorStateListInflaterCompat.createFromXml(resources, xmlParser, context.getTheme());
					} catch (Exception e) {
					}
				}

				if (colorStateList != null) {
					addColorStateListToCache(context, resId, colorStateList);
					return colorStateList;
				} else {
					// Plain color values and failed inflations are never cached, so each call
					// resolves them again.
					return ContextCompat.getColorStateList(context, resId);
				}
			}
		}
	}

	public static ColorStateList getCachedColorStateList(Context context, int resId) {
		synchronized (cacheLock) {
			SparseArray cacheEntry = colorStateListCache.get(context);
			if (cacheEntry != null && cacheEntry.size() > 0) {
				ColorStateListCompat.CacheEntry entry = (ColorStateListCompat.CacheEntry) cacheEntry.get(resId);
				if (entry != null) {
					// An entry built under a different Configuration, for example before a
					// rotation or locale change, is removed and null is returned so the caller
					// inflates again.
					if (entry.configuration.equals(context.getResources().getConfiguration())) {
						return entry.colorStateList;
					}

					cacheEntry.remove(resId);
				}
			}

			return null;
		}
	}

	public static void addColorStateListToCache(Context context, int resId, ColorStateList colorStateList) {
		synchronized(cacheLock) {
			SparseArray entry = (SparseArray)colorStateListCache.get(context);
			if (entry == null) {
				entry = new SparseArray();
				colorStateListCache.put(context, entry);
			}

			// append stores at most one entry per id; when the id is already present, its stale
			// value is replaced.
			entry.append(resId, new ColorStateListCompat.CacheEntry(colorStateList, context.getResources().getConfiguration()));
		}
	}

	public static Drawable getDrawable(Context context, int resId) {
		return AppCompatResources.getDrawable(context, resId);
	}

	public static class CacheEntry {

		public final ColorStateList colorStateList;
		public final Configuration configuration;

		public CacheEntry(ColorStateList colorStateList, Configuration configuration) {
			this.colorStateList = colorStateList;
			this.configuration = configuration;
		}
	}
}
