/*
 * Stops a TabHost from reacting to touch-mode changes by unregistering it from the view tree
 * observer as soon as this view attaches. A TabHost with id android.R.id.tabhost must exist in the
 * same root hierarchy, or the lookup returns null and the call fails. Removing the listener has an
 * effect only if the TabHost registered itself first.
 */
package it.valrevan.common.patches;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TabHost;

public class TabPatchView extends View {

    public TabPatchView(Context context) {
        super(context);
    }

    public TabPatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabPatchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        View rootView = getRootView();
        TabHost tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        ViewTreeObserver observer = tabHost.getViewTreeObserver();
        observer.removeOnTouchModeChangeListener(tabHost);
    }
}
