/*
 * Defines a Binder interface with four calls, plus the plumbing to send and receive them across
 * processes. ClientStub is the receiving side: onTransact reads the transaction code, checks the
 * interface token and calls the matching abstract method. ClientProxy is the sending side: each
 * method writes the token and arguments into a Parcel and calls transact with the code the stub
 * expects. setServiceCallback carries a ServiceInterface binder, which the receiving side turns
 * back into a usable object through ServiceStub.asInterface.
 */
package cn.dradaria.charge.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ClientInterface extends IInterface {
    void setServiceCallback(final ServiceInterface binder) throws RemoteException;
    void onChargeStart() throws RemoteException;
    void onChargeStop() throws RemoteException;
    void onChargeUpdate() throws RemoteException;

    abstract class ClientStub extends Binder implements ClientInterface {

        /**
         * Returns null for a null binder, and the object itself when the binder is a local
         * ClientInterface in this process. Otherwise it returns a proxy that forwards each call
         * through transact.
         */
        public static ClientInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof ClientInterface)) {
                return new ClientProxy(obj);
            }
            return (ClientInterface) localInterface;
        }

        public static ClientInterface getDefaultImpl() {
            return ClientProxy.defaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case checks the token written by the proxy, runs the method, and writes the
            // no-exception marker that the proxy's readException consumes. Unknown codes go to
            // Binder.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setServiceCallback:
                    data.enforceInterface(DESCRIPTOR);
                    this.setServiceCallback(ServiceInterface.ServiceStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onChargeStart:
                    data.enforceInterface(DESCRIPTOR);
                    this.onChargeStart();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onChargeStop:
                    data.enforceInterface(DESCRIPTOR);
                    this.onChargeStop();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onChargeUpdate:
                    data.enforceInterface(DESCRIPTOR);
                    this.onChargeUpdate();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Both sides must use this exact string: the proxy writes it first and enforceInterface on
         * the stub compares it.
         */
        public static final String DESCRIPTOR = "cn.dradaria.lockscreen.charge.aidl.IKYIClientInterface";

        private static class ClientProxy implements ClientInterface {
            private IBinder remote;

            ClientProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void setServiceCallback(ServiceInterface callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, which asInterface on the other
                    // side turns back into null.
                    data.writeStrongBinder((callback != null)?callback.asBinder():null);
                    // If transact returns false and a default implementation has been set, the
                    // call goes to that object instead and the reply is not read.
                    if (!this.remote.transact(TRANSACTION_setServiceCallback, data, reply, 0)
                            && ClientStub.getDefaultImpl() != null) {
                        ClientStub.getDefaultImpl().setServiceCallback(callback);
                        return;
                    }
                    reply.readException();
                } finally {
                    // Parcels come from a shared pool; recycling them in finally returns them even
                    // when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onChargeStart() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.remote.transact(TRANSACTION_onChargeStart, data, reply, 0)
                            && ClientStub.getDefaultImpl() != null) {
                        ClientStub.getDefaultImpl().onChargeStart();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onChargeStop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.remote.transact(TRANSACTION_onChargeStop, data, reply, 0)
                            && ClientStub.getDefaultImpl() != null) {
                        ClientStub.getDefaultImpl().onChargeStop();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onChargeUpdate() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.remote.transact(TRANSACTION_onChargeUpdate, data, reply, 0)
                            && ClientStub.getDefaultImpl() != null) {
                        ClientStub.getDefaultImpl().onChargeUpdate();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * This is the fallback every proxy method uses when transact returns false; it stays
             * null unless something assigns it.
             */
            public static ClientInterface defaultImpl;
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION. The proxy methods and the stub switch
         * share these constants, so both ends must be built with the same values.
         */
        static final int TRANSACTION_setServiceCallback = (FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onChargeStart = (FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onChargeStop = (FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onChargeUpdate = (FIRST_CALL_TRANSACTION + 3);
    }
}
