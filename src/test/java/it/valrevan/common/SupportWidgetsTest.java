package it.valrevan.common;

import android.content.Context;
import android.os.Parcelable;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.valrevan.common.indeterminatecheckbox.IndeterminateCheckBox;
import it.valrevan.common.radiogroupmultirows.RadioGroupMultiRows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's own widgets, used by the settings pages ("as global" boxes) and by grouped radio buttons. */
@RunWith(RobolectricTestRunner.class)
public class SupportWidgetsTest {

    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            androidx.appcompat.R.style.Theme_AppCompat_Light);

    @Test
    public void indeterminateCheckBoxCyclesThroughThreeStatesAndKeepsThemOverSaveAndRestore() {
        IndeterminateCheckBox box = new IndeterminateCheckBox(context);
        box.toggle();
        assertTrue(box.isIndeterminate());
        assertFalse(box.isChecked());

        Parcelable saved = box.onSaveInstanceState();
        IndeterminateCheckBox restored = new IndeterminateCheckBox(context);
        restored.onRestoreInstanceState(saved);
        assertTrue(restored.isIndeterminate());

        box.toggle();
        assertFalse(box.isIndeterminate());
        assertTrue(box.isChecked());
        box.toggle();
        assertFalse(box.isIndeterminate());
        assertFalse(box.isChecked());
    }

    @Test
    public void indeterminateListenerHearsEachChange() {
        IndeterminateCheckBox box = new IndeterminateCheckBox(context);
        final int[] calls = {0};
        box.setOnIndeterminateChangeListener((cb, value) -> calls[0]++);
        box.toggle();
        box.toggle();
        assertEquals(2, calls[0]);
    }

    @Test
    public void radioGroupMultiRowsKeepsOneButtonCheckedAcrossRows() {
        RadioGroupMultiRows group = new RadioGroupMultiRows(context);
        LinearLayout row1 = new LinearLayout(context);
        LinearLayout row2 = new LinearLayout(context);
        RadioButton a = new RadioButton(context);
        RadioButton b = new RadioButton(context);
        RadioButton c = new RadioButton(context);
        row1.addView(a);
        row1.addView(b);
        row2.addView(c);
        group.addView(row1);
        group.addView(row2);

        a.setChecked(true);
        assertEquals(a.getId(), group.getCheckedRadioButtonId());
        c.setChecked(true);
        assertFalse(a.isChecked());
        assertTrue(c.isChecked());
        assertEquals(c.getId(), group.getCheckedRadioButtonId());
        b.setChecked(true);
        assertFalse(c.isChecked());
        assertEquals(b.getId(), group.getCheckedRadioButtonId());
    }
}
