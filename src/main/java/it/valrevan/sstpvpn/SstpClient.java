/*
 * Runs the native client session on its own thread and passes strings, state codes and prompt
 * answers to a SessionHost. startThread launches run, which may first check a prompt reply against
 * hostname, then calls native n with vpnId and args. If setArgs queues new arguments while n runs,
 * run calls n again with them. The fields user, username, password, retryLimit and attemptCount
 * cache prompt answers across calls and decide when to prompt again. Each public getter and
 * control hands off to one native method, and the native library loads once when the class
 * initialises.
 */
package it.valrevan.sstpvpn;

import android.content.Context;

import java.nio.charset.Charset;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import unnamed.AuthResult;

public final class SstpClient implements Runnable {

    public final Context context;
    public final int vpnId;
    public final SessionHost host;
    /**
     * Arguments for the next call to n; run replaces them with pendingArgs before each repeat
     * pass.
     */
    public String[] args;
    public final String hostname;

    public final Thread thread;

    /**
     * Written by setArgs, possibly from another thread; while non-null after n returns, run's loop
     * calls n again with these arguments and then clears this field.
     */
    public String[] pendingArgs;
    /**
     * Last value returned by host.getStatus, or -1 when there is none; run's finally passes any
     * other value to e, and reset puts it back to -1.
     */
    public int lastStatus;
    public int currentState;
    /**
     * How many flagged credential requests are served from the cache before fillCredentials forces
     * a new prompt; it starts at 0 and is set from a prompt reply's limit.
     */
    public int retryLimit;
    /**
     * Counts flagged credential requests; state 4 and setArgs reset it to 0.
     */
    public int attemptCount;
    /**
     * Cached answer from readUser; it is dropped after one use when the reply's limit is -1.
     */
    public String user;
    public String username;
    public String password;

    static {
        // Must load before any native method below is called; if the library is missing, class
        // initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("sstpclient");
    }

    public SstpClient(Context context, int vpnId, SessionHost host, String[] args, String hostname) {
        this.context = context;
        this.vpnId = vpnId;
        this.host = host;
        this.args = args;
        this.hostname = hostname;

        // The thread runs this object's run method but starts only when startThread is called.
        thread = new Thread(this);

        pendingArgs = null;
        lastStatus = -1;
        currentState = 0;
        retryLimit = 0;
        attemptCount = 0;
        user = null;
        username = null;
        password = null;
    }

    private Context getContext() {
        return context;
    }

    public interface SessionHost {
        boolean isReady();
        boolean setOption(int x);
        boolean setValue(String v);
        boolean deleteKey(String v);
        boolean setNamedInt(String key, int value);
        boolean setNamedPair(String key, int value, String name, int age);
        boolean setNamedFlag(String key, boolean flag);
        boolean setFlag(int x);
        boolean removeValue(String v);
        boolean notifyState(int state);
        int getStatus(int port, int gateway, boolean tap);
        AuthResult readUser(boolean flag);
        AuthResult readCredentials(boolean flag);
        void prepare();
        void finish();
    }

    private void setMode(int mode) {
        host.setOption(mode);
    }

    /** The engine asks for its tun; tap: its server carries Ethernet frames (gateway: its IPv4 gateway). */
    private int readStatus(int port, int gateway, boolean tap) {
        // Stores the reply so that run's finally block can hand it to e.
        lastStatus = host.getStatus(port, gateway, tap);
        return lastStatus;
    }

    private void applyOption(int option) {
        host.setFlag(option);
    }

    private void setState(int state) {
        // A repeated state is dropped, so the host hears each change once; entering state 4
        // (CONNECTED in SstpSandBoxService) restarts the credential attempt count.
        if (currentState != state) {
            currentState = state;
            if (currentState == 4)
                attemptCount = 0;

            host.notifyState(state);
        }
    }

    private void reset() {
        // The isReady reply is ignored; resetting lastStatus to -1 makes run's finally skip e.
        host.isReady();
        lastStatus = -1;
    }

    @Override
    public void run() {
        try {
            host.prepare();
            boolean emptyHostname;
            // An empty hostname skips the prompt before the session starts.
            if (hostname.length() == 0) {
                emptyHostname = true;
            } else {
                emptyHostname = false;
            }

            if (!emptyHostname) {
                // Announces state 10 (PWD_REQUEST in the sandbox host) and asks for credentials
                // without forcing. The run goes on only if the returned value equals hostname;
                // otherwise it returns, and the finally block still runs.
                host.notifyState(10);
                AuthResult result = host.readCredentials(emptyHostname);
                if (result == null || !Intrinsics.areEqual(hostname, result.value))
                    return;
            }

            // Runs n at least once; if setArgs set pendingArgs while n was running, the new
            // arguments replace args and n runs again.
            do {
                String[] nextArgs;
                String[] source;
                if (pendingArgs != null) {
                    source = pendingArgs;
                    if (source == null) {
                        Intrinsics.throwNpe();
                    }

                    nextArgs = source;
                    args = nextArgs;
                    pendingArgs = null;
                }

                n(vpnId, args);
            } while (pendingArgs != null);
        } catch (Exception e) {
            String msg = e.toString();
            host.setValue(msg);
        } finally {
            // The finally block also covers the early return: e receives the last getStatus result
            // if there was one, and finish is always called last.
            if (lastStatus != -1) {
                e(lastStatus);
            }

            host.finish();
        }
    }

    public final void stop() {
        d();
    }

    private void sendLog(String msg) {
        if (msg != null)
            host.deleteKey(msg);
    }

    private void sendStatus(String msg) {
        if (msg != null)
            host.removeValue(msg);
    }

    /**
     * UTF-16LE uses two bytes per char with the low byte first, so "ab" becomes 61 00 62 00; null
     * gives an empty array instead of failing.
     */
    private byte[] encodeUtf16(String text) {
        if (text != null) {
            Charset charset = Charset.forName("UTF-16LE");
            byte[] b = text.getBytes(charset);
            return b;
        } else {
            return new byte[0];
        }
    }

    private void sendError(String msg) {
        if (msg != null)
            host.setValue(msg);
    }

    private void sendEvent(String msg, int mode) {
        if (msg != null)
            host.setNamedInt(msg, mode);
    }

    private void sendNamedEvent(String key, int value, String name, int n) {
        if (key != null && name != null)
            host.setNamedPair(key, value, name, n);
    }

    private void fillUser(byte[] b, boolean flag) {
        if (b != null) {
            boolean clearUser = false;
            boolean noLimit;
            // Prompts when nothing is cached or the caller forces it, with state 10 before the
            // prompt and state 3 after; a null reply keeps the previous user.
            if (this.user == null || flag) {
                host.notifyState(10);
                AuthResult result = host.readUser(flag);
                if (result != null) {
                    user = result.value;
                    // A limit of -1 marks a one-time answer: it is copied into b now and then
                    // forgotten, so the next call prompts again.
                    if (result.limit == -1) {
                        noLimit = true;
                    } else {
                        noLimit = false;
                    }

                    clearUser = noLimit;
                }

                host.notifyState(3);
            }

            String str = user;
            if (str != null) {
                Charset charset = Charsets.UTF_8;
                byte[] bytes = str.getBytes(charset);
                // Copies the UTF-8 bytes from offset 0; b must be at least as long as the encoded
                // string or arraycopy throws IndexOutOfBoundsException, and bytes past the string
                // keep their earlier contents.
                System.arraycopy(bytes, 0, b, 0, bytes.length);
            }

            if (clearUser)
                this.user = null;
        }
    }

    private void fillCredentials(byte[] nameBuf, byte[] pwBuf, boolean flag) {
        if (nameBuf != null && pwBuf != null) {
            boolean clearPassword = true;
            boolean forcePrompt;
            if (flag) {
                // Example: after a reply with limit 2, the first and second flagged calls reuse
                // the cached pair, and the third makes attemptCount 3 > 2, which forces a prompt;
                // because retryLimit starts at 0, any flagged call made before such a reply forces
                // one.
                attemptCount++;
            }

            if (flag && attemptCount > retryLimit) {
                forcePrompt = true;
            } else {
                forcePrompt = false;
            }

            if (username == null || password == null || forcePrompt) {
                host.notifyState(10);
                AuthResult result = host.readCredentials(forcePrompt);
                if (result != null) {
                    username = result.name;
                    password = result.value;
                    int limit = result.limit;
                    // A limit of -1 keeps nothing: the password is copied once and then dropped,
                    // and retryLimit stays as it was; any other limit becomes the new retryLimit.
                    if (limit == -1) {
                        clearPassword = true;
                    } else {
                        clearPassword = false;
                    }

                    if (clearPassword == false) {
                        retryLimit = limit;
                    }
                } else {
                    // A null reply keeps whatever username and password were cached.
                    clearPassword = false;
                }

                host.notifyState(3);
            } else {
                clearPassword = false;
            }

            String name = username;
            if (name != null) {
                Charset nameCharset = Charsets.UTF_8;
                byte[] nameBytes = name.getBytes(nameCharset);
                System.arraycopy(nameBytes, 0, nameBuf, 0, nameBytes.length);
            }

            String pw = password;
            if (pw != null) {
                Charset pwCharset = Charsets.UTF_8;
                byte[] pwBytes = pw.getBytes(pwCharset);
                // Both buffers must be large enough for their UTF-8 strings, as in fillUser.
                System.arraycopy(pwBytes, 0, pwBuf, 0, pwBytes.length);
            }

            if (clearPassword)
                password = null;
        }
    }

    private boolean checkAuth(String msg, boolean mode) {
        if (msg != null) {
            // Sets state 11 (SAVE_SERVER_CERT_REQUEST in the sandbox host) while the host decides,
            // then returns to state 3; a null msg returns false without touching the state.
            host.notifyState(11);
            boolean accepted = host.setNamedFlag(msg, mode);
            host.notifyState(3);
            return accepted;
        }

        return false;
    }

    // --- native ---
    private native int n(int vpnId, String[] args);
    private native void d();
    private native void h();
    private native void k();
    private native void l();
    private native void e(int status);
    private native String j();
    private native int g();
    private native String e();
    private native int f();
    private native String i();
    private native int m();
    private native String c();

    public void setArgs(String[] args) {
        // Queues new arguments for run's loop and drops cached credentials and attempts, so the
        // next request prompts afresh, then calls h.
        pendingArgs = args;
        attemptCount = 0;
        user = null;
        username = null;
        password = null;
        h();
    }

    public final String getSessionInfo() {
        return c();
    }

    public final int getRetries() {
        return m();
    }

    public final String getStatusText() {
        return i();
    }

    public final int getAttempts() {
        return f();
    }

    public final String getLastError() {
        return e();
    }

    public final int getPort() {
        return g();
    }

    public final String getHostInfo() {
        return j();
    }

    public final void closeSession() {
        l();
    }

    public final void pauseSession() {
        k();
    }

    public final void startConnection() {
        h();
    }

    public final void startThread() {
        thread.start();
    }
}
