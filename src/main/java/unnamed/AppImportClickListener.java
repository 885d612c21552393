/*
 * Click listener that sends both of its indexes to the same static import handler of
 * AppFilterFragment2, and casts target to that class on every click.
 */
package unnamed;

import android.view.View;

/**
 * Both indexes start the app import: 0 comes from the action button and 1 from the floating
 * button. Any other index throws a NullPointerException on click.
 */
final class AppImportClickListener implements View.OnClickListener {

    public final int index;
    public final Object target;

    /**
     * target is kept as Object, so a target of another class fails with a ClassCastException only
     * when it is clicked.
     */
    public  AppImportClickListener(int index, Object target)
    {
        this.index = index;
        this.target = target;
    }

    @Override
    public final void onClick(final View view) {

        switch(index)
        {
            case 0:
                AppFilterFragment2.onImportClick((AppFilterFragment2)target);
                break;

            case 1:
                AppFilterFragment2.onImportClick((AppFilterFragment2)target);
                break;

            default:
                throw null;

        }

    }
}
