/*
 * Wires up each row that enters the group and unwires it when it leaves, so the group's check(id)
 * stays the one place where a single checked button across all rows is kept.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import it.valrevan.common.radiogroupmultirows.RadioGroupMultiRows;

/**
 * Hooks the RadioButtons of each row added to a RadioGroupMultiRows into the group: checking one
 * calls rows.check(id), which unchecks the button checked before, whatever row it sits in.
 * Buttons without an id get a generated one, since the group finds them by id.
 */
public final class RadioGroupHierarchyListener implements ViewGroup.OnHierarchyChangeListener {

    public final RadioGroupMultiRows rows;

    public RadioGroupHierarchyListener(RadioGroupMultiRows rows) {
        this.rows = rows;
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        // A RadioButton added as a direct child is no ViewGroup and is passed over here.
        if (!(child instanceof ViewGroup)) return;
        for (Object o : RadioGroupMultiRows.findRadioButtons(rows, (ViewGroup) child)) {
            RadioButton button = (RadioButton) o;
            if (button.getId() == View.NO_ID) {
                button.setId(View.generateViewId());
            }
            // setOnCheckedChangeListener replaces any earlier listener, so a row added again is
            // not hooked twice.
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only checks are forwarded; the uncheck that check() causes on the previous
                    // button arrives with isChecked false and is ignored, so the two do not call
                    // each other in a loop.
                    if (isChecked) {
                        rows.check(buttonView.getId());
                    }
                }
            });
        }
    }

    /**
     * Clearing each button's listener keeps a removed row from still changing the group's
     * selection.
     */
    @Override
    public void onChildViewRemoved(View parent, View child) {
        if (!(child instanceof ViewGroup)) return;
        for (Object o : RadioGroupMultiRows.findRadioButtons(rows, (ViewGroup) child)) {
            ((RadioButton) o).setOnCheckedChangeListener(null);
        }
    }
}
