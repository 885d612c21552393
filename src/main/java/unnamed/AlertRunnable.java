/*
 * Holds an alert controller and two views so that a later run passes the controller's A field and
 * both views to the static AlertController.a call.
 */
package unnamed;

import android.view.View;

import androidx.appcompat.app.AlertController;

public class AlertRunnable implements Runnable {
    public final AlertController controller;
    public final View contentView;
    public final View buttonView;

    public AlertRunnable(AlertController controller, View contentView, View buttonView) {
        this.controller = controller;
        this.contentView = contentView;
        this.buttonView = buttonView;
    }

    @Override
    public void run() {
        AlertController.a(this.controller.A, this.contentView, this.buttonView);
    }
}
