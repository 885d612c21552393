/*
 * Paints an ActionBarContainer's background by delegating to drawables held on the container and
 * choosing among them by its i flag. draw and getOutline make the same choice, so the outline
 * follows the drawable that is painted first.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ActionBarContainer;

public class ActionBarBackgroundDrawable extends Drawable {
    public final ActionBarContainer container;

    public ActionBarBackgroundDrawable(ActionBarContainer container) {
        this.container = container;
    }

    @Override
    public void draw(Canvas canvas) {
        Drawable drawable;
        // With i set, only h is painted; otherwise f is painted, then g on top of it, but g only
        // when j is also set.
        if (this.container.i) {
            drawable = this.container.h;
            if (drawable != null) drawable.draw(canvas);
        } else {
            drawable = this.container.f;
            if (drawable != null) drawable.draw(canvas);
            drawable = this.container.g;
            if ((drawable != null) && this.container.j) drawable.draw(canvas);
        }
    }

    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN, so no opacity is promised to the framework.
        return 0;
    }

    @Override
    public void getOutline(Outline outline) {
        Drawable drawable;
        ActionBarContainer container = this.container;
        if (container.i) {
            drawable = container.h;
            // Only h or f supplies the outline and g never does; a null drawable leaves the
            // outline as it was.
            if (drawable == null) return; else drawable.getOutline(outline);
        } else {
            drawable = container.f;
            if (drawable == null) return; else drawable.getOutline(outline);
        }
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }
}
