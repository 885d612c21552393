/*
 * Rating bar that has a RatingBarHelper load its attributes. Once the helper holds a sample tile
 * bitmap, the bar's measured width becomes one tile per star.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RatingBar;

public class HelperRatingBar extends RatingBar {
    public final RatingBarHelper helper = new RatingBarHelper(this);

    public HelperRatingBar(Context context, AttributeSet attrs) {
        // The same style attribute goes both to the superclass and to the helper, so both read the
        // same defaults.
        super(context, attrs, R.attr.ratingBarStyle);
        this.helper.loadFromAttributes(attrs, R.attr.ratingBarStyle);
    }

    @Override
    public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Bitmap sampleTile = this.helper.sampleTile;
        if (sampleTile != null) {
            // The wanted width is tile width times star count: a 24 px tile and 5 stars ask for
            // 120 px. resolveSizeAndState then fits that to the parent's width spec, and the
            // height from super is kept.
            int width = sampleTile.getWidth() * this.getNumStars();
            int measuredWidth = View.resolveSizeAndState(width, widthMeasureSpec, 0);
            this.setMeasuredDimension(measuredWidth, this.getMeasuredHeight());
        }

    }
}
