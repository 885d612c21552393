/*
 * Keeps a connectivity watch alive as a foreground service and gives the rest of the app a static
 * Controller to start, stop and query it. Controller.start sends the start action when
 * auto-connect is enabled and profiles exist, and stops the watch otherwise. onStartCommand posts
 * the notification, registers one receiver, and records itself in the static weak reference that
 * isRunning and stop read. stopWatch clears that reference, unregisters the receiver, leaves the
 * foreground state and stops the service. onDestroy calls stopWatch as well, and each step is
 * guarded so a second run does little. Status broadcasts go out only when the receiver is actually
 * added or removed.
 */
package it.valrevan.autoconnect;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

import it.valrevan.sstpvpnclient.R;
import unnamed.AppUtils;
import unnamed.ConfigStore;
import unnamed.SstpApp;

/**
 * Foreground service that keeps one ConnectivityReceiver registered at run time, so connectivity
 * changes reach it (a receiver declared in the manifest gets no CONNECTIVITY_CHANGE on API 24+).
 * Action "A01" starts the watch, "A02" (the notification button) stops it. Local broadcasts:
 * "ACS.S01" watch started, "ACS.S02" watch stopped.
 */
public final class AutoConnectService extends Service {
    /**
     * The only instance, since Controller's constructor is private.
     */
    public static final Controller controller = new Controller();

    /**
     * Set when the watch starts and cleared first in stopWatch; being weak, the static field alone
     * does not keep the service object reachable.
     */
    public static WeakReference<AutoConnectService> runningService;

    /**
     * Non-null exactly while the watch runs; it prevents registering twice and unregistering a
     * receiver that is not registered.
     */
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Records whether startForeground has been called; it picks startForeground or a plain notify
     * in showStatusNotification and guards stopForeground.
     */
    private boolean foreground = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On API 26+ the channel must exist before a notification is posted on it; creating it
        // again on each start is allowed.
        controller.createNotificationChannel(this);
        // A service started with startForegroundService must call startForeground promptly, so
        // the notification is shown before any early return.
        showStatusNotification();
        // A null intent is the system restarting the sticky service: the watch goes on.
        if (intent == null || "A01".equals(intent.getAction())) {
            // A repeated start while the watch runs only refreshes the notification and stays
            // sticky.
            if (this.connectivityReceiver == null) {
                // The sticky CONNECTIVITY_ACTION is delivered at once, so the current network is
                // evaluated as soon as the watch starts.
                this.connectivityReceiver = new ConnectivityReceiver();
                registerReceiver(this.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                runningService = new WeakReference<>(this);
                sendStatus("ACS.S01");
            }
            return START_STICKY;
        }
        // Any other action, such as the notification's stop button, ends the watch and asks not to
        // be restarted.
        stopWatch();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stopWatch may already have run from the stop action; its guards make a second run skip
        // the unregister, the broadcast and stopForeground.
        stopWatch();
        super.onDestroy();
    }

    private void stopWatch() {
        // Clearing this first makes isRunning report false at once.
        runningService = null;
        if (this.connectivityReceiver != null) {
            unregisterReceiver(this.connectivityReceiver);
            this.connectivityReceiver = null;
            // Sent only when a receiver was really removed, so a double stop broadcasts once.
            sendStatus("ACS.S02");
        }
        if (this.foreground) {
            stopForeground(true);
            this.foreground = false;
        }
        stopSelf();
    }

    private void sendStatus(String stat) {
        // Local broadcasts stay inside this process; AutoConnectStatusActivity listens for these
        // actions.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(stat));
    }

    private void showStatusNotification() {
        // The channel id must match the one created in createNotificationChannel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "AutoConnectService.status");
        builder.setSmallIcon(R.drawable.ic_vpn_status);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.acs_01_auto_connect_watch));
        builder.setOngoing(true);
        // A zero time with showWhen off keeps the ongoing notification from showing a timestamp.
        builder.setWhen(0L);
        builder.setShowWhen(false);
        Intent activityIntent = new Intent(this, AutoConnectStatusActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for this request code and updates it on
        // each post.
        builder.setContentIntent(PendingIntent.getActivity(this, 300000, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        Intent serviceIntent = new Intent(this, AutoConnectService.class);
        serviceIntent.setAction("A02");
        builder.addAction(R.drawable.ic_close_white_24dp, getString(R.string.menu_item_disable_auto_connect),
                PendingIntent.getService(this, 300001, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // The first call makes the service foreground with id 300; later calls replace that same
        // notification by id.
        if (!this.foreground) {
            startForeground(300, builder.build());
            this.foreground = true;
        } else {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(300, builder.build());
            }
        }
    }

    public static final class Controller {
        private Controller() {
        }

        public void createNotificationChannel(Context context) {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel channel = new NotificationChannel("AutoConnectService.status",
                        context.getString(R.string.acs_01_auto_connect_watch), NotificationManager.IMPORTANCE_LOW);
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.createNotificationChannel(channel);
                }
            }
        }

        public boolean isRunning() {
            // Copied to a local so the null check and get act on the same reference even if the
            // field is cleared in between.
            WeakReference<AutoConnectService> ref = runningService;
            return ref != null && ref.get() != null;
        }

        /**
         * Runs the watch while auto-connect is enabled and some profile takes part in it;
         * otherwise stops it.
         */
        public void start(Context context) {
            // Both conditions must hold; with no stored profile the watch is stopped even when
            // auto-connect is enabled.
            if (!AppUtils.isDisableAutoConnect(context) && !ConfigStore.Companion.getAllProfiles().isEmpty()) {
                Intent intent = new Intent(context, AutoConnectService.class);
                intent.setAction("A01");
                if (Build.VERSION.SDK_INT >= 26) {
                    // On API 26+ the service is started as a foreground service; onStartCommand
                    // calls startForeground right away to honour that.
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
                return;
            }
            stop(context);
        }

        /**
         * start(Context) with the application's context.
         */
        public void start() {
            // For callers that have no Context at hand.
            start(SstpApp.companion.getAppContext());
        }

        public void stop(Context context) {
            // Acts only on a service in this process that is still referenced; when none runs,
            // nothing happens.
            WeakReference<AutoConnectService> ref = runningService;
            AutoConnectService service = ref != null ? ref.get() : null;
            if (service != null) {
                service.stopWatch();
            }
        }
    }
}
