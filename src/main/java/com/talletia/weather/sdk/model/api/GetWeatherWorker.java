/*
 * Fetches weather either for the device's current location or for given coordinates. Each network
 * fetch runs on a thread pool, and results are reported through WeatherDataCallback as an integer
 * code plus an optional WeatherInfo. init must run first: it builds the pool and the location
 * source and loads the last cached weather JSON from SharedPreferences, and both fetch methods
 * throw without it. fetchCurrentLocatedCityWeather starts locating with this object as listener.
 * onLocationChanged hands the fix to detectLocation, which fetches on the pool, reports, and
 * caches the result. A repeat located request inside the interval gets the cached result with code
 * 11 instead of locating again.
 */
package com.talletia.weather.sdk.model.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.talletia.mifavor.weather.sdk.api.WeatherConfig;
import com.talletia.mifavor.weather.sdk.helpers.NameThreadFactory;
import com.talletia.mifavor.weather.sdk.helpers.NetworkUtils;
import com.talletia.mifavor.weather.sdk.location.AbstractCityLocation;
import com.talletia.mifavor.weather.sdk.location.CityLocationFactory;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 天气获取工作类，封装获取天气操作。
 */
public class GetWeatherWorker implements AbstractCityLocation.CityLocationListener {
    /**
     * For fetch results this runs on a pool thread, not the caller's thread. For code 11 it runs
     * synchronously inside fetchCurrentLocatedCityWeather.
     */
    public interface WeatherDataCallback {
        void onResult(int resultCode, WeatherInfo info);
    }

    private static final String TAG = "GetWeatherWorker";
    private static final String PREF_FILE_NAME = "mifavor_weather_settings";
    private static final String PREF_LAST_FETCHED_WEATHER_DATA = "last_fetched_weather_data";
    /**
     * This is the floor for the locate interval: any requested interval up to 60,000 ms is raised
     * to it.
     */
    private static final long LOCATED_INTERVAL_MILLS = TimeUnit.SECONDS.toMillis(60); // 1分钟

    private static GetWeatherWorker sInstance;

    /**
     * The check and the creation both happen under the class lock, so concurrent first callers
     * share one instance.
     */
    public static GetWeatherWorker self() {
        synchronized (GetWeatherWorker.class) {
            if (sInstance == null) {
                synchronized (GetWeatherWorker.class) {
                    if (sInstance == null) {
                        sInstance = new GetWeatherWorker();
                    }
                }
            }

            return sInstance;
        }
    }

    private Context mContext;
    private AbstractCityLocation mCityLocation;
    private ExecutorService mThreadPoolExecutor;
    private boolean mInitialized = false;
    /**
     * Holds the callback from the latest fetchCurrentLocatedCityWeather call. Location events
     * report here, so a newer call redirects results from a locate that is still pending.
     */
    private WeatherDataCallback mWeatherDataCallback;
    /**
     * Starts at 0, so the first located request always proceeds. It is set only after a successful
     * located fetch, so failures never start the throttle window. It is written on a pool thread,
     * hence volatile.
     */
    private volatile long mLastLocatedTimeMills;
    private long mLocateInterval;
    /**
     * The cached JSON is loaded in init and replaced after each successful located fetch. Code 11
     * replies are built from it.
     */
    private volatile String mLastWeatherInfoString;
    private SharedPreferences mSharedPreferences;
    private Gson mGson = new Gson();

    private GetWeatherWorker() {
    }

    @Override
    public void onLocationChanged(AbstractCityLocation.LocationState location) {
        // Status 1 uses this fix directly. Statuses 4 and 6 fall back to the last known location
        // if it has a nonzero status, otherwise they report code 4. Any other status reports
        // nothing.
        switch (location.getStatus()) {
            case 1:
                detectLocation(location);
                break;
            case 4:
            case 6:
                if (mCityLocation != null) {
                    AbstractCityLocation.LocationState state = mCityLocation.getLastKnownLocation();
                    if (state != null && state.getStatus() != 0) {
                        detectLocation(state);
                    } else {
                        notifyLocationResult(mWeatherDataCallback, 4, null);
                    }
                } else {
                    notifyLocationResult(mWeatherDataCallback, 4, null);
                }

                break;
        }

    }

    @Override
    public void onNoPermission() {
        // These listener events map to codes 1 and 2 on the stored callback. onFinish reports
        // nothing.
        notifyLocationResult(mWeatherDataCallback, 1, null);
    }

    @Override
    public void onLocationDisabled() {
        notifyLocationResult(mWeatherDataCallback, 2, null);
    }

    @Override
    public void onFinish() {

    }

    private void detectLocation(final AbstractCityLocation.LocationState location) {
        // With no location there is nothing to fetch, so code 4 is reported at once.
        if (location == null) {
            notifyLocationResult(mWeatherDataCallback, 4, null);
            return;
        }
        mThreadPoolExecutor.submit(new Runnable() {
            @Override
            public void run() {
                WeatherInfo info = WeatherContract.fetchWeatherByLatitudeAndLongitude(mContext, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
                int resultCode;
                if (info != null) {
                    // The success time is recorded before notifying. A fetch returning null yields
                    // code 5 and leaves both the timestamp and the cache unchanged.
                    mLastLocatedTimeMills = System.currentTimeMillis();
                    resultCode = 0;
                    notifyLocationResult(mWeatherDataCallback, resultCode, info);
                    saveCurrentResult(info);
                } else {
                    resultCode = 5;
                    notifyLocationResult(mWeatherDataCallback, resultCode, info);
                }
            }
        });
    }

    /**
     * @param callback   回调
     * @param resultCode 错误码
     * @param data       返回内容
     */
    private void notifyLocationResult(WeatherDataCallback callback, int resultCode, WeatherInfo data) {
        // With a null callback the result is dropped silently.
        if (callback != null) {
            callback.onResult(resultCode, data);
        }
    }

    /**
     * An empty serialization (see toWeatherInfoString) saves nothing. Otherwise the JSON is
     * written asynchronously to preferences with apply, and then to memory.
     */
    private void saveCurrentResult(WeatherInfo info) {
        String infoString = toWeatherInfoString(info);
        if (TextUtils.isEmpty(infoString)) {
            return;
        }

        if (mSharedPreferences != null) {
            mSharedPreferences.edit().putString(PREF_LAST_FETCHED_WEATHER_DATA, toWeatherInfoString(info))
                    .apply();
        }
        mLastWeatherInfoString = infoString;
    }

    /**
     * Returns an empty string if Gson throws, which saveCurrentResult treats as nothing to save.
     */
    private String toWeatherInfoString(WeatherInfo info) {
        String res = "";
        try {
            res = mGson.toJson(info);
        } catch (Exception ignored) {
        }
        return res;
    }

    /**
     * Parses the cached field mLastWeatherInfoString, and returns null if Gson throws.
     */
    private WeatherInfo toWeatherInfoObject(String infoString) {
        WeatherInfo res = null;
        try {
            res = mGson.fromJson(mLastWeatherInfoString, WeatherInfo.class);
        } catch (Exception ignored) {
        }
        return res;
    }

    /**
     * 通过定位获取天气，先定位获取经纬度再通过经纬度获取天气.
     *
     * @param locateInterval 定位间隔
     * @param callback       返回天气信息
     * @return 结果码
     */
    public int fetchCurrentLocatedCityWeather(long locateInterval, WeatherDataCallback callback) {
        Log.i(TAG, "start f");
        // Checks run in this order: init, callback, location permission, data access. Only the
        // first two throw; the others return codes 1 and 3 without calling the callback.
        if (!mInitialized) {
            throw new IllegalStateException("No init invoked");
        }

        if (callback == null) {
            throw new IllegalStateException("null callback");
        }

        if (!AbstractCityLocation.hasLocationPermission(mContext)) {
            return 1;
        }

        if (!NetworkUtils.isDataAccessEnabled(mContext)) {
            return 3;
        }

        mWeatherDataCallback = callback;

        mLocateInterval = locateInterval;

        // Example: a request of 30,000 ms, or of 0 or a negative value, becomes 60,000 ms. A
        // request of 90,000 ms stays 90,000 ms.
        if (mLocateInterval <= LOCATED_INTERVAL_MILLS) {
            mLocateInterval = LOCATED_INTERVAL_MILLS;
        }

        Log.i(TAG, "locateInterval=" + locateInterval + " final interval=" + mLocateInterval);

        final long currentTime = System.currentTimeMillis();
        // The timestamp is not persisted, so after init the duration equals the current epoch
        // milliseconds and the first call always locates.
        long duration = currentTime - mLastLocatedTimeMills;

        Log.i(TAG, "duration=" + duration);

        // Example: 45,000 ms since the last success with a 60,000 ms interval returns 11. If
        // nothing is cached, 11 is returned without invoking the callback.
        if (duration < mLocateInterval) {
            if (!TextUtils.isEmpty(mLastWeatherInfoString)) {
                notifyLocationResult(mWeatherDataCallback, 11, toWeatherInfoObject(mLastWeatherInfoString));
            }
            return 11;
        } else if (mCityLocation != null) {
            Log.i(TAG, "start f II");
            // Returns 0 right away; the weather arrives later through onLocationChanged and
            // detectLocation.
            mCityLocation.startLocate(this);
        } else {
            return 4;
        }
        return 0;

    }

    /**
     * 通过经纬度获取天气.
     *
     * @param latitude  纬度
     * @param longitude 经度
     * @param callback  返回天气信息
     * @return 结果码
     */
    public int fetchWeatherByLatitudeAndLongitude(String latitude, String longitude, WeatherDataCallback callback) {
        // Asks for weather data without supplying address lists.
        return fetchWeatherByLatitudeAndLongitude(latitude, longitude, null, null, true, callback);
    }

    /**
     * Still requires location permission even though coordinates are given. Results go to the
     * callback passed here, not to the stored one. This path neither updates the cache nor the
     * throttle timestamp.
     */
    public int fetchWeatherByLatitudeAndLongitude(final String latitude, final String longitude,
                                                  List<Address> addressListZh, List<Address> addressListEn,
                                                  final boolean needToFetchWeatherData, final WeatherDataCallback callback) {
        Log.i(TAG, "fetchWeatherByLatitudeAndLongitude");

        if (!mInitialized) {
            throw new IllegalStateException("No init invoked");
        }

        if (callback == null) {
            throw new IllegalStateException("null callback");
        }

        if (!AbstractCityLocation.hasLocationPermission(mContext)) {
            return 1;
        }

        if (!NetworkUtils.isDataAccessEnabled(mContext)) {
            return 3;
        }

        // Copied into final locals so the anonymous IConfig can capture them.
        final List<Address> geoAddressListZh = addressListZh;
        final List<Address> geoAddressListEn = addressListEn;
        mThreadPoolExecutor.submit(new Runnable() {
            @Override
            public void run() {
                int resultCode;
                WeatherInfo info = WeatherContract.fetchWeatherByLatitudeAndLongitude(mContext,
                        latitude, longitude, new IConfig() {
                            @Override
                            public boolean needToFetchWeatherData() {
                                return needToFetchWeatherData;
                            }

                            @Override
                            public List<Address> getAddressListZh() {
                                return geoAddressListZh;
                            }

                            @Override
                            public List<Address> getAddressListEn() {
                                return geoAddressListEn;
                            }
                        });
                if (info != null) {
                    resultCode = 0;
                } else {
                    resultCode = 5;
                }
                notifyLocationResult(callback, resultCode, info);
            }
        });

        // Returns 0 once the task is queued; codes 0 or 5 arrive later through the callback.
        return 0;
    }

    /**
     * 初始化天气service.
     *
     * @param context 上下文
     */
    public void init(Context context) {
        // With a null context the worker stays uninitialized, so the fetch methods keep throwing.
        if (context == null) {
            Log.i(TAG, "init failed null context");
            return;
        }
        mContext = context.getApplicationContext();
        // With a bounded queue of 1024, threads beyond the 5 core threads start only once the
        // queue is full. When 20 threads are busy and the queue is full, AbortPolicy makes submit
        // throw RejectedExecutionException.
        mThreadPoolExecutor = new ThreadPoolExecutor(5, 20, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1024), new NameThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
        mCityLocation = CityLocationFactory.getCityLocation(mContext);
        WeatherConfig.self().init(mContext, null);

        mSharedPreferences = mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        mLastWeatherInfoString = mSharedPreferences.getString(PREF_LAST_FETCHED_WEATHER_DATA, "");

        mInitialized = true;
    }

    public void release() {
        Log.i(TAG, "release");
        // The flag is cleared first so new fetch calls throw. shutdown still lets queued tasks
        // run, and they may invoke callbacks after release.
        mInitialized = false;
        if (mCityLocation != null) {
            mCityLocation.cancelTimeout();
            mCityLocation.removeUpdates();
            mCityLocation.quitSafely();
        }
        if (mThreadPoolExecutor != null && !mThreadPoolExecutor.isShutdown()) {
            mThreadPoolExecutor.shutdown();
        }
    }

    public boolean isInitialized() {
        return mInitialized;
    }
}
