/*
 * Declares the abstract contract an action bar implementation fulfils: title, subtitle, icon and
 * background setters, display-option toggles, configuration and key-shortcut hooks, and starting
 * an action mode. It also bundles the layout parameters that children use to carry a gravity, an
 * abstract tab model and a listener for menu-visibility changes.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;

public abstract class ActionBar2 {

	public abstract void setTitle(CharSequence title);

	public abstract void setTitle(int resId);

	public abstract void setSubtitle(CharSequence subtitle);

	public abstract void setDisplayUseLogoEnabled(boolean useLogo);

	public abstract void setDisplayShowHomeEnabled(boolean showHome);

	public abstract void setDisplayShowTitleEnabled(boolean showTitle);

	public abstract void setBackgroundDrawable(Drawable d);

	public abstract void setIcon(Drawable icon);

	public abstract int getDisplayOptions();

	public abstract boolean isShowing();

	public abstract void onConfigurationChanged(Configuration config);

	public abstract boolean handleKeyShortcut(int keyCode, KeyEvent event);

	public abstract Context getThemedContext();

	public abstract ActionMode startActionMode(ActionMode.Callback callback);

	public abstract void setHomeAsUp(boolean homeAsUp);

	public static class LayoutParams extends ViewGroup.MarginLayoutParams {

		/**
		 * Gravity flags for a child; 0 means no gravity was given.
		 */
		public int gravity = 0;

		public LayoutParams(int width, int height) {
			super(width, height);
			// Params built in code default to start-aligned and vertically centred, unlike params
			// built from XML, which fall back to 0 when no gravity attribute is set.
			this.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		}

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			// Reads android:layout_gravity through the ActionBarLayout styleable; the TypedArray
			// is recycled right after because it is a pooled resource.
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ActionBarLayout);
			this.gravity = array.getInt(R.styleable.ActionBarLayout_android_layout_gravity, 0);
			array.recycle();
		}

		public LayoutParams(LayoutParams other) {
			super(other);
			this.gravity = other.gravity;
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			// Generic params carry no gravity, so the field keeps its initial 0.
			super(source);
		}
	}

	@Deprecated
	public abstract static class Tab {

		public abstract Drawable getIcon();

		public abstract CharSequence getText();

		public abstract void select();

		public abstract View getCustomView();

		public abstract CharSequence getContentDescription();
	}

	public interface OnMenuVisibilityListener {
		void onMenuVisibilityChanged(boolean visible);
	}
}
