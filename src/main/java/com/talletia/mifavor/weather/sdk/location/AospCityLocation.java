/*
 * Locator backed by LocationManager. startLocate records which providers are on and reports a
 * missing permission or disabled location straight to the listener. Otherwise it requests updates
 * from the network provider, or from GPS when network is off, with callbacks delivered on the base
 * class's handler thread. The first callback reports a fix, or INVALID for a null location, then
 * calls onFinish, cancels the timeout and removes updates, so each startLocate yields at most one
 * result. getLastKnownLocation reads the passive provider's cached fix without starting any
 * request.
 */
package com.talletia.mifavor.weather.sdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

class AospCityLocation extends AbstractCityLocation {
    private static final boolean DBG_GPS_LOCATION = false;
    /**
     * Accuracy is a radius in metres. A cached fix that is 20 km or coarser is rejected.
     */
    private static final float PROPER_ACCURACY = 20000.0f;
    private static final String TAG = "AospCityLocation";
    protected Context mContext;
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "onLocationChanged()");
            if (location != null) {
                mCityLocationListener.onLocationChanged(new LocationState(location.getLongitude(), location.getLatitude()));
            } else {
                mCityLocationListener.onLocationChanged(INVALID);
            }
            mCityLocationListener.onFinish();
            // Cancelling here stops the timeout callback from sending a second, timeout result
            // after this fix.
            AospCityLocation.this.cancelTimeout();
            AospCityLocation.this.removeUpdates();
        }

        @Override
        public void onProviderDisabled(String str) {
        }

        @Override
        public void onProviderEnabled(String str) {
        }

        @Override
        public void onStatusChanged(String str, int i, Bundle bundle) {
        }
    };
    private final LocationManager mLocationManager;

    public AospCityLocation(Context context) {
        mContext = context.getApplicationContext();
        // "location" is the Context.LOCATION_SERVICE key.
        mLocationManager = (LocationManager) mContext.getSystemService("location");
    }

    private boolean checkSelfPermission() {
        return hasLocationPermission(mContext);
    }

    private void requestLocationUpdates(String str) {
        if (checkSelfPermission() && mHandler != null) {
            // Asks for updates at least 10 s and 10 m apart, delivered on the handler's looper
            // rather than the caller's thread.
            mLocationManager.requestLocationUpdates(str, 10000L, 10.0f, mLocationListener, mHandler.getLooper());
        }
    }

    @Override
    public LocationState getLastKnownLocation() {
        Location lastKnownLocation;
        Log.d(TAG, "getLastKnownLocation");
        if (checkSelfPermission() && (lastKnownLocation = mLocationManager.getLastKnownLocation("passive")) != null) {
            // A coarse cached fix gives INVALID, the same result as having no permission or no
            // cached location.
            if (lastKnownLocation.getAccuracy() >= PROPER_ACCURACY) {
                return INVALID;
            }
            return new LocationState(lastKnownLocation.getLongitude(), lastKnownLocation.getLatitude());
        }
        return INVALID;
    }

    @Override
    public void removeUpdates() {
        // Without permission, nothing is unregistered, matching requestLocationUpdates, which
        // registers nothing in that case.
        if (checkSelfPermission()) {
            Log.d(TAG, "removeUpdates");
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    @Override
    protected boolean startLocate() {
        Log.d(TAG, "startLocate");
        boolean isProviderEnabled = mLocationManager.isProviderEnabled("gps");
        mGpsEnabled = isProviderEnabled;
        boolean isProviderEnabled2 = mLocationManager.isProviderEnabled("network");
        mNetworkEnabled = isProviderEnabled2;
        boolean isGpsEnabled = isProviderEnabled;
        // Both missing-permission and disabled-location paths call onFinish and return false, so
        // no timeout is armed.
        if (!checkSelfPermission()) {
            mCityLocationListener.onNoPermission();
            mCityLocationListener.onFinish();
        } else {
            Log.d(TAG, "isGpsEnabled:" + isGpsEnabled + " isNetworkEnabled:" + isProviderEnabled2);
            // Network provider is preferred over GPS
            if (isProviderEnabled2) {
                requestLocationUpdates("network");
            } else if (isGpsEnabled) {
                requestLocationUpdates("gps");
            } else {
                mCityLocationListener.onLocationDisabled();
                mCityLocationListener.onFinish();
                return false;
            }
            return true;
        }
        return false;
    }
}
