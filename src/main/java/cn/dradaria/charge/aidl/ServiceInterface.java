/*
 * Defines a second Binder interface with a fire-and-forget action call and a yes/no query.
 * ServiceStub receives transactions and calls the abstract methods, and ServiceProxy sends them.
 * asInterface picks between a local object and a proxy.
 */
package cn.dradaria.charge.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ServiceInterface extends IInterface {
    void performAction(int action, String packageName) throws RemoteException;
    boolean isEnabled() throws RemoteException;

    abstract class ServiceStub extends Binder implements ServiceInterface {

        /**
         * attachInterface registers this object under DESCRIPTOR, so queryLocalInterface in
         * asInterface returns it directly for callers in the same process.
         */
        public ServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ServiceInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface == null || !(iInterface instanceof ServiceInterface)) {
                return new ServiceProxy(binder);
            }
            return (ServiceInterface) iInterface;
        }

        public static ServiceInterface getDefaultImpl() {
            return ServiceProxy.defaultImpl;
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
                // performAction arrives as a one-way call, so there is no reply to write and its
                // outcome is not reported back. The arguments are read in the order the proxy
                // wrote them: int, then string.
                case TRANSACTION_performAction:
                    data.enforceInterface(DESCRIPTOR);
                    performAction(data.readInt(), data.readString());
                    return true;
                case TRANSACTION_isEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean travels as an int, 1 for true and 0 for false, after the
                    // no-exception marker that the proxy reads first.
                    boolean result = isEnabled();
                    reply.writeNoException();
                    reply.writeInt(result?1:0);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static final String DESCRIPTOR = "cn.dradaria.lockscreen.charge.aidl.IKYIServiceInterface";

        private static class ServiceProxy implements ServiceInterface {
            private IBinder remote;

            ServiceProxy(IBinder binder) {
                this.remote = binder;
            }


            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void performAction(int action, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(action);
                    data.writeString(packageName);
                    // Flag 1 is FLAG_ONEWAY: transact returns without waiting for the stub and no
                    // reply parcel is passed, so only data needs recycling.
                    if (!this.remote.transact(TRANSACTION_performAction, data, null, 1)
                            && ServiceStub.getDefaultImpl() != null) {
                        ServiceStub.getDefaultImpl().performAction(action, packageName);
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean isEnabled() throws RemoteException {
                boolean b = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // When transact returns false and a default implementation is set, its answer
                    // is returned directly; the finally block still recycles both parcels.
                    if (!this.remote.transact(TRANSACTION_isEnabled, data, reply, 0)
                            && ServiceStub.getDefaultImpl() != null) {
                        return ServiceStub.getDefaultImpl().isEnabled();
                    }
                    reply.readException();
                    // Any nonzero int counts as true; for example, a reply int of 1 yields true
                    // and 0 yields false.
                    b = reply.readInt()!=0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return b;
            }

            public static ServiceInterface defaultImpl;
        }

        /**
         * These values must match the constants used by whichever side sends or receives the
         * transactions.
         */
        static final int TRANSACTION_performAction = (FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_isEnabled = (FIRST_CALL_TRANSACTION + 1);
    }
}
