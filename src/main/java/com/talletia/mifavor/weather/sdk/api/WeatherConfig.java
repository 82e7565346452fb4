package com.talletia.mifavor.weather.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import java.net.URI;

/**
 * The SDK's server settings: endpoint, API key and hourly forecast length. The endpoint's
 * scheme and host come from the app's server setting (system property redmagickyi.server) when
 * it is set, else the SDK's own host is used.
 */
public class WeatherConfig {

    private static final String SERVER_PROPERTY = "redmagickyi.server";
    private static final String DEFAULT_ENDPOINT = "https://weather.example/";
    private static final String API_KEY = "redmagickyi-weather-key";
    private static final int HOURLY_FORECAST_HOUR = 24;

    private static WeatherConfig sInstance;

    private IWeatherConfig mWeatherConfig;

    public static synchronized WeatherConfig self() {
        if (sInstance == null) {
            sInstance = new WeatherConfig();
        }
        return sInstance;
    }

    /**
     * Points the REST layer at the endpoint: the given config's, or the SDK's own when null.
     */
    public void init(Context context, IWeatherConfig config) {
        mWeatherConfig = config != null ? config : new IWeatherConfig() {
            @Override
            public String getAccuEndpoint() {
                return endpoint();
            }
        };
        Weather_REST.self().init(mWeatherConfig);
    }

    public String getApiKey() {
        return API_KEY;
    }

    public int getHourlyForecastHour() {
        return HOURLY_FORECAST_HOUR;
    }

    private static String endpoint() {
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server)) {
            return DEFAULT_ENDPOINT;
        }
        URI own = URI.create(DEFAULT_ENDPOINT);
        String base = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        return base + own.getRawPath();
    }
}
