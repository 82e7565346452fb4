package com.talletia.mifavor.weather.sdk.api;

import android.content.Context;

import com.talletia.mifavor.weather.sdk.db.PreloadCitiesUtils;
import com.talletia.mifavor.weather.sdk.logger.LibLogger;
import com.talletia.weather.sdk.model.api.IConfig;
import com.talletia.weather.sdk.model.city.City;

import java.util.ArrayList;

/**
 * Glue between the SDK's public calls and its fetcher: coordinates to city to weather.
 */
public class InternalApi {

    private static final String TAG = "InternalApi";

    /**
     * Finds the city at the point, online, else in the preloaded cities, and unless the config asks
     * for the city alone, sets on it the weather parts that weatherType (Weathers.TYPE_* bits)
     * names. Returns null when no city is found there.
     */
    public static City fetchWeatherByLatitudeAndLongitude(Context context, double latitude, double longitude,
                                                          int weatherType, IConfig config) {
        ArrayList<City> cities = WeatherDataFetcher.fetchCitiesByLatitudeAndLongitude(context, latitude, longitude,
                config);
        if (cities == null || cities.isEmpty()) {
            LibLogger.i(TAG, "no city online, trying the preloaded cities");
            cities = PreloadCitiesUtils.queryByLatitudeAndLongitude(context, latitude, longitude);
        }
        if (cities == null || cities.isEmpty() || cities.get(0) == null) {
            return null;
        }
        City city = cities.get(0);
        if (config == null || config.needToFetchWeatherData()) {
            city.setWeathers(WeatherDataFetcher.fetchWeatherData(weatherType, city.getLocationKey()));
        }
        return city;
    }
}
