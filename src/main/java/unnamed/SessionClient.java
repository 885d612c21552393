/*
 * Runs one framed, two-way message channel over an Android local socket. A dedicated reader thread
 * connects or accepts, then rebuilds length-prefixed frames and routes each by op code. A frame
 * goes either to a ChannelListener callback or, for reply ops 35 to 42, into the shared results
 * queue that a blocked requester drains. Outgoing frames are built in one reusable buffer:
 * beginMessage takes bufferLock and writes the header, and flushBuffer patches in the size, writes
 * the bytes and releases that lock, so both calls must happen on the same thread. Requests go
 * through sendAndAwait, which records the frame's sequence and expected reply op under lock and
 * waits on replyReady until the reader matches a reply or marks the request with -1.
 */
package unnamed;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

/**
 * Stateful duplex messaging client for a single local-socket channel.
 *
 * Protocol overview: outgoing frames are encoded by `beginMessage` with a 2-byte total size,
 * 4-byte sequence number, a 1-byte op code, followed by op-specific payload. Frames from the
 * remote side use the same layout. Incoming frames are either handed to the `ChannelListener`
 * or, for reply ops, stored for the request that is waiting on them.
 *
 * Concurrency model:
 * - `lock` protects the pending-request state (`pendingSeq`, `pendingCode`, `awaitingReply`,
 *   `results`). `sendAndAwait` blocks on `replyReady` until a matching reply arrives, the request
 *   is cancelled, or the reader stops.
 * - `writeLock` protects writes to the output socket so concurrent senders don't interleave frames.
 * - `bufferLock` protects the shared ByteBuffer `buffer` used for building outgoing frames.
 */
public final class SessionClient {

    public final ChannelListener listener;
    public final String socketName;
    /**
     * 1 connects as a client and sends the pid handshake, and 2 listens on socketName and accepts
     * a single peer. Any other value connects like 1 but without the handshake.
     */
    public final int socketMode;
    public final Object writeLock;
    public final ReentrantLock lock;
    public final Condition replyReady;
    public final LinkedList<Object> results;
    /**
     * Reusable frame buffer, starting at 1024 bytes and replaced by a larger one in beginMessage
     * when a frame would not fit. Only the thread holding bufferLock may write to it.
     */
    public ByteBuffer buffer;
    public final ReentrantLock bufferLock;
    /**
     * Reader thread running readLoop. It is created here but only started by start(), and running
     * is true while readLoop executes.
     */
    public final Thread thread;
    /**
     * Set by connect on the reader thread, and output is taken from it in readLoop. Before the
     * connection exists, flushBuffer's write throws and it returns false.
     */
    public LocalSocket socket;
    public OutputStream output;
    public boolean running;
    /**
     * Set by incoming ops 2 and 3, or by a frame shorter than 7 bytes. readLoop checks it only
     * before each read, so frames already in the buffer after an op 2 or 3 are still dispatched.
     */
    public boolean closed;
    /**
     * Last sequence number used. beginMessage increments it before writing, so the first frame
     * carries 1.
     */
    public int sequence;
    /**
     * A positive value is the sequence of the request being waited on. 0 means idle or that its
     * reply has arrived. -1 means the wait was cancelled, interrupted or ended by the reader
     * stopping.
     */
    public int pendingSeq;
    /**
     * Op code the awaited reply must carry. A frame counts as the reply only when both its seq and
     * its op match.
     */
    public int pendingCode;
    /**
     * True only for requests sent as cancellable. An incoming op 4 cancels the wait only when this
     * is set, while the reader stopping cancels it regardless.
     */
    public boolean awaitingReply;

    /**
     * Callbacks for incoming frames that are not replies. In this class every one of them is
     * called on the reader thread, so a callback must not wait for a reply itself: that reply
     * could only be dispatched by the same thread. dispatchMessages passes the frame's seq as the
     * code argument of onCodeFlag and onCodePair.
     */
    public interface ChannelListener {
        void onOpen(SessionClient session);
        void onValue(SessionClient session, int value);
        void onIntPair(SessionClient session, int seq, int value);
        void onConfig(SessionClient session, int seq, int width, int height, boolean maximized, byte[] data);
        void onText(SessionClient session, int seq, String value);
        void onTextInt(SessionClient session, int seq, String text, int value);
        void onTextPair(SessionClient session, int seq, String text1, int int1, String text2, int int2);
        void onFullText(SessionClient session, int seq, String direction, int axis, String label, String value, int int2, String text2);
        void onTripleText(SessionClient session, int seq, String a, String b, String c);
        void onTextFlag(SessionClient session, int seq, String text, boolean flag);
        void onList(SessionClient session, int seq, ArrayList<String> items);
        void onFlag(SessionClient session, int seq, boolean value);
        void onBytes(SessionClient session, int seq, byte[] data);
        void onLongs(SessionClient session, long a, long b, int c);
        void onName(SessionClient session, String name);
        void onNames(SessionClient session, String[] names);
        void onClose(SessionClient session);
        void onIndexed(SessionClient session, int seq);
        void onIndexedText(SessionClient session, int seq, String value);
        void onIndexedTextInt(SessionClient session, int seq, String text, int value);
        void onIndexedFlag(SessionClient session, int seq, boolean flag);
        void onIndexedPair(SessionClient session, int seq, int value);
        void onReady(SessionClient session);
        void onCode(SessionClient session, int code);
        void onCodeFlag(SessionClient session, int code, boolean flag);
        void onCodePair(SessionClient session, int code, int value);
        void onReset(SessionClient session);
        void onDelete(SessionClient session, int seq);
        void onDeleteAt(SessionClient session, int seq, int index);
        void onStop(SessionClient session);
        void onFinish(SessionClient session);
    }

    /**
     * Only sets up the fields and the reader thread. Nothing connects until start() runs the
     * thread.
     */
    public SessionClient(ChannelListener listener, String socketName, int socketMode) {
        this.listener = listener;
        this.socketName = socketName;
        this.socketMode = socketMode;
        this.writeLock = new Object();
        this.lock = new ReentrantLock();
        this.replyReady = this.lock.newCondition();
        this.results = new LinkedList<Object>();
        this.buffer = ByteBuffer.allocate(1024);
        this.bufferLock = new ReentrantLock();
        this.thread = new Thread() {
            @Override
            public void run() {
                super.run();
                // running brackets readLoop, so it turns false only after readLoop has woken any
                // waiter and called onClose.
                running = true;
                readLoop();
                running = false;
            }
        };
    }

    /**
     * Main reader loop: creates the local socket (server or client mode depending on `socketMode`),
     * optionally notifies the remote side when running as client, then accumulates bytes into a
     * temporary buffer and calls `dispatchMessages` to consume complete frames.
     *
     * When `socketMode == 1` (we're the connecting endpoint), we send a control op=1
     * containing our process pid.
     */
    public final void readLoop() {
        // Any exception, including a failed connect or read, ends the loop silently. The cleanup
        // after the catch still runs, so a waiting request is released and onClose is called.
        try {
            this.socket = this.connect();
            InputStream input = this.socket.getInputStream();
            this.output = this.socket.getOutputStream();

            if (this.socketMode == 1) {
                // Before the handshake, the listener gets -1 through onCode, the same callback an
                // incoming op 1 uses for the int it carries.
                this.listener.onCode(this, -1);
                int pid = android.os.Process.myPid();
                // Payload is exactly the 4-byte pid, so the frame is 11 bytes: 2 size, 4 seq, 1
                // op, 4 pid.
                ByteBuffer handshake = this.beginMessage(1, 4);
                handshake.putInt(pid);
                this.flushBuffer(handshake);
            }

            // data is the backing array of received. Position marks where the next read lands and
            // limit marks the end of valid bytes, both starting at 0.
            byte[] data = new byte[1024];
            ByteBuffer received = ByteBuffer.wrap(data);
            ((Buffer) received).limit(0);

            while (!this.closed) {
                // Appends after the bytes kept from the previous pass. A return of -1 at end of
                // stream, or 0, ends the loop.
                int read = input.read(data, received.position(), received.capacity() - received.position());
                if (read <= 0) {
                    break;
                }
                ((Buffer) received).limit(received.limit() + read);
                // The size field of the frame at the start of the buffer exceeds the array.
                // Example: a 1024-byte array and a header saying 3000 give a 3000-byte copy, and
                // reading resumes at the old limit with no dispatch until more bytes arrive. The
                // size is a signed short, so a value above 32767 reads as negative, skips growth
                // and is rejected in dispatchMessages.
                if (received.getShort(0) > received.capacity()) {
                    // grow so the whole frame fits, keep reading after the bytes already received
                    data = Arrays.copyOf(data, received.getShort(0));
                    ByteBuffer grown = ByteBuffer.wrap(data);
                    ((Buffer) grown).position(received.limit());
                    ((Buffer) grown).limit(received.limit());
                    received = grown;
                    continue;
                }
                ((Buffer) received).position(0);
                this.dispatchMessages(received);
                // compact moves the unconsumed tail, a partial frame, to index 0 and sets position
                // to its length. The limit is then pulled back so position and limit both mark the
                // end of valid data. Example: 600 valid bytes with one 500-byte frame consumed
                // leave 100 bytes at the front, with position and limit both 100.
                received.compact();
                ((Buffer) received).limit(received.position());
            }
            this.socket.close();
        } catch (Exception ignored) {
        }
        // No reply can arrive any more, so a request still waiting is woken with -1.
        lock.lock();
        try {
            // Unlike cancelPending, this ignores awaitingReply, so non-cancellable requests are
            // released too.
            if (pendingSeq > 0) {
                pendingSeq = -1;
                pendingCode = 0;
                awaitingReply = false;
                replyReady.signalAll();
            }
        } finally {
            lock.unlock();
        }
        // Runs after any waiter has been released, as the last callback of the session.
        this.listener.onClose(this);
    }

    /**
     * Parse zero or more complete frames located at `data.position()`. The frame layout is:
     * - 2-byte total size (filled in by `flushBuffer` with the length of the whole frame)
     * - 4-byte seq
     * - 1-byte op
     * - payload bytes, interpreted by op-specific reads (readString/readBytes/getInt/etc.)
     *
     * This method loops while there are at least 2 bytes to read and only consumes frames whose
     * reported size is fully available in the buffer. It creates a local `ByteBuffer` view of the
     * frame, advances the caller's `data.position()` past the frame, and consumes the payload by
     * reading fields in the structured sequence implied by the op code.
     */
    public final void dispatchMessages(ByteBuffer data) {
        // Stops when fewer than 2 bytes remain or the next frame's size exceeds what is buffered,
        // leaving the partial frame for readLoop to keep. Example: 20 bytes holding an 11-byte
        // frame and the first 9 bytes of a 16-byte one dispatch the first frame and stop.
        while (data.remaining() > 1 && data.getShort(data.position()) <= data.remaining()) {
            // Sizes below 7 cannot hold the header. A negative size, which is what a wire value
            // above 32767 reads as, also passes the check above and ends here. The channel is
            // closed rather than resynchronised.
            if (data.getShort(data.position()) < 7) {
                // a frame always holds at least the size, seq and op fields
                this.closed = true;
                break;
            }
            // frame has its own position and limit over the same bytes. data is advanced past the
            // whole frame before parsing, so a payload that throws while being read loses only
            // this frame and the loop moves on to the next.
            ByteBuffer frame = data.duplicate();
            int start = data.position();
            ((Buffer) data).position(data.getShort(data.position()) + start);
            try {
                ((Buffer) frame).limit(frame.position() + frame.getShort());
                // The sender's sequence, or for reply ops the sequence of the request being
                // answered.
                int seq = frame.getInt();
                byte op = frame.get();

                // Each case reads its payload fields in wire order. Ops with no case, such as 21
                // and 36, are skipped.
                switch (op) {
                    case 1:
                        this.listener.onCode(this, frame.getInt());
                        continue;
                    case 2:
                        // Op 2 asks to close. The answer is an op-3 frame with no payload, and
                        // closed stops readLoop after the current batch.
                        this.closed = true;
                        this.flushBuffer(this.beginMessage(3, 0));
                        continue;
                    // Op 3 is the close acknowledgement, the same frame this side sends for op 2,
                    // and it only stops reading.
                    case 3:
                        this.closed = true;
                        continue;
                    // Op 4 follows the frame in sendCommand and sendStringArray. Here it releases
                    // the local request only if it was sent as cancellable.
                    case 4:
                        this.cancelPending();
                        continue;
                    case 5:
                        this.listener.onOpen(this);
                        continue;
                    case 6:
                        this.listener.onStop(this);
                        continue;
                    case 7:
                        this.listener.onFinish(this);
                        continue;
                    case 8: {
                        // One length-prefixed byte block holding Java object-stream data: a short
                        // count, then that many modified-UTF strings, the layout sendStringArray
                        // writes. A negative count, such as the -1 written for a null array, or a
                        // bad stream header gives null.
                        byte[] payload = this.readBytes(frame);
                        ByteArrayInputStream bytesIn = new ByteArrayInputStream(payload);
                        String[] names = null;
                        try {
                            ObjectInputStream objectIn = new ObjectInputStream(bytesIn);
                            short count = objectIn.readShort();
                            if (count >= 0) {
                                names = new String[count];
                                for (int i = 0; i < count; i++) {
                                    names[i] = "";
                                }
                                // a broken entry stops reading, the rest stay empty
                                try {
                                    for (int i = 0; i < count; i++) {
                                        names[i] = objectIn.readUTF();
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        } catch (Exception ignored) {
                            names = null;
                        }
                        this.listener.onNames(this, names);
                        continue;
                    }
                    case 9:
                        this.listener.onReady(this);
                        continue;
                    case 10:
                        // Op 10 is the frame sendString writes. A -1 length delivers null.
                        this.listener.onName(this, this.readString(frame));
                        continue;
                    case 11:
                        this.listener.onValue(this, frame.getInt());
                        continue;
                    case 12:
                        // Arguments are evaluated left to right, so the wire order is long, long,
                        // int.
                        this.listener.onLongs(this, frame.getLong(), frame.getLong(), frame.getInt());
                        continue;
                    case 13:
                        this.listener.onReset(this);
                        continue;
                    case 14:
                        this.listener.onIntPair(this, seq, frame.getInt());
                        continue;
                    case 15:
                        this.listener.onIndexedFlag(this, seq, this.readBool(frame));
                        continue;
                    case 16:
                        this.listener.onFlag(this, seq, this.readBool(frame));
                        continue;
                    case 17:
                        // The frame's seq fills the listener's code parameter, and the same holds
                        // for op 25.
                        this.listener.onCodeFlag(this, seq, this.readBool(frame));
                        continue;
                    case 18:
                        this.listener.onTripleText(this, seq, this.readString(frame), this.readString(frame), this.readString(frame));
                        continue;
                    case 19:
                        this.listener.onIndexed(this, seq);
                        continue;
                    case 20: {
                        String text = this.readString(frame);
                        // Op 20 is what sendStringFlag sends: a string followed by one flag byte.
                        this.listener.onTextFlag(this, seq, text, this.readBool(frame));
                        continue;
                    }
                    case 22: {
                        // The int handed to onDeleteAt is not a payload field. It is the first
                        // descriptor received as ancillary data on the socket, or -1.
                        int fd = this.receiveFd();
                        this.listener.onDeleteAt(this, seq, fd);
                        continue;
                    }
                    case 23:
                        // Matches the frame requestInt builds: two ints, a flag byte and a
                        // length-prefixed byte block.
                        this.listener.onConfig(this, seq, frame.getInt(), frame.getInt(), this.readBool(frame), this.readBytes(frame));
                        continue;
                    case 24:
                        this.listener.onDelete(this, seq);
                        continue;
                    case 25:
                        this.listener.onCodePair(this, seq, frame.getInt());
                        continue;
                    case 26: {
                        String text = this.readString(frame);
                        // Op 26 matches sendStringIntQuery: a string, then an int.
                        this.listener.onIndexedTextInt(this, seq, text, frame.getInt());
                        continue;
                    }
                    case 27:
                        // Matches sendStringIntStringQuery's layout: string, int, string, int.
                        this.listener.onTextPair(this, seq, this.readString(frame), frame.getInt(), this.readString(frame), frame.getInt());
                        continue;
                    case 28: {
                        String text = this.readString(frame);
                        this.listener.onTextInt(this, seq, text, frame.getInt());
                        continue;
                    }
                    case 29:
                        // Ops 29 and 30 each carry one string, as sendStringOp29 and
                        // sendStringOp30 write them.
                        this.listener.onText(this, seq, this.readString(frame));
                        continue;
                    case 30:
                        this.listener.onIndexedText(this, seq, this.readString(frame));
                        continue;
                    case 31:
                        this.listener.onBytes(this, seq, this.readBytes(frame));
                        continue;
                    case 32: {
                        ArrayList<String> items = null;
                        // An int count, unlike the short used by op 8. A negative count gives a
                        // null list, and entries sent with a -1 length are dropped, so the list
                        // can be shorter than count.
                        int count = frame.getInt();
                        if (count >= 0) {
                            items = new ArrayList<String>();
                            for (int i = 0; i < count; i++) {
                                String item = this.readString(frame);
                                if (item != null) {
                                    items.add(item);
                                }
                            }
                        }
                        this.listener.onList(this, seq, items);
                        continue;
                    }
                    case 33:
                        this.listener.onIndexedPair(this, seq, frame.getInt());
                        continue;
                    case 34:
                        // Matches sendMixedQuery: string, int, string, string, int, string.
                        this.listener.onFullText(this, seq, this.readString(frame), frame.getInt(), this.readString(frame), this.readString(frame), frame.getInt(), this.readString(frame));
                        continue;
                    case 35:
                        // Reply ops 35 to 42 are stored only when both seq and op match the
                        // outstanding request, and an unmatched or late reply is dropped unread.
                        // Setting pendingSeq to 0 and signalling lets sendAndAwait leave its wait
                        // loop and take the values from results in the order they were added.
                        try {
                            this.lock.lock();
                            if (this.pendingSeq == seq && this.pendingCode == op) {
                                // Op 35 is the one-string reply built by sendIntString.
                                this.results.add(this.readString(frame));
                                this.pendingSeq = 0;
                                this.replyReady.signal();
                            }
                        } finally {
                            this.lock.unlock();
                        }
                        continue;
                    case 37:
                        try {
                            this.lock.lock();
                            if (this.pendingSeq == seq && this.pendingCode == op) {
                                // Op 37 carries string, string, int, as sendTwoStrings writes
                                // them. Three entries are queued, so the requester's replyCount
                                // should be 3 to take them all.
                                this.results.add(this.readString(frame));
                                this.results.add(this.readString(frame));
                                this.results.add(frame.getInt());
                                this.pendingSeq = 0;
                                this.replyReady.signal();
                            }
                        } finally {
                            this.lock.unlock();
                        }
                        continue;
                    case 38:
                        try {
                            this.lock.lock();
                            if (this.pendingSeq == seq && this.pendingCode == op) {
                                // Op 38 carries a string, then an int, as sendStringInt writes
                                // them.
                                this.results.add(this.readString(frame));
                                this.results.add(frame.getInt());
                                this.pendingSeq = 0;
                                this.replyReady.signal();
                            }
                        } finally {
                            this.lock.unlock();
                        }
                        continue;
                    case 39:
                        try {
                            this.lock.lock();
                            if (this.pendingSeq == seq && this.pendingCode == op) {
                                // Op 39 is a single flag from sendBoolean, the reply every boolean
                                // query in this class waits for.
                                this.results.add(this.readBool(frame));
                                this.pendingSeq = 0;
                                this.replyReady.signal();
                            }
                        } finally {
                            this.lock.unlock();
                        }
                        continue;
                    case 40:
                        try {
                            this.lock.lock();
                            if (this.pendingSeq == seq && this.pendingCode == op) {
                                this.results.add(frame.getInt());
                                this.pendingSeq = 0;
                                this.replyReady.signal();
                            }
                        } finally {
                            this.lock.unlock();
                        }
                        continue;
                    case 41:
                        try {
                            this.lock.lock();
                            if (this.pendingSeq == seq && this.pendingCode == op) {
                                // Op 41 is a byte block from sendIntBytes.
                                this.results.add(this.readBytes(frame));
                                this.pendingSeq = 0;
                                this.replyReady.signal();
                            }
                        } finally {
                            this.lock.unlock();
                        }
                        continue;
                    case 42:
                        try {
                            this.lock.lock();
                            if (this.pendingSeq == seq && this.pendingCode == op) {
                                // the reply may carry a file descriptor as ancillary data
                                int fd = -1;
                                // The flag says whether a descriptor came with the frame. The
                                // number is read from the first ancillary descriptor through a
                                // reflective getInt$ call, and any failure leaves -1.
                                if (this.readBool(frame)) {
                                    FileDescriptor[] fds = this.socket.getAncillaryFileDescriptors();
                                    if (fds != null && fds.length != 0) {
                                        try {
                                            Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
                                            Object value = getInt.invoke(fds[0]);
                                            Integer number;
                                            if (value instanceof Integer) {
                                                number = (Integer) value;
                                            } else {
                                                number = null;
                                            }
                                            if (number == null) {
                                                Intrinsics.throwNpe();
                                                throw null;
                                            }
                                            fd = number.intValue();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }

                                // Exactly one Integer is queued whether or not a descriptor
                                // arrived, which requestInt relies on.
                                this.results.add(fd);
                                this.pendingSeq = 0;
                                this.replyReady.signal();
                            }
                        } finally {
                            this.lock.unlock();
                        }
                        continue;
                    default:
                        continue;
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * defaults is a bit mask that overrides arguments: bit 8 replaces fd with -1 so no descriptor
     * is attached, and bit 16 makes the request non-cancellable. Every call in this class passes
     * 24, which sets both. So the 0 given for fd is never sent as descriptor 0, and op 4 cannot
     * cancel these requests.
     */
    public static Object[] callWithDefaults(SessionClient session, ByteBuffer message, int replyCode, int replyCount, int fd, boolean cancellable, int defaults) {
        int sentFd;
        if ((defaults & 8) != 0) {
            sentFd = -1;
        } else {
            sentFd = fd;
        }

        boolean awaitCancel;
        if ((defaults & 16) != 0) {
            awaitCancel = false;
        } else {
            awaitCancel = cancellable;
        }

        return session.sendAndAwait(message, replyCode, replyCount, sentFd, awaitCancel);
    }

    /**
     * Returns the socket's descriptor number by calling FileDescriptor's getInt$ method
     * reflectively. A non-Integer result or any reflection failure is rethrown to the caller, not
     * mapped to -1 as receiveFd does.
     */
    public final int getSocketFd() {
        try {
            Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
            Object value = getInt.invoke(this.socket.getFileDescriptor());
            if (value instanceof Integer) {
                return ((Integer) value).intValue();
            }

            Intrinsics.throwNpe();
            throw null;

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** Reads the first file descriptor received as ancillary data, or -1 if there is none. */
    public final int receiveFd() {
        try {
            // Only the first descriptor is used. The exception raised for a non-Integer result is
            // caught below like any reflection failure, so callers see -1.
            FileDescriptor[] fds = this.socket.getAncillaryFileDescriptors();
            if (fds == null || fds.length == 0) {
                return -1;
            }
            Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
            Object value = getInt.invoke(fds[0]);
            Integer number;
            if (value instanceof Integer) {
                number = (Integer) value;
            } else {
                number = null;
            }
            if (number != null) {
                return number.intValue();
            }
            Intrinsics.throwNpe();
        } catch (Exception ignored) {
            return -1;
        }
        throw null;
    }

    /**
     * Reads a signed 16-bit length, then that many UTF-8 bytes, with -1 meaning null. Any other
     * negative length throws, and dispatchMessages catches it and abandons the rest of the frame.
     */
    public final String readString(ByteBuffer data) {
        short length = data.getShort();
        if (length == -1) {
            return null;
        } else {
            byte[] bytes = new byte[length];
            data.get(bytes);
            return new String(bytes, Charsets.UTF_8);
        }
    }

    /**
     * Same layout as readString, returning the raw bytes.
     */
    public final byte[] readBytes(ByteBuffer data) {
        short length = data.getShort();
        if (length == -1) {
            return null;
        } else {
            byte[] bytes = new byte[length];
            data.get(bytes);
            return bytes;
        }
    }

    /**
     * Only the byte 1 counts as true. 0 and every other value read as false.
     */
    public final boolean readBool(ByteBuffer data) {
        boolean value;
        if (data.get() == 1) {
            value = true;
        } else {
            value = false;
        }
        return value;
    }

    /**
     * Mode 2 blocks in accept for one peer, then closes the listening socket so no later peer can
     * connect, while the accepted socket stays open. Other modes connect to socketName as a
     * client. The socket is stored in the field as well as returned.
     */
    public final LocalSocket connect() throws IOException {
        if (this.socketMode == 2) {
            LocalServerSocket server = new LocalServerSocket(this.socketName);
            this.socket = server.accept();
            server.close();
        } else {
            this.socket = new LocalSocket();
            this.socket.connect(new LocalSocketAddress(this.socketName));
        }
        return this.socket;
    }

    /**
     * Locks bufferLock and keeps it held on return. The matching flushBuffer, or the early exit in
     * sendAndAwait, releases it. The buffer comes back at position 7, after a zero size
     * placeholder, the new sequence and the op. Callers count 2 bytes per string or byte-block
     * prefix, 4 per int and 1 per flag, because writing past the capacity throws. Example: a
     * 2000-byte payload needs 2007 bytes, so the 1024-byte buffer is replaced and the larger one
     * kept.
     */
    public final ByteBuffer beginMessage(int op, int payloadSize) {
        bufferLock.lock();
        if (payloadSize + 7 > this.buffer.capacity()) {
            this.buffer = ByteBuffer.allocate(payloadSize + 7);
        }
        ((Buffer) this.buffer).clear();
        this.buffer.putShort((short) 0);
        ByteBuffer message = this.buffer;
        sequence++;
        message.putInt(sequence);
        this.buffer.put((byte) op);
        return this.buffer;
    }

    /**
     * Writes a 16-bit length and the UTF-8 bytes, or -1 for null, the layout readString expects.
     * The length counts encoded bytes, not characters, which is why callers size frames from
     * getBytes.
     */
    public final void writeString(ByteBuffer message, String text) {
        if (text == null) {
            message.putShort((short) -1);
        } else {
            byte[] bytes = text.getBytes(Charsets.UTF_8);
            message.putShort((short) bytes.length);
            message.put(bytes);
        }
    }

    /**
     * Byte-block counterpart of writeString, read back by readBytes.
     */
    public final void writeBytes(ByteBuffer message, byte[] bytes) {
        if (bytes == null) {
            message.putShort((short) -1);
        } else {
            message.putShort((short) bytes.length);
            message.put(bytes);
        }
    }

    /**
     * Patches the size placeholder with the frame's full length, header included, then writes
     * under writeLock so frames from different threads do not interleave. Example: the 11-byte
     * handshake gets 11 at offset 0. The finally releases bufferLock even when the write fails, so
     * this must run on the thread that called beginMessage. Any write error returns false.
     */
    public final boolean flushBuffer(ByteBuffer message) {
        try {
            message.putShort(0, (short) message.position());
            synchronized (writeLock) {
                this.output.write(message.array(), 0, message.position());
            }
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            bufferLock.unlock();
        }
    }

    /**
     * Called for an incoming op 4. It wakes the waiter with -1 only if the request is still
     * outstanding and was sent as cancellable, and otherwise does nothing.
     */
    public final void cancelPending() {
        try {
            lock.lock();
            if (awaitingReply && pendingSeq > 0) {
                pendingSeq = -1;
                pendingCode = 0;
                awaitingReply = false;
                replyReady.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sends without a descriptor, since -1 makes sendAndAwait skip setFileDescriptor.
     */
    public final Object[] sendAndAwaitDefault(ByteBuffer message, int replyCode, int replyCount, boolean cancellable) {
        return sendAndAwait(message, replyCode, replyCount, -1, cancellable);
    }

    /**
     * Expects a frame from beginMessage with bufferLock still held. Only one request may be
     * outstanding, so while pendingSeq is positive another caller gets null at once. Returns
     * replyCount values taken from results in arrival order. Returns null if sending fails, or the
     * wait is cancelled or interrupted, or the reader stops.
     */
    public final Object[] sendAndAwait(ByteBuffer message, int replyCode, int replyCount, int fd, boolean cancellable) {
        try {
            lock.lock();
            if (pendingSeq > 0) {
                // the message is not sent, so release the frame buffer taken by beginMessage
                if (bufferLock.isHeldByCurrentThread()) {
                    bufferLock.unlock();
                }
                return null;
            }

            // The sequence beginMessage wrote at offset 2 becomes the key a reply must echo.
            this.pendingSeq = message.getInt(2);
            this.pendingCode = replyCode;
            this.awaitingReply = cancellable;
            // The descriptor is queued before writing so it travels with this frame.
            if (fd >= 0) {
                this.setFileDescriptor(fd);
            }

            // After a failed write no reply can come, so the request is dropped and the next
            // caller may send.
            if (!this.flushBuffer(message)) {
                this.pendingSeq = 0;
                this.awaitingReply = false;
                return null;
            }

            // Cleared after the write whether or not a descriptor was attached, so later frames
            // carry none.
            this.socket.setFileDescriptorsForSend(null);

            try {
                // await releases lock while waiting, which lets the reader thread take it to store
                // the reply. The loop also absorbs spurious wakeups.
                while (this.pendingSeq > 0) {
                    this.replyReady.await();
                }
            } catch (Exception ignored) {
                // An interrupt abandons the request like a cancel, and the interrupt flag cleared
                // by await is set again for the caller.
                this.pendingSeq = -1;
                this.pendingCode = 0;
                this.awaitingReply = false;
                Thread.currentThread().interrupt();
            }

            // -1 means the request was cancelled, interrupted, or the reader stopped.
            if (this.pendingSeq == -1) {
                return null;
            }

            // If fewer values were queued than replyCount, the extra entries stay null because
            // pollFirst returns null on an empty list.
            Object[] reply = new Object[replyCount];

            for (int i = 0; i < replyCount; i++) {
                reply[i] = this.results.pollFirst();
            }

            return reply;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Wraps the raw number in a new FileDescriptor through its reflective setInt$ method and
     * queues it for the next write on the socket. If reflection fails, the frame goes out without
     * it.
     */
    public final void setFileDescriptor(int fd) {
        try {
            Method setInt = FileDescriptor.class.getDeclaredMethod("setInt$", new Class[]{Integer.TYPE});
            FileDescriptor descriptor = new FileDescriptor();
            setInt.invoke(descriptor, new Object[]{Integer.valueOf(fd)});
            this.socket.setFileDescriptorsForSend(new FileDescriptor[]{descriptor});
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends op 23 and returns the descriptor number carried by the op-42 reply. The payload is 4 +
     * 4 + 1 = 9 bytes plus 2 for the byte block's length, so 10 data bytes give a 21-byte payload
     * and a 28-byte frame. -1 comes back both when no reply is obtained and when the reply had no
     * descriptor.
     */
    public final int requestInt(int first, int second, boolean flag, byte[] data) {
        int length;
        if (data != null) {
            length = data.length;
        } else {
            length = 0;
        }

        ByteBuffer message = this.beginMessage(23, length + 2 + 9);
        message.putInt(first);
        message.putInt(second);
        byte flagByte;
        if (flag) {
            flagByte = 1;
        } else {
            flagByte = 0;
        }

        message.put(flagByte);
        this.writeBytes(message, data);
        Object[] reply = callWithDefaults(this, message, 42, 1, 0, false, 24);
        int result;
        if (reply != null) {
            Object value = reply[0];
            if (!(value instanceof Integer)) {
                value = null;
            }

            // A reply holding something other than an Integer throws here rather than giving -1.
            // Case 42 always queues an Integer.
            if (value == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            result = ((Integer) value).intValue();
        } else {
            result = -1;
        }

        return result;
    }

    /**
     * Sends an empty frame with the given op, then an op-4 frame, which on the peer cancels a
     * cancellable wait. The result reflects only the first write.
     */
    public final boolean sendCommand(int op) {
        boolean sent = this.flushBuffer(this.beginMessage(op, 0));
        this.flushBuffer(this.beginMessage(4, 0));
        return sent;
    }

    /**
     * Op 10 with one string and no reply. A null text is sent as the -1 marker, so only its 2-byte
     * prefix is counted.
     */
    public final boolean sendString(String text) {
        int length;
        if (text != null) {
            byte[] bytes = text.getBytes(Charsets.UTF_8);
            if (bytes != null) {
                length = bytes.length;
            } else {
                length = 0;
            }
        } else {
            length = 0;
        }

        ByteBuffer message = this.beginMessage(10, 2 + length);
        this.writeString(message, text);
        return this.flushBuffer(message);
    }

    /**
     * Builds the op-38 reply, a string and then an int. seq overwrites the fresh sequence at
     * offset 2, so the requester's dispatchMessages matches it against its pendingSeq. The counter
     * still advances.
     */
    public final boolean sendStringInt(int seq, String text, int value) {
        byte[] bytes;
        int length;
        if (text != null) {
            bytes = text.getBytes(Charsets.UTF_8);
            if (bytes != null) {
                length = bytes.length;
            } else {
                length = 0;
            }
        } else {
            length = 0;
        }

        ByteBuffer message = this.beginMessage(38, 2 + length + 4);
        message.putInt(2, seq);
        this.writeString(message, text);
        message.putInt(value);
        return this.flushBuffer(message);
    }

    /**
     * Op-35 reply with one string, keyed to the request's seq in the same way.
     */
    public final boolean sendIntString(int seq, String text) {
        byte[] bytes;
        int length;
        if (text != null) {
            bytes = text.getBytes(Charsets.UTF_8);
            if (bytes != null) {
                length = bytes.length;
            } else {
                length = 0;
            }
        } else {
            length = 0;
        }

        ByteBuffer message = this.beginMessage(35, 2 + length);
        message.putInt(2, seq);
        this.writeString(message, text);
        return this.flushBuffer(message);
    }

    /**
     * Op-37 reply. The size counts 2 + first, 2 + second and 4 for the int, and the fields are
     * written as string, string, int, the order case 37 reads them.
     */
    public final boolean sendTwoStrings(int seq, String first, String second, int value) {
        byte[] bytes;
        int firstLength;
        if (first != null) {
            bytes = first.getBytes(Charsets.UTF_8);
            if (bytes != null) {
                firstLength = bytes.length;
            } else {
                firstLength = 0;
            }
        } else {
            firstLength = 0;
        }

        int secondLength;
        if (second != null) {
            bytes = second.getBytes(Charsets.UTF_8);
            if (bytes != null) {
                secondLength = bytes.length;
            } else {
                secondLength = 0;
            }
        } else {
            secondLength = 0;
        }

        ByteBuffer message = this.beginMessage(37, 2 + firstLength + 4 + 2 + secondLength);
        message.putInt(2, seq);
        this.writeString(message, first);
        this.writeString(message, second);
        message.putInt(value);
        return this.flushBuffer(message);
    }

    /**
     * Op-41 reply carrying a byte block, keyed to the request's seq.
     */
    public final boolean sendIntBytes(int seq, byte[] data) {
        int length;
        if (data != null) {
            length = data.length;
        } else {
            length = 0;
        }

        ByteBuffer message = this.beginMessage(41, length + 2);
        message.putInt(2, seq);
        this.writeBytes(message, data);
        return this.flushBuffer(message);
    }

    /**
     * Sends op 20 and waits for an op-39 flag. This is the only request here made cancellable, so
     * an incoming op 4 ends the wait. The method then returns false, as it does for any other
     * failure.
     */
    public final boolean sendStringFlag(String text, boolean flag) {
        int length;
        if (text != null) {
            byte[] bytes = text.getBytes(Charsets.UTF_8);
            if (bytes != null) {
                length = bytes.length;
            } else {
                length = 0;
            }
        } else {
            length = 0;
        }

        ByteBuffer message = this.beginMessage(20, 2 + length + 1);
        this.writeString(message, text);
        byte flagByte;
        if (flag) {
            flagByte = 1;
        } else {
            flagByte = 0;
        }

        message.put(flagByte);
        Object[] reply = this.sendAndAwaitDefault(message, 39, 1, true);
        boolean result;
        if (reply != null) {
            Object value = reply[0];
            if (!(value instanceof Boolean)) {
                value = null;
            }

            // Case 39 always queues a Boolean, so this throws only if results held something else.
            if (value == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            result = ((Boolean) value).booleanValue();
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Op-39 reply with one flag byte for the request numbered seq. Every boolean query in this
     * class waits for this reply.
     */
    public final boolean sendBoolean(int seq, boolean flag) {
        ByteBuffer message = this.beginMessage(39, 1);
        message.putInt(2, seq);
        byte flagByte;
        if (flag) {
            flagByte = 1;
        } else {
            flagByte = 0;
        }

        message.put(flagByte);
        return this.flushBuffer(message);
    }

    /**
     * Serialises names with an ObjectOutputStream as a short count and modified-UTF entries, the
     * layout case 8 reads, then sends op 8 followed by op 4. A null array writes count -1, which
     * the reader turns into null. An exception while serialising is swallowed and the bytes
     * already in bytesOut are sent.
     */
    public final boolean sendStringArray(String[] names) {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();

        try {
            ObjectOutputStream objectOut = new ObjectOutputStream(bytesOut);
            if (names == null) {
                objectOut.writeShort(-1);
            } else {
                objectOut.writeShort(names.length);
                for (String name : names) {
                    objectOut.writeUTF(name);
                }
            }
            objectOut.flush();
        } catch (Exception ignored) {
        }

        byte[] payload = bytesOut.toByteArray();
        ByteBuffer message = this.beginMessage(8, 2 + payload.length);
        this.writeBytes(message, payload);
        boolean sent = this.flushBuffer(message);
        this.flushBuffer(this.beginMessage(4, 0));
        return sent;
    }

    /**
     * Op 26, a string and then an int, answered by an op-39 flag. Returns false when no reply is
     * obtained, so false cannot be told apart from a failure.
     */
    public final boolean sendStringIntQuery(String text, int value) {
        int length;
        if (text != null) {
            byte[] bytes = text.getBytes(Charsets.UTF_8);
            if (bytes != null) {
                length = bytes.length;
            } else {
                length = 0;
            }
        } else {
            length = 0;
        }

        ByteBuffer message = this.beginMessage(26, 2 + length + 4);
        this.writeString(message, text);
        message.putInt(value);
        Object[] reply = callWithDefaults(this, message, 39, 1, 0, false, 24);
        boolean result;
        if (reply != null) {
            Object answer = reply[0];
            if (!(answer instanceof Boolean)) {
                answer = null;
            }

            if (answer == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            result = ((Boolean) answer).booleanValue();
        } else {
            result = false;
        }

        return result;
    }

    public final boolean sendStringIntStringQuery(String first, int firstValue, String second, int secondValue) {
        byte[] bytes;
        int firstLength;
        if (first != null) {
            bytes = first.getBytes(Charsets.UTF_8);
            if (bytes != null) {
                firstLength = bytes.length;
            } else {
                firstLength = 0;
            }
        } else {
            firstLength = 0;
        }

        int secondLength;
        if (second != null) {
            bytes = second.getBytes(Charsets.UTF_8);
            if (bytes != null) {
                secondLength = bytes.length;
            } else {
                secondLength = 0;
            }
        } else {
            secondLength = 0;
        }

        // Two 2-byte prefixes and two ints are added to the encoded lengths. Example: "ab" and "c"
        // give 2 + 2 + 4 + 2 + 1 + 4 = 15 payload bytes.
        ByteBuffer message = this.beginMessage(27, 2 + firstLength + 4 + 2 + secondLength + 4);
        this.writeString(message, first);
        message.putInt(firstValue);
        this.writeString(message, second);
        message.putInt(secondValue);
        Object[] reply = callWithDefaults(this, message, 39, 1, 0, false, 24);
        boolean result;
        if (reply != null) {
            Object answer = reply[0];
            if (!(answer instanceof Boolean)) {
                answer = null;
            }

            if (answer == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            result = ((Boolean) answer).booleanValue();
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Op 34 with string, int, string, string, int, string, using the same flag reply and
     * false-on-failure rule as the other queries.
     */
    public final boolean sendMixedQuery(String first, int firstValue, String second, String third, int secondValue, String fourth) {
        byte[] bytes;
        int firstLength;
        if (first != null) {
            bytes = first.getBytes(Charsets.UTF_8);
            if (bytes != null) {
                firstLength = bytes.length;
            } else {
                firstLength = 0;
            }
        } else {
            firstLength = 0;
        }

        int secondLength;
        if (second != null) {
            bytes = second.getBytes(Charsets.UTF_8);
            if (bytes != null) {
                secondLength = bytes.length;
            } else {
                secondLength = 0;
            }
        } else {
            secondLength = 0;
        }

        int thirdLength;
        if (third != null) {
            bytes = third.getBytes(Charsets.UTF_8);
            if (bytes != null) {
                thirdLength = bytes.length;
            } else {
                thirdLength = 0;
            }
        } else {
            thirdLength = 0;
        }

        int fourthLength;
        if (fourth != null) {
            bytes = fourth.getBytes(Charsets.UTF_8);
            if (bytes != null) {
                fourthLength = bytes.length;
            } else {
                fourthLength = 0;
            }
        } else {
            fourthLength = 0;
        }

        // Four 2-byte prefixes and two 4-byte ints add 16 bytes to the four encoded lengths.
        ByteBuffer message = this.beginMessage(34, 2 + firstLength + 4 + 2 + secondLength + 2 + thirdLength + 4 + 2 + fourthLength);
        this.writeString(message, first);
        message.putInt(firstValue);
        this.writeString(message, second);
        this.writeString(message, third);
        message.putInt(secondValue);
        this.writeString(message, fourth);
        Object[] reply = callWithDefaults(this, message, 39, 1, 0, false, 24);
        boolean result;
        if (reply != null) {
            Object answer = reply[0];
            if (!(answer instanceof Boolean)) {
                answer = null;
            }

            if (answer == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            result = ((Boolean) answer).booleanValue();
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Op 29 with one string, waiting for an op-39 flag, and false when none is obtained.
     */
    public final boolean sendStringOp29(String text) {
        int length;
        if (text != null) {
            byte[] bytes = text.getBytes(Charsets.UTF_8);
            if (bytes != null) {
                length = bytes.length;
            } else {
                length = 0;
            }
        } else {
            length = 0;
        }

        ByteBuffer message = this.beginMessage(29, 2 + length);
        this.writeString(message, text);
        Object[] reply = callWithDefaults(this, message, 39, 1, 0, false, 24);
        boolean result;
        if (reply != null) {
            Object answer = reply[0];
            if (!(answer instanceof Boolean)) {
                answer = null;
            }

            if (answer == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            result = ((Boolean) answer).booleanValue();
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Same as sendStringOp29 except that it sends op 30.
     */
    public final boolean sendStringOp30(String text) {
        int length;
        if (text != null) {
            byte[] bytes = text.getBytes(Charsets.UTF_8);
            if (bytes != null) {
                length = bytes.length;
            } else {
                length = 0;
            }
        } else {
            length = 0;
        }

        ByteBuffer message = this.beginMessage(30, 2 + length);
        this.writeString(message, text);
        Object[] reply = callWithDefaults(this, message, 39, 1, 0, false, 24);
        boolean result;
        if (reply != null) {
            Object answer = reply[0];
            if (!(answer instanceof Boolean)) {
                answer = null;
            }

            if (answer == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            result = ((Boolean) answer).booleanValue();
        } else {
            result = false;
        }

        return result;
    }

    /** Rethrows any throwable unchanged, checked or not. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates without being
        // wrapped.
        throw (T) thrown;
    }

    /**
     * Starts the reader. A Thread can be started only once, so each SessionClient serves a single
     * connection.
     */
    public final void start() {
        thread.start();
    }
}
