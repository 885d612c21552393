/*
 * Builds a menu popup anchored to a view only when one is first needed, then shows it. A cascading
 * popup is used when the screen is wide enough and a standard one otherwise. Callback, gravity and
 * modality are kept on the helper and copied into each new popup by getPopup; setCallback also
 * pushes the callback to a popup that already exists. When the popup is dismissed, the internal
 * listener drops it, so the next show builds a fresh one, and then tells any outside dismiss
 * listener.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class OverflowPopupHelper implements MenuHelper {
    public final int defStyleAttr;
    public final int defStyleRes;
    public final boolean forceOverflow;
    public final Context context;
    public final MenuBuilder menu;
    public View anchorView;
    public int gravity;
    public boolean modal;
    public MenuPopup popup;
    public PopupWindow.OnDismissListener dismissListener;
    public MenuHost.MenuCallback callback;
    /**
     * This listener is installed on every popup built here. It routes dismissal to onPopupDismiss,
     * which clears the cached popup.
     */
    public final PopupWindow.OnDismissListener internalDismissListener;

    public OverflowPopupHelper(Context context, MenuBuilder menu, View anchorView, boolean overflowOnly, int popupStyleAttr, int popupStyleRes) {
        super();
        // 8388611 is Gravity.START, so by default the popup lines up with the anchor's start edge.
        this.gravity = 8388611;
        this.internalDismissListener = new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                OverflowPopupHelper.this.onPopupDismiss();
            }
        };
        this.context = context;
        this.menu = menu;
        this.anchorView = anchorView;
        this.forceOverflow = overflowOnly;
        this.defStyleAttr = popupStyleAttr;
        this.defStyleRes = popupStyleRes;
    }

    public void setCallback(MenuHost.MenuCallback cb) {
        this.callback = cb;
        if (this.popup != null) {
            this.popup.setCallback(cb);
        }

    }

    public MenuPopup getPopup() {
        if (this.popup == null) {
            WindowManager windowManager = (WindowManager) this.context.getSystemService("window");
            Display display = windowManager.getDefaultDisplay();
            Point displaySize = new Point();
            // The real display size is used from API 17 on, otherwise the app-usable size. The
            // shorter side is compared, so rotating the device does not change the choice.
            if (Build.VERSION.SDK_INT >= 17) {
                display.getRealSize(displaySize);
            } else {
                display.getSize(displaySize);
            }

            int smallestWidth = Math.min(displaySize.x, displaySize.y);
            int minSmallestWidthCascading = this.context.getResources().getDimensionPixelSize(DimenIds.abc_cascading_menus_min_smallest_width);
            // For a 1080x1920 screen the shorter side is 1080 px. Cascading submenus are used when
            // that is at least the abc_cascading_menus_min_smallest_width dimension.
            boolean enableCascadingSubmenus = smallestWidth >= minSmallestWidthCascading;
            MenuPopup menuPopup;
            if (enableCascadingSubmenus) {
                menuPopup = new CascadingMenuPopup(this.context, this.anchorView, this.defStyleAttr, this.defStyleRes, this.forceOverflow);
            } else {
                menuPopup = new StandardMenuPopup(this.context, this.menu, this.anchorView, this.defStyleAttr, this.defStyleRes, this.forceOverflow);
            }

            menuPopup.setMenu(this.menu);
            menuPopup.setOnDismissListener(this.internalDismissListener);
            menuPopup.setAnchorView(this.anchorView);
            menuPopup.setCallback(this.callback);
            menuPopup.setModal(this.modal);
            menuPopup.setGravity(this.gravity);
            this.popup = menuPopup;
        }

        return this.popup;
    }

    public boolean show() {
        // Returns true if the popup is already showing. Returns false only when there is no anchor
        // view to attach to.
        if (this.isShowing()) {
            return true;
        } else if (this.anchorView == null) {
            return false;
        } else {
            this.showAt(0, 0, false, false);
            return true;
        }
    }

    public boolean isShowing() {
        return this.popup != null && this.popup.isShowing();
    }

    /**
     * disableOverlap is passed to setForceShowIcon. The offsets and epicenter are applied only
     * when useOffsets is true; otherwise the popup shows in its default position.
     */
    public final void showAt(int x, int y, boolean useOffsets, boolean disableOverlap) {
        MenuPopup popup = this.getPopup();
        popup.setForceShowIcon(disableOverlap);
        if (useOffsets) {
            int hgrav = DialogUtils.getAbsoluteGravity(this.gravity, ViewUtils.getLayoutDirection(this.anchorView));
            // The gravity is resolved against the anchor's layout direction. If the horizontal
            // bits give Gravity.RIGHT (5), x is moved left by the anchor's width, so the offset
            // counts from the anchor's right edge.
            if ((hgrav & 7) == 5) {
                x -= this.anchorView.getWidth();
            }

            popup.setHorizontalOffset(x);
            popup.setVerticalOffset(y);
            float dp = this.context.getResources().getDisplayMetrics().density;
            // The epicenter is a square 48 dp wide centred on (x, y). At density 2.0, halfSize is
            // 48 px, so the bounds run from x-48 to x+48.
            int halfSize = (int) (dp * 48.0F / 2.0F);
            popup.epicenterBounds = new Rect(x - halfSize, y - halfSize, x + halfSize, y + halfSize);
        }

        popup.show();
    }

    /**
     * Clearing the reference makes isShowing return false and makes getPopup build a new popup on
     * the next show.
     */
    public void onPopupDismiss() {
        this.popup = null;
        if (this.dismissListener != null) {
            this.dismissListener.onDismiss();
        }

    }
}
