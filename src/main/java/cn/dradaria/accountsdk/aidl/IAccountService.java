/*
 * Binder interface with one call, getAccountInfo, marshalled by hand. A client wraps the service's
 * IBinder with Stub.asInterface, which returns the local object in the same process or a Proxy
 * otherwise. The Proxy writes the interface token and the listener's binder. On the service side,
 * Stub.onTransact checks the token, rebuilds the listener with
 * IGetAccountInfoListener.Stub.asInterface and calls the implementation. The result never comes
 * back in the reply parcel, only through the listener.
 */
package cn.dradaria.accountsdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The vendor account app's account service. getAccountInfo sends the listener's binder; the
 * service answers on the listener.
 */
public interface IAccountService extends IInterface {
    void getAccountInfo(IGetAccountInfoListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IAccountService {
        public static final String DESCRIPTOR = "cn.dradaria.accountsdk.aidl.IAccountService";

        /**
         * Transaction codes must match on both ends; this one is FIRST_CALL_TRANSACTION itself, so
         * a new method needs the next offset on client and service alike.
         */
        static final int TRANSACTION_getAccountInfo = (FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IAccountService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IAccountService) {
                return (IAccountService) iInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getAccountInfo:
                    // enforceInterface reads the token that writeInterfaceToken wrote and throws
                    // SecurityException when it is not DESCRIPTOR; it must come first because the
                    // token precedes the listener in the parcel.
                    data.enforceInterface(DESCRIPTOR);
                    getAccountInfo(IGetAccountInfoListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAccountService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void getAccountInfo(IGetAccountInfoListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_getAccountInfo, data, reply, 0);
                    // readException rethrows on the client any exception the service wrote into
                    // the reply; the finally block recycles both parcels even when transact or
                    // readException throws.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
