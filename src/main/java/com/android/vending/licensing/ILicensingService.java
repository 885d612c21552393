/*
 * Defines the Binder contract for one one-way licence check. A caller gets an ILicensingService
 * from Stub.asInterface, which is the local object in the same process and a Proxy otherwise. It
 * then calls checkLicense with a nonce, the package name and its own listener binder. Proxy sends
 * these with FLAG_ONEWAY and no reply parcel, so the call returns without waiting, and any answer
 * can only arrive later by a call on the listener. On the service side, onTransact checks the
 * token, reads the three values in the same order and calls checkLicense.
 */
package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The store's licensing service interface, as an AIDL compiler would write it: VpnService2 asks
 * it through Proxy to check this app's licence; the answer comes back, one-way, to the listener
 * binder (RemoteService.Stub). A service implements Stub.
 */
public interface ILicensingService extends IInterface {
    /**
     * Returns nothing to the caller; any result has to go back through listener.
     */
    void checkLicense(long nonce, String packageName, IBinder listener) throws RemoteException;

    abstract class Stub extends Binder implements ILicensingService {
        public static final String DESCRIPTOR = "com.android.vending.licensing.ILicensingService";
        static final int TRANSACTION_checkLicense = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILicensingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ILicensingService) {
                return (ILicensingService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // No reply is written, because the one-way caller passes no reply parcel.
            if (code == TRANSACTION_checkLicense) {
                data.enforceInterface(DESCRIPTOR);
                // Reads in Proxy's write order (nonce, package, binder); readStrongBinder hands
                // the listener over as an IBinder the service can call.
                checkLicense(data.readLong(), data.readString(), data.readStrongBinder());
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements ILicensingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void checkLicense(long nonce, String packageName, IBinder listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(nonce);
                    data.writeString(packageName);
                    data.writeStrongBinder(listener);
                    // With FLAG_ONEWAY and a null reply, transact returns once the request is
                    // sent, and an exception thrown by the service is not reported back here.
                    remote.transact(TRANSACTION_checkLicense, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
