/*
 * Builds the 1x1 widget views for a widget's configured VPN profile. It picks a layout and toggle
 * icons from the theme, then sets the profile name and body click. It then chooses the toggle icon
 * and click intent from the profile's connection state. When no server is configured, it shows a
 * fixed message, the disconnected icon and a body click from pendingWidgetIntent. All pending
 * intents come from WidgetProvider helpers.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.widget.RemoteViews;

import kotlin.jvm.internal.Intrinsics;

public abstract class WidgetRemoteViewsFactory extends WidgetProvider {
    @Override
    public RemoteViews buildViews(Context context, WidgetConfigActivity.WidgetConfig widgetConfig) {
        int layoutId;
        int disconnectedIcon;
        int pausedIcon;
        int requestIcon;
        WidgetConfigActivity.WidgetConfig.Theme theme = widgetConfig.theme;
        WidgetConfigActivity.WidgetConfig.Theme shortcutTheme = WidgetConfigActivity.WidgetConfig.Theme.SHORTCUT;
        // These two starting values matter outside the shortcut branch. DARK keeps defaultIcon as
        // the dark connected drawable, and the light branch keeps connectedIcon as the light one.
        // In both non-shortcut themes, the default, connected and request icons are therefore one
        // drawable.
        int defaultIcon = R.drawable.widget_connected_dark;
        int connectedIcon = R.drawable.widget_connected_light;
        if (theme == shortcutTheme) {
            layoutId = R.layout.appwidget_1x1_shortcut;
            disconnectedIcon = R.mipmap.shortcut_disconnected;
            // Only the shortcut theme gives defaultIcon its own image, used for states the switch
            // does not list.
            defaultIcon = R.mipmap.shortcut_connectint;
            connectedIcon = R.mipmap.shortcut_connected;
            pausedIcon = R.mipmap.shortcut_paused;
            requestIcon = R.mipmap.shortcut_warning;
        } else if (theme == WidgetConfigActivity.WidgetConfig.Theme.DARK) {
            layoutId = R.layout.appwidget_1x1_dark;
            disconnectedIcon = R.drawable.widget_disconnected_dark;
            pausedIcon = R.drawable.widget_paused_dark;
            connectedIcon = R.drawable.widget_connected_dark;
            requestIcon = R.drawable.widget_connected_dark;
        } else {
            layoutId = R.layout.appwidget_1x1_light;
            disconnectedIcon = R.drawable.widget_disconnected_light;
            pausedIcon = R.drawable.widget_paused_light;
            defaultIcon = R.drawable.widget_connected_light;
            requestIcon = R.drawable.widget_connected_light;
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        // Returns early, before the icon frame is made visible and before any state is read.
        if (widgetConfig.server == null) {
            remoteViews.setTextViewText(R.id.name, "The VPN not exist!");
            remoteViews.setInt(R.id.toggle_button, "setImageResource", disconnectedIcon);
            remoteViews.setOnClickPendingIntent(R.id.body, pendingWidgetIntent(context, widgetConfig));
            return remoteViews;
        }
        VpnProfile vpnProfile = widgetConfig.server;
        if (vpnProfile != null) {
            VpnProfile vpnProfile2 = TextUtils.isEmpty(vpnProfile.getProfileName()) ? widgetConfig.server : widgetConfig.server;
            if (vpnProfile2 != null) {
                remoteViews.setTextViewText(R.id.name, vpnProfile2.getProfileName());
                // 0 is View.VISIBLE. Only configured profiles show the icon frame this way.
                remoteViews.setInt(R.id.widget_icon_frame, "setVisibility", 0);
                // The body opens the activity with "" as the last argument, while the
                // blocked-resume case below passes "T03".
                remoteViews.setOnClickPendingIntent(R.id.body, pendingActivity(context, widgetConfig, ""));
                VpnProfile vpnProfile3 = widgetConfig.server;
                if (vpnProfile3 == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                switch (vpnProfile3.getStateTracker().getConnectionState()) {
                    case DISCONNECTED:
                        // Disconnected: tapping the toggle connects.
                        remoteViews.setInt(R.id.toggle_button, "setImageResource", disconnectedIcon);
                        remoteViews.setOnClickPendingIntent(R.id.toggle_button, pendingConnect(context, widgetConfig));
                        break;
                    case PAUSED:
                        VpnProfile vpnProfile4 = widgetConfig.server;
                        if (vpnProfile4 != null) {
                            // A paused profile whose resume is blocked shows the request icon and
                            // opens the activity instead of resuming. Otherwise the paused icon
                            // resumes on tap.
                            if (vpnProfile4.getStateTracker().isResumeBlocked()) {
                                remoteViews.setInt(R.id.toggle_button, "setImageResource", requestIcon);
                                remoteViews.setOnClickPendingIntent(R.id.toggle_button, pendingActivity(context, widgetConfig, "T03"));
                                break;
                            } else {
                                remoteViews.setInt(R.id.toggle_button, "setImageResource", pausedIcon);
                                remoteViews.setOnClickPendingIntent(R.id.toggle_button, pendingResume(context, widgetConfig));
                                break;
                            }
                        } else {
                            Intrinsics.throwNpe();
                            throw null;
                        }
                    case CONNECTED:
                        // Connected: tapping the toggle disconnects.
                        remoteViews.setInt(R.id.toggle_button, "setImageResource", connectedIcon);
                        remoteViews.setOnClickPendingIntent(R.id.toggle_button, pendingDisconnect(context, widgetConfig));
                        break;
                    case SAVE_SERVER_CERT_REQUEST:
                        // Both request states use the request icon but open different screens: the
                        // server certificate request here and the password request below.
                        remoteViews.setInt(R.id.toggle_button, "setImageResource", requestIcon);
                        remoteViews.setOnClickPendingIntent(R.id.toggle_button, pendingShowServerCertRequest(context, widgetConfig));
                        break;
                    case PWD_REQUEST:
                        remoteViews.setInt(R.id.toggle_button, "setImageResource", requestIcon);
                        remoteViews.setOnClickPendingIntent(R.id.toggle_button, pendingShowPasswordRequest(context, widgetConfig));
                        break;
                    default:
                        // Any state not listed above gets defaultIcon, and a tap still
                        // disconnects.
                        remoteViews.setInt(R.id.toggle_button, "setImageResource", defaultIcon);
                        remoteViews.setOnClickPendingIntent(R.id.toggle_button, pendingDisconnect(context, widgetConfig));
                        break;
                }
                return remoteViews;
            }
            Intrinsics.throwNpe();
            throw null;
        }
        Intrinsics.throwNpe();
        throw null;
    }
}
