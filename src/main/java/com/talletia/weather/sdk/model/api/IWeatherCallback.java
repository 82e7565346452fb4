/*
 * A Binder callback interface carrying onResult(resultCode, requestType, result) back to the
 * caller. Stub unpacks transaction 1 into two ints and a string and calls the implementer. Proxy
 * writes the same three fields in that order and waits for the empty reply. asInterface chooses
 * between the local object and a Proxy. Default ignores every call.
 */
package com.talletia.weather.sdk.model.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 回调方法AIDL.
 */
public interface IWeatherCallback extends IInterface {
    void onResult(int resultCode, int requestType, String result) throws RemoteException;

    abstract class Stub extends Binder implements IWeatherCallback {
        private static final String DESCRIPTOR = "com.talletia.weather.sdk.model.api.IWeatherCallback";
        static final int TRANSACTION_onResult = 1;

        public Stub() {
            this.attachInterface(this, "com.talletia.weather.sdk.model.api.IWeatherCallback");
        }

        /**
         * A null binder gives null, for example when IWeather.request was sent without a callback.
         * A local binder is used directly; any other binder is wrapped in a Proxy.
         */
        public static IWeatherCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.talletia.weather.sdk.model.api.IWeatherCallback");
                return (IWeatherCallback) (iin != null && iin instanceof IWeatherCallback ? (IWeatherCallback) iin : new Proxy(obj));
            }
        }

        /**
         * The first non-null implementation wins; later calls return false.
         */
        public static boolean setDefaultImpl(IWeatherCallback impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static IWeatherCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1598968902:
                    reply.writeString("com.talletia.weather.sdk.model.api.IWeatherCallback");
                    return true;
                case 1:
                    // The read order (result code, request type, string) must match Proxy's write
                    // order. readString returns null when null was written.
                    data.enforceInterface("com.talletia.weather.sdk.model.api.IWeatherCallback");
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    this.onResult(_arg0, _arg1, _arg2);
                    // The empty reply still carries the exception header that Proxy's
                    // readException expects.
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IWeatherCallback {
            private IBinder mRemote;
            public static IWeatherCallback sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.talletia.weather.sdk.model.api.IWeatherCallback";
            }

            /**
             * Flags 0 make transact synchronous, so the sender blocks until the receiver's
             * onResult returns.
             */
            public void onResult(int resultCode, int requestType, String result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.talletia.weather.sdk.model.api.IWeatherCallback");
                    _data.writeInt(resultCode);
                    _data.writeInt(requestType);
                    _data.writeString(result);
                    boolean _status = this.mRemote.transact(1, _data, _reply, 0);
                    // On failure with a default set, the default receives the call, and
                    // readException is skipped because no reply was produced.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onResult(resultCode, requestType, result);
                    } else {
                        _reply.readException();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }

    /**
     * Does nothing on onResult and has no binder.
     */
    class Default implements IWeatherCallback {
        public IBinder asBinder() {
            return null;
        }

        public void onResult(int resultCode, int requestType, String result) {
        }
    }
}
