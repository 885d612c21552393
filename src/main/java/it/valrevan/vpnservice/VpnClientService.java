/*
 * Commands arrive in onStartCommand, which goes to the foreground first and then connects,
 * disconnects, pauses, resumes, reconfigures, shows a waiting prompt again or forwards a prompt
 * answer to the engine. connect starts a session at once or, when another profile runs, remembers
 * the new one in nextProfile and disconnects, and endSession starts it once the engine reports the
 * end. During a session the engine's callbacks fill a VpnBuilder with addresses, routes, DNS
 * servers and domains, from which getTunnelId establishes the tun, and every state change goes
 * through applyState, which updates the profile's state tracker, the broadcasts, widgets, alerts
 * and notification. Keep-alive, the screen-off usage check and port knocking run beside the engine
 * on the main-thread handler or on their own threads.
 */
package it.valrevan.vpnservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import it.valrevan.certutils.CertUtils;
import it.valrevan.edit.EditPortKnockingListActivity;
import it.valrevan.main.GlobalOptionsActivity;
import it.valrevan.ondemand.OnDemandService;
import it.valrevan.tapemulator.TapEmulator;

import unnamed.AppUtils;
import unnamed.BaseConnection;
import unnamed.ConfigStore;
import unnamed.DnsResolveThread;
import unnamed.FeatureUtils;
import unnamed.Group;
import unnamed.MessengerService;
import unnamed.NameValuePair;
import unnamed.NotificationCanceler;
import unnamed.PortKnockingThread;
import unnamed.Route3;
import unnamed.SstpApp;
import unnamed.SstpProfile;
import unnamed.UsageCheckRunnable;
import unnamed.UsageRecord;
import unnamed.VpnBuilder;
import unnamed.VpnConnection;
import unnamed.VpnProfile;

/**
 * The VPN service of the main process. It takes the command intents that VpnProfile sends
 * (VpnProfile.ACTION_*, profile uuid in P01, reason in P02), runs one session at a time through a
 * VpnConnection to the sandbox service registered for the profile's type, answers the engine's
 * callbacks (state, tunnel configuration, protect, prompts, statistics), and tells the screens
 * through the local broadcasts VCS.B01 (state: P01 ordinal, P02 uuid), VCS.B02 (service stopped)
 * and VCS.B03 (current profile changed: P02 uuid).
 *
 * The static getters describe the running session for the screens; with no session they answer
 * DISCONNECTED, null, "" and 0.
 */
public final class VpnClientService extends VpnService implements VpnConnection.Listener, VpnBuilder.Logger {

    /**
     * The status notification; the prompt notification uses this id plus 1 and the connect and
     * disconnect alert uses it plus 2.
     */
    public static final int NOTIFICATION_ID = 101;
    public static final String CHANNEL_ID = "VpnClientService.status";
    public static final String BROADCAST_STATE = "VCS.B01";
    public static final String BROADCAST_STOPPED = "VCS.B02";
    public static final String BROADCAST_PROFILE = "VCS.B03";
    /** Start command without a profile (consent refused or not available): stops an idle service. */
    public static final String ACTION_IDLE = "VCS.A00";
    /** Samples kept for the traffic charts, one per statistics update. */
    public static final int HISTORY_SIZE = 60;

    /** The service while it exists (set and cleared on the main thread). */
    static volatile VpnClientService instance;
    /** The last password the user typed in a prompt; used when no fingerprint cipher is available. */
    static String fallbackPassword = "";

    /**
     * The session's profile; null without a session. ACTION_RECONFIGURE replaces it with the
     * stored copy of the same profile.
     */
    public VpnProfile profile;
    /**
     * Non-null from the VpnConnection made in startSession until endSession; the static getters,
     * stopIfIdle and most commands test it to tell whether a session runs.
     */
    public VpnConnection connection;
    public VpnBuilder builder;
    public boolean pausedOnScreenOff;
    /** The profile's secrets are stored under the fingerprint key, so prompts offer the unlock (dialog 7). */
    public boolean requiresFeature;
    /** Second check box of the prompts, forced on: the secrets are to be stored under the fingerprint key. */
    public Boolean extra = Boolean.FALSE;
    /** Secrets the user typed, handed to the fingerprint store prompt (dialog 8). */
    public String username;
    public String password;
    public String certPassword;

    /**
     * Bound to the main looper in onCreate; prompts, keep-alive tries, usage checks and endSession
     * all run through it.
     */
    public Handler handler;
    public ParcelFileDescriptor tun;
    public VpnConnection.State state = VpnConnection.State.DISCONNECTED;
    public long startTime;
    public boolean disconnectRequested;
    public boolean promptAlerted;
    /**
     * Set by connect when another profile is running; endSession starts it with nextReason and
     * clears both.
     */
    public VpnProfile nextProfile;
    public String nextReason;
    public String serverAddress = "";
    /**
     * Index of the server entry being tried, set by onTunnelMtuSet; onTunnelInfo picks that
     * entry's port knocking sequence.
     */
    public int serverIndex;
    public CharSequence lastMessage = "";
    /**
     * Cleared at session start and on CONNECTED; set by engine messages before connecting,
     * warnings, and tun failures.
     */
    public CharSequence lastError = "";
    /**
     * Sliding histories, oldest first, shifted one place per onStatsUpdated; both arrays are
     * guarded by the downloadRates monitor.
     */
    public final long[] downloadRates = new long[HISTORY_SIZE];
    public final long[] uploadRates = new long[HISTORY_SIZE];
    public UsageMonitor usageMonitor;
    public TapEmulator tapEmulator;
    /** The profile's "Launch app" intent has been started in this session. */
    public boolean appLaunched;
    /** End of the keep-alive time after a lost connection (elapsed realtime), 0 while none was lost. */
    public long keepAliveUntil;
    /** Threshold of the screen-off usage check in KB a minute; -1 when the session has none. */
    public long screenOffThreshold = -1;

    // ---------------------------------------------------------------- static surface

    /** The static surface under the name the consent and prompt screens use. */
    public static final Controller Companion = new Controller();

    /**
     * Instance methods that forward to the static ones, for callers that reach the service through
     * Companion.
     */
    public static final class Controller {
        public final String encode(String value) {
            return VpnClientService.encode(value);
        }

        public final String decode(String value) {
            return VpnClientService.decode(value);
        }

        public final String getFallbackPassword() {
            return VpnClientService.getFallbackPassword();
        }

        public final void startWithoutProfile(Context context, String message) {
            VpnClientService.startWithoutProfile(context, message);
        }

        public final void connectProfile(Context context, VpnProfile profile, String reason, boolean prepare) {
            VpnClientService.connectProfile(context, profile, reason, prepare);
        }

        public final VpnProfile getCurrentProfile() {
            return VpnClientService.getCurrentProfile();
        }
    }

    /**
     * A service that exists between sessions, or before its first VpnConnection, counts as not
     * running.
     */
    public static boolean isRunning() {
        VpnClientService service = instance;
        return service != null && service.connection != null;
    }

    public static boolean isPaused() {
        return getCurrentState() == VpnConnection.State.PAUSED;
    }

    public static boolean isCurrentProfile(VpnProfile profile) {
        return profile != null && profile.equals(getCurrentProfile());
    }

    public static VpnProfile getCurrentProfile() {
        VpnClientService service = instance;
        return service != null && service.connection != null ? service.profile : null;
    }

    public static VpnConnection.State getCurrentState() {
        VpnClientService service = instance;
        return service != null && service.connection != null ? service.state : VpnConnection.State.DISCONNECTED;
    }

    /** The state text of the session ("" without one). */
    public static CharSequence getMessageTitle() {
        VpnClientService service = instance;
        if (service == null || service.connection == null) {
            return "";
        }
        // The state text comes from STATE_TEXT, resolved with the service as context.
        return VpnConnection.STATE_TEXT.getText(service, service.state);
    }

    /** The last message of the engine. */
    public static CharSequence getMessageSubtitle() {
        VpnClientService service = instance;
        return service != null && service.connection != null ? service.lastMessage : "";
    }

    /** The last error of the session ("" when there was none). */
    public static CharSequence getWarningTitle() {
        VpnClientService service = instance;
        if (service == null || service.connection == null || service.lastError.length() == 0) {
            return "";
        }
        return service.getString(R.string.title_warning);
    }

    public static CharSequence getWarningSubtitle() {
        VpnClientService service = instance;
        return service != null && service.connection != null ? service.lastError : "";
    }

    /** The tunnel configuration while connected: addresses, DNS servers and search domains. */
    public static CharSequence getInfoText() {
        VpnClientService service = instance;
        // Outside CONNECTED the builder may hold a half-collected configuration, so nothing is
        // shown then.
        if (service == null || service.connection == null || service.builder == null
                || service.state != VpnConnection.State.CONNECTED) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (Object address : service.builder.ipv4Addresses) {
            appendLine(text, "IP: " + address);
        }
        for (Object address : service.builder.ipv6Prefixes) {
            appendLine(text, "IPv6: " + address);
        }
        for (String dns : service.builder.dnsServers) {
            appendLine(text, "DNS: " + dns);
        }
        for (String domain : service.builder.searchDomains) {
            appendLine(text, "Domain: " + domain);
        }
        return text.toString();
    }

    /** The server the session talks to and the traffic counters. */
    public static CharSequence getDetailText() {
        VpnClientService service = instance;
        // The detail stays empty until onTunnelInfo has reported the server address.
        if (service == null || service.connection == null || service.serverAddress.isEmpty()) {
            return "";
        }
        // The server line, then received and sent totals in the data unit chosen in AppUtils.
        return "Server: " + service.serverAddress + "\n"
                + AppUtils.formatSize(service.connection.getBytesIn(), AppUtils.getDataUnit(service)) + " / "
                + AppUtils.formatSize(service.connection.getBytesOut(), AppUtils.getDataUnit(service));
    }

    /** Received bytes per second, oldest first, one sample per statistics update. */
    public static long[] getDownloadRates() {
        VpnClientService service = instance;
        if (service == null) {
            // Without a service the chart gets HISTORY_SIZE zero samples, so it never has to
            // handle a shorter array.
            return new long[HISTORY_SIZE];
        }
        synchronized (service.downloadRates) {
            // A copy is returned, so the caller never sees a shift of onStatsUpdated half done.
            return service.downloadRates.clone();
        }
    }

    /** Sent bytes per second, oldest first. */
    public static long[] getUploadRates() {
        VpnClientService service = instance;
        if (service == null) {
            return new long[HISTORY_SIZE];
        }
        // The upload history is guarded by the downloadRates monitor too, the same lock
        // onStatsUpdated and startSession take.
        synchronized (service.downloadRates) {
            return service.uploadRates.clone();
        }
    }

    /** Start of the session in ms, 0 without one. */
    public static long getStartTime() {
        VpnClientService service = instance;
        return service != null && service.connection != null ? service.startTime : 0L;
    }

    public static long getBytesIn() {
        VpnClientService service = instance;
        VpnConnection connection = service != null ? service.connection : null;
        return connection != null ? connection.getBytesIn() : 0L;
    }

    public static long getBytesOut() {
        VpnClientService service = instance;
        VpnConnection connection = service != null ? service.connection : null;
        return connection != null ? connection.getBytesOut() : 0L;
    }

    /**
     * Connects profile; with prepare, the VPN consent is asked first when it is missing (the
     * consent screen connects afterwards).
     */
    public static void connectProfile(Context context, VpnProfile profile, String reason, boolean prepare) {
        // VpnService.prepare returns an intent only while consent is missing; with prepare false
        // the check is skipped and the service's own connect handles a missing consent.
        if (prepare && VpnService.prepare(context) != null) {
            Intent intent = new Intent(context, PrepareVpnServiceActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("P01", profile.getUuid());
            intent.putExtra("P02", reason);
            context.startActivity(intent);
            return;
        }
        profile.connect(context, reason);
    }

    /**
     * The user kept the running session instead of switching to profile: the screens are told the
     * state of the current session again.
     */
    public static void sendCurrentState(Context context, VpnProfile profile) {
        VpnProfile current = getCurrentProfile();
        // Without a session, the profile passed in is reported as DISCONNECTED.
        sendStateBroadcast(context, current != null ? current : profile, getCurrentState());
    }

    /**
     * Tells the service that a start ended without a profile to connect (consent refused or not
     * available). A service without a session stops; a running session is not touched.
     */
    public static void startWithoutProfile(Context context, String message) {
        Intent intent = new Intent(context, VpnClientService.class);
        intent.setAction(ACTION_IDLE);
        intent.putExtra("P02", message);
        context.startService(intent);
    }

    /** Reversible form of a secret for Intent extras; decode(encode(s)) == s. */
    public static String encode(String value) {
        if (value == null) {
            return null;
        }
        // NO_WRAP keeps the result on one line; null stays null, unlike decode, which turns null
        // into an empty result.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** A missing or unreadable extra decodes to "". */
    public static String decode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getFallbackPassword() {
        return fallbackPassword;
    }

    /** Refreshes the status notification; alert plays the prompt sound of the profile. */
    public static void updateTunnelState(VpnClientService service, boolean refresh, boolean alert) {
        if (refresh) {
            // refresh rebuilds the status notification from the current state; alert goes through
            // alertPrompt, so its sound plays at most once per prompt.
            service.updateNotification();
        }
        if (alert) {
            service.alertPrompt();
        }
    }

    /** The TAP emulator has ended: the tun interface is given up. */
    public static void cleanup(VpnClientService service) {
        // The emulator reference is dropped before the tun is closed, so endSession does not stop
        // an emulator that has already ended.
        service.tapEmulator = null;
        service.closeTun();
    }

    public static void sendStateBroadcast(Context context, VpnProfile profile, VpnConnection.State state) {
        Intent intent = new Intent(BROADCAST_STATE);
        // The state travels as its ordinal, so the senders and receivers rely on the same enum
        // declaration order.
        intent.putExtra("P01", state.ordinal());
        intent.putExtra("P02", profile != null ? profile.getUuid() : null);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void appendLine(StringBuilder text, String line) {
        // The first line gets no leading newline; getInfoText returns an empty text when the
        // builder has no entries at all.
        if (text.length() > 0) {
            text.append('\n');
        }
        text.append(line);
    }

    // ---------------------------------------------------------------- life cycle

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        // Set before any command can arrive, so the static getters see the service from its first
        // onStartCommand.
        instance = this;
        // Notification channels exist only from API 26; earlier versions ignore the channel id of
        // the builders.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stopping the usage monitor removes its pending check from the handler, which would
        // otherwise still run on the destroyed service.
        if (usageMonitor != null) {
            usageMonitor.stop();
        }
        // Another instance may already have set the field; only this one's own reference is
        // cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** The user took the VPN permission away or another VPN started. */
    @Override
    public void onRevoke() {
        disconnect("VPN revoked by the system");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Connect intents come through startForegroundService, so the service always goes to the
        // foreground first.
        startForeground(NOTIFICATION_ID, buildNotification());
        // A null intent or one without action has nothing to run and only stops a service without
        // a session.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        // The target may be null; each case below tests it before use.
        VpnProfile target = ConfigStore.findProfile(intent.getStringExtra("P01"), false);
        String reason = intent.getStringExtra("P02");
        switch (action) {
            case VpnProfile.ACTION_CONNECT:
                if (target == null) {
                    stopIfIdle();
                } else {
                    connect(target, reason);
                }
                break;
            case VpnProfile.ACTION_DISCONNECT:
                // A null target disconnects whatever session runs; a disconnect for a profile that
                // is not running leaves the session alone.
                if (connection != null && (target == null || target.equals(profile))) {
                    disconnect(reason);
                } else {
                    stopIfIdle();
                }
                break;
            case VpnProfile.ACTION_PAUSE:
                if (connection != null && target != null && target.equals(profile)) {
                    // pausedByUser is set before the pause, so when PAUSED arrives applyState does
                    // not mark the resume as blocked and starts no keep-alive.
                    profile.getStateTracker().setPausedByUser(true);
                    pause(reason);
                }
                break;
            case VpnProfile.ACTION_RESUME:
                if (connection != null && target != null && target.equals(profile)) {
                    resume(reason);
                } else if (target != null) {
                    connect(target, reason);
                }
                break;
            case VpnProfile.ACTION_RECONFIGURE:
                if (connection != null && target != null && target.equals(profile)) {
                    log(reason != null ? reason : "Reconfigure request");
                    // The stored copy holds the saved settings; the engine restarts with them and
                    // reports the tunnel configuration again.
                    profile = target;
                    // A new builder drops the tunnel configuration collected so far, so the
                    // addresses and routes reported again are not added twice.
                    builder = new VpnBuilder(this);
                    connection.sendArray(buildArgs(profile));
                }
                break;
            case VpnProfile.ACTION_SHOW_PASSWORD_REQUEST:
                if (connection != null) {
                    // stopFirst makes the prompt refresh the notification and reset the alert
                    // before showing.
                    showPendingPrompt(true);
                }
                break;
            case VpnProfile.ACTION_SHOW_SERVER_CERT_REQUEST:
                // The server certificate question is shown again only while the engine still waits
                // for it, with the flag remembered from onTextFlag.
                if (connection != null && connection.getHasPendingSave()) {
                    handler.post(new ServiceBooleanDialogTask(this, true, promptFlag));
                }
                break;
            case VpnProfile.ACTION_CREDENTIALS:
                if (connection != null) {
                    // The extras follow onCredentials' parameters: P03 secret, P04 user, P05
                    // password, P06 remember, P07 always.
                    onCredentials(intent.getStringExtra("P03"), intent.getStringExtra("P04"),
                            intent.getStringExtra("P05"), intent.getBooleanExtra("P06", false),
                            intent.getBooleanExtra("P07", false));
                }
                break;
            case VpnProfile.ACTION_PROMPT_REPLY:
                if (connection != null) {
                    // P03 is the choice text and P06 the yes or no answer.
                    onPromptReply(intent.getStringExtra("P03"), intent.getBooleanExtra("P06", false));
                }
                break;
            default:
                break;
        }
        // ACTION_IDLE and every command that found no session leave nothing to run.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    public final Handler getHandler() {
        return handler;
    }

    // ---------------------------------------------------------------- commands

    private void connect(VpnProfile target, String reason) {
        if (prepare(this) != null) {
            // Without consent the consent screen asks and connects again afterwards.
            Intent intent = new Intent(this, PrepareVpnServiceActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("P01", target.getUuid());
            intent.putExtra("P02", reason);
            startActivity(intent);
            // stopIfIdle leaves a service with a running session alone, so a missing consent never
            // ends another profile's session.
            stopIfIdle();
            return;
        }
        if (connection != null) {
            // The running profile is only resumed when paused; any other state leaves it alone.
            if (target.equals(profile)) {
                if (state == VpnConnection.State.PAUSED) {
                    resume(reason);
                }
                return;
            }
            // Another profile is running: it is closed first, the new one starts when it has
            // ended.
            nextProfile = target;
            nextReason = reason;
            disconnect("Switching to " + target.getProfileName());
            return;
        }
        startSession(target, reason);
    }

    private void startSession(VpnProfile target, String reason) {
        // The on-demand watch stops while a session runs; endSession starts it again when no next
        // profile follows.
        OnDemandService.Controller.stopService();
        profile = target;
        builder = new VpnBuilder(this);
        serverAddress = "";
        lastMessage = "";
        lastError = "";
        disconnectRequested = false;
        promptAlerted = false;
        pausedOnScreenOff = false;
        appLaunched = false;
        keepAliveUntil = 0;
        // True only when the saved key password is present but empty and neither username nor
        // password is saved.
        requiresFeature = profile.getSavedKeyPassword() != null && profile.getSavedKeyPassword().isEmpty()
                && profile.getSavedUsername() == null && profile.getSavedPassword() == null;
        // Secrets that were kept under the fingerprint key are asked to be kept there again.
        extra = requiresFeature;
        serverIndex = 0;
        // The histories restart at zeros, so the chart of a new session does not show the traffic
        // of the last one.
        synchronized (downloadRates) {
            java.util.Arrays.fill(downloadRates, 0L);
            java.util.Arrays.fill(uploadRates, 0L);
        }
        // Set here so the getters have a start at once; onStarted sets it again when the engine
        // reports its start.
        startTime = System.currentTimeMillis();
        // Logged only after profile is set, since log writes nothing without a profile.
        log(reason != null ? reason : "Connecting request");
        // The engine runs in the sandbox service registered for the profile's exact class.
        Class<? extends MessengerService> sandbox = ConfigStore.Companion.instance().sandboxServices.get(profile.getClass());
        if (sandbox == null) {
            log("No engine is registered for this profile type");
            // Clearing profile with connection still null lets stopIfIdle stop the service.
            profile = null;
            stopIfIdle();
            return;
        }
        // The elapsed-realtime suffix gives every session a socket name of its own.
        String socketName = getPackageName() + ".session." + SystemClock.elapsedRealtime();
        connection = new VpnConnection(this, this, sandbox, socketName, buildArgs(profile), "");
        // The screen receiver is registered only when the check is on; endSession unregisters it
        // under the same test, which is why it resets the threshold to -1 there.
        screenOffThreshold = screenOffThreshold(profile);
        if (screenOffThreshold >= 0) {
            IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            screen.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(screenReceiver, screen);
        }
        // The current profile broadcast goes out before the first state broadcast, so screens know
        // which profile CONNECTING belongs to.
        Intent changed = new Intent(BROADCAST_PROFILE);
        changed.putExtra("P02", profile.getUuid());
        LocalBroadcastManager.getInstance(this).sendBroadcast(changed);
        applyState(VpnConnection.State.CONNECTING);
        new DnsResolveThread(this).start();
        connection.connect();
    }

    /**
     * The engine's arguments. First those of the whole profile: the static routes, IPv4 and IPv6, global
     * and the profile's, as "route=address/prefix"; the options of its Settings page (the global options
     * where it leaves one unset) but those the service acts on itself; its certificates. Then one
     * "server=host:port" per server entry with a host, in order, each followed by that entry's options.
     */
    public final String[] buildArgs(VpnProfile target) {
        ArrayList<String> args = new ArrayList<>();
        // The global routes go ahead of the profile's own unless the profile ignores them (60030 for
        // IPv4, 70020 for IPv6), as its routes pages list them.
        List<Route3> routes = new ArrayList<>();
        if (!Boolean.TRUE.equals(target.getBoolOption60030())) {
            routes.addAll(GlobalOptionsActivity.Companion.getRoutes(this));
        }
        routes.addAll(target.getIpv4Routes());
        if (!Boolean.TRUE.equals(target.getBoolOption70020())) {
            routes.addAll(GlobalOptionsActivity.Companion.getExcludedRoutes(this));
        }
        routes.addAll(target.getIpv6Routes());
        // Excluded routes add no argument; an included route with prefix length 24 gives
        // route=<address>/24.
        for (Route3 route : routes) {
            if (!route.isExcluded()) {
                args.add("route=" + route.getAddress() + "/" + route.getPrefixLength());
            }
        }
        addSettings(args, target);
        if (target instanceof SstpProfile) {
            SstpProfile sstp = (SstpProfile) target;
            // The profile's own CA wins; default-ca is sent only without one and only when
            // useDefaultCa is true.
            if (sstp.getCaCertificate() != null) {
                args.add("ca=" + sstp.getCaCertificate().getData());
            } else {
                flag(args, "default-ca", Boolean.TRUE.equals(sstp.getUseDefaultCa()));
            }
            for (CertUtils.CertificateData certificate : sstp.getUserCertificates()) {
                args.add("cert=" + certificate.getData());
            }
            // The PKCS#12 passwords are sent only with a PKCS#12 certificate; a null password adds
            // nothing.
            if (sstp.getPkcs12Certificate() != null) {
                args.add("pkcs12=" + sstp.getPkcs12Certificate().getData());
                arg(args, "pkcs12-password", sstp.getPkcs12Password());
                arg(args, "key-password", sstp.getPrivateKeyPassword());
            }
        }
        for (BaseConnection entry : target.getConnections()) {
            String host = entry.getHost();
            // An entry without a host is skipped with all its options, so the engine's server
            // indices count only entries that have one.
            if (host == null || host.isEmpty()) {
                continue;
            }
            Integer port = entry.getPort();
            // A missing port gives 443, so a host h with no port becomes server=h:443.
            args.add("server=" + host + ":" + (port != null ? port : 443));
            arg(args, "mtu", entry.getMtu());
            arg(args, "mss", entry.getMss());
            arg(args, "local-port", entry.getLocalPort());
            arg(args, "keep-alive", entry.getKeepAlive());
            arg(args, "retries", entry.getRetries());
            arg(args, "timeout", entry.getTimeout());
            arg(args, "server-password", entry.getPassword());
            flag(args, "no-verify", Boolean.TRUE.equals(entry.getTrustDisabled()));
            // An enabled HTTP proxy wins over a SOCKS proxy; the extra HTTP headers are sent only
            // with the HTTP proxy.
            if (entry.getPrimaryHost() != null && Boolean.TRUE.equals(entry.getPrimaryEnabled())) {
                args.add("http-proxy=" + entry.getPrimaryHost() + ":" + entry.getPrimaryPort());
                arg(args, "proxy-user", entry.getPrimaryExtraValue());
                arg(args, "proxy-password", entry.getPrimaryExtraText());
                arg(args, "proxy-tag", entry.getPrimaryTag());
                for (NameValuePair header : entry.getHttpHeaders()) {
                    args.add("header=" + header);
                }
            } else if (entry.getSecondaryHost() != null && Boolean.TRUE.equals(entry.getSecondaryEnabled())) {
                args.add("socks-proxy=" + entry.getSecondaryHost() + ":" + entry.getSecondaryPort());
                arg(args, "proxy-user", entry.getSecondaryExtraValue());
                arg(args, "proxy-password", entry.getSecondaryExtraText());
            }
        }
        return args.toArray(new String[0]);
    }

    /**
     * The Settings page's options for the engine, named as the page's views are. A tri-state box the
     * profile leaves indeterminate takes the global option that the page shows for it. Its alert boxes,
     * keep-alive and dial on demand (the screen-off usage check) the service runs itself.
     */
    private void addSettings(List<String> args, VpnProfile target) {
        GlobalOptionsActivity.Companion global = GlobalOptionsActivity.Companion;
        flag(args, "default-profile", Boolean.TRUE.equals(target.getBoolOption50100()));
        flag(args, "password-persist", orGlobal(target.getBoolOption50180(), global.isDnsOverride(this)));
        // "" stores the box unchecked, null leaves it to the global addresses.
        boolean own = target.getStringOption50190() != null;
        String first = own ? target.getStringOption50190() : global.getUsername(this);
        // An empty first value sends neither password argument, whatever the second holds.
        if (!first.isEmpty()) {
            args.add("password=" + first);
            String second = own ? target.getStringOption50200() : global.getPassword(this);
            // The second value is trimmed, and a blank one is left out.
            if (second != null && !second.trim().isEmpty()) {
                args.add("password-hint=" + second.trim());
            }
        }
        arg(args, "custom-field", target.getStringOption50210());
        flag(args, "emboss-password", Boolean.TRUE.equals(target.getBoolOption50330()));
        arg(args, "override-int", target.getIntOption50340());
        flag(args, "extra-pppd-debug", Boolean.TRUE.equals(target.getBoolOption50350()));
        // The three dial-on-demand flags go out only when the screen-off check is on; 50390 being
        // set at all decides whether the profile's or the global values apply.
        if (screenOffThreshold(target) >= 0) {
            own = target.getBoolOption50390() != null;
            flag(args, "dial-on-demand-audio", own ? Boolean.TRUE.equals(target.getBoolOption50400()) : global.isAutoReconnect(this));
            flag(args, "dial-on-demand-video", own ? Boolean.TRUE.equals(target.getBoolOption50450()) : global.isAutoStart(this));
            flag(args, "dial-on-demand-image", own ? Boolean.TRUE.equals(target.getBoolOption50410()) : global.isDebugMode(this));
        }
    }

    private static boolean orGlobal(Boolean value, boolean global) {
        // A null profile option means unset and falls back to the global value.
        return value != null ? value : global;
    }

    private static void arg(List<String> args, String key, Object value) {
        // A null value adds nothing; any other value is written with its toString.
        if (value != null) {
            args.add(key + "=" + value);
        }
    }

    private static void flag(List<String> args, String key, boolean on) {
        // A false flag adds nothing, so the engine never receives an explicit false.
        if (on) {
            args.add(key + "=true");
        }
    }

    /**
     * Dial on demand (50390 and its count 50420, else the global options): while the screen is off, a
     * session that moves less than count KB a minute is paused, and it resumes when the screen comes
     * on. The count, or -1 when it is off.
     */
    private long screenOffThreshold(VpnProfile target) {
        Boolean own = target.getBoolOption50390();
        if (!orGlobal(own, GlobalOptionsActivity.Companion.isAllowLan(this))) {
            return -1;
        }
        Integer count = own != null ? target.getIntOption50420() : Integer.valueOf(GlobalOptionsActivity.Companion.getTimeout(this));
        // An unset count gives 0. Example: 50390 true with 50420 set to 5 gives 5; 50390 null with
        // the global option on gives the global count.
        return count != null ? count : 0;
    }

    public final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (connection == null) {
                return;
            }
            // Every screen event stops the previous monitor first, so at most one check chain is
            // pending.
            if (usageMonitor != null) {
                usageMonitor.stop();
            }
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // Screen off starts a new monitor, whose baseline is the traffic at this moment.
                usageMonitor = new UsageMonitor(VpnClientService.this, screenOffThreshold);
                usageMonitor.start();
            } else if (pausedOnScreenOff) {
                resume("Resuming request (screen on)");
            }
        }
    };

    /**
     * Keep-alive (50360 with 50370 hours and 50380 minutes, else the global options): a connection lost
     * while connected (paused neither by the user nor by the screen-off check) is resumed once a minute
     * until that time has passed since the loss.
     */
    private void keepAlive(VpnProfile target) {
        Boolean own = target.getBoolOption50360();
        if (!orGlobal(own, GlobalOptionsActivity.Companion.isKeepAlive(this))) {
            return;
        }
        int hours = own != null ? nonNull(target.getIntOption50370()) : GlobalOptionsActivity.Companion.getMru(this);
        int minutes = own != null ? nonNull(target.getIntOption50380()) : GlobalOptionsActivity.Companion.getMtu(this);
        long now = SystemClock.elapsedRealtime();
        // The window is fixed at the first loss and cleared on CONNECTED, so repeated failures do
        // not extend it. Example: 1 hour and 30 minutes give 90 × 60000 = 5,400,000 ms after the
        // loss.
        if (keepAliveUntil == 0) {
            keepAliveUntil = now + (hours * 60L + minutes) * 60000L;
        }
        // Only one try is posted here; a failed resume that brings the session back to PAUSED with
        // resume blocked calls this again, which posts the next try until the window has passed.
        if (now < keepAliveUntil) {
            handler.postDelayed(keepAliveTask, 60000L);
        }
    }

    private static int nonNull(Integer value) {
        return value != null ? value : 0;
    }

    public final Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            // The session may have ended or reconnected in the minute since it was posted, so the
            // try is made only when it is still paused.
            if (connection != null && state == VpnConnection.State.PAUSED) {
                resume("Resuming request (keep alive)");
            }
        }
    };

    public final void disconnect(String reason) {
        if (connection == null) {
            stopIfIdle();
            return;
        }
        log(reason != null ? reason : "Disconnecting request");
        // The flag lets onPid send the kill once the engine connects back.
        disconnectRequested = true;
        // A pid of 0 means the engine has not connected back yet, so a kill could not reach it
        // now.
        if (connection.pid == 0) {
            // The engine has not connected back yet; the kill is sent from onPid.
            return;
        }
        connection.sendKill();
    }

    public final void disconnect() {
        disconnect("Disconnecting request");
    }

    public final void pause(String reason) {
        log(reason != null ? reason : "Pausing request");
        connection.controlChannel.sendCommand(6);
    }

    public final void pauseConnection() {
        pause("Pausing request (screen off)");
    }

    public final void resume(String reason) {
        log(reason != null ? reason : "Resuming request");
        // Cleared before the command, so a later screen-on does not resume a session that is
        // already resuming.
        pausedOnScreenOff = false;
        connection.controlChannel.sendCommand(5);
    }

    private void stopIfIdle() {
        if (connection == null) {
            // The notification is removed with the foreground, since nothing runs that it could
            // describe.
            stopForeground(true);
            stopSelf();
        }
    }

    // ---------------------------------------------------------------- prompts

    /** Flag of the pending server question (op 20), and the texts and choices of the other prompts. */
    public boolean promptFlag;
    public String promptTitle = "";
    public String promptMessage = "";
    public String promptHint = "";
    public ArrayList<Group> promptGroups = new ArrayList<>();

    /**
     * Lets alertPrompt play the prompt sound again for the next request and removes the prompt
     * notification.
     */
    public final void resetState() {
        promptAlerted = false;
        cancelPromptNotification();
    }

    /** Shows the dialog of the request the engine waits for. */
    public final void showPendingPrompt(boolean stopFirst) {
        // Only the first pending request gets a dialog, in this order; stopFirst is passed on to
        // the dialog task.
        if (connection.getHasPendingInput()) {
            handler.post(new ServiceModeThreeDialogTask(this, stopFirst));
        } else if (connection.getHasPendingString()) {
            handler.post(new ServiceModeOneDialogTask(this, stopFirst));
        } else if (connection.getHasPendingCert()) {
            handler.post(new ServiceModeTwoDialogTask(this, stopFirst));
        } else if (connection.getHasPendingAddress()) {
            handler.post(new ServiceErrorDialogTask(this, stopFirst));
        } else if (connection.getHasPendingAuth()) {
            handler.post(new ServiceListDialogTask(this, stopFirst, promptGroups));
        } else if (connection.getHasPendingUser()) {
            final boolean reset = stopFirst;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Refreshes the notification and resets the alert before showing the prompt,
                    // as the dialog tasks do with stopFirst.
                    if (reset) {
                        updateTunnelState(VpnClientService.this, true, false);
                        resetState();
                    }
                    ServiceDialogActivity.LAUNCHER.showTextPrompt(VpnClientService.this, profile, promptTitle,
                            promptMessage, promptHint, "");
                }
            });
        } else if (connection.getHasPendingSave()) {
            handler.post(new ServiceBooleanDialogTask(this, stopFirst, promptFlag));
        }
    }

    /**
     * An answer from a prompt (VpnProfile.sendCredentials): the waiting request gets it. remember
     * stores the secrets in the profile; always (fingerprint), and remember on a device with a
     * fingerprint sensor, hand them to the store prompt, which encrypts them.
     */
    private void onCredentials(String secret, String user, String pass, boolean remember, boolean always) {
        // The typed password wins over the secret as the fallback; an empty answer leaves the
        // previous fallback in place.
        if (pass != null && !pass.isEmpty()) {
            fallbackPassword = pass;
        } else if (secret != null && !secret.isEmpty()) {
            fallbackPassword = secret;
        }
        // The send calls get 0 when the answer is to be remembered, and -1 otherwise.
        int limit = remember || always ? 0 : -1;
        // The answer goes to the first pending request in this order, which differs from the order
        // showPendingPrompt uses to pick the dialog.
        if (connection.getHasPendingInput()) {
            connection.sendInputPair(user, pass, limit);
        } else if (connection.getHasPendingAddress()) {
            connection.sendStringPair(user, pass, limit);
        } else if (connection.getHasPendingString()) {
            connection.sendStringInt(secret, limit);
        } else if (connection.getHasPendingCert()) {
            connection.sendCert(secret, limit);
        } else if (connection.getHasPendingUser()) {
            connection.sendUser(secret);
        }
        cancelPromptNotification();
        // Without a fingerprint sensor a remembered answer is stored in the profile in plain form,
        // field by field, skipping empty ones.
        if (remember && !always && !FeatureUtils.isFingerprintAvailable(this)) {
            if (user != null && !user.isEmpty()) {
                profile.setUsername(user);
            }
            if (pass != null && !pass.isEmpty()) {
                profile.setPassword(pass);
            }
            if (secret != null && !secret.isEmpty()) {
                profile.setKeyPassword(secret);
            }
            profile.refreshState(this);
        } else if (remember || always) {
            // The answers wait in these fields for the fingerprint store prompt posted on the next
            // line.
            username = user;
            password = pass;
            certPassword = secret;
            handler.post(new ServiceStatusDialogTask(this, false));
        }
    }

    /** An answer from a yes/no or choice prompt (VpnProfile.sendPromptReply). */
    private void onPromptReply(String reply, boolean flag) {
        // A choice answer goes to a pending choice, else a yes or no answer to a pending save
        // question; with neither pending the reply is dropped.
        if (connection.getHasPendingAuth()) {
            connection.sendAuth(reply != null ? reply : "");
        } else if (connection.getHasPendingSave()) {
            connection.sendBool(flag);
        }
        cancelPromptNotification();
    }

    /** The engine waits for the user: the prompt sound of the profile and a notification. */
    public final void alertPrompt() {
        // The sound plays once per prompt cycle; resetState, CONNECTED and a new session allow it
        // again.
        if (!promptAlerted && profile != null) {
            promptAlerted = true;
            playAlert(profile.getPasswordRequestSound(), profile.getPasswordRequestVibrate());
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && profile != null) {
            // A tap shows the waiting prompt again.
            boolean serverQuestion = connection != null && connection.getHasPendingSave();
            // Request code 2 and FLAG_UPDATE_CURRENT keep a single pending intent for this
            // notification, whose extras are replaced on every prompt.
            PendingIntent show = PendingIntent.getService(this, 2, serverQuestion ? profile.createShowServerCertRequestIntent(this)
                    : profile.createShowPasswordRequestIntent(this), PendingIntent.FLAG_UPDATE_CURRENT);
            nm.notify(NOTIFICATION_ID + 1, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_vpn_status)
                    .setContentTitle(profile.getProfileName())
                    .setContentText(VpnConnection.STATE_TEXT.getText(this, serverQuestion
                            ? VpnConnection.State.SAVE_SERVER_CERT_REQUEST : VpnConnection.State.PWD_REQUEST))
                    .setContentIntent(show)
                    .setAutoCancel(true)
                    .build());
        }
    }

    private void cancelPromptNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(NOTIFICATION_ID + 1);
        }
    }

    private void postPrompt(Runnable task) {
        alertPrompt();
        handler.post(task);
    }

    // ---------------------------------------------------------------- VpnConnection.Listener

    @Override
    public int getFileDescriptor() {
        // Without a TAP request the engine gets the tun built from the collected configuration.
        if (!connection.tapRequested) {
            return getTunnelId();
        }
        // The server carries Ethernet frames: the engine gets the frames side of the TAP emulator,
        // which takes the configuration (DHCP when the engine gave no address), builds the tun itself
        // and reports CONNECTED.
        applyState(VpnConnection.State.CONNECTING_WAIT_TAP_EMULATOR);
        tapEmulator = new TapEmulator((short) 0, GlobalOptionsActivity.Companion.getMacAddress(this).getBytes(),
                Build.MODEL, new TapEmulatorCallback(this));
        new Thread(tapEmulator).start();
        // The emulator's frames-side descriptor is returned at once; the emulator thread builds
        // the tun later.
        return tapEmulator.tunAuxFd;
    }

    /** Builds the tun interface from the collected configuration; -1 when it fails. */
    public final int getTunnelId() {
        try {
            // When AppUtils asks for it, the old tun is closed before the new one is built;
            // otherwise it stays up until the new one is established and is closed right after.
            if (AppUtils.shouldCloseTunBeforeOpen(this)) {
                closeTun();
            }
            Builder system = new Builder();
            system.setSession(profile.getProfileName());
            builder.applyTo(system);
            applyAppFilter(system);
            // Tapping the VPN entry in the system settings opens this app's launcher screen.
            Intent main = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (main != null) {
                system.setConfigureIntent(PendingIntent.getActivity(this, 1, main, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            ParcelFileDescriptor established = system.establish();
            // VpnService.Builder.establish returns null when the app lacks VPN consent.
            if (established == null) {
                log("The VPN interface could not be created: no VPN permission");
                return -1;
            }
            // The new tun replaces the old one before the old is closed, so tun never points at a
            // closed descriptor.
            ParcelFileDescriptor previous = tun;
            tun = established;
            if (previous != null) {
                previous.close();
            }
            return established.getFd();
        } catch (Exception e) {
            log("The VPN interface could not be created: " + e);
            lastError = e.toString();
            return -1;
        }
    }

    /**
     * The profile's app filter (110010: 0 all apps, 1 only the listed apps, 2 all apps but the listed
     * ones), or the global one when the profile sets no mode, as its page shows.
     */
    private void applyAppFilter(Builder system) {
        Integer mode = profile.getIntOption110010();
        List<String> apps = profile.getAppFilters();
        // With no profile mode, both the mode and the app list come from the global options.
        if (mode == null) {
            mode = GlobalOptionsActivity.Companion.getDefaultAppFilterMode(this);
            apps = GlobalOptionsActivity.Companion.getServerList(this);
        }
        for (String app : apps) {
            try {
                // Mode 0, or any other value, adds nothing, so every app uses the tunnel.
                if (mode == 1) {
                    system.addAllowedApplication(app);
                } else if (mode == 2) {
                    system.addDisallowedApplication(app);
                }
            } catch (Exception e) {
                log("Cannot filter the app '" + app + "': " + e);
            }
        }
    }

    public final void closeTun() {
        ParcelFileDescriptor previous = tun;
        // The field is cleared before closing, so a second call finds nothing to close; close
        // errors are ignored.
        tun = null;
        if (previous != null) {
            try {
                previous.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** The engine's socket to the server must not go through the tunnel. */
    @Override
    public void onCertIndex(int certIndex) {
        // certIndex is passed to VpnService.protect as the socket descriptor; a failure is only
        // logged and the session goes on.
        if (!protect(certIndex)) {
            log("Cannot protect the server socket");
        }
    }

    @Override
    public void onCodeValue(int codeValue) {
        // The MTU is applied when getTunnelId builds the tun.
        builder.mtu = codeValue;
    }

    @Override
    public void onDeleteRequest() {
        closeTun();
    }

    @Override
    public void onDisconnected() {
        // The callback may come from another thread; posting runs endSession on the main thread,
        // in order with the other handler work.
        handler.post(new Runnable() {
            @Override
            public void run() {
                endSession();
            }
        });
    }

    @Override
    public void onEnabledFlag(boolean enabled) {
        postPrompt(new ServiceModeOneDialogTask(this, false));
    }

    @Override
    public void onFlagChanged(boolean flag) {
        postPrompt(new ServiceModeTwoDialogTask(this, false));
    }

    /** A route from the engine: destination, prefix, gateway ("" on-link) and metric. */
    @Override
    public void onFourValues(String text, int length, String text2, int length2) {
        try {
            builder.addRoute(text, length, text2, length2);
        } catch (Exception e) {
            log("Cannot add the route '" + text + "/" + length + "': " + e);
        }
    }

    @Override
    public void onList(ArrayList<String> args) {
        // A new list replaces the old one rather than clearing it, so a dialog task already
        // holding the old list keeps its choices.
        promptGroups = new ArrayList<>();
        if (args != null) {
            for (String item : args) {
                promptGroups.add(Group.GroupFactory.parse(item));
            }
        }
        postPrompt(new ServiceListDialogTask(this, false, promptGroups));
    }

    /** A message of the engine (errors included). */
    @Override
    public void onName(String name) {
        if (name != null) {
            lastMessage = name;
            // Before the connection is up every message counts as the last error; once connected,
            // only the message line changes.
            if (state != VpnConnection.State.CONNECTED) {
                lastError = name;
            }
            log(name);
        }
    }

    /** Username and password are wanted: saved ones are sent at once, else the user is asked. */
    @Override
    public void onOptionFlag(boolean flag) {
        String user = profile.getSavedUsername();
        String pass = profile.getSavedPassword();
        // Saved credentials are sent at once with 0, unless the engine's flag asks for the user; a
        // missing username or password also asks.
        if (!flag && user != null && pass != null) {
            connection.sendInputPair(user, pass, 0);
            return;
        }
        postPrompt(new ServiceModeThreeDialogTask(this, false));
    }

    @Override
    public void onPid() {
        // A disconnect requested before the engine connected back is carried out here.
        if (disconnectRequested) {
            connection.sendKill();
        }
    }

    @Override
    public void onStarted() {
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onStateChanged(VpnConnection.State newState) {
        applyState(newState);
    }

    @Override
    public void onStatsUpdated() {
        VpnConnection current = connection;
        if (current == null) {
            return;
        }
        // Each update shifts both histories one place toward index 0 and puts the newest rate
        // last; with 60 samples the oldest of the minute-long window drops out.
        synchronized (downloadRates) {
            System.arraycopy(downloadRates, 1, downloadRates, 0, HISTORY_SIZE - 1);
            System.arraycopy(uploadRates, 1, uploadRates, 0, HISTORY_SIZE - 1);
            downloadRates[HISTORY_SIZE - 1] = current.getRateIn();
            uploadRates[HISTORY_SIZE - 1] = current.getRateOut();
        }
    }

    /** An address of the tunnel interface. */
    @Override
    public void onStringInt(String text, int value) {
        try {
            builder.addAddress(text, value);
        } catch (Exception e) {
            log("Cannot add the address '" + text + "/" + value + "': " + e);
        }
    }

    /** A message with a level (0 information, else warning). */
    @Override
    public void onStringIntPair(String string, int value) {
        log(string);
        if (value != 0) {
            lastError = string;
        }
    }

    /** The server's certificate is not trusted: the user decides (dialog 6). */
    @Override
    public void onTextFlag(String text, boolean flag) {
        // Remembered so ACTION_SHOW_SERVER_CERT_REQUEST can show the same question again.
        promptFlag = flag;
        postPrompt(new ServiceBooleanDialogTask(this, false, flag));
    }

    /** A DNS server of the tunnel. */
    @Override
    public void onTextReceived(String text) {
        builder.addDns(text);
    }

    /** A search domain of the tunnel. */
    @Override
    public void onTextValue(String text) {
        builder.addSearchDomain(text);
    }

    /** A free text is wanted (dialog 4): title, message and hint. */
    @Override
    public void onThreeStrings(String text1, String text2, String text3) {
        promptTitle = text1;
        promptMessage = text2;
        promptHint = text3;
        // The profile is captured now, so the posted prompt belongs to the session that asked even
        // if profile changes before it runs.
        final VpnProfile current = profile;
        alertPrompt();
        handler.post(new Runnable() {
            @Override
            public void run() {
                ServiceDialogActivity.LAUNCHER.showTextPrompt(VpnClientService.this, current, text1, text2, text3, "");
            }
        });
    }

    /**
     * The server was resolved (ip). The port knocking sequence of the server entry runs now; the
     * engine waits for this answer, so it connects only after the knocks.
     */
    @Override
    public void onTunnelInfo(int mtu, String ip) {
        serverAddress = ip != null ? ip : "";
        log("Server address " + serverAddress);
        List<BaseConnection> entries = profile.getConnections();
        // The index comes from the last onTunnelMtuSet; an index out of range gives no knocking.
        String sequence = serverIndex >= 0 && serverIndex < entries.size() ? entries.get(serverIndex).getPortKnocking() : null;
        if (sequence != null && !sequence.isEmpty()) {
            PortKnockingThread knocking = new PortKnockingThread(this, EditPortKnockingListActivity.parseKnockEntries(sequence));
            knocking.start();
            try {
                // join blocks the engine's callback thread until the knocks are done; an interrupt
                // stops the knocking thread and the callback returns.
                knocking.join();
            } catch (InterruptedException e) {
                knocking.interrupt();
            }
        }
    }

    /** Username and password for the server entry being tried. */
    @Override
    public void onTunnelMtuChanged(int mtu) {
        postPrompt(new ServiceErrorDialogTask(this, false));
    }

    /** Index of the server entry being tried. */
    @Override
    public void onTunnelMtuSet(int mtu) {
        // The value is stored even when out of range; only the log line checks the range here.
        serverIndex = mtu;
        List<BaseConnection> entries = profile.getConnections();
        if (mtu >= 0 && mtu < entries.size()) {
            log("Connecting to " + entries.get(mtu).getDisplayName());
        }
    }

    /** No engine of this app signs data with a client key; the request is refused (empty answer). */
    @Override
    public byte[] processBytes(byte[] data) {
        log("Signing request refused: no client key is available");
        return new byte[0];
    }

    // ---------------------------------------------------------------- state, notification, log

    public final void applyState(VpnConnection.State newState) {
        VpnConnection.State previous = state;
        state = newState;
        VpnProfile current = profile;
        // Without a profile only the state field changes; nothing is broadcast or shown.
        if (current == null) {
            return;
        }
        // Entering PAUSED neither by the user nor by the screen-off check marks the resume as
        // blocked and starts the keep-alive window.
        if (newState == VpnConnection.State.PAUSED && previous != newState) {
            current.getStateTracker().setResumeBlocked(!current.getStateTracker().pausedByUser && !pausedOnScreenOff);
            if (current.getStateTracker().resumeBlocked) {
                keepAlive(current);
            }
        } else if (newState != VpnConnection.State.PAUSED && newState != VpnConnection.State.PAUSING) {
            current.getStateTracker().setPausedByUser(false);
            current.getStateTracker().setResumeBlocked(false);
        }
        // The list shows the state of a profile whose session runs.
        current.getStateTracker().setVisible(newState != VpnConnection.State.DISCONNECTED);
        current.getStateTracker().setConnectionState(newState);
        // An edit saved during the session may have put another copy of the profile in the store;
        // the screens read that one.
        VpnProfile stored = ConfigStore.findProfile(current.getUuid(), false);
        // The stored copy gets the same flags and state, so screens reading the store see the
        // running session.
        if (stored != null && stored != current) {
            stored.getStateTracker().setPausedByUser(current.getStateTracker().pausedByUser);
            stored.getStateTracker().setResumeBlocked(current.getStateTracker().resumeBlocked);
            stored.getStateTracker().setVisible(newState != VpnConnection.State.DISCONNECTED);
            stored.getStateTracker().setConnectionState(newState);
        }
        sendStateBroadcast(this, current, newState);
        SstpApp.Companion.updateWidgets(SstpApp.companion, this, null, null, null, 14);
        // Logs, alerts and the launch run only on a real change; repeated reports of the same
        // state only refresh the tracker, broadcasts and notification.
        if (previous != newState) {
            log(VpnConnection.STATE_TEXT.getText(this, newState));
            if (newState == VpnConnection.State.CONNECTED) {
                lastError = "";
                promptAlerted = false;
                // Clearing the window on CONNECTED lets the next lost connection start a fresh
                // keep-alive window.
                keepAliveUntil = 0;
                playAlert(current.getConnectedSound(), current.getConnectedVibrate());
                notifyAlert(current, newState);
                // The app is launched once per session, not on every reconnect.
                if (!appLaunched) {
                    appLaunched = true;
                    launchApp(current);
                }
            }
        }
        updateNotification();
    }

    private void endSession() {
        VpnProfile ended = profile;
        VpnConnection endedConnection = connection;
        // The tun is closed before anything else, so traffic stops going to an engine that has
        // ended.
        closeTun();
        if (tapEmulator != null) {
            tapEmulator.stopRequested = true;
            tapEmulator.h(0);
        }
        // Pending keep-alive tries and usage checks are removed, so none acts on a later session.
        handler.removeCallbacks(keepAliveTask);
        if (usageMonitor != null) {
            usageMonitor.stop();
        }
        if (screenOffThreshold >= 0) {
            screenOffThreshold = -1;
            unregisterReceiver(screenReceiver);
        }
        if (ended != null && endedConnection != null) {
            // The record is built from the ending connection's counters; the database insert runs
            // on a thread of its own, off the main thread.
            final UsageRecord record = new UsageRecord(0, ended.getUuid(), startTime,
                    System.currentTimeMillis() - startTime, endedConnection.getBytesOut(), endedConnection.getBytesIn());
            new Thread() {
                @Override
                public void run() {
                    try {
                        SstpApp.companion.getDatabase().usageStatisticsDao().insert(record);
                    } catch (Exception e) {
                        log("Cannot record the session: " + e);
                    }
                }
            }.start();
        }
        // Applied while profile is still set, so the tracker, the broadcast and widgets reach the
        // ended profile.
        applyState(VpnConnection.State.DISCONNECTED);
        if (ended != null) {
            playAlert(ended.getDisconnectedSound(), ended.getDisconnectedVibrate());
            notifyAlert(ended, VpnConnection.State.DISCONNECTED);
        }
        cancelPromptNotification();
        // Cleared only after the DISCONNECTED state, so startSession below begins with no
        // connection.
        connection = null;
        if (nextProfile != null) {
            VpnProfile next = nextProfile;
            String reason = nextReason;
            nextProfile = null;
            nextReason = null;
            // The next profile starts without the service stopping, so it stays in the foreground.
            startSession(next, reason);
            return;
        }
        profile = null;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_STOPPED));
        // The last state stays visible for a moment after the service has left the foreground.
        stopForeground(false);
        SstpApp.companion.postDelayed(3000L, new NotificationCanceler(this));
        stopSelf();
        // With no next profile, the on-demand watch that startSession stopped starts again if
        // needed.
        OnDemandService.Controller.startIfNeeded(this);
    }

    public final Notification buildNotification() {
        VpnProfile current = profile;
        String title = current != null ? current.getProfileName() : getString(R.string.app_name);
        Intent main = getPackageManager().getLaunchIntentForPackage(getPackageName());
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_vpn_status)
                .setContentTitle(title)
                .setContentText(VpnConnection.STATE_TEXT.getText(this, state))
                .setOnlyAlertOnce(true)
                .setOngoing(connection != null);
        if (main != null) {
            notification.setContentIntent(PendingIntent.getActivity(this, 0, main, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (current != null && connection != null) {
            // Pause and Resume share request code 3 but never show together; Disconnect uses 4, so
            // its pending intent is not replaced.
            if (state == VpnConnection.State.PAUSED) {
                notification.addAction(0, getString(R.string.vcs_resume), PendingIntent.getService(this, 3,
                        current.createResumeIntent(this, "Resuming request by user (Notification)"), PendingIntent.FLAG_UPDATE_CURRENT));
            } else if (state == VpnConnection.State.CONNECTED) {
                notification.addAction(0, getString(R.string.vcs_pause), PendingIntent.getService(this, 3,
                        current.createPauseIntent(this, "Pausing request by user (Notification)"), PendingIntent.FLAG_UPDATE_CURRENT));
            }
            notification.addAction(0, getString(R.string.vcs_disconnect), PendingIntent.getService(this, 4,
                    current.createDisconnectIntent(this, "Disconnecting request by user (Notification)"), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return notification.build();
    }

    public final void updateNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private void playAlert(Uri sound, Boolean vibrate) {
        try {
            if (sound != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(this, sound);
                if (ringtone != null) {
                    ringtone.play();
                }
            }
            // The Settings page's "vibrate on alerts" (50440, else the global option) adds it to every alert.
            VpnProfile current = profile;
            // Vibration comes with the profile's own setting, or with "vibrate on alerts" even
            // when the sound has none.
            if (Boolean.TRUE.equals(vibrate) || current != null
                    && orGlobal(current.getBoolOption50440(), GlobalOptionsActivity.Companion.isLogEnabled(this))) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    // Any failure of sound or vibration is only logged; the alert never interrupts
                    // the state change.
                    vibrator.vibrate(300L);
                }
            }
        } catch (Exception e) {
            log("Cannot play the notification: " + e);
        }
    }

    /**
     * The Settings page's "notify alerts" (50430, else the global option): the connect and the end of
     * the session are also told by a notification of their own.
     */
    private void notifyAlert(VpnProfile target, VpnConnection.State event) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && orGlobal(target.getBoolOption50430(), GlobalOptionsActivity.Companion.isSplitTunnel(this))) {
            nm.notify(NOTIFICATION_ID + 2, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_vpn_status)
                    .setContentTitle(target.getProfileName())
                    .setContentText(VpnConnection.STATE_TEXT.getText(this, event))
                    .setAutoCancel(true)
                    .build());
        }
    }

    /** The profile's "Launch app" page (100010-100040): its intent, as the page's launch button builds it. */
    private void launchApp(VpnProfile target) {
        // Without a package nothing is launched.
        if (target.getStringOption100010() == null) {
            return;
        }
        try {
            Intent intent = new Intent(target.getStringOption100020());
            intent.setPackage(target.getStringOption100010());
            if (target.getStringOption100030() != null && !target.getStringOption100030().isEmpty()) {
                intent.addCategory(target.getStringOption100030());
            }
            intent.setData(target.getUriOption100040());
            // When an activity resolves, the intent is made explicit to it; otherwise the implicit
            // intent is started, and a failure is logged.
            ResolveInfo resolved = getPackageManager().resolveActivity(intent, 0);
            if (resolved != null) {
                intent.setComponent(new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            log("Cannot launch the app: " + e);
        }
    }

    /** Appends a line "yyyy-MM-dd HH:mm:ss message" to the log file of the session's profile. */
    @Override
    public final void log(String message) {
        VpnProfile current = profile;
        // Nothing is written without a session profile or a message.
        if (current == null || message == null) {
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + message + "\n";
        // The class lock keeps lines from the engine threads and the main thread whole in the
        // file.
        synchronized (VpnClientService.class) {
            try {
                File file = current.getLogFile(this);
                File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                FileWriter writer = new FileWriter(file, true);
                try {
                    writer.write(line);
                } finally {
                    writer.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    // ---------------------------------------------------------------- TAP emulator host

    public final void addRoute(String destination, int prefixLength, String gateway, int metric) throws Exception {
        // The TAP emulator reports its configuration through these methods into the same builder
        // the engine's callbacks fill.
        builder.addRoute(destination, prefixLength, gateway, metric);
    }

    public final void addAddress(String address, int prefixLength) throws Exception {
        builder.addAddress(address, prefixLength);
    }

    public final void addDns(String address) {
        builder.addDns(address);
    }

    public final void addSearchDomain(String domain) {
        builder.addSearchDomain(domain);
    }

    public final boolean hasIpv6() {
        return builder.hasIpv6();
    }

    public static final class TapEmulatorCallback implements TapEmulator.ServiceHost {
        public final VpnClientService outer;

        public TapEmulatorCallback(VpnClientService outer) {
            this.outer = outer;
        }
    }

    /**
     * Screen-off traffic check: every 60 s while the screen is off, a session that moved less than
     * threshold KB is paused (UsageCheckRunnable).
     */
    public static final class UsageMonitor {
        /**
         * One monitor exists per screen-off period; the screen receiver and endSession stop it.
         */
        public final VpnClientService service;
        public long lastBytesIn;
        public long lastBytesOut;
        public long threshold;
        public final Runnable checkRunnable;

        public UsageMonitor(VpnClientService service, long threshold) {
            this.service = service;
            this.threshold = threshold;
            this.checkRunnable = new UsageCheckRunnable(this);
        }

        public final void start() {
            VpnConnection connection = service.connection;
            // The counters at start are the baseline for the first check; without a connection the
            // baseline is 0.
            lastBytesIn = connection != null ? connection.getBytesIn() : 0L;
            lastBytesOut = connection != null ? connection.getBytesOut() : 0L;
            // Any earlier pending check is removed first, so a restarted monitor leaves only one
            // on the handler.
            service.handler.removeCallbacks(checkRunnable);
            service.handler.postDelayed(checkRunnable, 60000L);
        }

        public final void stop() {
            service.handler.removeCallbacks(checkRunnable);
        }
    }
}
