/*
 * Exposes the weather requests as public static calls. Each method hands the caller's map,
 * unchanged and uncopied, to the same-named package-private method in WEATHER_REST, which runs the
 * request synchronously. The returned ApiResult is then wrapped in a WeatherResponse of the same
 * payload type. No state is kept and nothing is validated here.
 */
package com.talletia.mifavor.weather.sdk.api.common;

import java.util.HashMap;

public class WEATHER_LIB {

    /**
     * Returns only after the network round trip ends, so the calling thread blocks. A connection
     * failure still yields a WeatherResponse, because WEATHER_REST turns the IOException into an
     * ApiResult instead of throwing.
     */
    public static WeatherResponse<AirQualityResponse> fetchAirQuality(HashMap<String, String> map) {
        return new WeatherResponse<>(WEATHER_REST.fetchAirQuality(map));
    }

    public static WeatherResponse<CurrentDetailResponse> fetchCurrentDetail(HashMap<String, String> map) {
        return new WeatherResponse<>(WEATHER_REST.fetchCurrentDetail(map));
    }

    public static WeatherResponse<CurrentDetailAbroadResponse> fetchCurrentDetailAbroad(HashMap<String, String> map) {
        return new WeatherResponse<>(WEATHER_REST.fetchCurrentDetailAbroad(map));
    }

    public static WeatherResponse<HourForecastResponse> fetch24HoursForecast(HashMap<String, String> map) {
        return new WeatherResponse<>(WEATHER_REST.fetch24HoursForecast(map));
    }

    public static WeatherResponse<HourForecastAbroadResponse> fetch24HoursForecastAbroad(HashMap<String, String> map) {
        return new WeatherResponse<>(WEATHER_REST.fetch24HoursForecastAbroad(map));
    }

    public static WeatherResponse<WarningResponse> fetchWarning(HashMap<String, String> map) {
        return new WeatherResponse<>(WEATHER_REST.fetchWarning(map));
    }

    public static WeatherResponse<DialyForecastResponse> fetchForecastDetail(HashMap<String, String> map) {
        return new WeatherResponse<>(WEATHER_REST.fetchForecastDetail(map));
    }

    public static WeatherResponse<DialyForecastAbroadResponse> fetchForecastDetailAbroad(HashMap<String, String> map) {
        return new WeatherResponse<>(WEATHER_REST.fetchForecastDetailAbroad(map));
    }

    /**
     * Only the map tells this request apart from searchAbroadCityInfo, which hits the same path.
     */
    public static WeatherResponse<SearchedHomeCityInfoResponse> searchHomeCityInfo(HashMap<String, String> map) {
        return new WeatherResponse<>(WEATHER_REST.searchHomeCityInfo(map));
    }

    public static WeatherResponse<GeoAbroadCityInfoResponse> fetchAbroadCityInfoByGeo(HashMap<String, String> map) {
        return new WeatherResponse<>(WEATHER_REST.fetchAbroadCityInfoByGeo(map));
    }

    /**
     * The only method here whose request goes to v1/weather/precipitation rather than to the
     * weather/common or city paths.
     */
    public static WeatherResponse<MinutelyResponse> fetchMinutelyForecast(HashMap<String, String> map) {
        return new WeatherResponse<>(WEATHER_REST.fetchMinutelyForecast(map));
    }

    public static WeatherResponse<Index7TypeAbroadResponse> fetchIndex7TypeAbroad(HashMap<String, String> map) {
        return new WeatherResponse<>(WEATHER_REST.fetchIndex7TypeAbroad(map));
    }

    public static WeatherResponse<SearchedAbroadCityInfoResponse> searchAbroadCityInfo(HashMap<String, String> map) {
        return new WeatherResponse<>(WEATHER_REST.searchAbroadCityInfo(map));
    }

    public static WeatherResponse<AqiYesterdayResponse> fetchAqiYesterday(HashMap<String, String> map) {
        return new WeatherResponse<>(WEATHER_REST.fetchAqiYesterday(map));
    }

    public static WeatherResponse<Index9TypeResponse> fetchIndex9Type(HashMap<String, String> map) {
        return new WeatherResponse<>(WEATHER_REST.fetchIndex9Type(map));
    }

    /**
     * Unlike an IOException, a RuntimeException from the underlying execute is not caught by
     * WEATHER_REST. It propagates out of this method and every other one here.
     */
    public static WeatherResponse<SunRiseSetResponse> fetchSunRiseSet(HashMap<String, String> map) {
        return new WeatherResponse<>(WEATHER_REST.fetchSunRiseSet(map));
    }
}
