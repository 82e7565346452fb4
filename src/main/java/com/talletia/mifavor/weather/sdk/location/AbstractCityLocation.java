/*
 * Base for a one-shot city locator. startLocate(listener) stores the listener and asks the
 * subclass to begin. If the subclass reports that a request is under way, a ten-second timeout is
 * armed on a private handler thread. When that timeout fires, the listener receives a timeout
 * state and the subclass removes its updates, and subclasses call cancelTimeout once a real result
 * arrives. Results reach the listener as LocationState values that carry a status code and, for a
 * fix, coordinates.
 */
package com.talletia.mifavor.weather.sdk.location;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

public abstract class AbstractCityLocation {
    private static final boolean DBG = false;
    private static final int TIMEOUT = 10000;
    /**
     * Kept as one instance so that cancelTimeout removes exactly the callback that startTimeout
     * posted.
     */
    private Runnable mCancelRunnable;
    /**
     * Shared state with status 0, handed to the listener when no usable fix exists.
     */
    protected LocationState INVALID;
    private LocationState LOCATION_DEBUG;
    private LocationState LOCATION_TIMEOUT;
    protected CityLocationListener mCityLocationListener;
    /**
     * Subclasses record the provider state here during startLocate.
     */
    protected boolean mGpsEnabled;
    /**
     * Runs on the dedicated thread created in the constructor. It carries the timeout callback,
     * and subclasses may use its looper for their own callbacks.
     */
    protected Handler mHandler;
    protected boolean mNetworkEnabled;

    public interface CityLocationListener {
        void onFinish();

        void onLocationChanged(LocationState locationState);

        void onLocationDisabled();

        void onNoPermission();
    }

    public static class LocationState {
        public static final int INVALID = 0;
        public static final int LOCATION_CHANGED = 1;
        public static final int LOCATION_DISABLED = 3;
        public static final int LOCATION_FAILED = 6;
        public static final int LOCATION_TIMEOUT = 4;
        public static final int LOCATION_TIMEOUT_NO_HIGH_ACCURACY = 5;
        public static final int NO_PERMISSION = 2;
        private final int mState;
        private double mLatitude;
        private double mLongitude;

        /**
         * Compares only coordinates, each within 0.001 degrees, and ignores the status. Latitudes
         * 39.9170 and 39.9175 count as equal. Two non-fix states, both at 0,0, are also equal
         * whatever their codes.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof LocationState) {
                LocationState locationState = (LocationState) obj;
                if (Math.abs(locationState.getLatitude() - getLatitude()) < 0.001d
                        && Math.abs(locationState.getLongitude() - getLongitude()) < 0.001d) {
                    return true;
                }
            }
            return false;
        }

        public double getLatitude() {
            return this.mLatitude;
        }

        public double getLongitude() {
            return this.mLongitude;
        }

        public int getStatus() {
            return this.mState;
        }

        public void setLatitude(double d) {
            this.mLatitude = d;
        }

        public void setLongitude(double d) {
            this.mLongitude = d;
        }

        @Override
        public String toString() {
            return "AbstractCityLocation.LocationState(mState=" + mState + ", mLongitude=" + mLongitude + ", mLatitude=" + mLatitude + ")";
        }

        public LocationState(int i) {
            mState = i;
        }

        /**
         * Longitude comes first. Status 1 marks a successful fix.
         */
        public LocationState(double longitude, double latitude) {
            mState = 1;
            mLongitude = longitude;
            mLatitude = latitude;
        }
    }

    /**
     * Each instance starts its own thread, which runs until quitSafely is called.
     */
    public AbstractCityLocation() {
        mGpsEnabled = false;
        mNetworkEnabled = false;
        INVALID = new LocationState(0);
        LOCATION_DEBUG = new LocationState(116.407d, 39.917d);
        LOCATION_TIMEOUT = new LocationState(4);
        // Runs on the handler thread and reports status 4 to the listener from the latest
        // startLocate. It does not call onFinish.
        mCancelRunnable = () -> {
            mCityLocationListener.onLocationChanged(LOCATION_TIMEOUT);
            removeUpdates();
        };
        HandlerThread handlerThread = new HandlerThread("CityLocation");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    public static boolean hasBackgroundLocationPermission(Context context) {
        return hasPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION");
    }

    public static boolean hasLocationPermission(Context context) {
        return hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");
    }

    public static boolean hasPermission(Context context, String str) {
        // 0 is PackageManager.PERMISSION_GRANTED.
        return context.checkSelfPermission(str) == 0;
    }

    private void startTimeout() {
        mHandler.postDelayed(mCancelRunnable, 10000L);
    }

    public void cancelTimeout() {
        mHandler.removeCallbacks(mCancelRunnable);
    }

    public abstract LocationState getLastKnownLocation();

    protected boolean isGpsEnabled() {
        return mGpsEnabled;
    }

    /**
     * Delayed messages not yet due, such as a pending timeout, are dropped once the looper quits.
     */
    public void quitSafely() {
        mHandler.getLooper().quitSafely();
    }

    public abstract void removeUpdates();

    /**
     * The timeout is armed only when the subclass returns true, meaning a request really started.
     * The listener must be set before that call, because the subclass reports through it.
     */
    public void startLocate(CityLocationListener cityLocationListener) {
        mCityLocationListener = cityLocationListener;
        if (startLocate()) {
            startTimeout();
        }
    }

    protected abstract boolean startLocate();
}
