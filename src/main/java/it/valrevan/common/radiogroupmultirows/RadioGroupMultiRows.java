/*
 * A RadioGroup meant to hold radio buttons nested inside intermediate layouts, not only as direct
 * children. A RadioGroupHierarchyListener, given this group, is installed by both constructors.
 * The helpers gather every nested RadioButton from a container. check() is guarded so that a call
 * arriving while a check is already in progress is dropped.
 */
package it.valrevan.common.radiogroupmultirows;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import unnamed.RadioGroupHierarchyListener;

/* This class has been made to allow checking RadioButtons needed to be in the same
 * group but placed on different rows or containers.
 */
public class RadioGroupMultiRows extends RadioGroup {

    /**
     * True only while super.check runs.
     */
    public boolean checking = false;

    public RadioGroupMultiRows(final Context context) {
        super(context);
        setOnHierarchyChangeListener(new RadioGroupHierarchyListener(this));
    }

    public RadioGroupMultiRows(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOnHierarchyChangeListener(new RadioGroupHierarchyListener(this));
    }

    /**
     * Static wrapper that returns the same list as getRadioButtons, but as a raw type.
     */
    public static ArrayList findRadioButtons(final RadioGroupMultiRows rows, final ViewGroup container) {
        return rows.getRadioButtons(container);
    }

    /**
     * A null container yields an empty list instead of throwing.
     */
    public final ArrayList<RadioButton> getRadioButtons(final ViewGroup container) {
        if (container == null) {
            return new ArrayList<>();
        }
        final ArrayList<RadioButton> list = new ArrayList<>();
        collectRadioButtons(container, list);
        return list;
    }

    /**
     * Depth-first walk that appends buttons in layout order and recurses into every nested
     * ViewGroup. For example, rows A{r1, r2} and B{r3} produce [r1, r2, r3].
     */
    public final void collectRadioButtons(final ViewGroup container, final ArrayList<RadioButton> list) {
        for (int i = 0, n = container.getChildCount(); i < n; i++) {
            final View child = container.getChildAt(i);
            if (child instanceof RadioButton) {
                list.add((RadioButton) child);
            } else if (child instanceof ViewGroup) {
                collectRadioButtons((ViewGroup) child, list);
            }
        }
    }

    @Override
    public void check(int id) {
        // Any check() that happens as a side effect of super.check, for example from a change
        // listener, is ignored. This stops the calls from looping.
        if (checking) {
            return;
        }
        checking = true;
        super.check(id);
        checking = false;
    }
}
