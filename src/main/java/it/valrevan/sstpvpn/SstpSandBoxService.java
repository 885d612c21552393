/*
 * Hosts an SstpClient inside a MessengerService and answers its SessionHost callbacks with
 * messages on the current SessionClient. onRequestReady builds the client, using the session's
 * socket descriptor as vpnId, and starts its thread. Later, onOpen, onNames, onReady, onStop and
 * onFinish pass on to that client, so they depend on onRequestReady having run first. Each request
 * starts with beginMessage, whose second argument equals the payload bytes written after it (0, 1
 * or 4); it is then flushed or sent with a wait for a typed reply array. notifyState turns the
 * client's integer codes into VpnConnection.State ordinals.
 */
package it.valrevan.sstpvpn;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.nio.ByteBuffer;

import kotlin.jvm.internal.Intrinsics;

import unnamed.AuthResult;
import unnamed.MessengerService;
import unnamed.SessionClient;
import unnamed.VpnConnection;

public final class SstpSandBoxService extends MessengerService implements SstpClient.SessionHost {
    public SstpClient client;

    @Override
    public boolean isReady() {
        SessionClient session = this.getSession();
        Object[] reply = SessionClient.callWithDefaults(session, session.beginMessage(24, 0), 39, 1, 0, false, 24);
        if (reply != null) {
            Object value = reply[0];
            Boolean result;
            if (value instanceof Boolean) {
                result = (Boolean)value;
            } else {
                result = null;
            }

            if (result == null) {
                Intrinsics.throwNpe();
            }

            return result;
        } else {
            return false;
        }
    }

    @Override
    public AuthResult readUser(boolean force) {
        SessionClient session = this.getSession();
        ByteBuffer buffer = session.beginMessage(15, 1);
        // One byte carries force as 1 or 0.
        buffer.put((byte) (force ? 1 : 0));
        Object[] reply = session.sendAndAwaitDefault(buffer, 38, 2, true);
        // The reply must hold a String then an Integer, and a missing or wrongly typed element
        // throws through throwNpe. A null reply returns null, so the client keeps its cached user,
        // and the result carries no name.
        if (reply != null) {
            Object first = reply[0];
            String value;
            if (first instanceof String) {
                value = (String) first;
            } else {
                value = null;
            }

            if (value == null) {
                Intrinsics.throwNpe();
            }

            Object second = reply[1];
            Integer limit;
            if (second instanceof Integer) {
                limit = (Integer) second;
            } else {
                limit = null;
            }

            if (limit == null) {
                Intrinsics.throwNpe();
            }

            return new AuthResult(null, value, limit);
        } else {
            return (AuthResult) null;
        }
    }

    @Override
    public boolean notifyState(int code) {
        // Codes without a case, such as 0, report DISCONNECTED; codes 3, 6 and 9 all become
        // CONNECTING.
        VpnConnection.State state = VpnConnection.State.DISCONNECTED;

        switch (code) {
            case 1:
                state = VpnConnection.State.CONNECTING_RESOLVE;
                SessionClient session = this.getSession();
                // Code 1 first sends the client's attempt count as a 4-byte int and waits for a
                // reply that must be a Boolean, but its value does not change what notifyState
                // returns.
                int attempts = this.client.getAttempts();

                ByteBuffer request = session.beginMessage(33, 4);
                request.putInt(attempts);
                Object[] reply = SessionClient.callWithDefaults(session, request, 39, 1, 0, false, 24);
                if (reply != null) {
                    Object value = reply[0];
                    Boolean result;
                    if (value instanceof Boolean) {
                        result = (Boolean) value;
                    } else {
                        result = null;
                    }
                    if (result == null) {
                        Intrinsics.throwNpe();
                    }
                    result.booleanValue();
                }
                break;

            case 2:
                session = this.getSession();
                // Code 2 collects six values from the client's native getters and sends them in
                // one query before reporting CONNECTING_RESOLVE_DONE.
                String hostInfo = this.client.getHostInfo();
                int port = this.client.getPort();
                String lastError = this.client.getLastError();
                String statusText = this.client.getStatusText();
                int retries = this.client.getRetries();
                String sessionInfo = this.client.getSessionInfo();
                session.sendMixedQuery(hostInfo, port, lastError, statusText, retries, sessionInfo);
                state = VpnConnection.State.CONNECTING_RESOLVE_DONE;
                break;

            case 3:
            case 6:
            case 9:
                state = VpnConnection.State.CONNECTING;
                break;

            case 4:
                state = VpnConnection.State.CONNECTED;
                break;

            case 5:
                state = VpnConnection.State.DISCONNECTING;
                break;

            case 7:
                state = VpnConnection.State.PAUSING;
                break;

            case 8:
                state = VpnConnection.State.PAUSED;
                break;

            case 10:
                state = VpnConnection.State.PWD_REQUEST;
                break;

            case 11:
                state = VpnConnection.State.SAVE_SERVER_CERT_REQUEST;
                break;

            default:
                break;

        }

        SessionClient session = this.getSession();
        ByteBuffer buffer = session.beginMessage(11, 4);
        // The state is sent as its enum ordinal, so reordering VpnConnection.State changes the
        // values the receiver sees; the flush result is what notifyState returns.
        buffer.putInt(state.ordinal());
        return session.flushBuffer(buffer);
    }

    @Override
    public void finish() {
        SessionClient session = this.getSession();
        // closed is set before the final message is flushed and the session thread is interrupted;
        // pending calls are cancelled after that.
        session.closed = true;
        session.flushBuffer(session.beginMessage(2, 0));
        session.thread.interrupt();
        session.cancelPending();
        // In socket mode 2, opens a connection to the session's own socket name and closes it at
        // once; any exception ends finish quietly.
        if (session.socketMode == 2) {
            try {
                LocalSocket socket = new LocalSocket();
                socket.connect(new LocalSocketAddress(session.socketName));
                socket.close();
            } catch (Exception e) {
                return;
            }
        }

    }

    @Override
    public boolean setOption(int option) {
        SessionClient session = this.getSession();
        // The option value is passed to callWithDefaults, not written into the empty payload; the
        // reply is handled as in isReady.
        Object[] reply = SessionClient.callWithDefaults(session, session.beginMessage(22, 0), 39, 1, option, false, 16);
        if (reply != null) {
            Object value = reply[0];
            Boolean result;
            if (value instanceof Boolean) {
                result = (Boolean)value;
            } else {
                result = null;
            }

            if (result == null) {
                Intrinsics.throwNpe();
            }

            return result;
        } else {
            return false;
        }
    }

    @Override
    public AuthResult readCredentials(boolean force) {
        SessionClient session = this.getSession();
        ByteBuffer buffer = session.beginMessage(17, 1);
        buffer.put((byte) (force ? 1 : 0));
        // Expects name, value and limit in that order, with the same null and type rules as
        // readUser.
        Object[] reply = session.sendAndAwaitDefault(buffer, 37, 3, true);
        if (reply != null) {
            Object item = reply[0];
            String name;
            if (item instanceof String) {
                name = (String)item;
            } else {
                name = null;
            }

            if (name == null) {
                Intrinsics.throwNpe();
            }

            item = reply[1];
            String value;
            if (item instanceof String) {
                value = (String)item;
            } else {
                value = null;
            }

            if (value == null) {
                Intrinsics.throwNpe();
            }

            item = reply[2];
            Integer limit;
            if (item instanceof Integer) {
                limit = (Integer)item;
            } else {
                limit = null;
            }

            if (limit == null) {
                Intrinsics.throwNpe();
            }

            return new AuthResult(name, value, limit);
        } else {
            return (AuthResult) null;
        }
    }

    @Override
    public boolean setFlag(int flag) {
        SessionClient session = this.getSession();
        ByteBuffer buffer = session.beginMessage(25, 4);
        // The flag fills the 4-byte payload.
        buffer.putInt(flag);
        Object[] reply = SessionClient.callWithDefaults(session, buffer, 39, 1, 0, false, 24);
        if (reply != null) {
            Object value = reply[0];
            Boolean result;
            if (value instanceof Boolean) {
                result = (Boolean)value;
            } else {
                result = null;
            }

            if (result == null) {
                Intrinsics.throwNpe();
            }

            return result;
        } else {
            return false;
        }
    }

    @Override
    public void onRequestReady(String name, String[] args, String server) {
        // The session's socket descriptor becomes the client's vpnId, this service serves as both
        // Context and SessionHost, and args and server become the client's args and hostname.
        this.client = new SstpClient(this, this.getSession().getSocketFd(), this, args, server);
        this.client.startThread();
    }

    @Override
    public void onOpen(SessionClient session) {
        super.onOpen(session);
        // Each of these lifecycle callbacks runs the base handling first and then passes on to the
        // client, which must already exist.
        this.client.closeSession();
    }

    @Override
    public void onNames(SessionClient session, String[] names) {
        super.onNames(session, names);
        SstpClient client = this.client;
        // Null names throw here, before they can reach setArgs.
        if (names == null) {
            Intrinsics.throwNpe();
        }
        client.setArgs(names);
    }

    @Override
    public boolean setValue(String value) {
        return this.getSession().sendString(value);
    }

    @Override
    public boolean setNamedInt(String key, int value) {
        return this.getSession().sendStringIntQuery(key, value);
    }

    @Override
    public boolean setNamedPair(String key, int value, String name, int number) {
        return this.getSession().sendStringIntStringQuery(key, value, name, number);
    }

    @Override
    public boolean setNamedFlag(String key, boolean flag) {
        return this.getSession().sendStringFlag(key, flag);
    }

    @Override
    public void prepare() {

    }

    @Override
    public void onClose(SessionClient session) {
        super.onClose(session);
    }

    @Override
    public boolean removeValue(String value) {
        return this.getSession().sendStringOp30(value);
    }

    @Override
    public int getStatus(int port, int gateway, boolean tap) {
        // Passes null as the fourth argument; the returned int becomes SstpClient.lastStatus.
        return this.getSession().requestInt(port, gateway, tap, null);
    }

    @Override
    public void onReady(SessionClient session) {
        super.onReady(session);
        this.client.startConnection();
    }

    @Override
    public boolean deleteKey(String value) {
        return this.getSession().sendStringOp29(value);
    }

    @Override
    public void onStop(SessionClient session) {
        super.onStop(session);
        this.client.pauseSession();
    }

    @Override
    public void onFinish(SessionClient session) {
        super.onFinish(session);
        // Hands off to SstpClient.stop, which calls the native d.
        this.client.stop();
    }
}
