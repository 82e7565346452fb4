/*
 * Builds the shared client in init from an OKHttpConfig, adding a logging interceptor and, when
 * cacheTime is above 0, a network interceptor that rewrites each response's caching headers;
 * getOkHttpClient returns null until init has run.
 */
package cn.dradaria.redmagickyi.network.okhttp;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Holds the app's one OkHttpClient, built by init from an OKHttpConfig. Must be initialised
 * before any controller is built.
 */
public class OKHttpManager {

    private static OkHttpClient okHttpClient;

    public static synchronized void init(Context context, OKHttpConfig config) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(config.getLogLevel());
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(config.getConnectTimeout(), TimeUnit.SECONDS)
                .readTimeout(config.getReadTimeout(), TimeUnit.SECONDS)
                .writeTimeout(config.getWriteTimeout(), TimeUnit.SECONDS)
                .cache(config.getCache())
                .addInterceptor(logging);
        // A final local so that the interceptor lambda below can capture it.
        final int cacheTime = config.getCacheTime();
        if (cacheTime > 0) {
            builder.addNetworkInterceptor(chain -> {
                Response response = chain.proceed(chain.request());
                return response.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", "public, max-age=" + cacheTime)
                        .build();
            });
        }
        okHttpClient = builder.build();
    }

    public static OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
