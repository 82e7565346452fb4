package com.talletia.mifavor.weather.sdk.api;

import com.talletia.mifavor.weather.sdk.logger.LibLogger;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Base of the REST holders: builds the OkHttp client they hand to Retrofit.
 */
public abstract class RestCore {

    private static final String TAG = "RestCore";

    /**
     * @param readTimeoutMs read timeout, also used for connecting and writing
     * @param retryOnConnectionFailure whether OkHttp retries a request whose connection failed
     */
    protected OkHttpClient.Builder createHttpClient(long readTimeoutMs, boolean retryOnConnectionFailure) {
        return new OkHttpClient.Builder()
                .connectTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(retryOnConnectionFailure);
    }

    /**
     * Logs requests and replies through LibLogger, only when REST logging is enabled.
     */
    protected void addLoggingInterceptor(OkHttpClient.Builder builder) {
        if (!LibLogger.LOGGABLE_RESTCORE) {
            return;
        }
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(message -> LibLogger.d(TAG, message));
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        builder.addInterceptor(interceptor);
    }
}
