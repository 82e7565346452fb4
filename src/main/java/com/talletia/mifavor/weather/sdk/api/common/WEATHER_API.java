/*
 * Declares the Retrofit service whose proxy WEATHER_REST obtains and calls. Every method is a GET
 * on a path relative to the Retrofit base URL, and its query string is built only from the map.
 * The method's Call type picks the class the body converts into. Twelve of the sixteen methods
 * share v1/weather/common, so for one map they send the same request and differ only in how the
 * reply is parsed.
 */
package com.talletia.mifavor.weather.sdk.api.common;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import java.util.HashMap;

public interface WEATHER_API {

    /**
     * A map {k1=v1, k2=v2} becomes v1/weather/common?k1=v1&k2=v2, in the HashMap's iteration
     * order. Retrofit rejects a null key or value with IllegalArgumentException.
     */
    @GET(value = "v1/weather/common")
    Call<AirQualityResponse> fetchAirQuality(@QueryMap HashMap<String, String> map);

    @GET(value = "v1/weather/common")
    Call<CurrentDetailResponse> fetchCurrentDetail(@QueryMap HashMap<String, String> map);

    @GET(value = "v1/weather/common")
    Call<CurrentDetailAbroadResponse> fetchCurrentDetailAbroad(@QueryMap HashMap<String, String> map);

    @GET(value = "v1/weather/common")
    Call<HourForecastResponse> fetch24HoursForecast(@QueryMap HashMap<String, String> map);

    @GET(value = "v1/weather/common")
    Call<HourForecastAbroadResponse> fetch24HoursForecastAbroad(@QueryMap HashMap<String, String> map);

    @GET(value = "v1/weather/common")
    Call<WarningResponse> fetchWarning(@QueryMap HashMap<String, String> map);

    @GET(value = "v1/weather/common")
    Call<DialyForecastResponse> fetchForecastDetail(@QueryMap HashMap<String, String> map);

    @GET(value = "v1/weather/common")
    Call<DialyForecastAbroadResponse> fetchForecastDetailAbroad(@QueryMap HashMap<String, String> map);

    /**
     * Shares v1/city/searchCityInfo with searchAbroadCityInfo, and both parse into a ResultBean
     * wrapping a data list.
     */
    @GET(value = "v1/city/searchCityInfo")
    Call<SearchedHomeCityInfoResponse> searchHomeCityInfo(@QueryMap HashMap<String, String> map);

    @GET(value = "v1/weather/cityInfo")
    Call<GeoAbroadCityInfoResponse> fetchAbroadCityInfoByGeo(@QueryMap HashMap<String, String> map);

    /**
     * The only declaration on v1/weather/precipitation.
     */
    @GET(value = "v1/weather/precipitation")
    Call<MinutelyResponse> fetchMinutelyForecast(@QueryMap HashMap<String, String> map);

    @GET(value = "v1/weather/common")
    Call<Index7TypeAbroadResponse> fetchIndex7TypeAbroad(@QueryMap HashMap<String, String> map);

    @GET(value = "v1/city/searchCityInfo")
    Call<SearchedAbroadCityInfoResponse> searchAbroadCityInfo(@QueryMap HashMap<String, String> map);

    @GET(value = "v1/weather/common")
    Call<AqiYesterdayResponse> fetchAqiYesterday(@QueryMap HashMap<String, String> map);

    @GET(value = "v1/weather/common")
    Call<Index9TypeResponse> fetchIndex9Type(@QueryMap HashMap<String, String> map);

    @GET(value = "v1/weather/common")
    Call<SunRiseSetResponse> fetchSunRiseSet(@QueryMap HashMap<String, String> map);

}
