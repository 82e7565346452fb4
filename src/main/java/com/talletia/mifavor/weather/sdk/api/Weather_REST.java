/*
 * Builds and holds one shared Retrofit client for the weather service, and hands out cached
 * proxies for its API interfaces. Callers must call init with a config before getApi, or getApi
 * throws IllegalStateException. init stores the config and calls updateApiInstance. That builds a
 * new Retrofit from the config's endpoint and empties the proxy cache. getApi then fills the cache
 * one interface at a time through addApi. The cache and the Retrofit reference are read and
 * replaced only inside methods synchronized on the instance.
 */
package com.talletia.mifavor.weather.sdk.api;

import android.util.Log;

import com.google.gson.GsonBuilder;
import com.talletia.mifavor.weather.sdk.helpers.EnumConverterFactory;
import com.talletia.mifavor.weather.sdk.logger.LibLogger;

import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.Retrofit;

import java.util.HashMap;

import okhttp3.OkHttpClient;

public class Weather_REST extends RestCore {

    private static final String TAG = "Weather_REST";

    /**
     * Equals 30 * 1000 = 30000. It is passed to createHttpClient each time the client is rebuilt.
     */
    private static final long DEFAULT_READ_TIMEOUT = 30 * 1000L;

    /**
     * Maps each API interface class to the proxy Retrofit made for it. It is emptied whenever
     * mRetrofit is replaced, so every proxy in it belongs to the current Retrofit.
     */
    private HashMap<Class, Object> mApiList = new HashMap<Class, Object>();

    private static Weather_REST sInstance;

    private Retrofit mRetrofit;
    private IWeatherConfig mWeatherConfig;

    protected Weather_REST() {
        LibLogger.i(TAG, "constructor");
    }

    /**
     * Creates the single instance on first call, under the class lock, so concurrent first calls
     * still share one object.
     */
    public static Weather_REST self() {
        synchronized (Weather_REST.class) {
            if (sInstance == null) {
                sInstance = new Weather_REST();
            }
        }
        return sInstance;
    }

    /**
     * Returns the cached proxy for this interface, or creates and caches one on a miss. Two calls
     * with the same class return the same object until the next updateApiInstance.
     */
    public synchronized <T> T getApi(Class<T> api) {
        Object res = mApiList.get(api);
        if (res == null) {
            return addApi(api);
        } else {
            return (T) res;
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> T addApi(Class<T> api) {
        Object apiInstance = null;
        if (mRetrofit == null) {
            throw new IllegalStateException("not init");
        }
        apiInstance = mRetrofit.create(api);
        LibLogger.i(TAG, "addApi for " + api.getName());
        mApiList.put(api, apiInstance);
        return (T) apiInstance;
    }

    /**
     * Does not check for null. A null config leaves updateApiInstance as a no-op, and the Retrofit
     * from any earlier init stays in place.
     */
    public void init(final IWeatherConfig weatherConfig) {
        LibLogger.i(TAG, "init");
        mWeatherConfig = weatherConfig;

        updateApiInstance();
    }

    /**
     * Proxies handed out before this call remain bound to the old Retrofit, its client and its
     * base URL. Only later getApi calls see the new one.
     */
    public synchronized void updateApiInstance() {
        if (mWeatherConfig == null) {
            return;
        }
        LibLogger.i(TAG, "updateApiInstance");
        mRetrofit = createRetrofit(mWeatherConfig);
        mApiList.clear();
    }

    private Retrofit createRetrofit(final IWeatherConfig config) {

        OkHttpClient.Builder clientBuilder = createHttpClient(DEFAULT_READ_TIMEOUT, true);
        addLoggingInterceptor(clientBuilder);
        OkHttpClient client = clientBuilder.build();

        Retrofit.Builder builder = new Retrofit.Builder();
        // The date pattern quotes its separators, so Gson expects a full year-month-day, a literal
        // T, and hours, minutes and seconds, with no zone or fraction. It applies only to Date
        // fields; String fields are left as sent. Lenient mode lets Gson accept relaxed JSON
        // syntax.
        builder.addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss").setLenient().create()));
        // Retrofit asks converter factories in the order they were added. Gson therefore answers
        // first for every body type it accepts, and this factory is reached only where Gson
        // declines.
        builder.addConverterFactory(new EnumConverterFactory());
        builder.client(client);
        builder.baseUrl(config.getAccuEndpoint());
        if (LibLogger.LOGGABLE_DBG) {
            Log.i(TAG, "weather server:" + config.getAccuEndpoint());
        }

        return builder.build();
    }

}
