/*
 * A Binder interface with one call, request(requestType, Bundle, IWeatherCallback), which returns
 * an int. Stub is the receiving side: onTransact unpacks transaction 1 and calls the implementer's
 * request. Proxy is the sending side: it writes the same fields in the same order and reads the
 * int reply. asInterface returns the local object when the binder lives in this process, otherwise
 * it wraps the binder in a Proxy. Default ignores its arguments and returns 0.
 */
package com.talletia.weather.sdk.model.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 天气AIDL.
 */
public interface IWeather extends IInterface {
    int request(int requestType, Bundle data, IWeatherCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWeather {
        private static final String DESCRIPTOR = "com.talletia.weather.sdk.model.api.IWeather";
        /**
         * Proxy sends this same code in transact and Stub matches it in onTransact.
         */
        static final int TRANSACTION_request = 1;

        /**
         * Registering the descriptor lets queryLocalInterface return this object to callers in the
         * same process.
         */
        public Stub() {
            this.attachInterface(this, "com.talletia.weather.sdk.model.api.IWeather");
        }

        /**
         * A null binder gives null. A local one is used directly, without parceling. Any other
         * binder is wrapped in a Proxy.
         */
        public static IWeather asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.talletia.weather.sdk.model.api.IWeather");
                return (IWeather) (iin != null && iin instanceof IWeather ? (IWeather) iin : new Proxy(obj));
            }
        }

        /**
         * A default can be set only once; later calls, and a null impl, return false.
         */
        public static boolean setDefaultImpl(IWeather impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static IWeather getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1598968902:
                    reply.writeString("com.talletia.weather.sdk.model.api.IWeather");
                    return true;
                case 1:
                    // Fields are read in the order Proxy writes them: the request type, a Bundle
                    // presence flag, then the Bundle if present, then the callback binder.
                    // Reordering either side corrupts the call.
                    data.enforceInterface("com.talletia.weather.sdk.model.api.IWeather");
                    int _arg0 = data.readInt();
                    Bundle _arg1;
                    if (data.readInt() != 0) {
                        _arg1 = (Bundle) Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }

                    // A null binder becomes a null callback.
                    IWeatherCallback _arg2 = com.talletia.weather.sdk.model.api.IWeatherCallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.request(_arg0, _arg1, _arg2);
                    // The exception header goes before the result because Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IWeather {
            private IBinder mRemote;
            public static IWeather sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.talletia.weather.sdk.model.api.IWeather";
            }

            public int request(int requestType, Bundle data, IWeatherCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken("com.talletia.weather.sdk.model.api.IWeather");
                    _data.writeInt(requestType);
                    // The leading 1 or 0 tells Stub whether a Bundle follows, so a null Bundle
                    // arrives as null.
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    IBinder _arg1;
                    if (callback != null) {
                        _arg1 = callback.asBinder();
                    } else {
                        _arg1 = null;
                    }

                    _data.writeStrongBinder(_arg1);
                    boolean _status = this.mRemote.transact(1, _data, _reply, 0);
                    // When transact reports failure and a default implementation is set, the call
                    // is answered locally by that default.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().request(requestType, data, callback);
                        return _result;
                    }

                    // readException rethrows an exception sent back by the remote side before the
                    // result is read.
                    _reply.readException();
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Has no binder and answers every request with 0.
     */
    class Default implements IWeather {
        public IBinder asBinder() {
            return null;
        }

        public int request(int requestType, Bundle data, IWeatherCallback callback) {
            return 0;
        }
    }
}
