/*
 * Runs each weather request synchronously and packages the outcome. Every method asks
 * Weather_REST.self() for a WEATHER_API proxy, builds a fresh Retrofit Call from the caller's
 * query map and executes it on the calling thread. It then wraps the Call together with either the
 * Response or the IOException in an ApiResult. No state is kept between calls. The methods are
 * package-private and reached through WEATHER_LIB, which wraps each ApiResult in a
 * WeatherResponse.
 */
package com.talletia.mifavor.weather.sdk.api.common;

import com.talletia.mifavor.weather.sdk.api.ApiResult;
import com.talletia.mifavor.weather.sdk.api.Weather_REST;

import retrofit2.Call;
import retrofit2.Response;

import java.io.IOException;
import java.util.HashMap;

public class WEATHER_REST {

    /**
     * Looked up on every request rather than stored in a field, so whatever Weather_REST.self()
     * returns at call time supplies the proxy.
     */
    private static WEATHER_API getApi() {
        return Weather_REST.self().getApi(WEATHER_API.class);
    }

    /**
     * Each method below follows this pattern: build a Call, execute it, and return an ApiResult in
     * both outcomes, so a network failure never leaves as a checked exception. Retrofit does not
     * treat an HTTP error status as an IOException. A 404 or 500 reply therefore comes through the
     * success branch, in a Response whose body() is null. Only IOException is caught, so a
     * RuntimeException from execute reaches the caller.
     */
    static ApiResult<AirQualityResponse> fetchAirQuality(HashMap<String, String> map) {
        // A new Call is built each time because a Retrofit Call can be executed only once.
        // Executing one twice throws IllegalStateException.
        Call<AirQualityResponse> airQualityCall = getApi().fetchAirQuality(map);
        try {
            // Blocks the calling thread until the reply arrives or the connection fails.
            Response<AirQualityResponse> response = airQualityCall.execute();
            // Both branches pass the same Call, so the ApiResult holds the sent request in either
            // outcome.
            return new ApiResult<>(airQualityCall, response);
        } catch (IOException e) {
            // Reached on connection, timeout or read failures, and when the Call was cancelled. No
            // Response exists then, so only the exception is stored.
            return new ApiResult<>(airQualityCall, e);
        }
    }

    static ApiResult<CurrentDetailResponse> fetchCurrentDetail(HashMap<String, String> map) {
        Call<CurrentDetailResponse> currentDetailCall = getApi().fetchCurrentDetail(map);
        try {
            Response<CurrentDetailResponse> response = currentDetailCall.execute();
            return new ApiResult<>(currentDetailCall, response);
        } catch (IOException e) {
            return new ApiResult<>(currentDetailCall, e);
        }
    }

    /**
     * Sends exactly what fetchCurrentDetail sends for the same map, and only the target type
     * differs. With Gson's defaults, unknown keys in the body are ignored and missing ones stay
     * null, so a map meant for the other method may parse without error into mostly empty fields.
     */
    static ApiResult<CurrentDetailAbroadResponse> fetchCurrentDetailAbroad(HashMap<String, String> map) {
        Call<CurrentDetailAbroadResponse> currentDetailCall = getApi().fetchCurrentDetailAbroad(map);
        try {
            Response<CurrentDetailAbroadResponse> response = currentDetailCall.execute();
            return new ApiResult<>(currentDetailCall, response);
        } catch (IOException e) {
            return new ApiResult<>(currentDetailCall, e);
        }
    }

    static ApiResult<HourForecastResponse> fetch24HoursForecast(HashMap<String, String> map) {
        Call<HourForecastResponse> hourForecastCall = getApi().fetch24HoursForecast(map);
        try{
            Response<HourForecastResponse> response = hourForecastCall.execute();
            return new ApiResult<>(hourForecastCall, response);
        } catch (IOException e) {
            return new ApiResult<>(hourForecastCall, e);
        }
    }

    static ApiResult<HourForecastAbroadResponse> fetch24HoursForecastAbroad(HashMap<String, String> map) {
        Call<HourForecastAbroadResponse> hourForecastCall = getApi().fetch24HoursForecastAbroad(map);
        try{
            Response<HourForecastAbroadResponse> response = hourForecastCall.execute();
            return new ApiResult<>(hourForecastCall, response);
        } catch (IOException e) {
            return new ApiResult<>(hourForecastCall, e);
        }
    }

    static ApiResult<WarningResponse> fetchWarning(HashMap<String, String> map) {
        Call<WarningResponse> warningCall = getApi().fetchWarning(map);
        try{
            Response<WarningResponse> response = warningCall.execute();
            return new ApiResult<>(warningCall, response);
        } catch (IOException e) {
            return new ApiResult<>(warningCall, e);
        }
    }

    static ApiResult<DialyForecastResponse> fetchForecastDetail(HashMap<String, String> map) {
        Call<DialyForecastResponse> dialyForecastCall = getApi().fetchForecastDetail(map);
        try{
            Response<DialyForecastResponse> response = dialyForecastCall.execute();
            return new ApiResult<>(dialyForecastCall, response);
        } catch (IOException e) {
            return new ApiResult<>(dialyForecastCall, e);
        }
    }

    static ApiResult<DialyForecastAbroadResponse> fetchForecastDetailAbroad(HashMap<String, String> map) {
        Call<DialyForecastAbroadResponse> dialyForecastCall = getApi().fetchForecastDetailAbroad(map);
        try {
            Response<DialyForecastAbroadResponse> response = dialyForecastCall.execute();
            return new ApiResult<>(dialyForecastCall, response);
        } catch (IOException e) {
            return new ApiResult<>(dialyForecastCall, e);
        }
    }

    /**
     * Sends the same request as searchAbroadCityInfo for an equal map. This method fixes only how
     * the reply is parsed.
     */
    static ApiResult<SearchedHomeCityInfoResponse> searchHomeCityInfo(HashMap<String, String> map) {
        Call<SearchedHomeCityInfoResponse> cityInfoCall = getApi().searchHomeCityInfo(map);
        try{
            Response<SearchedHomeCityInfoResponse> response = cityInfoCall.execute();
            return new ApiResult<>(cityInfoCall, response);
        } catch (IOException e) {
            return new ApiResult<>(cityInfoCall, e);
        }
    }

    static ApiResult<GeoAbroadCityInfoResponse> fetchAbroadCityInfoByGeo(HashMap<String, String> map) {
        Call<GeoAbroadCityInfoResponse> cityInfoCall = getApi().fetchAbroadCityInfoByGeo(map);
        try{
            Response<GeoAbroadCityInfoResponse> response = cityInfoCall.execute();
            return new ApiResult<>(cityInfoCall, response);
        } catch (IOException e) {
            return new ApiResult<>(cityInfoCall, e);
        }
    }

    /**
     * The one request on v1/weather/precipitation. Its result is a single object, not a list.
     */
    static ApiResult<MinutelyResponse> fetchMinutelyForecast(HashMap<String, String> map) {
        Call<MinutelyResponse> minutelyCall = getApi().fetchMinutelyForecast(map);
        try {
            Response<MinutelyResponse> response = minutelyCall.execute();
            return new ApiResult<>(minutelyCall, response);
        } catch (IOException e) {
            return new ApiResult<>(minutelyCall, e);
        }
    }

    static ApiResult<Index7TypeAbroadResponse> fetchIndex7TypeAbroad(HashMap<String, String> map) {
        Call<Index7TypeAbroadResponse> index7TypeCall = getApi().fetchIndex7TypeAbroad(map);
        try {
            Response<Index7TypeAbroadResponse> response = index7TypeCall.execute();
            return new ApiResult<>(index7TypeCall, response);
        } catch (IOException e) {
            return new ApiResult<>(index7TypeCall, e);
        }
    }

    static ApiResult<SearchedAbroadCityInfoResponse> searchAbroadCityInfo(HashMap<String, String> map) {
        Call<SearchedAbroadCityInfoResponse> searchedCityInfoCall = getApi().searchAbroadCityInfo(map);
        try {
            Response<SearchedAbroadCityInfoResponse> response = searchedCityInfoCall.execute();
            return new ApiResult<>(searchedCityInfoCall, response);
        } catch (IOException e) {
            return new ApiResult<>(searchedCityInfoCall, e);
        }
    }

    static ApiResult<AqiYesterdayResponse> fetchAqiYesterday(HashMap<String, String> map) {
        Call<AqiYesterdayResponse> aqiCall = getApi().fetchAqiYesterday(map);
        try {
            Response<AqiYesterdayResponse> response = aqiCall.execute();
            return new ApiResult<>(aqiCall, response);
        } catch (IOException e) {
            return new ApiResult<>(aqiCall, e);
        }
    }

    /**
     * The body converts into a list of IndexTypeBean, each with its own index list.
     */
    static ApiResult<Index9TypeResponse> fetchIndex9Type(HashMap<String, String> map) {
        Call<Index9TypeResponse> index9TypeCall = getApi().fetchIndex9Type(map);
        try {
            Response<Index9TypeResponse> response = index9TypeCall.execute();
            return new ApiResult<>(index9TypeCall, response);
        } catch (IOException e) {
            return new ApiResult<>(index9TypeCall, e);
        }
    }

    /**
     * The last method built on this template. Another endpoint needs a declaration in WEATHER_API,
     * a method of this shape here and a wrapper in WEATHER_LIB.
     */
    static ApiResult<SunRiseSetResponse> fetchSunRiseSet(HashMap<String, String> map) {
        Call<SunRiseSetResponse> sunRiseSetCall = getApi().fetchSunRiseSet(map);
        try {
            Response<SunRiseSetResponse> response = sunRiseSetCall.execute();
            return new ApiResult<>(sunRiseSetCall, response);
        } catch (IOException e) {
            return new ApiResult<>(sunRiseSetCall, e);
        }
    }
}
