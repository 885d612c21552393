/*
 * Defines the Binder contract for the billing service: five calls, each with its own transaction
 * code. Both sides must agree on the parcel layout. A caller passes the service's IBinder to
 * Stub.asInterface. That returns the local object when the service lives in the same process, and
 * otherwise a Proxy. The Proxy writes the interface token and then the arguments in declaration
 * order, transacts, and reads the reply. On the service side, onTransact checks the token, reads
 * the arguments in that same order, calls the abstract method, and writes either an int or a
 * Bundle preceded by a presence flag. Changing order or types on one side alone corrupts every
 * call.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The store's in-app billing service interface (version 3), as an AIDL compiler would write it:
 * PlayBillingClient talks to the bound service through Proxy; a service implements Stub.
 * Responses are Bundles with "RESPONSE_CODE" (0 OK, 1 USER_CANCELED, 3 BILLING_UNAVAILABLE,
 * 4 ITEM_UNAVAILABLE, 5 DEVELOPER_ERROR, 6 ERROR, 7 ITEM_ALREADY_OWNED, 8 ITEM_NOT_OWNED).
 */
public interface IInAppBillingService extends IInterface {
    /**
     * Answers with a bare response code rather than a Bundle, so after the exception header both
     * sides write and read a single int.
     */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * skusBundle may be null; it travels behind a 1/0 flag and reaches the service as null when
     * the flag is 0.
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /**
     * Like getSkuDetails and getPurchases, the result travels behind a presence flag, so a null
     * Bundle from the service reaches the caller as null.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * A null continuationToken is written as a null string and read back as null on the service
     * side.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /**
     * Returns a bare int like isBillingSupported, with the same reply layout.
     */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * Base for an in-process implementation: subclasses supply the five methods, and onTransact
     * turns incoming transactions into calls to them.
     */
    abstract class Stub extends Binder implements IInAppBillingService {
        /**
         * Written first in every request and checked by enforceInterface; it is also the key
         * queryLocalInterface looks up and the answer to INTERFACE_TRANSACTION, so it must match
         * on both sides.
         */
        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION in declaration order (+0 to +4); the
         * service in the other process must use the same numbers for each call.
         */
        static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface returns it, which is
            // what lets asInterface skip the Proxy inside one process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; otherwise the result is either the local object or a new
         * Proxy.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Non-null only when the binder is a local object attached under this descriptor.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            // A new Proxy is made on every call; it holds nothing but the binder, so several
            // proxies for one binder behave alike.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the descriptor query without checking a token, since that request
                    // carries none.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isBillingSupported: {
                    // enforceInterface rejects a request whose leading token is not DESCRIPTOR
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the reads follow the order Proxy
                    // wrote them: apiVersion, packageName, type.
                    int result = isBillingSupported(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getSkuDetails: {
                    data.enforceInterface(DESCRIPTOR);
                    int apiVersion = data.readInt();
                    String packageName = data.readString();
                    String type = data.readString();
                    // The flag int comes first: 0 means null, any other value means a parcelled
                    // Bundle follows.
                    Bundle skus = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    writeBundle(reply, getSkuDetails(apiVersion, packageName, type, skus));
                    return true;
                }
                case TRANSACTION_getBuyIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    // Five reads in Proxy's write order: apiVersion, packageName, sku, type,
                    // developerPayload.
                    writeBundle(reply, getBuyIntent(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString()));
                    return true;
                }
                case TRANSACTION_getPurchases: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads apiVersion, packageName, type, continuationToken in that order.
                    writeBundle(reply, getPurchases(data.readInt(), data.readString(), data.readString(), data.readString()));
                    return true;
                }
                case TRANSACTION_consumePurchase: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = consumePurchase(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Reply layout shared by the three Bundle calls: an exception header, then either flag 1
         * and the bundle or flag 0 for null. Proxy.readBundle reads exactly this.
         */
        private static void writeBundle(Parcel reply, Bundle bundle) {
            reply.writeNoException();
            if (bundle != null) {
                reply.writeInt(1);
                bundle.writeToParcel(reply, 0);
            } else {
                reply.writeInt(0);
            }
        }

        /**
         * Caller side, used when the service is in another process; each call obtains fresh
         * Parcels and recycles them in finally, so they go back to the pool even when transact
         * throws.
         */
        private static final class Proxy implements IInAppBillingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Gives the remote binder, not the proxy, so it can be passed on or compared.
                return remote;
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Must come first, because the service's enforceInterface reads it before
                    // anything else.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    // Flags 0 make this a synchronous call that waits for the reply.
                    remote.transact(TRANSACTION_isBillingSupported, data, reply, 0);
                    // Rethrows any exception the service wrote into the reply header, before the
                    // result is read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    // Mirrors the flag onTransact reads: 1 followed by the parcelled bundle, or 0
                    // for null.
                    if (skusBundle != null) {
                        data.writeInt(1);
                        skusBundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_getSkuDetails, data, reply, 0);
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(sku);
                    data.writeString(type);
                    data.writeString(developerPayload);
                    remote.transact(TRANSACTION_getBuyIntent, data, reply, 0);
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    data.writeString(continuationToken);
                    remote.transact(TRANSACTION_getPurchases, data, reply, 0);
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(purchaseToken);
                    remote.transact(TRANSACTION_consumePurchase, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Reads the layout writeBundle writes: exception header, flag, then the optional
             * bundle.
             */
            private static Bundle readBundle(Parcel reply) {
                reply.readException();
                return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
            }
        }
    }
}
