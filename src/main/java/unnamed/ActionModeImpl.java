package unnamed;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

/**
 * Action mode shown in an ActionBarContextView: title, subtitle and custom view go to that view,
 * and menu events go to the callback.
 */
public class ActionModeImpl extends ActionMode2 implements d3.a {

    public Context context;
    public ActionBarContextView actionBarView;
    public WeakReference<View> customViewRef;
    public ActionMode2.ActionModeCallback callback;
    public d3 menu;
    public boolean finished;

    public ActionModeImpl(Context context, ActionBarContextView actionBarContextView, ActionMode2.ActionModeCallback actionModeCallback, boolean z) {
        this.context = context;
        this.actionBarView = actionBarContextView;
        this.callback = actionModeCallback;
        d3 menuBuilder = new d3(actionBarContextView.getContext());
        menuBuilder.l = 1;
        this.menu = menuBuilder;
        // Registers this as the menu's callback so item selections reach a(d3, MenuItem).
        this.menu.a(this);
    }

    @Override
    public MenuInflater d() {
        return new ActionMenuInflater(this.actionBarView.getContext());
    }

    @Override
    public Menu c() {
        return this.menu;
    }

    /**
     * Ends the mode once; later calls do nothing. 32 is
     * AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED.
     */
    @Override
    public void a() {
        if (!this.finished) {
            this.finished = true;
            this.actionBarView.sendAccessibilityEvent(32);
            this.callback.a(this);
        }
    }

    @Override
    public CharSequence f() {
        return this.actionBarView.getTitle();
    }

    @Override
    public CharSequence e() {
        return this.actionBarView.getSubtitle();
    }

    @Override
    public void a(CharSequence charSequence) {
        this.actionBarView.setSubtitle(charSequence);
    }

    @Override
    public void b(CharSequence charSequence) {
        this.actionBarView.setTitle(charSequence);
    }

    @Override
    public void a(View view) {
        this.actionBarView.setCustomView(view);
        // Held weakly so the mode does not keep the view alive; b() returns null once the view is
        // collected.
        this.customViewRef = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public void b(int resId) {
        b(this.context.getString(resId));
    }

    @Override
    public void a(int resId) {
        a(this.context.getString(resId));
    }

    /**
     * Stores the flag in c as well as passing it to the bar view.
     */
    @Override
    public void a(boolean z) {
        this.c = z;
        this.actionBarView.setTitleOptional(z);
    }

    @Override
    public View b() {
        WeakReference<View> weakReference = this.customViewRef;
        return weakReference != null ? (View) weakReference.get() : null;
    }

    @Override
    public void g() {
        this.callback.a(this, this.menu);
    }

    @Override
    public boolean h() {
        return this.actionBarView.c();
    }

    @Override
    public boolean a(d3 menuBuilder, MenuItem menuItem) {
        return this.callback.a(this, menuItem);
    }

    /**
     * A menu change re-runs g(), handing the menu to the callback, before the bar view is told.
     */
    @Override
    public void a(d3 menuBuilder) {
        g();
        this.actionBarView.e();
    }
}
