/*
 * STAND-IN, not part of the app: a plain stand-in for the store's licensing service
 * (com.android.vending, action "com.android.vending.licensing.ILicensingService"), which is not
 * here. It lets the licence check (VpnService2, RemoteService, CertCheckTask) run against a
 * bound service, for example in a test that registers it for the store's package.
 *
 * It always refuses: every check is answered "not licensed" (response code 1) with empty signed
 * data and an empty signature. It holds no key and signs nothing, so the app's native response
 * check cannot verify the answer and nothing here lets the check pass.
 */
package com.android.vending.licensing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class LicensingServiceStandIn extends Service {
    /** The store's response code for "not licensed". */
    public static final int NOT_LICENSED = 1;

    private final ILicensingService.Stub binder = new ILicensingService.Stub() {
        @Override
        public void checkLicense(long nonce, String packageName, IBinder listener) throws RemoteException {
            if (listener == null) {
                return;
            }
            Parcel data = Parcel.obtain();
            try {
                // The listener names its own interface; the stand-in answers under that name.
                data.writeInterfaceToken(listener.getInterfaceDescriptor());
                // Unlike the store, which returns signed response data and a signature, this stub
                // always answers not licensed with an empty string for both.
                data.writeInt(NOT_LICENSED);
                data.writeString("");
                data.writeString("");
                listener.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
