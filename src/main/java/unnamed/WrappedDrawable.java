/*
 * Drawable that passes drawing, sizing, state, tint and other settings to one wrapped drawable.
 * Calls that vary across platform levels go through DrawableCompat. The wrapper registers itself
 * as the wrapped drawable's callback, so that drawable's invalidate and schedule requests come
 * back as the wrapper's own, and reach whatever hosts the wrapper. Bounds and level changes on the
 * wrapper are pushed down to the wrapped drawable. Most methods use the wrapped drawable directly,
 * so it must be non-null before they are called.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public class WrappedDrawable extends Drawable implements Drawable.Callback {
    public Drawable wrapped;

    public WrappedDrawable(Drawable wrapped) {
        Drawable previous = this.wrapped;
        if (previous != null) {
            previous.setCallback((Drawable.Callback) null);
        }

        this.wrapped = wrapped;
        if (wrapped != null) {
            // Setting this object as the callback routes the inner drawable's requests into
            // invalidateDrawable, scheduleDrawable and unscheduleDrawable below.
            wrapped.setCallback((Drawable.Callback) this);
        }
    }

    public void jumpToCurrentState() {
        this.wrapped.jumpToCurrentState();
    }

    public Drawable getWrappedDrawable() {
        return this.wrapped;
    }

    public void draw(Canvas canvas) {
        this.wrapped.draw(canvas);
    }

    public int getChangingConfigurations() {
        return this.wrapped.getChangingConfigurations();
    }

    /**
     * Returns the inner drawable's current drawable, never the wrapper itself.
     */
    public Drawable getCurrent() {
        return this.wrapped.getCurrent();
    }

    public int getIntrinsicHeight() {
        return this.wrapped.getIntrinsicHeight();
    }

    public int getIntrinsicWidth() {
        return this.wrapped.getIntrinsicWidth();
    }

    public int getMinimumHeight() {
        return this.wrapped.getMinimumHeight();
    }

    public int getMinimumWidth() {
        return this.wrapped.getMinimumWidth();
    }

    public int getOpacity() {
        return this.wrapped.getOpacity();
    }

    public boolean getPadding(Rect padding) {
        return this.wrapped.getPadding(padding);
    }

    public int[] getState() {
        return this.wrapped.getState();
    }

    public Region getTransparentRegion() {
        return this.wrapped.getTransparentRegion();
    }

    /**
     * The who argument is ignored; the wrapper invalidates itself, so its host redraws the whole
     * wrapper.
     */
    public void invalidateDrawable(Drawable who) {
        this.invalidateSelf();
    }

    /**
     * The auto-mirror, hotspot and tint calls go through DrawableCompat, which skips or adapts
     * them on platform levels where Drawable lacks those methods.
     */
    public boolean isAutoMirrored() {
        return DrawableCompat.isAutoMirrored(this.wrapped);
    }

    public boolean isStateful() {
        return this.wrapped.isStateful();
    }

    /**
     * Bounds set on the wrapper are copied to the inner drawable, so both draw in the same
     * rectangle.
     */
    public void onBoundsChange(Rect bounds) {
        this.wrapped.setBounds(bounds);
    }

    /**
     * Returns the inner drawable's answer on whether the new level changed its look. That answer
     * decides whether the wrapper redraws.
     */
    public boolean onLevelChange(int level) {
        return this.wrapped.setLevel(level);
    }

    /**
     * Scheduling is re-issued as the wrapper's own through scheduleSelf, so the wrapper's host
     * runs the runnable.
     */
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        this.scheduleSelf(what, when);
    }

    public void setAlpha(int alpha) {
        this.wrapped.setAlpha(alpha);
    }

    public void setAutoMirrored(boolean mirrored) {
        DrawableCompat.setAutoMirrored(this.wrapped, mirrored);
    }

    public void setChangingConfigurations(int configs) {
        this.wrapped.setChangingConfigurations(configs);
    }

    public void setColorFilter(ColorFilter cf) {
        this.wrapped.setColorFilter(cf);
    }

    public void setDither(boolean dither) {
        this.wrapped.setDither(dither);
    }

    public void setFilterBitmap(boolean filter) {
        this.wrapped.setFilterBitmap(filter);
    }

    public void setHotspot(float x, float y) {
        DrawableCompat.setHotspot(this.wrapped, x, y);
    }

    public void setHotspotBounds(int left, int top, int right, int bottom) {
        DrawableCompat.setHotspotBounds(this.wrapped, left, top, right, bottom);
    }

    public boolean setState(int[] stateSet) {
        return this.wrapped.setState(stateSet);
    }

    public void setTint(int tintColor) {
        DrawableCompat.setTint(this.wrapped, tintColor);
    }

    public void setTintList(ColorStateList tint) {
        DrawableCompat.setTintList(this.wrapped, tint);
    }

    public void setTintMode(PorterDuff.Mode tintMode) {
        DrawableCompat.setTintMode(this.wrapped, tintMode);
    }

    public boolean setVisible(boolean visible, boolean restart) {
        return super.setVisible(visible, restart) || this.wrapped.setVisible(visible, restart);
    }

    public void unscheduleDrawable(Drawable who, Runnable what) {
        this.unscheduleSelf(what);
    }
}
