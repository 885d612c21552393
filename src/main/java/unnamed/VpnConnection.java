/*
 * Drives a VPN engine that runs in a separately bound service process and relays its requests and
 * status to a Listener. connect starts the SessionClient control channel's thread and binds
 * serviceClass; onServiceConnected then sends the server, options and credentials through
 * MessengerService.sender. The channel calls the ChannelListener methods here. Some answer at once
 * with sendBoolean. Others store the request id in a pending field and ask the listener, and the
 * matching send method later replies with that id and resets the field to 0. Traffic counters and
 * rates are written and read under lock, and onClose and onServiceDisconnected unbind and kill the
 * service process by its reported pid.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;

import it.valrevan.certutils.CertUtils;

import java.nio.ByteBuffer;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import java.util.ArrayList;

public final class VpnConnection implements ServiceConnection, SessionClient.ChannelListener {
    /**
     * Shared formatter that turns a State into display text.
     */
    public static final StateText STATE_TEXT = new StateText(null);
    public final Context context;
    public final Listener listener;
    public final String server;
    public final String[] options;
    public final String credentials;
    public final Handler handler;
    public final SessionClient controlChannel;
    public final Class<?> serviceClass;
    /**
     * True from onServiceConnected until unbinding; it makes sure the process kill and cleanup
     * happen once per binding.
     */
    public boolean bound;
    /**
     * Starts as DISCONNECTED; onValue replaces it by ordinal.
     */
    public State state;
    public String tunnelIp;
    public int tunnelNetmask;
    public String tunnelGateway;
    public int tunnelMtu;
    public String tunnelDns;
    public String tunnelDomain;
    /**
     * Each pending field holds the request id still waiting for a reply, or 0 when none is
     * waiting; the matching getHasPending method tests for nonzero.
     */
    public int pendingAddressRequest;
    public int pendingAuthRequest;
    public int pendingUserRequest;
    public int pendingCertRequest;
    public int pendingSaveRequest;
    public int pendingStringRequest;
    public int pendingInputRequest;

    public int tunnelPrefix;
    public String statusMessage;
    /**
     * Process id reported through onCode and passed to killProcess on teardown.
     */
    public int pid;
    public Messenger messenger;
    public byte[] tunnelCookie;
    public int port;
    public int protocol;
    /** The engine's server carries Ethernet frames: the tun goes through the TAP emulator. */
    public boolean tapRequested;
    /**
     * Guards rateIn, rateOut, bytesIn and bytesOut between the channel callbacks, resetStatsTask
     * and the getters.
     */
    public final Object lock;
    public long rateIn;
    public long rateOut;
    public long bytesIn;
    public long bytesOut;

    @Override
    public void onConfig(SessionClient channel, int requestId, int newPort, int newProtocol, boolean flag, byte[] cookie) {
        port = newPort;
        protocol = newProtocol;
        tapRequested = flag;
        tunnelCookie = cookie;
        int fd = listener.getFileDescriptor();
        ByteBuffer msg = channel.beginMessage(42, 1);
        msg.putInt(2, requestId);
        if (fd != -1) {
            msg.put((byte) 1);
            channel.setFileDescriptor(fd);
        }
        else {
            msg.put((byte) 0);
        }
        channel.flushBuffer(msg);
        // Clears the descriptors to send after the flush so the descriptor is not attached to
        // later messages.
        channel.socket.setFileDescriptorsForSend(null);
    }

    @Override
    public void onOpen(SessionClient channel) {
    }

    public final boolean getHasPendingInput() {
        return pendingInputRequest != 0;
    }

    /**
     * Posted 1500 ms after each stats update; if no newer update arrives first, it zeroes both
     * rates and notifies the listener.
     */
    public final Runnable resetStatsTask;

    public final boolean getHasPendingCert() {
        return pendingCertRequest != 0;
    }

    public final boolean getHasPendingAuth() {
        return pendingAuthRequest != 0;
    }

    public final boolean getHasPendingUser() {
        return pendingUserRequest != 0;
    }

    public final boolean getHasPendingString() {
        return pendingStringRequest != 0;
    }

    public final boolean getHasPendingAddress() {
        return pendingAddressRequest != 0;
    }

    public final boolean getHasPendingSave() {
        return pendingSaveRequest != 0;
    }

    @Override
    public void onValue(SessionClient channel, int state_) {
        // state_ must be a valid State ordinal; the listener is told only when the state actually
        // changes.
        if (state.ordinal() != state_) {
            state = State.values()[state_];
            listener.onStateChanged(state);
        }
    }

    @Override
    public void onLongs(SessionClient channel, long bytesIn_, long bytesOut_, int elapsed) {
        // Cancels the pending reset so that only the task reposted below can clear the rates.
        handler.removeCallbacks(resetStatsTask);
        synchronized (lock) {
            // elapsed is in milliseconds and truncated to whole seconds. Example: elapsed 2500
            // with bytesIn going from 1000 to 6000 gives 5000 / 2 = 2500 per second; anything
            // under 1000 ms gives rates of 0.
            long elapsedSeconds = elapsed / 1000;
            if (elapsedSeconds > 0l) {
                rateIn = (bytesIn_ - bytesIn) / elapsedSeconds;
                rateOut = (bytesOut_ - bytesOut) / elapsedSeconds;
            } else {
                rateIn = 0l;
                rateOut = 0l;
            }
            bytesIn = bytesIn_;
            bytesOut = bytesOut_;
        }
        handler.postDelayed(resetStatsTask, 1500l);
        listener.onStatsUpdated();
    }

    @Override
    public void onName(SessionClient channel, String name) {
        listener.onName(name);
    }

    @Override
    public void onNames(SessionClient channel, String[] args) {
    }

    @Override
    public void onIntPair(SessionClient channel, int requestId, int protocol_) {
        // Stores the protocol and acknowledges the request at once.
        protocol = protocol_;
        channel.sendBoolean(requestId, true);
    }

    @Override
    public void onFullText(SessionClient channel, int requestId, String ip, int netmask, String gateway, String dns, int prefix, String domain) {
        // Null strings become "" so the tunnel fields never hold null; the listener gets the MTU
        // set earlier by onIndexedPair.
        tunnelIp = ip == null ? "" : ip;
        tunnelNetmask = netmask;
        tunnelGateway = gateway == null ? "" : gateway;
        tunnelDns = dns == null ? "" : dns;
        tunnelPrefix = prefix;
        tunnelDomain = domain == null ? "" : domain;
        listener.onTunnelInfo(tunnelMtu, tunnelIp);
        channel.sendBoolean(requestId, true);
    }

    @Override
    public void onText(SessionClient channel, int requestId, String text) {
        // A null text gets no listener call and no reply, so the request stays unanswered.
        if (text != null) {
            listener.onTextReceived(text);
            channel.sendBoolean(requestId, true);
        }
    }

    @Override
    public void onTextInt(SessionClient channel, int requestId, String text, int length) {
        if (text != null) {
            listener.onStringIntPair(text, length);
            channel.sendBoolean(requestId, true);
        }
    }

    @Override
    public void onTextPair(SessionClient channel, int requestId, String text, int length, String text2, int length2) {
        if (text != null) {
            listener.onFourValues(text, length, text2 == null ? "" : text2, length2);
            channel.sendBoolean(requestId, true);
        }
    }

    @Override
    public void onTripleText(SessionClient channel, int requestId, String text1, String text2, String text3) {
        // No reply here; sendUser answers later with this id.
        pendingUserRequest = requestId;
        listener.onThreeStrings(text1 == null ? "" : text1, text2 == null ? "" : text2,
                text3 == null ? "" : text3);
    }

    @Override
    public void onTextFlag(SessionClient channel, int requestId, String text, boolean b) {
        // statusMessage gets "" for null, but the listener receives text as it arrived; sendBool
        // answers later.
        pendingSaveRequest = requestId;
        statusMessage = text == null ? "" : text;
        listener.onTextFlag(text, b);
    }

    @Override
    public void onList(SessionClient channel, int requestId, ArrayList<String> list) {
        // Answered later by sendAuth.
        pendingAuthRequest = requestId;
        listener.onList(list);
    }

    @Override
    public void onFlag(SessionClient channel, int requestId, boolean b) {
        // Answered later by sendCert.
        pendingCertRequest = requestId;
        listener.onFlagChanged(b);
    }

    @Override
    public void onBytes(SessionClient channel, int requestId, byte[] bytes) {
        // A null payload becomes an empty array; the reply carries whatever processBytes returns.
        if (bytes == null) {
            bytes = new byte[0];
        }
        channel.sendIntBytes(requestId, listener.processBytes(bytes));
    }

    @Override
    public void onReady(SessionClient channel) {
    }

    @Override
    public void onClose(SessionClient channel) {
        // Cancels the pending rate reset. unbindService can throw if the service is no longer
        // bound, so any exception is ignored. The listener is told of the disconnect whether or
        // not a binding existed.
        handler.removeCallbacks(resetStatsTask);
        if (bound) {
            try {
                context.unbindService(this);
            } catch (Exception ignored) {
            }
            bound = false;
            messenger = null;
            android.os.Process.killProcess(pid);
        }
        listener.onDisconnected();
    }

    @Override
    public void onIndexed(SessionClient channel, int requestId) {
        // Answered later by sendStringPair; the listener receives the current MTU.
        pendingAddressRequest = requestId;
        listener.onTunnelMtuChanged(tunnelMtu);
    }

    @Override
    public void onIndexedPair(SessionClient channel, int requestId, int mtu) {
        // Saves the MTU that later onFullText and onIndexed calls report.
        tunnelMtu = mtu;
        listener.onTunnelMtuSet(mtu);
        channel.sendBoolean(requestId, true);
    }

    @Override
    public void onIndexedText(SessionClient channel, int requestId, String text) {
        if (text != null) {
            listener.onTextValue(text);
            channel.sendBoolean(requestId, true);
        }
    }

    @Override
    public void onIndexedTextInt(SessionClient channel, int requestId, String text, int length) {
        if (text != null) {
            listener.onStringInt(text, length);
            channel.sendBoolean(requestId, true);
        }
    }

    public VpnConnection(Context context, Listener listener, Class<? extends MessengerService> cls,
                         String server, String[] options, String credentials) {
        this.context = context;
        this.listener = listener;
        this.server = server;
        this.options = options;
        this.credentials = credentials;
        // A no-argument Handler uses the constructing thread's Looper, so the constructor must run
        // on a thread that has one.
        handler = new Handler();
        controlChannel = new SessionClient(this, server, 2);
        serviceClass = cls;
        state = State.DISCONNECTED;
        tunnelIp = "";
        tunnelGateway = "";
        tunnelDns = "";
        tunnelDomain = "";
        statusMessage = "";
        lock = new Object();
        // Runs on the handler's thread, so it takes lock like the other writers.
        resetStatsTask = new Runnable() {
            @Override
            public final void run() {
                synchronized (lock) {
                    rateIn = 0l;
                    rateOut = 0l;
                }
                listener.onStatsUpdated();
            }
        };
    }

    @Override
    public void onIndexedFlag(SessionClient channel, int requestId, boolean enabled) {
        // Answered later by sendStringInt.
        pendingStringRequest = requestId;
        listener.onEnabledFlag(enabled);
    }

    @Override
    public void onCode(SessionClient channel, int pid_) {
        pid = pid_;
        listener.onPid();
    }

    @Override
    public void onCodePair(SessionClient channel, int requestId, int code) {
        listener.onCodeValue(code);
        channel.sendBoolean(requestId, true);
    }

    @Override
    public void onCodeFlag(SessionClient channel, int requestId, boolean flag) {
        // Answered later by sendInputPair.
        pendingInputRequest = requestId;
        listener.onOptionFlag(flag);
    }

    @Override
    public void onReset(SessionClient channel) {
        listener.onStarted();
    }

    @Override
    public void onStop(SessionClient channel) {
    }

    @Override
    public void onFinish(SessionClient channel) {
    }

    @Override
    public void onDelete(SessionClient channel, int requestId) {
        listener.onDeleteRequest();
        channel.sendBoolean(requestId, true);
    }

    @Override
    public void onDeleteAt(SessionClient channel, int requestId, int certIndex) {
        // The listener is notified and the request acknowledged before CertUtils.release is called
        // for that index.
        listener.onCertIndex(certIndex);
        channel.sendBoolean(requestId, true);
        CertUtils.release(certIndex);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        bound = true;
        messenger = new Messenger(service);
        MessengerService.MessageSender sender = MessengerService.sender;
        Messenger currentMessenger = messenger;
        if (currentMessenger == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        // Only starts the engine request once the service binder has arrived.
        sender.sendRequest(currentMessenger, server, options, credentials);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The bound check keeps the process from being killed twice if onClose already cleaned up.
        if (bound) {
            bound = false;
            messenger = null;
            android.os.Process.killProcess(pid);
        }
    }

    public final int getTunnelMtu() {
        return tunnelMtu;
    }

    public final long getRateIn() {
        synchronized (lock) {
            return rateIn;
        }
    }

    public final long getRateOut() {
        synchronized (lock) {
            return rateOut;
        }
    }

    public final long getBytesIn() {
        synchronized (lock) {
            return bytesIn;
        }
    }

    public final long getBytesOut() {
        synchronized (lock) {
            return bytesOut;
        }
    }

    public final String getStatusMessage() {
        return statusMessage;
    }

    public final void connect() {
        // The channel thread is started before binding; Thread.start throws if it is called twice,
        // so connect works once per instance.
        controlChannel.thread.start();
        Context context = this.context;
        Intent intent = new Intent(context, serviceClass);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public final void sendKill() {
        controlChannel.sendCommand(9);
    }

    public final void sendAuth(String str) {
        // Replies with the stored id, then resets it so getHasPendingAuth becomes false; without a
        // pending request the id sent is 0.
        controlChannel.sendIntString(pendingAuthRequest, str);
        pendingAuthRequest = 0;
    }

    public final void sendUser(String str) {
        // Always sends -1 as the integer argument.
        controlChannel.sendStringInt(pendingUserRequest, str, -1);
        pendingUserRequest = 0;
    }

    public final void sendCert(String str, int length) {
        controlChannel.sendStringInt(pendingCertRequest, str, length);
        pendingCertRequest = 0;
    }

    public final void sendBool(boolean value) {
        controlChannel.sendBoolean(pendingSaveRequest, value);
        pendingSaveRequest = 0;
    }

    /**
     * Not tied to any pending request, so no id is sent or reset.
     */
    public final void sendArray(String[] values) {
        controlChannel.sendStringArray(values);
    }

    public final void sendStringInt(String value, int length) {
        controlChannel.sendStringInt(pendingStringRequest, value, length);
        pendingStringRequest = 0;
    }

    public final void sendInputPair(String value1, String value2, int length) {
        controlChannel.sendTwoStrings(pendingInputRequest, value1, value2, length);
        pendingInputRequest = 0;
    }

    public final void sendStringPair(String value1, String value2, int length) {
        controlChannel.sendTwoStrings(pendingAddressRequest, value1, value2, length);
        pendingAddressRequest = 0;
    }

    public static final class StateText {

        /**
         * Works in two passes: the first picks the base text, the second appends ": " and a detail
         * text for eight connecting sub-states. Example: CONNECTING_AUTH gives the connecting
         * text, then ": ", then the state_auth text. CONNECTING, CONNECTING_RESOLVE_DONE and
         * SAVE_SERVER_CERT_REQUEST get the plain connecting text.
         */
        public final String getText(Context context, State state) {
            int textId;
            switch (state) {
                case DISCONNECTED:
                    textId = R.string.disconnected;
                    break;
                case DISCONNECTING:
                    textId = R.string.state_disconnecting;
                    break;
                case PAUSING:
                    textId = R.string.state_pausing;
                    break;
                case PAUSED:
                    textId = R.string.state_paused;
                    break;
                case CONNECTED:
                    textId = R.string.state_connected;
                    break;
                case PWD_REQUEST:
                    textId = R.string.password;
                    break;
                case CONNECTING:
                case CONNECTING_WAIT:
                case CONNECTING_AUTH:
                case CONNECTING_GET_CONFIG:
                case CONNECTING_ASSIGN_IP:
                case CONNECTING_ADD_ROUTES:
                case CONNECTING_RESOLVE:
                case CONNECTING_RESOLVE_DONE:
                case CONNECTING_TCP_CONNECT:
                case CONNECTING_WAIT_TAP_EMULATOR:
                case SAVE_SERVER_CERT_REQUEST:
                    textId = R.string.state_connecting;
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            String text = context.getString(textId);
            StringBuilder append;
            // Connecting sub-states get a detail text appended
            switch (state) {
                case CONNECTING_WAIT:
                    append = new StringBuilder(text).append(": ");
                    textId = R.string.state_wait;
                    break;
                case CONNECTING_AUTH:
                    append = new StringBuilder(text).append(": ");
                    textId = R.string.state_auth;
                    break;
                case CONNECTING_GET_CONFIG:
                    append = new StringBuilder(text).append(": ");
                    textId = R.string.state_get_config;
                    break;
                case CONNECTING_ASSIGN_IP:
                    append = new StringBuilder(text).append(": ");
                    textId = R.string.state_assign_ip;
                    break;
                case CONNECTING_ADD_ROUTES:
                    append = new StringBuilder(text).append(": ");
                    textId = R.string.state_add_routes;
                    break;
                case CONNECTING_RESOLVE:
                    append = new StringBuilder(text).append(": ");
                    textId = R.string.state_resolve;
                    break;
                case CONNECTING_TCP_CONNECT:
                    append = new StringBuilder(text).append(": ");
                    textId = R.string.state_tcp_connect;
                    break;
                case CONNECTING_WAIT_TAP_EMULATOR:
                    append = new StringBuilder(text).append(": ");
                    textId = R.string.state_wait_tap;
                    break;
                default:
                    return text;
            }
            return append.append(context.getString(textId)).toString();
        }

        public StateText(DefaultConstructorMarker marker) {
        }
    }

    /**
     * onValue maps integers to states by ordinal, so reordering these constants changes which
     * state each number means.
     */
    public enum State {
        DISCONNECTED,
        DISCONNECTING,
        PAUSING,
        PAUSED,
        CONNECTED,
        PWD_REQUEST,
        SAVE_SERVER_CERT_REQUEST,
        CONNECTING,
        CONNECTING_RESOLVE,
        CONNECTING_RESOLVE_DONE,
        CONNECTING_ASSIGN_IP,
        CONNECTING_ADD_ROUTES,
        CONNECTING_WAIT,
        CONNECTING_AUTH,
        CONNECTING_GET_CONFIG,
        CONNECTING_TCP_CONNECT,
        CONNECTING_WAIT_TAP_EMULATOR
    }

    public interface Listener {

        /**
         * Returning -1 means no descriptor, and onConfig then replies with flag 0.
         */
        int getFileDescriptor();

        void onCertIndex(int certIndex);

        void onCodeValue(int codeValue);

        void onDeleteRequest();

        void onDisconnected();

        void onEnabledFlag(boolean enabled);

        void onFlagChanged(boolean flag);

        void onFourValues(String text, int length, String text2, int length2);

        void onList(ArrayList<String> args);

        void onName(String name);

        void onOptionFlag(boolean flag);

        void onPid();

        void onStarted();

        void onStateChanged(State state);

        void onStatsUpdated();

        void onStringInt(String text, int value);

        void onStringIntPair(String string, int value);

        void onTextFlag(String text, boolean flag);

        void onTextReceived(String text);

        void onTextValue(String text);

        void onThreeStrings(String text1, String text2, String text3);

        void onTunnelInfo(int mtu, String ip);

        void onTunnelMtuChanged(int mtu);

        void onTunnelMtuSet(int mtu);

        /**
         * The returned array becomes the reply payload for onBytes.
         */
        byte[] processBytes(byte[] data);
    }
}
