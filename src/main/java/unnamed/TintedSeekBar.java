/*
 * A SeekBar that lets SeekBarTintHelper read its styled attributes and keeps the helper's tick
 * mark drawable in step with the bar's state changes, state jumps and drawing.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.R;

public class TintedSeekBar extends SeekBar {
    public final SeekBarTintHelper helper;

    public TintedSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, R.attr.seekBarStyle);
        this.helper = new SeekBarTintHelper(this);
        this.helper.loadFromAttributes(attributeSet, R.attr.seekBarStyle);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        SeekBarTintHelper tint = this.helper;
        // setState returns true only when the drawable's appearance changed, so the view redraws
        // only then.
        if (tint.tickMark != null && tint.tickMark.isStateful() && tint.tickMark.setState(tint.view.getDrawableState())) {
            tint.view.invalidateDrawable(tint.tickMark);
        }
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (this.helper.tickMark != null) {
            this.helper.tickMark.jumpToCurrentState();
        }
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Tick marks are drawn after the bar, so they sit on top of the track.
        this.helper.drawTickMarks(canvas);
    }
}
