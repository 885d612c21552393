/*
 * Base app widget provider: subclasses build the RemoteViews for one widget config and wire them
 * to the PendingIntents made here. Each request code is the widget id shifted left two bits with a
 * low tag added. Tag 0 opens the main activity; tag 1 is used for the config screen, connect and
 * disconnect; tag 2 is used for pause, resume and the certificate and password prompts. The shift
 * keeps the codes of different widgets apart. Deleting widgets removes their saved settings, and
 * updates are handed to the app's companion.
 */
package unnamed;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.lang.reflect.Constructor;

import kotlin.jvm.internal.Intrinsics;

import it.valrevan.main.MainActivity;

public abstract class WidgetProvider extends AppWidgetProvider {


    public abstract RemoteViews buildViews(final Context context, final WidgetConfigActivity.WidgetConfig cfg);

    @Override
    public void onAppWidgetOptionsChanged(final Context context, AppWidgetManager appWidgetManager, final int appWidgetId, Bundle newOptions) {
    }

    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds) {
        // Each widget's settings are stored under its id written as a string, and save runs once
        // after all the removals.
        EncryptedPreferences wp = AppUtils.getWidgetPreferences(context);

        for (int appWidgetId : appWidgetIds) {
            wp.remove(Integer.toString(appWidgetId));
        }
        wp.save();
    }

    @Override
    public void onDisabled(final Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    @Override
    public void onEnabled(final Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // Passes getClass(), so the shared updater receives the runtime subclass rather than
        // WidgetProvider itself.
        SstpApp.companion.updateWidgets(context, appWidgetManager, appWidgetIds, getClass());
    }

    public final PendingIntent pendingWidgetIntent(final Context context, WidgetConfigActivity.WidgetConfig cfg) {
        // For widget id 5 this gives 5 << 2 | 1 = 21; pendingActivity uses 20 and the tag-2
        // intents use 22.
        int requestCode = cfg.appWidgetId << 2 | 1;
        Intent intent = new Intent();

        try {
            // The config activity is created reflectively only so that buildIntent can be called.
            // Any failure, such as a class without a public no-argument constructor, leaves the
            // empty Intent in place.
            Class<? extends WidgetConfigActivity> clazz = (Class<? extends WidgetConfigActivity>) cfg.activityClass;
            WidgetConfigActivity act = (WidgetConfigActivity) clazz.getConstructor().newInstance();
            intent = act.buildIntent(context, cfg.appWidgetId);
        } catch (Exception ignored) {
            // default to empty intent
        }
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final PendingIntent pendingActivity(final Context context, WidgetConfigActivity.WidgetConfig cfg, final String origin) {
        return PendingIntent.getActivity(
                context,
                cfg.appWidgetId << 2,
                MainActivity.Companion.createIntent(context, cfg.server, cfg.activityClass, cfg.appWidgetId, origin),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    public final PendingIntent pendingConnect(final Context context, final WidgetConfigActivity.WidgetConfig cfg) {
        int requestCode = cfg.appWidgetId << 2 | 1;
        VpnProfile server = cfg.server;

        // A widget config with no server fails here with an exception, and no intent is built.
        if (server == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        Intent intent = server.createConnectIntent(context, "Connecting request by user (Widget)");

        // From Android O, starting a background service from a widget tap is restricted, so
        // connect starts as a foreground service; the other actions use plain getService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final PendingIntent pendingPause(final Context context, final WidgetConfigActivity.WidgetConfig cfg) {
        int requestCode = cfg.appWidgetId << 2 | 2;
        VpnProfile server = cfg.server;

        if (server == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        Intent intent = server.createPauseIntent(context, "Pausing request by user (Widget)");

        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final PendingIntent pendingResume(final Context context, final WidgetConfigActivity.WidgetConfig cfg) {
        int requestCode = cfg.appWidgetId << 2 | 2;
        VpnProfile server = cfg.server;

        if (server == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        Intent intent = server.createResumeIntent(context, "Resuming request by user (Widget)");

        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final PendingIntent pendingShowServerCertRequest(final Context context, final WidgetConfigActivity.WidgetConfig cfg) {
        int requestCode = cfg.appWidgetId << 2 | 2;
        VpnProfile server = cfg.server;

        if (server == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        Intent intent = server.createShowServerCertRequestIntent(context);

        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final PendingIntent pendingDisconnect(final Context context, final WidgetConfigActivity.WidgetConfig cfg) {
        int requestCode = cfg.appWidgetId << 2 | 1;
        VpnProfile server = cfg.server;

        if (server == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        Intent intent = server.createDisconnectIntent(context, "Disconnecting request by user (Widget)");

        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final PendingIntent pendingShowPasswordRequest(final Context context, final WidgetConfigActivity.WidgetConfig cfg) {
        int requestCode = cfg.appWidgetId << 2 | 2;
        VpnProfile server = cfg.server;

        if (server == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        Intent intent = server.createShowPasswordRequestIntent(context);

        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Unlike pendingWidgetIntent, this method does not fall back on failure: any reflective or
         * build error is rethrown wrapped in a RuntimeException.
         */
        public final Intent createIntent(Context context, Class<? extends WidgetConfigActivity> clazz, final int appWidgetId) {
            try {
                Constructor ctor = clazz.getConstructor();
                WidgetConfigActivity act = (WidgetConfigActivity) ctor.newInstance();
                return act.buildIntent(context, appWidgetId);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static final Companion Companion = new Companion();
}
