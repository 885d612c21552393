/*
 * A ToggleButton built with the platform toggle style; once the superclass has initialised, it
 * hands its XML attributes and that style to an AttrHelper.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class AttrToggleButton extends ToggleButton {

    public final AttrHelper attrHelper;

    public AttrToggleButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, android.R.attr.buttonStyleToggle);
        attrHelper = new AttrHelper(this);
        attrHelper.a(attributeSet, android.R.attr.buttonStyleToggle);
    }
}
