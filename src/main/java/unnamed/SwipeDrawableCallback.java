/*
 * Paints a backdrop behind a RecyclerView row while it is swiped sideways. The background fills
 * the strip the row has uncovered, and the icon sits at the edge the row is moving away from.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public abstract class SwipeDrawableCallback extends ItemTouchHelper.Callback {

    public Drawable background;
    public Drawable icon;
    public int iconMargin;

    public SwipeDrawableCallback(Drawable background, Drawable icon, float iconMargin) {
        super();
        this.background = background;
        this.icon = icon;
        this.iconMargin = (int)iconMargin;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {

        View itemView = viewHolder.itemView;

        int itemPosition = viewHolder.getAdapterPosition();

        // Rows without an adapter position or with no sideways shift get nothing drawn, and
        // super.onChildDraw is skipped as well.
        if (itemPosition == RecyclerView.NO_POSITION || dX == 0F) return;

        int left = itemView.getLeft();
        int right = itemView.getRight();
        int top = itemView.getTop();
        int bottom = itemView.getBottom();
        int icon_width = icon.getIntrinsicWidth();
        int icon_height = icon.getIntrinsicHeight();

        // Centres the icon vertically: a row from 100 to 300 with a 48-pixel icon gives pad 76, so
        // the icon spans 176 to 224.
        int pad = (bottom - top - icon_height)/2;
        int icon_top = top + pad;
        int icon_bottom = icon_top + icon_height;
        int icon_left, icon_right;

        // For negative dX, say -300 on a row ending at 1080, the background spans 780 to 1080; the
        // icon keeps its full size at the margin even while the strip is narrower than it.
        if (dX < 0) {
            icon_left = right - iconMargin - icon_width;
            icon_right = right - iconMargin;
            background.setBounds((int)dX + right, top, right, bottom);
        }
        else {
            icon_left = left + iconMargin;
            icon_right = left + iconMargin + icon_width;
            background.setBounds(left, top, left + (int)dX, bottom);
        }

        background.draw(c);

        icon.setBounds(icon_left, icon_top, icon_right, icon_bottom);
        icon.draw(c);

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
