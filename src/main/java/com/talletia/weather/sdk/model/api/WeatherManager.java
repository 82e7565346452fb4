/*
 * Binds to the weather app's service by package and action, and forwards weather requests to it
 * through the IWeather interface. connect starts the bind, and the ServiceConnection callback then
 * stores the api. It also wakes any request thread waiting on mLock and tells the optional
 * listener. request uses the api at once when it exists; otherwise it waits up to one second for a
 * pending or new bind. Unexpected disconnects trigger up to three rebinds, and each outcome is
 * reported as an int code.
 */
package com.talletia.weather.sdk.model.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

/**
 * ClassName: WeatherManager
 * Description: AIDL  WeatherApi
 */
public class WeatherManager {

  /**
   * The weather api we're communicating with
   */
  private IWeather api;
  /**
   * Receives connect and disconnect events; it may be null, in which case they are only logged.
   */
  private ServiceListener mListener;

  private Context mContext;
  private static final String ACTION = "com.talletia.mifavor.weather.ACTION_GET_WEATHER";
  private static final String PACAKGE_NAME = "com.talletia.mifavor.weather";
  private static final int MAX_RECONECTION_TIMES = 3;
  public static final String TAG = "WeatherManager";

  /**
   * Counts disconnects since the last successful connection. It starts at 1, so three disconnects
   * in a row each rebind, and the fourth resets it to 1 without rebinding.
   */
  private int mReconnectionTimes = 1;
  /**
   * Holds what bindService returned, not whether the connection has arrived; api is set later.
   */
  private boolean mIsBinded = false;
  /**
   * Used by waitServiceToConnect and notifyToContinue to hand the new connection to a request
   * thread.
   */
  private final Object mLock = new Object();
  private static final int MAX_TIMEOUT_MILLS = 1000;

  /**
   * Instantiates a new Weather manager.
   */
  public WeatherManager(Context context) {
    Log.i(TAG,"constructor");
    mContext = context;
  }

  /**
   * notify wakes one thread blocked in waitServiceToConnect, and it must run after setApi so that
   * thread sees the new api.
   */
  private void notifyToContinue() {
    synchronized (mLock) {
      mLock.notify();
    }
  }

  private void setApi(IInterface iapi) {
    Log.i(TAG,"setApi:"+iapi);
    api = (IWeather) iapi;
  }
  /**
   * The connection to the AIDL itself
   */
  private ServiceConnection apiConnection = new ServiceConnection() {


    // Stores the binder as IWeather before waking waiters, then informs the listener and resets
    // the reconnect counter.
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      try {
        Log.i(TAG,"onServiceConnected");
        setApi(IWeather.Stub.asInterface(binder));
        notifyToContinue();
        if (mListener != null) {
          mListener.onServiceConnected();
        }
        mReconnectionTimes = 1;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Log.i(TAG,"onServiceDisconnected");
      if (mListener != null) {
        mListener.onServiceDisconnected();
      }
      setApi(null);
      // Example: after a connection, disconnects with the counter at 1, 2 and 3 each call connect,
      // and the counter rises to 4. The next disconnect gives up and sets it back to 1.
      if (mReconnectionTimes > MAX_RECONECTION_TIMES) {
        Log.i(TAG, "service api disconnect service" );
        setApi(null);
        mReconnectionTimes = 1;
      } else {
        Log.i(TAG, "illegal call api disconnect service :" + mReconnectionTimes);
        connect();
        if (!isBinded()) {
          setApi(null);
        }
        mReconnectionTimes++;
      }
    }
  };

  /**
   * Returns after a notify, after 1000 ms, or on interrupt; callers must check api again
   * afterwards because it may still be null.
   */
  private void waitServiceToConnect(){
    synchronized (mLock) {
      try {
        mLock.wait(MAX_TIMEOUT_MILLS);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
  /**
   * Binds to the weather service
   */

  public void connect() {
    Log.i(TAG,"connect()");
    Intent intent = new Intent();
    intent.setPackage(PACAKGE_NAME);
    intent.setAction(ACTION);
    // Android throws if bindService is called with a null context, so the manager must be built
    // with a real one.
    mIsBinded = mContext.bindService(intent, apiConnection, Context.BIND_AUTO_CREATE);
    Log.i(TAG, "bind weather Service --> result:" + mIsBinded);
  }

  /**
   * Disconnect external weather service.
   */
  public void disconnect() {
    try {
      Log.i(TAG, "disconnect weather service");
      // Unbinding a connection that is not registered throws; the throw is logged, and the finally
      // block still clears api and the bound flag.
      mContext.unbindService(apiConnection);
    } catch (Exception e) {
      Log.e(TAG, "unbind " + e.getMessage(), e);
    } finally {
      setApi(null);
      mIsBinded = false;
    }
  }

  /**
   * Attempt to fetch the default city weather
   */
  public int fetchDefaultWeather(IWeatherCallback callback) {
    Bundle filter = new Bundle();
    // request type 0: default city
    return request(0, filter, callback);
  }

  /**
   * Attempt to fetch the weather at the given latitude and longitude
   */
  public int fetchWeatherByLatitudeAndLongitude(String lang, String lon, IWeatherCallback callback) {
    // Either value being empty gives the code logged as ERROR_INVALID_PARAMS, and no request is
    // sent.
    if (TextUtils.isEmpty(lang) || (TextUtils.isEmpty(lon))) {
      Log.i(TAG, "fetch weather by lang and long ERROR_INVALID_PARAMS");
      return 6;
    }
    Bundle info = new Bundle();
    info.putString("LATITUDE", lang);
    info.putString("LONGITUDE", lon);
    // request type 1: by coordinates
    return request(1, info, callback);
  }


  /**
   * request weather
   */
  public int request(int requestType, Bundle bundle, IWeatherCallback callback) {
    // The codes are 7 for a null callback, 9 when no service is connected after waiting, and 8
    // when the remote call throws. Any other value comes from the service's own request.
    Log.i(TAG,"requestType:" + requestType + " callback: " + callback + " ,api: " + api);
    if (callback == null) {
      Log.i(TAG, "ERROR_NO_CALLBACK");
      return 7;
    }
    try {
      // api is copied into a local first so that a disconnect callback clearing the field cannot
      // null it between the check and the call.
      IWeather current = api;
      if (current != null) {
        return current.request(requestType, bundle, callback);
      }
      Log.i(TAG,"request  isBinded:"+isBinded());
      // When a bind is already pending, the method waits instead of binding again; otherwise it
      // binds and waits only if the bind was accepted.
      if(isBinded()) {
        Log.i(TAG,"request wait for connected");
        waitServiceToConnect();
        current = api;
        if (current != null) {
          return current.request(requestType, bundle, callback);
        }
      } else {
        connect();
        Log.i(TAG,"request start re-connect  isBinded:"+isBinded());
        if(isBinded()) {
          waitServiceToConnect();
          current = api;
          if (current != null) {
            return current.request(requestType, bundle, callback);
          }
        }
      }
      Log.i(TAG, "ERROR_SERVICE_UNAVAILABLE");
      return 9;
    } catch (RemoteException e) {
      Log.i(TAG, "ERROR_REMOTE_EXCEPTION");
      e.printStackTrace();
    }
    return 8;
  }

  public boolean isServiceAvailable() {
    return api != null;
  }

  public void setServiceListener(ServiceListener listener) {
    mListener = listener;
  }

  public interface ServiceListener {
    void onServiceConnected();
    void onServiceDisconnected();
  }

  public boolean isBinded() {
    return mIsBinded;
  }
}
