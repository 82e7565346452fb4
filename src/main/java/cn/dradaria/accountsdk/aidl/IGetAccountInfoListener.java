/*
 * Callback binder the account service answers on, with two calls: onAccountInfo delivers the
 * account and onError a code and message. The caller subclasses Stub and passes it to
 * getAccountInfo. The service receives it through asInterface as a Proxy, whose methods write the
 * arguments and transact. The caller's Stub.onTransact then reads them back and calls its own
 * implementation.
 */
package cn.dradaria.accountsdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the account service answers getAccountInfo on. Each call is marshalled by hand, with
 * DESCRIPTOR as the interface token; the account goes behind a 0/1 null flag.
 */
public interface IGetAccountInfoListener extends IInterface {
    void onAccountInfo(AccountInfo2 info) throws RemoteException;
    void onError(int code, String message) throws RemoteException;

    abstract class Stub extends Binder implements IGetAccountInfoListener {
        public static final String DESCRIPTOR = "cn.dradaria.accountsdk.aidl.IGetAccountInfoListener";

        static final int TRANSACTION_onAccountInfo = (FIRST_CALL_TRANSACTION + 0);
        /**
         * Codes 0 and 1 above FIRST_CALL_TRANSACTION follow the declaration order; Proxy and
         * onTransact share these constants, so renumbering one side alone routes onAccountInfo and
         * onError to each other.
         */
        static final int TRANSACTION_onError = (FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IGetAccountInfoListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IGetAccountInfoListener) {
                return (IGetAccountInfoListener) iInterface;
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
                case TRANSACTION_onAccountInfo:
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero flag counts as present, and a 0 flag yields
                    // onAccountInfo(null), which the implementation must handle. Example: a Proxy
                    // call with info == null writes only the token and 0, so no strings follow.
                    onAccountInfo(data.readInt() != 0 ? AccountInfo2.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order Proxy.onError wrote them, int before string;
                    // swapping the order on either side breaks the call.
                    onError(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IGetAccountInfoListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onAccountInfo(AccountInfo2 info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (info != null) {
                        data.writeInt(1);
                        // The four strings follow the 1 flag directly; the flags value 0 is passed
                        // on to writeToParcel, which does not use it.
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flag 0 makes this a blocking two-way call: the calling thread waits until
                    // the listener's onTransact returns, and readException then rethrows anything
                    // the listener reported.
                    remote.transact(TRANSACTION_onAccountInfo, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onError(int code, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    data.writeString(message);
                    remote.transact(TRANSACTION_onError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
