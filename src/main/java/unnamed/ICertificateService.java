/*
 * Binder interface whose Stub companion turns an IBinder into an ICertificateService, returning
 * the in-process object when the binder holds one and otherwise a Proxy. The interface token is
 * not a literal: each use builds it by passing keyBytes through CertUtils.hashBytes and reading
 * the result as UTF-8. The Proxy sends submit as a one-way transaction carrying the token, the id,
 * the name and the callback binder.
 */
package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Charsets;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import it.valrevan.certutils.CertUtils;

public interface ICertificateService extends IInterface {

    public abstract class Stub extends Binder implements ICertificateService {

        public static final Companion companion = new Companion(null);
        // Encoded interface descriptor, decoded through CertUtils
        public static final byte[] keyBytes = new byte[]{(byte) 72, (byte) 169, (byte) 244, (byte) 96, (byte) 158, (byte) 89, (byte) 193, (byte) 34, (byte) 216, (byte) 235, (byte) 173, (byte) 210, (byte) 119, (byte) 16, (byte) 181, (byte) 40, (byte) 7, (byte) 219, (byte) 215, (byte) 35, (byte) 207, (byte) 164, (byte) 148, (byte) 83, (byte) 106, (byte) 109, (byte) 47, (byte) 14, (byte) 225, (byte) 105, (byte) 174, (byte) 241, (byte) 124, (byte) 110, (byte) 56, (byte) 177, (byte) 209, (byte) 37, (byte) 91, (byte) 150, (byte) 31, (byte) 97, (byte) 50, (byte) 230, (byte) 197, (byte) 23, (byte) 34, (byte) 19, (byte) 169, (byte) 152, (byte) 76, (byte) 173, (byte) 125, (byte) 134, (byte) 94, (byte) 39, (byte) 226, (byte) 253, (byte) 83, (byte) 81, (byte) 233, (byte) 134, (byte) 23, (byte) 27};

        // Cast an IBinder object into an ICertificateService interface, generating
        // a proxy if needed
        public static final class Companion {
            public Companion(DefaultConstructorMarker marker) {
            }

            public final ICertificateService asInterface(IBinder obj) {
                if (obj == null) {
                    return null;
                } else {
                    // The same token string must be built here and in submit, since
                    // queryLocalInterface only matches an interface registered under that exact
                    // descriptor.
                    String atchIntf = new String(CertUtils.hashBytes(keyBytes), Charsets.UTF_8);
                    IInterface localInterface = obj.queryLocalInterface(atchIntf);
                    // A remote binder returns null from queryLocalInterface, so each call on such
                    // a binder wraps it in a new Proxy.
                    return localInterface != null && localInterface instanceof ICertificateService ? (ICertificateService) localInterface : (ICertificateService) (new Proxy(obj));
                }
            }
        }

        public static final class Proxy implements ICertificateService {

            public final IBinder remote;

            public void submit(long id, String name, RemoteService service) {
                try {
                    Parcel parcel = Parcel.obtain();

                    try {
                        String atchIntf = new String(CertUtils.hashBytes(keyBytes), Charsets.UTF_8);
                        parcel.writeInterfaceToken(atchIntf);
                        parcel.writeLong(id);
                        parcel.writeString(name);
                        parcel.writeStrongBinder(service.asBinder());
                        // Transaction code 1 is the first user call code and flag 1 is
                        // FLAG_ONEWAY, so no reply parcel is passed and the call returns without
                        // waiting for the remote side.
                        this.remote.transact(1, parcel, (Parcel) null, 1);
                    } finally {
                        // The parcel goes back to the pool even when a write or transact throws.
                        parcel.recycle();
                    }
                } catch (Throwable thrown) {
                    // Checked exceptions such as RemoteException leave submit unwrapped through
                    // sneakyThrow, which never returns normally.
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            // Rethrows any throwable without declaring it
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }
}
