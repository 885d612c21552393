/*
 * Implements an appcompat ActionMode whose title, subtitle, custom view and title-optional state
 * are kept by an ActionBarContextView, while menu events go to a client ActionMode.Callback. The
 * constructor builds a MenuBuilder and registers this object as its callback. Item selections
 * therefore reach onActionItemClicked, and menu-mode changes run a fresh onPrepareActionMode.
 * finish notifies the callback the first time it is called; later calls do nothing.
 */
package unnamed;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public class ActionModeImpl extends ActionMode implements MenuBuilder.Callback {

    public Context context;
    public ActionBarContextView actionBarView;
    public WeakReference<View> customViewRef;
    public ActionMode.Callback callback;
    public MenuBuilder menu;
    /**
     * Set by the first finish call, so onDestroyActionMode is never delivered twice.
     */
    public boolean finished;

    public ActionModeImpl(Context context, ActionBarContextView actionBarContextView, ActionMode.Callback actionModeCallback, boolean z) {
        this.context = context;
        this.actionBarView = actionBarContextView;
        this.callback = actionModeCallback;
        MenuBuilder menuBuilder = new MenuBuilder(actionBarContextView.getContext());
        // 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM, used for items that set no show-as-action mode of
        // their own.
        menuBuilder.setDefaultShowAsAction(1);
        this.menu = menuBuilder;
        this.menu.setCallback(this);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return new SupportMenuInflater(this.actionBarView.getContext());
    }

    @Override
    public Menu getMenu() {
        return this.menu;
    }

    @Override
    public void finish() {
        if (!this.finished) {
            this.finished = true;
            // 32 is AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, sent before the callback is told
            // the mode is ending.
            this.actionBarView.sendAccessibilityEvent(32);
            this.callback.onDestroyActionMode(this);
        }
    }

    @Override
    public CharSequence getTitle() {
        return this.actionBarView.getTitle();
    }

    @Override
    public CharSequence getSubtitle() {
        return this.actionBarView.getSubtitle();
    }

    @Override
    public void setSubtitle(CharSequence charSequence) {
        this.actionBarView.setSubtitle(charSequence);
    }

    @Override
    public void setTitle(CharSequence charSequence) {
        this.actionBarView.setTitle(charSequence);
    }

    @Override
    public void setCustomView(View view) {
        this.actionBarView.setCustomView(view);
        // Held weakly so the mode does not keep the view alive; passing null clears the reference.
        this.customViewRef = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public void setTitle(int resId) {
        // The resource is resolved through the stored context and then handled like the
        // CharSequence overload.
        setTitle(this.context.getString(resId));
    }

    @Override
    public void setSubtitle(int resId) {
        setSubtitle(this.context.getString(resId));
    }

    @Override
    public void setTitleOptionalHint(boolean z) {
        super.setTitleOptionalHint(z);
        this.actionBarView.setTitleOptional(z);
    }

    @Override
    public View getCustomView() {
        WeakReference<View> weakReference = this.customViewRef;
        // Returns null if no view was set or if the view has since been garbage-collected.
        return weakReference != null ? (View) weakReference.get() : null;
    }

    @Override
    public void invalidate() {
        // Asks the callback to refresh the same menu instance that the context bar shows.
        this.callback.onPrepareActionMode(this, this.menu);
    }

    @Override
    public boolean isTitleOptional() {
        return this.actionBarView.isTitleOptional();
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
        return this.callback.onActionItemClicked(this, menuItem);
    }

    @Override
    public void onMenuModeChange(MenuBuilder menuBuilder) {
        // The menu is prepared again before the overflow opens, so the overflow shows the current
        // items.
        invalidate();
        this.actionBarView.showOverflowMenu();
    }
}
