/*
 * Shows a MenuBuilder as an AlertDialog list and keeps the dialog and the menu closing together.
 * The dialog, listPresenter and callback fields are assigned from outside after construction.
 * onClick, onDismiss and onKey use dialog or listPresenter without null checks, so both must be
 * set before the dialog can receive input. A tapped row is looked up in the list presenter's
 * adapter and performed on the menu. Dismissing the dialog reports the whole menu as closed.
 * Submenu and close events are forwarded to the optional callback.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ListMenuPresenter;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuPresenter;

public class DialogMenuPresenter implements DialogInterface.OnKeyListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener, MenuPresenter.Callback {
    public AlertDialog dialog;
    public ListMenuPresenter listPresenter;
    public MenuPresenter.Callback callback;
    public MenuBuilder menu;

    public DialogMenuPresenter(MenuBuilder menu) {
        this.menu = menu;
    }

    @Override
    public boolean onOpenSubMenu(MenuBuilder menu) {
        MenuPresenter.Callback callback = this.callback;
        if (callback != null) {
            return callback.onOpenSubMenu(menu);
        }
        return false;
    }

    @Override
    public void onCloseMenu(MenuBuilder menu, boolean allClosing) {
        // The dialog is dismissed only when every menu is closing or when the closing menu is this
        // one. A closing submenu leaves the dialog open, but the callback below hears about both
        // cases.
        if (allClosing || menu == this.menu) {
            AlertDialog alertDialogWrapper = this.dialog;
            if (alertDialogWrapper != null) {
                alertDialogWrapper.dismiss();
            }
        }
        MenuPresenter.Callback callback = this.callback;
        if (callback != null) {
            callback.onCloseMenu(menu, allClosing);
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // which is the row position. The adapter item at that position is cast to MenuItemImpl and
        // performed with flags 0.
        this.menu.performItemAction((MenuItemImpl) this.listPresenter.getAdapter().getItem(which), 0);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Passing true reports that all menus are closing, whatever caused the dismissal.
        this.listPresenter.onCloseMenu(this.menu, true);
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Menu and back keys close the dialog once they are released
        if (keyCode == 82 || keyCode == 4) {
            // Action 0 is ACTION_DOWN. Only the first press (repeat count 0) starts tracking on
            // the window's key dispatcher state, so the matching release can be recognised later.
            // Repeated presses fall through to performShortcut.
            if (keyEvent.getAction() == 0 && keyEvent.getRepeatCount() == 0) {
                Window window = this.dialog.getWindow();
                if (window != null) {
                    View decorView = window.getDecorView();
                    if (decorView != null) {
                        KeyEvent.DispatcherState keyDispatcherState = decorView.getKeyDispatcherState();
                        if (keyDispatcherState != null) {
                            keyDispatcherState.startTracking(keyEvent, this);
                            return true;
                        }
                    }
                }
            } else if (keyEvent.getAction() == 1 && !keyEvent.isCanceled()) {
                // Action 1 is ACTION_UP. Only a release that is not cancelled, and whose press the
                // dispatcher tracked, closes the menu and dismisses the dialog. A release whose
                // press was never tracked here falls through.
                Window window2 = this.dialog.getWindow();
                if (window2 != null) {
                    View decorView2 = window2.getDecorView();
                    if (decorView2 != null) {
                        KeyEvent.DispatcherState keyDispatcherState2 = decorView2.getKeyDispatcherState();
                        if (keyDispatcherState2 != null && keyDispatcherState2.isTracking(keyEvent)) {
                            this.menu.close(true);
                            dialogInterface.dismiss();
                            return true;
                        }
                    }
                }
            }
        }
        // Reached for other keys, and for menu or back keys when the window, decor view or
        // dispatcher state is missing. These are tried as menu shortcuts with flags 0.
        return this.menu.performShortcut(keyCode, keyEvent, 0);
    }
}
