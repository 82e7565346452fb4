/*
 * Collects the client settings through Builder, whose defaults are no logging, 10-second timeouts,
 * no forced max-age and no cache; OKHttpManager.init reads each getter once to build the client,
 * so a new config takes effect only by calling init again.
 */
package cn.dradaria.redmagickyi.network.okhttp;

import okhttp3.Cache;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Settings of the app's one OkHttpClient. Timeouts are in seconds; cacheTime is the max-age in
 * seconds forced on cached responses, 0 to keep the server's own cache headers.
 */
public class OKHttpConfig {

    private final HttpLoggingInterceptor.Level logLevel;
    private final int connectTimeout;
    private final int readTimeout;
    private final int writeTimeout;
    private final int cacheTime;
    private final Cache cache;

    /**
     * Copies the builder's values, so setters called on the builder afterwards do not change this
     * config.
     */
    private OKHttpConfig(Builder builder) {
        logLevel = builder.logLevel;
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
        writeTimeout = builder.writeTimeout;
        cacheTime = builder.cacheTime;
        cache = builder.cache;
    }

    public HttpLoggingInterceptor.Level getLogLevel() {
        return logLevel;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public int getCacheTime() {
        return cacheTime;
    }

    public Cache getCache() {
        return cache;
    }

    public static class Builder {
        private HttpLoggingInterceptor.Level logLevel = HttpLoggingInterceptor.Level.NONE;
        private int connectTimeout = 10;
        private int readTimeout = 10;
        private int writeTimeout = 10;
        /**
         * 0 by default; OKHttpManager rewrites Cache-Control only when this is above 0, so a
         * negative value acts like 0.
         */
        private int cacheTime;
        /**
         * Null by default, which leaves the client without a response cache; a forced max-age then
         * has nothing stored to serve.
         */
        private Cache cache;

        public Builder setLogLevel(HttpLoggingInterceptor.Level logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder setConnectTimeout(int seconds) {
            this.connectTimeout = seconds;
            return this;
        }

        public Builder setReadTimeout(int seconds) {
            this.readTimeout = seconds;
            return this;
        }

        public Builder setWriteTimeout(int seconds) {
            this.writeTimeout = seconds;
            return this;
        }

        public Builder setCacheTime(int seconds) {
            this.cacheTime = seconds;
            return this;
        }

        public Builder setCache(Cache cache) {
            this.cache = cache;
            return this;
        }

        /**
         * Can be called more than once; each call gives a separate config with the values set so
         * far.
         */
        public OKHttpConfig build() {
            return new OKHttpConfig(this);
        }
    }
}
