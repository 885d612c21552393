/*
 * Builds the RemoteViews for a small widget from a WidgetConfig. It picks a dark or light layout
 * and icon set, then fills the status text, the pause slot and the disconnect button. With no
 * server it shows a not-found message and sends body clicks to pendingWidgetIntent. Otherwise the
 * layout depends first on whether the server's state tracker reports paused, then on the
 * connection state. Each click gets its PendingIntent from the pending helpers this class
 * inherits.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Builds the widget views for the configured VPN server and theme.
 */
public abstract class VpnRemoteViewsBuilder extends WidgetProvider {

    @Override
    public RemoteViews buildViews(Context context, WidgetConfigActivity.WidgetConfig config) {

        // The theme picks every resource at once, and any theme other than DARK gets the light
        // set.
        int resId;
        int pauseIcon;
        int connectIcon;
        int disconnectIcon;
        int color;
        if (config.theme == WidgetConfigActivity.WidgetConfig.Theme.DARK) {
            resId = R.layout.appwidget_small_dark;
            pauseIcon = R.drawable.widget_paused_dark;
            connectIcon = R.drawable.widget_disconnected_dark;
            disconnectIcon = R.drawable.widget_connected_dark;
            color = context.getResources().getColor(android.R.color.primary_text_dark);
        } else {
            resId = R.layout.appwidget_small_light;
            pauseIcon = R.drawable.widget_paused_light;
            connectIcon = R.drawable.widget_disconnected_light;
            disconnectIcon = R.drawable.widget_connected_light;
            color = context.getResources().getColor(android.R.color.primary_text_light);
        }
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), resId);
        // This is set before branching so every path starts from the theme color; only the
        // resume-blocked path overrides it.
        widgetView.setTextColor(R.id.status, color);
        // initialize this menu if server is NOT configured
        if (config.server == null) {
            widgetView.setTextViewText(R.id.status_line_1, "The VPN not exist!");
            widgetView.setTextViewText(R.id.status, "");
            // Both buttons are hidden, so the only action left is the body click to
            // pendingWidgetIntent.
            widgetView.setInt(R.id.connect_button, "setVisibility", View.GONE);
            widgetView.setInt(R.id.pause_button, "setVisibility", View.GONE);
            widgetView.setOnClickPendingIntent(R.id.body, pendingWidgetIntent(context, config));
            return widgetView;
        }

        String description;

        if (TextUtils.isEmpty(config.server.getProfileName()) ) {
            description = config.server.getProfileName();
        } else {
            description = config.server.getProfileName();
        }
        widgetView.setTextViewText(R.id.status_line_1, description);
        widgetView.setInt(R.id.connect_button, "setVisibility", View.VISIBLE);
        // The body opens the activity with an empty third argument; the resume-blocked path later
        // replaces this click with one passing T03.
        widgetView.setOnClickPendingIntent(R.id.body, pendingActivity(context, config, ""));

        String status;

        // The state is read once and turned into text before branching, so each path shows this
        // status unless the resume-blocked path swaps in the error string.
        VpnConnection.State state = config.server.getStateTracker().getConnectionState();
        status = VpnConnection.STATE_TEXT.getText(context, state);

        if (!config.server.getStateTracker().isPaused()) {
            // While not paused, the pause slot starts visible with the pause icon; the switch then
            // hides it, keeps it, or reuses it for a request.
            widgetView.setInt(R.id.pause_button, "setVisibility", View.VISIBLE);
            widgetView.setInt(R.id.pause_icon, "setImageResource", pauseIcon);
            PendingIntent pendingButtonIntent;
            switch (state) {
                // DISCONNECTING disables the disconnect button and attaches no click to it, so
                // only the body stays tappable during teardown.
                case DISCONNECTING:
                    widgetView.setInt(R.id.pause_button, "setVisibility", View.GONE);
                    widgetView.setInt(R.id.disconnect_button, "setImageResource", disconnectIcon);
                    widgetView.setBoolean(R.id.disconnect_button, "setEnabled", false);
                    widgetView.setTextViewText(R.id.status, status);
                    return widgetView;
                // DISCONNECTED turns the disconnect button into a connect button with the connect
                // icon, enabled and firing pendingConnect.
                case DISCONNECTED:
                    widgetView.setInt(R.id.pause_button, "setVisibility", View.GONE);
                    widgetView.setInt(R.id.disconnect_button, "setImageResource", connectIcon);
                    widgetView.setBoolean(R.id.disconnect_button, "setEnabled", true);
                    widgetView.setOnClickPendingIntent(R.id.disconnect_button, pendingConnect(context, config));
                    widgetView.setTextViewText(R.id.status, status);
                    return widgetView;
                // The two request states break out to the shared code below. There the pause slot
                // shows the connect icon, and both it and the body run the chosen intent: the password
                // prompt for a password request, the certificate question for a server certificate
                // request.
                case PWD_REQUEST:
                    pendingButtonIntent = pendingShowPasswordRequest(context, config);
                    break;
                case SAVE_SERVER_CERT_REQUEST:
                    pendingButtonIntent = pendingShowServerCertRequest(context, config);
                    break;
                // Every other state keeps the pause icon set above and wires working pause and
                // disconnect clicks.
                default:
                    widgetView.setInt(R.id.disconnect_button, "setImageResource", disconnectIcon);
                    widgetView.setBoolean(R.id.disconnect_button, "setEnabled", true);
                    widgetView.setOnClickPendingIntent(R.id.disconnect_button, pendingDisconnect(context, config));
                    widgetView.setOnClickPendingIntent(R.id.pause_icon, pendingPause(context, config));
                    widgetView.setTextViewText(R.id.status, status);
                    return widgetView;
            }
            widgetView.setInt(R.id.pause_button, "setVisibility", View.VISIBLE);
            widgetView.setInt(R.id.pause_icon, "setImageResource", connectIcon);
            widgetView.setOnClickPendingIntent(R.id.pause_icon, pendingButtonIntent);
            widgetView.setInt(R.id.disconnect_button, "setImageResource", disconnectIcon);
            widgetView.setBoolean(R.id.disconnect_button, "setEnabled", true);
            widgetView.setOnClickPendingIntent(R.id.disconnect_button, pendingDisconnect(context, config));
            // The body click is replaced too, so a tap outside the buttons also answers the
            // request instead of opening the activity.
            widgetView.setOnClickPendingIntent(R.id.body, pendingButtonIntent);
            widgetView.setTextViewText(R.id.status, status);
            return widgetView;
        }

        // This is the paused path. A blocked resume shows the error string in the closed-by-server
        // color, hides the pause slot and points the body at the activity with T03. Otherwise the
        // pause slot becomes a resume button showing the connect icon.
        if (config.server.getStateTracker().isResumeBlocked()) {
            status = context.getString(R.string.error);
            widgetView.setTextColor(R.id.status, context.getResources().getColor(R.color.widget_status_closed_by_server));
            widgetView.setInt(R.id.pause_button, "setVisibility", View.GONE);
            widgetView.setOnClickPendingIntent(R.id.body, pendingActivity(context, config, "T03"));
        } else {
            widgetView.setInt(R.id.pause_button, "setVisibility", View.VISIBLE);
            widgetView.setInt(R.id.pause_icon, "setImageResource", connectIcon);
            widgetView.setOnClickPendingIntent(R.id.pause_icon, pendingResume(context, config));
        }

        // The disconnect button is enabled in both paused cases, so a paused connection can still
        // be stopped from the widget.
        widgetView.setInt(R.id.disconnect_button, "setImageResource", disconnectIcon);
        widgetView.setBoolean(R.id.disconnect_button, "setEnabled", true);
        widgetView.setOnClickPendingIntent(R.id.disconnect_button, pendingDisconnect(context, config));

        widgetView.setTextViewText(R.id.status, status);
        return widgetView;
    }
}
