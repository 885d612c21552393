package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.widget.RemoteViews;

import kotlin.jvm.internal.Intrinsics;

/**
 * Builds the widget's RemoteViews from the theme and the profile's current state.
 */
public abstract class WidgetRemoteViewsFactory extends WidgetProvider {
    @Override
    public RemoteViews buildViews(Context context, WidgetConfigActivity.WidgetConfig widgetConfig) {
        int layoutId;
        int disconnectedIcon;
        int pausedIcon;
        int requestIcon;
        WidgetConfigActivity.WidgetConfig.Theme theme = widgetConfig.theme;
        WidgetConfigActivity.WidgetConfig.Theme shortcutTheme = WidgetConfigActivity.WidgetConfig.Theme.SHORTCUT;
        int defaultIcon = 2131230887;
        int connectedIcon = 2131230886;
        // The shortcut theme has its own layout and five separate icons. In the dark and light
        // themes, the connected, request and fallback states share one icon each.
        if (theme == shortcutTheme) {
            layoutId = 2131492899;
            disconnectedIcon = 2131623941;
            defaultIcon = 2131623940;
            connectedIcon = 2131623939;
            pausedIcon = 2131623943;
            requestIcon = 2131623945;
        } else if (theme == WidgetConfigActivity.WidgetConfig.Theme.DARK) {
            layoutId = 2131492898;
            disconnectedIcon = 2131230885;
            pausedIcon = 2131230867;
            connectedIcon = 2131230887;
            requestIcon = 2131230887;
        } else {
            layoutId = 2131492897;
            disconnectedIcon = 2131230884;
            pausedIcon = 2131230866;
            defaultIcon = 2131230886;
            requestIcon = 2131230886;
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        // With no profile, the widget shows a fixed message and the disconnected icon. Tapping the
        // body still fires pendingWidgetIntent.
        if (widgetConfig.server == null) {
            remoteViews.setTextViewText(2131296629, "The VPN not exist!");
            remoteViews.setInt(2131296349, "setImageResource", disconnectedIcon);
            remoteViews.setOnClickPendingIntent(2131296392, pendingWidgetIntent(context, widgetConfig));
            return remoteViews;
        }
        VpnProfile vpnProfile = widgetConfig.server;
        if (vpnProfile != null) {
            VpnProfile vpnProfile2 = TextUtils.isEmpty(vpnProfile.getProfileName()) ? widgetConfig.server : widgetConfig.server;
            if (vpnProfile2 != null) {
                remoteViews.setTextViewText(2131296629, vpnProfile2.getProfileName());
                // 0 is View.VISIBLE.
                remoteViews.setInt(2131296350, "setVisibility", 0);
                // The body opens the activity with an empty action. The state icon gets its own
                // click target below.
                remoteViews.setOnClickPendingIntent(2131296392, pendingActivity(context, widgetConfig, ""));
                VpnProfile vpnProfile3 = widgetConfig.server;
                if (vpnProfile3 == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                // The state sets the icon and its tap action. Disconnected connects and connected
                // disconnects. Paused resumes, or opens the activity with "T03" when resume is
                // blocked. The certificate and password requests open their prompts. Any other
                // state shows the fallback icon and disconnects.
                switch (vpnProfile3.getStateTracker().getConnectionState()) {
                    case DISCONNECTED:
                        remoteViews.setInt(2131296349, "setImageResource", disconnectedIcon);
                        remoteViews.setOnClickPendingIntent(2131296349, pendingConnect(context, widgetConfig));
                        break;
                    case PAUSED:
                        VpnProfile vpnProfile4 = widgetConfig.server;
                        if (vpnProfile4 != null) {
                            if (vpnProfile4.getStateTracker().isResumeBlocked()) {
                                remoteViews.setInt(2131296349, "setImageResource", requestIcon);
                                remoteViews.setOnClickPendingIntent(2131296349, pendingActivity(context, widgetConfig, "T03"));
                                break;
                            } else {
                                remoteViews.setInt(2131296349, "setImageResource", pausedIcon);
                                remoteViews.setOnClickPendingIntent(2131296349, pendingResume(context, widgetConfig));
                                break;
                            }
                        } else {
                            Intrinsics.throwNpe();
                            throw null;
                        }
                    case CONNECTED:
                        remoteViews.setInt(2131296349, "setImageResource", connectedIcon);
                        remoteViews.setOnClickPendingIntent(2131296349, pendingDisconnect(context, widgetConfig));
                        break;
                    case SAVE_SERVER_CERT_REQUEST:
                        remoteViews.setInt(2131296349, "setImageResource", requestIcon);
                        remoteViews.setOnClickPendingIntent(2131296349, pendingShowServerCertRequest(context, widgetConfig));
                        break;
                    case PWD_REQUEST:
                        remoteViews.setInt(2131296349, "setImageResource", requestIcon);
                        remoteViews.setOnClickPendingIntent(2131296349, pendingShowPasswordRequest(context, widgetConfig));
                        break;
                    default:
                        remoteViews.setInt(2131296349, "setImageResource", defaultIcon);
                        remoteViews.setOnClickPendingIntent(2131296349, pendingDisconnect(context, widgetConfig));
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
