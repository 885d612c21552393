/*
 * Declares a binder interface whose Stub answers the interface query with a descriptor and turns
 * the first call code into a CertCheckTask posted to the owning service's handler. Any other code
 * goes to Binder's default handling. The descriptor string is produced on each use by passing
 * encodedDescriptor through CertUtils.copyAndDecrypt and reading the result as UTF-8.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import it.valrevan.certutils.CertUtils;
import kotlin.text.Charsets;

/**
 * Binder interface whose stub hands incoming calls to the owning service's handler.
 */
public interface RemoteService extends IInterface {

    /**
     * Concrete stubs must be VpnService2.PendingCheck, because onTransact casts this to it to
     * reach the service's handler.
     */
    public static abstract class Stub extends Binder implements RemoteService {

            // Encoded interface descriptor, decoded with CertUtils.c
            public static final byte[] encodedDescriptor = new byte[]{
                    (byte) 0x8c, (byte) 0x49, (byte) 0x89, (byte) 0xf6, (byte) 0x08, (byte) 0xf0, (byte) 0x4d, (byte) 0xfa,
                    (byte) 0xe7, (byte) 0x1e, (byte) 0x14, (byte) 0x0c, (byte) 0x6c, (byte) 0xcf, (byte) 0x3d, (byte) 0x93,
                    (byte) 0xcf, (byte) 0xb6, (byte) 0x70, (byte) 0xe9, (byte) 0xc7, (byte) 0x99, (byte) 0xba, (byte) 0xc8,
                    (byte) 0x0f, (byte) 0x63, (byte) 0x5e, (byte) 0xd1, (byte) 0x93, (byte) 0xd1, (byte) 0x8f, (byte) 0xe5,
                    (byte) 0x45, (byte) 0x19, (byte) 0x89, (byte) 0x63, (byte) 0xf3, (byte) 0x66, (byte) 0x4e, (byte) 0x35,
                    (byte) 0xb1, (byte) 0xe6, (byte) 0x0b, (byte) 0x44, (byte) 0x0a, (byte) 0x36, (byte) 0x60, (byte) 0xc6,
                    (byte) 0xe9, (byte) 0x12, (byte) 0x76, (byte) 0x8d, (byte) 0x70, (byte) 0xcf, (byte) 0x7c, (byte) 0xb9,
                    (byte) 0x78, (byte) 0xed, (byte) 0x5d, (byte) 0x11, (byte) 0xed, (byte) 0xf0, (byte) 0x58, (byte) 0xa0,
                    (byte) 0x86, (byte) 0xdd, (byte) 0xa9, (byte) 0xe5, (byte) 0xfa, (byte) 0x3a, (byte) 0x47, (byte) 0x5c,
                    (byte) 0x99, (byte) 0xaa, (byte) 0xf9, (byte) 0xd3, (byte) 0xc2, (byte) 0x2c, (byte) 0x32, (byte) 0xb8
            };

            @Override
            public boolean onTransact(
                    int code,
                    Parcel data,
                    Parcel reply,
                    int flags
            ) throws RemoteException {
                int transactionCode;
                if (code == IBinder.INTERFACE_TRANSACTION) {
                    // A null reply ends in a NullPointerException before anything is written.
                    if (null == reply) throw null;
                    reply.writeString(new String(CertUtils.copyAndDecrypt(encodedDescriptor), Charsets.UTF_8));
                    return true;
                }
                if (code == FIRST_CALL_TRANSACTION) {
                    // enforceInterface rejects a parcel whose interface token differs from the
                    // descriptor. The reads that follow must match the caller's write order: int,
                    // string, string.
                    data.enforceInterface(new String(CertUtils.copyAndDecrypt(encodedDescriptor), Charsets.UTF_8));
                    transactionCode = data.readInt();
                    final String remote = data.readString();
                    final String local = data.readString();
                    // The call returns true at once and the check runs later on the handler's
                    // thread; nothing is written to reply. Null strings are passed on as "", so
                    // the task never receives null.
                    final VpnService2.PendingCheck receiver = (VpnService2.PendingCheck) this;
                    receiver.service.handler.post(
                            new CertCheckTask(
                                receiver,
                                transactionCode,
                                null != remote ? remote : "",
                                null != local ? local : ""
                            )
                    );
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            }

            public Stub() {
                // Attaching under the descriptor lets queryLocalInterface with that same
                // descriptor return this object within the process.
                attachInterface(this, new String(CertUtils.copyAndDecrypt(encodedDescriptor), Charsets.UTF_8));
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
    }
}
