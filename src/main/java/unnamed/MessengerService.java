/*
 * Bound service that takes a request over a Messenger, opens a SessionClient to the named remote,
 * and passes the request to a subclass once the session reports a code. The incoming handler
 * stores name, args and label on the service, starts the session and arms a ten-second
 * process-kill timer on the main looper. onCode cancels the timer and calls onRequestReady with
 * the stored values, while onReady and onClose re-arm it. MessageSender is the client side, and it
 * packs the same three bundle keys the handler reads.
 */
package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class MessengerService extends Service implements SessionClient.ChannelListener {
    public static final MessengerService.MessageSender sender = new MessengerService.MessageSender((DefaultConstructorMarker) null);
    /**
     * Always KillProcessRunnable.INSTANCE, so removeCallbacks can find the pending kill by
     * identity.
     */
    public final Runnable killRunnable;
    /**
     * IncomingHandler uses the implicit Handler() constructor, so it binds to the looper of the
     * thread that constructs the service.
     */
    public final Messenger messenger = new Messenger(new MessengerService.IncomingHandler(this));
    /**
     * Main-looper handler that holds the kill timer.
     */
    public final Handler mainHandler;
    public SessionClient session;
    /**
     * The remote fields are written by the incoming request and read back in onCode; they stay
     * null until a request arrives.
     */
    public String remoteName;
    public String[] remoteArgs;
    public String remoteLabel;

    // Kills the process unless rescheduled or cancelled within the delay.
    public final void scheduleProcessKill(int delay) {
        // Removing before posting keeps at most one kill pending, so each call restarts the
        // countdown: calls at 0 s and 4 s with 10000 kill the process at 14 s.
        this.mainHandler.removeCallbacks(this.killRunnable);
        this.mainHandler.postDelayed(this.killRunnable, (long) delay);
    }

    @Override
    public void onCode(@NonNull SessionClient channel, int operation) {
        // Cancels the kill without re-arming it, then passes the stored request to the subclass;
        // the handler has already replaced a missing label with an empty string.
        this.mainHandler.removeCallbacks(this.killRunnable);
        onRequestReady(this.remoteName, this.remoteArgs, this.remoteLabel);
    }

    @Override
    public void onOpen(@NonNull SessionClient channel) {
    }

    @Override
    public void onValue(@NonNull SessionClient channel, int operation) {
    }

    @Override
    public void onIntPair(@NonNull SessionClient channel, int intData1, int intData2) {
    }

    @Override
    public void onConfig(@NonNull SessionClient channel, int connectionMode, int medium, int extra, boolean flag, @Nullable byte[] data) {
    }

    @Override
    public void onText(@NonNull SessionClient channel, int code, @Nullable String value) {
    }

    @Override
    public void onTextInt(@NonNull SessionClient channel, int code, @Nullable String value, int intData) {
    }

    @Override
    public void onTextPair(@NonNull SessionClient channel, int code1, @Nullable String value1, int intData1, @Nullable String value2, int intData2) {
    }

    @Override
    public void onFullText(@NonNull SessionClient channel, int code, @Nullable String value1, int intData1, @Nullable String value2, @Nullable String value3, int intData2, @Nullable String value4) {
    }

    @Override
    public void onTripleText(@NonNull SessionClient channel, int code, @Nullable String value1, @Nullable String value2, @Nullable String value3) {
    }

    @Override
    public void onTextFlag(@NonNull SessionClient channel, int code, @Nullable String value, boolean flag) {
    }

    @Override
    public void onList(@NonNull SessionClient channel, int code, @NonNull ArrayList<String> list) {
    }

    @Override
    public void onFlag(@NonNull SessionClient channel, int code, boolean flag) {
    }

    @Override
    public void onBytes(@NonNull SessionClient channel, int code, @Nullable byte[] data) {
    }

    @Override
    public void onLongs(@NonNull SessionClient channel, long longData1, long longData2, int intData) {
    }

    @Override
    public void onName(@NonNull SessionClient channel, @Nullable String name) {
    }

    @Override
    public void onNames(@NonNull SessionClient channel, @Nullable String[] names) {
    }

    @Override
    public void onClose(@NonNull SessionClient channel) {
        // Closing the session re-arms the ten-second kill.
        this.scheduleProcessKill(10000);
    }

    @Override
    public void onIndexed(@NonNull SessionClient channel, int index) {
    }

    @Override
    public void onIndexedPair(@NonNull SessionClient channel, int index, int intData) {
    }

    @Override
    public void onIndexedText(@NonNull SessionClient channel, int index, @Nullable String value) {
    }

    @Override
    public void onIndexedTextInt(@NonNull SessionClient channel, int index, @Nullable String value, int intData) {
    }

    @Override
    public void onIndexedFlag(@NonNull SessionClient channel, int index, boolean flag) {
    }

    @Override
    public void onReady(@NonNull SessionClient channel) {
        // Ready also re-arms the countdown, so the process ends 10000 ms later unless a code
        // cancels it.
        this.scheduleProcessKill(10000);
    }

    @Override
    public void onCodePair(@NonNull SessionClient channel, int code, int value) {
    }

    @Override
    public void onReset(@NonNull SessionClient channel) {
    }

    @Override
    public void onDelete(@NonNull SessionClient channel, int operation) {
    }

    @Override
    public void onDeleteAt(@NonNull SessionClient channel, int operation, int index) {
    }

    @Override
    public void onCodeFlag(@NonNull SessionClient channel, int code, boolean flag) {
    }

    @Override
    public void onStop(@NonNull SessionClient channel) {
    }

    @Override
    public void onFinish(@NonNull SessionClient channel) {
    }

    /**
     * Called from onCode with the name, args and label stored from the last request.
     */
    public abstract void onRequestReady(@Nullable String name, @Nullable String[] args, @NonNull String label);

    @Nullable
    public final SessionClient getSession() {
        return this.session;
    }

    @Nullable
    @Override
    public IBinder onBind(@Nullable Intent intent) {
        // Clients get the Messenger's binder and reach IncomingHandler through it.
        return this.messenger.getBinder();
    }

    public MessengerService() {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.killRunnable = KillProcessRunnable.INSTANCE;
    }

    public static final class IncomingHandler extends Handler {
        public final MessengerService service;

        @Override
        public void handleMessage(Message msg) {
            // Only what == 1 carries a request; any other message goes to Handler's default
            // handling.
            if (msg.what != 1) {
                super.handleMessage(msg);
            } else {
                // P01 and P02 are required, and a missing one throws NullPointerException before
                // any field changes; a missing P03 label becomes an empty string.
                String remoteName = msg.getData().getString("P01");
                if (remoteName == null) {
                    Intrinsics.throwNpe();
                    throw null;
                } else {
                    String[] remoteArgs = msg.getData().getStringArray("P02");
                    if (remoteArgs == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    } else {
                        String remoteLabel = msg.getData().getString("P03");
                        if (remoteLabel == null) {
                            remoteLabel = "";
                        }

                        MessengerService service = this.service;
                        service.remoteName = remoteName;
                        service.remoteArgs = remoteArgs;
                        service.remoteLabel = remoteLabel;
                        // The fields are set before the session is created and started, so onCode
                        // can read them.
                        service.session = new SessionClient(service, service.remoteName, 1);
                        service.session.start();
                        // Arms the kill so that a session that never reports a code still ends the
                        // process after ten seconds.
                        service.scheduleProcessKill(10000);
                    }
                }
            }
        }

        public IncomingHandler(MessengerService service) {
            this.service = service;
        }
    }

    public static final class MessageSender {
        public MessageSender(DefaultConstructorMarker marker) {
        }

        /**
         * Returns true once send succeeds. It returns false if building or sending the message
         * throws, for example a RemoteException when the receiving side has died.
         */
        public final boolean sendRequest(@NonNull Messenger messenger, @Nullable String remoteName, @Nullable String[] remoteArgs, @Nullable String remoteLabel) {
            try {
                // what = 1 matches the only request code IncomingHandler accepts.
                Message message = Message.obtain((Handler)null, 1);
                Bundle data = new Bundle();
                data.putString("P01", remoteName);
                data.putStringArray("P02", remoteArgs);
                data.putString("P03", remoteLabel);
                message.setData(data);
            messenger.send(message);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
    }
}
