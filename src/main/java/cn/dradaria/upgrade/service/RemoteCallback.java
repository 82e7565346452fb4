/*
 * Defines the progress calls a download reports back across processes, and both ends that carry
 * them over a binder. Stub is the receiving side: a subclass implements the seven calls, and
 * onTransact unpacks each incoming parcel into one of them. Proxy is the sending side, used when
 * asInterface is given a binder from another process; it packs each call into a parcel and blocks
 * until the receiver replies. Both sides must agree on the transaction codes and on the order in
 * which arguments are written.
 */
package cn.dradaria.upgrade.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface the download service reports through to the caller that started it. Each call
 * is marshalled by hand, with DESCRIPTOR as the interface token.
 */
public interface RemoteCallback extends IInterface {
    void onStart() throws RemoteException;
    void onProgress(int progress) throws RemoteException;
    void onPause() throws RemoteException;
    void onCancel() throws RemoteException;
    void onError(int errorCode) throws RemoteException;
    void onComplete(String path, boolean isExists) throws RemoteException;
    int getState() throws RemoteException;

    abstract class Stub extends Binder implements RemoteCallback {

        public static final String DESCRIPTOR = "cn.dradaria.upgrade.service.RemoteCallback";

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION in the interface's order. The range
         * check in onTransact relies on onStart being the lowest and getState the highest, so a
         * new call must fall inside that range on both sides.
         */
        static final int TRANSACTION_onStart = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onProgress = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onPause = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onCancel = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onError = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onComplete = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getState = FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            // Registering this object under DESCRIPTOR lets asInterface find it within the same
            // process and skip the proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object for a binder of this process, else a proxy; null for null. */
        public static RemoteCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof RemoteCallback) {
                return (RemoteCallback) local;
            }
            // A binder from another process gets a new proxy wrapping it on every call.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this interface's range go to Binder's own handling.
            if (code < TRANSACTION_onStart || code > TRANSACTION_getState) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws when the caller's token is not DESCRIPTOR, before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            int state = 0;
            switch (code) {
                case TRANSACTION_onStart:
                    onStart();
                    break;
                case TRANSACTION_onProgress:
                    onProgress(data.readInt());
                    break;
                case TRANSACTION_onPause:
                    onPause();
                    break;
                case TRANSACTION_onCancel:
                    onCancel();
                    break;
                case TRANSACTION_onError:
                    onError(data.readInt());
                    break;
                case TRANSACTION_onComplete:
                    // Reads the path before the flag, the same order Proxy.call writes them in;
                    // the flag travels as an int, and any non-zero value means true.
                    onComplete(data.readString(), data.readInt() != 0);
                    break;
                // Only getState reaches here, because the range check above already let through
                // just the seven codes.
                default:
                    state = getState();
                    break;
            }
            reply.writeNoException();
            if (code == TRANSACTION_getState) {
                reply.writeInt(state);
            }
            return true;
        }

        private static class Proxy implements RemoteCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** A blocking call; onComplete also carries the path, getState returns the reply's int. */
            private int call(int code, Integer intArg, String stringArg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // For onComplete("/a.apk", true) the parcel holds the token, then "/a.apk",
                    // then 1.
                    if (code == TRANSACTION_onComplete) {
                        data.writeString(stringArg);
                    }
                    if (intArg != null) {
                        data.writeInt(intArg);
                    }
                    // Flags 0 make this a two-way call that waits for the receiver's reply.
                    remote.transact(code, data, reply, 0);
                    // Rethrows on this side any exception the receiver recorded in the reply.
                    reply.readException();
                    return code == TRANSACTION_getState ? reply.readInt() : 0;
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStart() throws RemoteException {
                call(TRANSACTION_onStart, null, null);
            }

            @Override
            public void onProgress(int progress) throws RemoteException {
                call(TRANSACTION_onProgress, progress, null);
            }

            @Override
            public void onPause() throws RemoteException {
                call(TRANSACTION_onPause, null, null);
            }

            @Override
            public void onCancel() throws RemoteException {
                call(TRANSACTION_onCancel, null, null);
            }

            @Override
            public void onError(int errorCode) throws RemoteException {
                call(TRANSACTION_onError, errorCode, null);
            }

            @Override
            public void onComplete(String path, boolean isExists) throws RemoteException {
                call(TRANSACTION_onComplete, isExists ? 1 : 0, path);
            }

            @Override
            public int getState() throws RemoteException {
                return call(TRANSACTION_getState, null, null);
            }
        }
    }
}
