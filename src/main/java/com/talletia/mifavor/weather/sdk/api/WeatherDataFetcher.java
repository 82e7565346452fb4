/*
 * Fetches weather and city data from the remote weather service through WEATHER_LIB and turns it
 * into Weathers and City model objects. fetchWeatherData creates one Weathers and calls private
 * add* helpers in a fixed order. Each helper builds a request map with the API key, station id and
 * a type string, picks the home or abroad endpoint by City.isHomeCityId, converts the reply with
 * WeatherDataParser, and records a saved-data flag. Several helpers write into the
 * current-condition Weather, so it must exist first. City lookup runs by name through
 * fetchCitiesByNameOnline, or by coordinates through a geocoder address matched against online
 * name searches. getDefaultWeathers builds placeholder data with no request.
 */
package com.talletia.mifavor.weather.sdk.api;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;

import com.talletia.mifavor.weather.sdk.api.common.AirQualityResponse;
import com.talletia.mifavor.weather.sdk.api.common.CurrentDetailAbroadResponse;
import com.talletia.mifavor.weather.sdk.api.common.CurrentDetailResponse;
import com.talletia.mifavor.weather.sdk.api.common.DialyForecastAbroadResponse;
import com.talletia.mifavor.weather.sdk.api.common.DialyForecastResponse;
import com.talletia.mifavor.weather.sdk.api.common.GeoAbroadCityInfoResponse;
import com.talletia.mifavor.weather.sdk.api.common.HourForecastAbroadResponse;
import com.talletia.mifavor.weather.sdk.api.common.HourForecastResponse;
import com.talletia.mifavor.weather.sdk.api.common.Index7TypeAbroadResponse;
import com.talletia.mifavor.weather.sdk.api.common.Index9TypeResponse;
import com.talletia.mifavor.weather.sdk.api.common.SearchedAbroadCityInfoResponse;
import com.talletia.mifavor.weather.sdk.api.common.SearchedHomeCityInfoResponse;
import com.talletia.mifavor.weather.sdk.api.common.SunRiseSetResponse;
import com.talletia.mifavor.weather.sdk.api.common.WEATHER_LIB;
import com.talletia.mifavor.weather.sdk.api.common.WarningResponse;
import com.talletia.mifavor.weather.sdk.api.common.WeatherResponse;
import com.talletia.mifavor.weather.sdk.helpers.CitySearchUtils;
import com.talletia.mifavor.weather.sdk.helpers.CommonUtils;
import com.talletia.mifavor.weather.sdk.helpers.TimeTools;
import com.talletia.mifavor.weather.sdk.logger.LibLogger;
import com.talletia.mifavor.weather.sdk.logger.LogUtils;
import com.talletia.weather.sdk.model.api.IConfig;
import com.talletia.weather.sdk.model.city.City;
import com.talletia.weather.sdk.model.weather.AlertInfo;
import com.talletia.weather.sdk.model.weather.Weather;
import com.talletia.weather.sdk.model.weather.Weathers;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WeatherDataFetcher {
    private static final String TAG = "WeatherDataFetcher";
    private static final boolean SHOW_DEBUG_TEMPS = false;

    /**
     * Counts fetchWeatherData calls since the class loaded. Only countForFetchingData raises it,
     * and nothing here resets it.
     */
    public static long sCountForFetchingData;

    /**
     * Number of placeholder daily entries getDefaultWeathers creates, starting from tomorrow.
     */
    private static final int FORECASTS_DAYS_MAX = 4;
    /**
     * Number of placeholder hourly entries getDefaultWeathers creates: hour offsets 0 through 24,
     * so the current hour plus the next 24.
     */
    private static final int FORECASTS_HOURS_MAX = 25;

    /**
     * While true, fetchCitiesByName also queries the abroad search endpoint after the home one.
     */
    public static final boolean SUPPORT_ABROAD = true;
    /**
     * Derived from SUPPORT_ABROAD. While true, fetchCitiesByLatitudeAndLongitude hands abroad
     * coordinates straight to fetchAbroadCitiesByGeoOnline instead of matching names.
     */
    public static final boolean SUPPORT_GET_ABROAD_CITY_BY_GEO_ONLINE = SUPPORT_ABROAD ? true : false;

    /**
     * Stores the parsed 24-hour list and records flag 4 whenever the parser returns a list. An
     * empty list is stored too, because only null is rejected. Any exception from the request or
     * the payload cast is printed and leaves w unchanged.
     */
    private static void addHourlyForecast(Weathers w, String cityCode, int hours) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("key", WeatherConfig.self().getApiKey());
        map.put("stationid", cityCode);
        try {
            WeatherResponse wetherResponse = null;
            // Home and abroad stations use different request types, endpoints and response
            // classes, so the cast below must match the endpoint called.
            if (City.isHomeCityId(cityCode)) {
                map.put("type", "forecast24h");

                wetherResponse = WEATHER_LIB.fetch24HoursForecast(map);
                if (wetherResponse != null) {
                    ArrayList<Weather> weatherList = WeatherDataParser
                            .transferHourlyWeathersStruct((HourForecastResponse) wetherResponse.successPayload);
                    if (weatherList != null) {
                        LibLogger.i(TAG, "fetchHourlyForecast");
                        w.setTwentyFourHoursForecasts(weatherList);
                        w.addDataSavedFlag(4);
                    }
                }
            } else {
                map.put("type", "afforecast24h");

                wetherResponse = WEATHER_LIB.fetch24HoursForecastAbroad(map);
                if (wetherResponse != null) {
                    ArrayList<Weather> weatherList = WeatherDataParser
                            .transferHourlyWeathersStructAbroad((HourForecastAbroadResponse) wetherResponse.successPayload);
                    if (weatherList != null) {
                        LibLogger.i(TAG, "fetchHourlyForecast abroad");
                        w.setTwentyFourHoursForecasts(weatherList);
                        w.addDataSavedFlag(4);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the parsed daily forecast to any list already in w instead of replacing it.
     * fetchWeatherData relies on this so the entry stored by addYesterdayForecast stays first.
     * Nothing is stored for a null or empty result, and exceptions are printed and swallowed.
     */
    private static void addDailyForecast(Weathers w, String cityCode) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("key", WeatherConfig.self().getApiKey());
        map.put("stationid", cityCode);
        try {
            WeatherResponse wetherResponse = null;
            if (City.isHomeCityId(cityCode)) {
                map.put("type", "forecast7d");

                wetherResponse = WEATHER_LIB.fetchForecastDetail(map);
                if (wetherResponse != null) {
                    ArrayList<Weather> weatherList = WeatherDataParser
                            .transferDailyWeathersStruct((DialyForecastResponse) wetherResponse.successPayload);
                    if (weatherList != null && !weatherList.isEmpty()) {
                        LibLogger.i(TAG, "fetchDailyForecast");
                        // The first parsed day is treated as today, and its max and min
                        // temperatures are copied onto the current condition. If addCurrentWeather
                        // stored nothing, these values are dropped, because no current condition
                        // is created on this path.
                        Weather todyWeather = weatherList.get(0);
                        if (todyWeather != null) {
                            Weather weatherOfToday = w.getCurrentCondition();
                            if (weatherOfToday != null) {
                                weatherOfToday.setMaxTemperature(todyWeather.getMaxTemperature());
                                weatherOfToday.setMinTemperature(todyWeather.getMinTemperature());
                            }
                        }
                        // Example: if the yesterday list holds 1 entry and the reply parses to 7
                        // days, the stored list ends up with 8 entries, with yesterday at index 0.
                        ArrayList<Weather> weatherListOld = w.getFiveDaysForecasts();
                        if (weatherListOld != null) {
                            weatherListOld.addAll(weatherList);
                        } else {
                            w.setFiveDaysForecasts(weatherList);
                        }
                        w.addDataSavedFlag(2);
                    }
                }
            } else {
                // When called from fetchWeatherData, the list is still null on this path, because
                // addYesterdayForecast runs only for home stations. The parsed list is therefore
                // set fresh.
                map.put("type", "afforecast15d");

                wetherResponse = WEATHER_LIB.fetchForecastDetailAbroad(map);
                if (wetherResponse != null) {
                    ArrayList<Weather> weatherList = WeatherDataParser
                            .transferDailyWeathersStructAbroad((DialyForecastAbroadResponse) wetherResponse.successPayload);
                    if (weatherList != null && !weatherList.isEmpty()) {
                        LibLogger.i(TAG, "fetchDailyForecast abroad");
                        ArrayList<Weather> weatherListOld = w.getFiveDaysForecasts();
                        if (weatherListOld != null) {
                            weatherListOld.addAll(weatherList);
                        } else {
                            w.setFiveDaysForecasts(weatherList);
                        }

                        // Abroad days carry their own sunrise and sunset. The first day's values
                        // take the place of the separate riseset request, which fetchWeatherData
                        // makes only for home stations. appendSunriseAndSunsetForToday creates a
                        // current condition if none exists.
                        Weather todyWeather = weatherList.get(0);
                        if (todyWeather != null) {
                            LibLogger.i(TAG, "fetchDailyForecast abroad todayWeather=" + todyWeather);
                            appendSunriseAndSunsetForToday(w, todyWeather.getSunRise(), todyWeather.getSunSet());
                        }

                        w.addDataSavedFlag(2);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the first parsed entry as the current condition and records flag 1. Unlike most
     * helpers, it also checks successPayload for null before the cast. It must run before the
     * daily, index, air and sunrise helpers, which attach their data to this object.
     */
    private static void addCurrentWeather(Weathers w, String cityCode) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("key", WeatherConfig.self().getApiKey());
        map.put("stationid", cityCode);
        try {
            WeatherResponse wetherResponse = null;
            if (City.isHomeCityId(cityCode)) {
                map.put("type", "current");
                wetherResponse = WEATHER_LIB.fetchCurrentDetail(map);
                if (wetherResponse != null && wetherResponse.successPayload != null) {
                    ArrayList<Weather> weatherList = WeatherDataParser
                            .transferCurrentWeathersStruct((CurrentDetailResponse) wetherResponse.successPayload);
                    if (weatherList != null && weatherList.size() != 0) {
                        LibLogger.i(TAG, "addCurrentWeather");
                        w.setCurrentCondition(weatherList.get(0));
                        w.addDataSavedFlag(1);
                    }
                }
            } else {
                map.put("type", "afcurrent");
                wetherResponse = WEATHER_LIB.fetchCurrentDetailAbroad(map);
                if (wetherResponse != null && wetherResponse.successPayload != null) {
                    ArrayList<Weather> weatherList = WeatherDataParser
                            .transferCurrentWeathersStructAbroad((CurrentDetailAbroadResponse) wetherResponse.successPayload);
                    if (weatherList != null && weatherList.size() != 0) {
                        LibLogger.i(TAG, "addCurrentWeather abroad");
                        w.setCurrentCondition(weatherList.get(0));
                        w.addDataSavedFlag(1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the home endpoint for the yesterday type, stores the parsed list as the daily list and
     * records flag 128. Any list already present is replaced. It always uses the home request and
     * parser, so fetchWeatherData calls it only for home station ids.
     */
    private static void addYesterdayForecast(Weathers w, String cityCode) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("key", WeatherConfig.self().getApiKey());
        map.put("stationid", cityCode);
        try {
            WeatherResponse wetherResponse = null;
            map.put("type", "yesterday");
            wetherResponse = WEATHER_LIB.fetchForecastDetail(map);
            if (wetherResponse != null) {
                ArrayList<Weather> weatherList = WeatherDataParser
                        .transferDailyWeathersStruct((DialyForecastResponse) wetherResponse.successPayload);
                if (weatherList != null) {
                    LibLogger.i(TAG, "fetchDailyForecast");
                    w.setFiveDaysForecasts(weatherList);
                    w.addDataSavedFlag(128);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches life-index data to the current condition. TimeTools.isChinese decides both the
     * request and the target field. lang=en is added only when it returns false, and the result
     * goes to the Chinese or the English index field of the Weather, so the two languages are kept
     * apart.
     */
    private static void addIndex(Weathers w, String cityCode) {

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("key", WeatherConfig.self().getApiKey());
        map.put("stationid", cityCode);
        boolean chinese = TimeTools.isChinese();
        if (!chinese) {
            map.put("lang", "en");
        }
        try {
            WeatherResponse wetherResponse = null;
            if (City.isHomeCityId(cityCode)) {
                map.put("type", "index9type");
                wetherResponse = WEATHER_LIB.fetchIndex9Type(map);
                if (wetherResponse != null) {
                    Weather indexWeather = WeatherDataParser
                            .transferIndexData((Index9TypeResponse) wetherResponse.successPayload);
                    if (indexWeather != null) {
                        LibLogger.i(TAG, "addIndex");
                        Weather weatherOfToday = w.getCurrentCondition();
                        if (weatherOfToday != null) {
                            if (chinese) {
                                weatherOfToday.setIndexInfos(indexWeather.getIndexInfos());
                            } else {
                                weatherOfToday.setIndexInfosEn(indexWeather.getIndexInfos());
                            }
                            w.addDataSavedFlag(64);
                        } else {
                            // For home stations, a missing current condition is replaced by a new
                            // Weather holding only the index data, with flags 64 and 1 recorded.
                            // The abroad branch has no such fallback and drops the data instead.
                            Weather currentindexWeather = new Weather();
                            if (chinese) {
                                currentindexWeather.setIndexInfos(indexWeather.getIndexInfos());
                            } else {
                                currentindexWeather.setIndexInfosEn(indexWeather.getIndexInfos());
                            }
                            w.addDataSavedFlag(64);

                            w.setCurrentCondition(currentindexWeather);
                            w.addDataSavedFlag(1);
                        }
                    }
                }
            } else {
                // The abroad index request carries an extra ivsion parameter, as the abroad city
                // search does.
                map.put("type", "index7Abroad");
                map.put("ivsion", "v1");
                wetherResponse = WEATHER_LIB.fetchIndex7TypeAbroad(map);
                if (wetherResponse != null) {
                    Weather indexWeather = WeatherDataParser
                            .transferIndexDataAbraod((Index7TypeAbroadResponse) wetherResponse.successPayload);
                    if (indexWeather != null) {
                        LibLogger.i(TAG, "addIndex");
                        Weather weatherOfToday = w.getCurrentCondition();
                        if (weatherOfToday != null) {
                            if (chinese) {
                                weatherOfToday.setIndexInfos(indexWeather.getIndexInfos());
                            } else {
                                weatherOfToday.setIndexInfosEn(indexWeather.getIndexInfos());
                            }
                            w.addDataSavedFlag(64);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies only the air condition from the parsed Weather onto the current condition and records
     * flag 32. Without a current condition the result is discarded. fetchWeatherData calls this
     * only for home station ids.
     */
    private static void addAirConditionInfo(Weathers w, String cityCode) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("key", WeatherConfig.self().getApiKey());
        map.put("stationid", cityCode);
        map.put("type", "air");
        try {
            WeatherResponse wetherResponse = WEATHER_LIB.fetchAirQuality(map);
            if (wetherResponse != null) {
                Weather weatherOfToday = WeatherDataParser
                        .transferAirData((AirQualityResponse) wetherResponse.successPayload);
                if (weatherOfToday != null) {
                    LibLogger.i(TAG, "addAirConditionInfo");
                    Weather currentWeather = w.getCurrentCondition();
                    if (currentWeather != null) {
                        currentWeather.setAirCondition(weatherOfToday.getAirCondition());
                        w.addDataSavedFlag(32);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the current condition's sunrise and sunset from the riseset reply and records flag 16,
     * but only when a current condition already exists.
     */
    private static void addSunriseAndSunset(Weathers w, String cityCode) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("key", WeatherConfig.self().getApiKey());
        map.put("stationid", cityCode);
        map.put("type", "riseset");

        try {
            WeatherResponse wetherResponse = WEATHER_LIB.fetchSunRiseSet(map);
            if (wetherResponse != null) {
                Weather weatherOfToday = WeatherDataParser
                        .transferSunriseAndSunset((SunRiseSetResponse) wetherResponse.successPayload);
                if (weatherOfToday != null) {
                    LibLogger.i(TAG, "addSunriseAndSunset");
                    Weather currentWeather = w.getCurrentCondition();
                    if (currentWeather != null) {
                        currentWeather.setSunRise(weatherOfToday.getSunRise());
                        currentWeather.setSunSet(weatherOfToday.getSunSet());
                        w.addDataSavedFlag(16);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by the abroad daily path. If a current condition exists, it overwrites only the two
     * times and records no flag. If none exists, it creates a Weather holding just these times and
     * records flags 16 and 1, so later helpers have a current condition to write into.
     */
    private static void appendSunriseAndSunsetForToday(Weathers w, String sunrise, String sunset) {

        Weather currentWeather = w.getCurrentCondition();
        if (currentWeather != null) {
            currentWeather.setSunRise(sunrise);
            currentWeather.setSunSet(sunset);
        } else {
            Weather weather = new Weather();
            weather.setSunRise(sunrise);
            weather.setSunSet(sunset);
            w.setCurrentCondition(weather);

            w.addDataSavedFlag(16);
            w.addDataSavedFlag(1);
        }
    }

    /**
     * Stores the parsed alert info and records flag 8 when the parser returns non-null. A failure
     * leaves any previous alert info untouched.
     */
    private static void addAlerts(Weathers w, String cityCode) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("key", WeatherConfig.self().getApiKey());
        map.put("stationid", cityCode);
        map.put("type", "alert");
        try {
            WeatherResponse wetherResponse = WEATHER_LIB.fetchWarning(map);
            if (wetherResponse != null) {
                AlertInfo alertInfo = WeatherDataParser.transferAlertsStruct((WarningResponse) wetherResponse.successPayload);
                if (alertInfo != null) {
                    LibLogger.i(TAG, "fetchAlerts");
                    w.setAlertInfo(alertInfo);
                    w.addDataSavedFlag(8);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once at the end of each fetchWeatherData. It increments the shared counter and logs
     * the new total.
     */
    public static void countForFetchingData() {
        ++sCountForFetchingData;

        Log.d(TAG, "[Fetched Count]=" + sCountForFetchingData);
    }

    /**
     * Builds a new Weathers for cityId, running each helper for the parts that Weathers reports as
     * present in weatherType. The call order is required: current condition comes first, and
     * yesterday runs before daily so the daily list is appended after it. Failing helpers leave
     * their part empty without throwing, so the result may be partial but is never null. Abroad
     * ids skip yesterday, air quality, sunrise and alerts.
     */
    public static Weathers fetchWeatherData(int weatherType, String cityId) {

        Weathers weathers = new Weathers();
        weathers.setLocationKey(cityId);
        // Only the exact values 255 and 39 set a last query type, 1 and 2 respectively; any other
        // weatherType leaves the Weathers default. Numerically, 255 is 1+2+4+8+16+32+64+128, the
        // eight flag values used here, and 39 is 32+4+2+1.
        if (255 == weatherType) {
            weathers.setLastQueryType(1);
        } else if (39 == weatherType) {
            weathers.setLastQueryType(2);
        }

        Log.i(TAG, "fetchWeatherData query type=" + weathers.getLastQueryType());

        if (Weathers.hasCurrentConditionType(weatherType)) {
            addCurrentWeather(weathers, cityId);
        }

        if (Weathers.hasHourlyForecastsType(weatherType)) {
            addHourlyForecast(weathers, cityId, WeatherConfig.self().getHourlyForecastHour());
        }

        // The yesterday request has no abroad variant, so it is limited to home ids.
        if (Weathers.hasYesterday(weatherType) && City.isHomeCityId(cityId)) {
            addYesterdayForecast(weathers, cityId);
        }

        if (Weathers.hasDailyForecastsType(weatherType)) {
            addDailyForecast(weathers, cityId);
        }

        if (Weathers.hasIndexType(weatherType)) {
            addIndex(weathers, cityId);
        }

        if (Weathers.hasAQI(weatherType) && City.isHomeCityId(cityId)) {
            addAirConditionInfo(weathers, cityId);
        }

        if (Weathers.hasSunriseAndSunset(weatherType) && City.isHomeCityId(cityId)) {
            addSunriseAndSunset(weathers, cityId);
        }

        if (Weathers.hasAlerts(weatherType) && City.isHomeCityId(cityId)) {
            addAlerts(weathers, cityId);
        }

        // The timestamp is set even when every request failed, so it records the attempt, not that
        // data arrived.
        weathers.setLastModified(System.currentTimeMillis());

        countForFetchingData();

        return weathers;
    }

    /**
     * Searches the home or abroad city endpoint by name in one language and turns each non-null
     * result into a City. Returns null for an empty name, or when the response, its result or its
     * data list is absent or empty. If an exception interrupts parsing, it is caught and the list
     * built so far is returned, so a non-null result can be partial.
     */
    public static ArrayList<City> fetchCitiesByNameOnline(Context context, String cityName, boolean isChinese,
            boolean isAbroad) {

        if (TextUtils.isEmpty(cityName)) {
            LibLogger.i(TAG, "empty name");
            return null;
        }

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("key", WeatherConfig.self().getApiKey());
        map.put("type", "searchCity");
        // domestic is "0" for abroad and "1" for home. language selects Chinese or English names
        // in the reply, and the names are written below into the matching Chinese or English City
        // fields.
        map.put("domestic", isAbroad ? "0" : "1");
        map.put("language", isChinese ? "cn" : "en");
        map.put("city", cityName);
        map.put("complete", "1");

        ArrayList<City> cityList = new ArrayList<City>();

        try {
            WeatherResponse wetherResponse = null;
            if (isAbroad) {
                map.put("ivsion", "v1");
                wetherResponse = WEATHER_LIB.searchAbroadCityInfo(map);
                if (wetherResponse == null || wetherResponse.successPayload == null) {
                    return null;
                }

                List<SearchedAbroadCityInfoResponse.ResultBean.AbroadCityInfo> abroadCityInfoList = null;
                SearchedAbroadCityInfoResponse.ResultBean result = ((SearchedAbroadCityInfoResponse) wetherResponse.successPayload).getResult();
                if (result == null) {
                    return null;
                }
                abroadCityInfoList = result.getData();
                if (abroadCityInfoList == null || abroadCityInfoList.size() == 0) {
                    return null;
                }

                LibLogger.i(TAG, "parse city info");

                for (SearchedAbroadCityInfoResponse.ResultBean.AbroadCityInfo abroadCityInfo : abroadCityInfoList) {
                    if (abroadCityInfo == null) {
                        continue;
                    }

                    City city = new City();

                    city.setLocationKey(abroadCityInfo.getStationid());

                    if (isChinese) {
                        city.setCountry(abroadCityInfo.getNation());
                        city.setProvince(abroadCityInfo.getProv());
                        city.setName(abroadCityInfo.getCity());
                    } else {
                        city.setCountryEn(abroadCityInfo.getNation());
                        city.setProvinceEn(abroadCityInfo.getProv());
                        city.setNameEn(abroadCityInfo.getCity());
                    }

                    // An offset string such as "+8" becomes ZoneOffset +08:00, and the TimeZone
                    // made from it supplies the English display name stored by setUtc. A malformed
                    // offset makes ZoneOffset.of throw; the catch then leaves utc unset for this
                    // city without dropping the city.
                    String utc = abroadCityInfo.getUtc();
                    if (!TextUtils.isEmpty(utc)) {
                        try {
                            /**
                             * '++0' is an invalid time offset
                             */
                            if ("++0".equals(utc)) {
                                utc = "+0";
                            }
                            ZoneOffset offset = ZoneOffset.of(utc);
                            if (offset != null) {
                                TimeZone timezone = TimeZone.getTimeZone(offset);
                                if (timezone != null) {
                                    city.setUtc(timezone.getDisplayName(Locale.ENGLISH));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    String tz = abroadCityInfo.getTimezone();
                    if (!TextUtils.isEmpty(tz)) {
                        city.setTimezoneName(tz);
                    }

                    city.setLatitude(abroadCityInfo.getLat());
                    city.setLongitude(abroadCityInfo.getLon());

                    cityList.add(city);
                }

            } else {
                wetherResponse = WEATHER_LIB.searchHomeCityInfo(map);
                if (wetherResponse == null || wetherResponse.successPayload == null) {
                    return null;
                }

                List<SearchedHomeCityInfoResponse.ResultBean.HomeCityInfo> homeCityInfoList = null;
                SearchedHomeCityInfoResponse.ResultBean result = ((SearchedHomeCityInfoResponse) wetherResponse.successPayload).getResult();
                if (result == null) {
                    return null;
                }
                homeCityInfoList = result.getData();
                if (homeCityInfoList == null || homeCityInfoList.size() == 0) {
                    return null;
                }

                LibLogger.i(TAG, "parse city info");

                for (SearchedHomeCityInfoResponse.ResultBean.HomeCityInfo homeCityInfo : homeCityInfoList) {
                    if (homeCityInfo == null) {
                        continue;
                    }

                    City city = new City();

                    // Home results carry a district, which becomes the City name, while the city
                    // level goes into the separate city-name field. English names are passed
                    // through CommonUtils.makeFirstLetterUpperCase.
                    city.setLocationKey(homeCityInfo.getStationid());
                    if (isChinese) {
                        city.setCountry(homeCityInfo.getNation());
                        city.setProvince(homeCityInfo.getProv());
                        city.setCityName(homeCityInfo.getCity());
                        city.setName(homeCityInfo.getDistrict());
                    } else {
                        city.setCountryEn(homeCityInfo.getNation());
                        city.setProvinceEn(CommonUtils.makeFirstLetterUpperCase(homeCityInfo.getProv()));
                        city.setCityNameEn(CommonUtils.makeFirstLetterUpperCase(homeCityInfo.getCity()));
                        city.setNameEn(CommonUtils.makeFirstLetterUpperCase(homeCityInfo.getDistrict()));
                    }
                    // Every home result gets the same fixed time zone id, whatever the reply
                    // contains.
                    city.setTimezoneName("Asia/Shanghai");

                    cityList.add(city);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cityList;
    }

    /**
     * Reverse-geocodes coordinates through the online lonlatCity request. It returns a list with
     * at most one City, holding both the Chinese and English names from the single result. Null
     * means the response or its result was absent. An empty list means an exception occurred
     * before the City was added.
     */
    public static ArrayList<City> fetchAbroadCitiesByGeoOnline(Context context, double latitude, double longitude) {

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("key", WeatherConfig.self().getApiKey());
        map.put("type", "lonlatCity");
        map.put("lng", String.valueOf(longitude));
        map.put("lat", String.valueOf(latitude));

        ArrayList<City> cityList = new ArrayList<City>();

        try {
            WeatherResponse wetherResponse = null;

            wetherResponse = WEATHER_LIB.fetchAbroadCityInfoByGeo(map);
            if (wetherResponse == null || wetherResponse.successPayload == null) {
                return null;
            }

            GeoAbroadCityInfoResponse abroadCityInfo = null;
            abroadCityInfo = (GeoAbroadCityInfoResponse) wetherResponse.successPayload;
            if (abroadCityInfo == null) {
                return null;
            }
            GeoAbroadCityInfoResponse.ResultBean result = abroadCityInfo.getResult();
            if (result == null) {
                return null;
            }

            LibLogger.i(TAG, "parse city info");

            City city = new City();
            city.setLocationKey(result.getStationid());

            city.setCountryEn(result.getCountry_name_en());
            city.setProvinceEn(result.getProvince_name_en());
            city.setNameEn(result.getCity_name_en());

            city.setCountry(result.getCountry_name_cn());
            city.setProvince(result.getProvince_name_cn());
            city.setName(result.getCity_name_cn());

            // Applies the same offset conversion as the abroad name search, including the "++0"
            // rewrite, with the same catch-and-continue behaviour.
            String utc = result.getTime_zone();
            if (!TextUtils.isEmpty(utc)) {
                try {
                    /**
                     * '++0' is an invalid time offset
                     */
                    if ("++0".equals(utc)) {
                        utc = "+0";
                    }
                    ZoneOffset offset = ZoneOffset.of(utc);
                    if (offset != null) {
                        TimeZone timezone = TimeZone.getTimeZone(offset);
                        if (timezone != null) {
                            city.setUtc(timezone.getDisplayName(Locale.ENGLISH));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String tz = result.getTimezone();
            if (!TextUtils.isEmpty(tz)) {
                city.setTimezoneName(tz);
            }

            cityList.add(city);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cityList;
    }

    /**
     * Resolves coordinates to cities, with the Chinese geocoder address deciding the path. A null
     * address ends with null, and a foreign country goes to the online geo lookup. A home address
     * is matched by name through up to three searches, each run only if the earlier ones matched
     * nothing, from strictest to loosest. Each search also fetches English names for its results.
     * On the home path the returned list may be empty but is not null.
     */
    public static ArrayList<City> fetchCitiesByLatitudeAndLongitude(Context context, double latitude, double longitude,
            IConfig config) {

        if (LibLogger.LOGGABLE_DBG) {
            Log.d(TAG, "queryByLatitudeAndLongitude latitude=" + latitude + " longitude=" + longitude);
        }

        Address cityAddressZh = getAddressByLanguage(context, Locale.SIMPLIFIED_CHINESE, latitude, longitude, config);

        if (cityAddressZh == null) {
            Log.i(TAG, "address not found for zh");
            return null;
        }

        Address cityAddressEn = null;

        // Any country name other than the fixed home-country literal counts as abroad, and so does
        // a null country name, since equals then returns false. The English address fetched here
        // is used only in the debug log below.
        boolean isAbroad = !"中国".equals(cityAddressZh.getCountryName());
        if (isAbroad) {
            cityAddressEn = getAddressByLanguage(context, Locale.ENGLISH, latitude, longitude, config);
        }

        if (LibLogger.LOGGABLE_DBG) {
            Log.d(TAG, "queryByLatitudeAndLongitude cityAddressZh=" + cityAddressZh.toString() + " cityAddressEn="
                    + cityAddressEn);
        }

        if (isAbroad && SUPPORT_GET_ABROAD_CITY_BY_GEO_ONLINE) {
            Log.d(TAG, "using geo online interface for abroad");
            return fetchAbroadCitiesByGeoOnline(null, latitude, longitude);
        }

        ArrayList<City> cities = new ArrayList<City>();

        String localityZh = cityAddressZh.getLocality();
        if ("中国".equals(cityAddressZh.getCountryName())) {

            // CitySearchUtils.getDistrictCanBeSearched derives the search text from the locality.
            // The comparisons below still use the raw localityZh.
            String localitySearched = CitySearchUtils.getDistrictCanBeSearched(localityZh);
            String subAdminAreaZh = cityAddressZh.getSubAdminArea();
            String adminAreaZh = cityAddressZh.getAdminArea();

            if (!TextUtils.isEmpty(localitySearched)) {

                ArrayList<City> cityListZh = fetchCitiesByNameOnline(null, localitySearched, true, false);

                if (cityListZh != null && cityListZh.size() > 0) {
                    for (City city : cityListZh) {
                        if (city == null) {
                            continue;
                        }

                        Log.d(TAG, "queryByLatitudeAndLongitude locality city=" + city);

                        // A candidate must first pass the province check against the admin area.
                        // If CitySearchUtils.isSpecialCity accepts the sub-admin area, its name is
                        // then checked against the locality. Otherwise its name is checked against
                        // the locality and its city name against the sub-admin area. So a special
                        // sub-admin area needs two passing checks, any other needs three.
                        boolean ok = false;
                        boolean ok2 = false;
                        {
                            {
                                /**
                                 * Compare the name first
                                 */
                                ok = CitySearchUtils.contains(adminAreaZh, city.getProvince());
                                if (ok) {
                                    if (CitySearchUtils.isSpecialCity(subAdminAreaZh)) {
                                        ok2 = CitySearchUtils.contains(localityZh, city.getName());
                                    } else {
                                        ok = ok & CitySearchUtils.contains(localityZh, city.getName());
                                        ok2 = CitySearchUtils.contains(subAdminAreaZh, city.getCityName());
                                    }
                                }

                            }
                        }

                        // On booleans, & evaluates both sides; since both values are already
                        // computed, the result equals &&.
                        ok = ok & ok2;

                        if (ok) {
                            cities.add(city);
                        }
                    }

                    // The English search runs whether or not any candidate matched. cities holds
                    // the same City objects as cityListZh, so names that
                    // appendEnglishNameForCities sets on those entries are visible through cities.
                    ArrayList<City> cityListEn = fetchCitiesByNameOnline(null, localitySearched, false, false);
                    if (cityListEn != null) {
                        CitySearchUtils.appendEnglishNameForCities(cityListZh, cityListEn);
                    }
                }

            }

            // Second attempt, run only when the locality search matched nothing. It searches by
            // the sub-admin area and accepts a province match plus a sub-admin match on either the
            // name or the city name.
            if (cities.size() == 0 && !TextUtils.isEmpty(subAdminAreaZh)) {
                ArrayList<City> cityListZh = fetchCitiesByNameOnline(null, subAdminAreaZh, true, false);

                if (cityListZh != null && cityListZh.size() > 0) {
                    for (City city : cityListZh) {
                        if (city == null) {
                            continue;
                        }

                        Log.d(TAG, "queryByLatitudeAndLongitude subAdminArea city=" + city);

                        boolean ok = false;
                        {
                            {
                                /**
                                 * Compare the name first
                                 */
                                ok = CitySearchUtils.contains(adminAreaZh, city.getProvince());
                                if (ok) {
                                    boolean ok2 = CitySearchUtils.contains(subAdminAreaZh, city.getName());
                                    if (!ok2) {
                                        ok2 = CitySearchUtils.contains(subAdminAreaZh, city.getCityName());
                                    }

                                    ok = ok & ok2;
                                }

                            }
                        }

                        if (ok) {
                            cities.add(city);
                        }
                    }

                    ArrayList<City> cityListEn = fetchCitiesByNameOnline(null, subAdminAreaZh, false, false);
                    if (cityListEn != null) {
                        CitySearchUtils.appendEnglishNameForCities(cityListZh, cityListEn);
                    }
                }
            }

            // Last attempt repeats the locality search but drops the city-name check. Only the
            // province and locality-against-name checks remain, so it can accept candidates the
            // first pass rejected.
            if (cities.size() == 0 && !TextUtils.isEmpty(localitySearched)) {
                ArrayList<City> cityListZh = fetchCitiesByNameOnline(null, localitySearched, true, false);

                if (cityListZh != null && cityListZh.size() > 0) {
                    for (City city : cityListZh) {
                        if (city == null) {
                            continue;
                        }

                        Log.d(TAG, "queryByLatitudeAndLongitude special locality city=" + city);

                        boolean ok = false;
                        {
                            {
                                /**
                                 * Compare the name first
                                 */
                                ok = CitySearchUtils.contains(adminAreaZh, city.getProvince());
                                if (ok) {
                                    boolean ok2 = CitySearchUtils.contains(localityZh, city.getName());

                                    ok = ok & ok2;
                                }

                            }
                        }

                        if (ok) {
                            cities.add(city);
                        }
                    }

                    ArrayList<City> cityListEn = fetchCitiesByNameOnline(null, localitySearched, false, false);
                    if (cityListEn != null) {
                        CitySearchUtils.appendEnglishNameForCities(cityListZh, cityListEn);
                    }
                }
            }

        }

        return cities;
    }

    /**
     * Returns the first non-null address for the locale. It takes it from config's preloaded lists
     * when present, otherwise from the platform Geocoder. The config lists are consulted only for
     * exactly Locale.SIMPLIFIED_CHINESE or Locale.ENGLISH. Geocoder exceptions are logged and
     * turned into null, and an empty result also gives null.
     */
    public static Address getAddressByLanguage(Context context, Locale locale, double latitude, double longitude,
            IConfig config) {
        Log.i(TAG, "getAddressByLanguage Locale=" + locale);

        // The coordinates appear in the log only as the output of LogUtils.encryptLocationMessage.
        // It is applied to both values joined without a separator, so 31.2 and 121.5 become
        // "31.2121.5".
        Log.i(TAG, "bytes= " + Arrays.toString(LogUtils.encryptLocationMessage(String.valueOf(latitude) +
                String.valueOf(longitude))));

        if (config != null && config.getAddressListZh() != null && config.getAddressListZh().size() > 0
                && Locale.SIMPLIFIED_CHINESE.equals(locale)) {
            Log.i(TAG, "getAddressByLanguage I");
            List<Address> addressList = config.getAddressListZh();
            if (addressList != null && addressList.size() > 0) {
                for (Address addressZh : addressList) {
                    if (addressZh != null) {
                        return addressZh;
                    }
                }
            }
        }

        if (config != null && config.getAddressListEn() != null && config.getAddressListEn().size() > 0
                && Locale.ENGLISH.equals(locale)) {
            Log.i(TAG, "getAddressByLanguage II");
            List<Address> addressList = config.getAddressListEn();
            if (addressList != null && addressList.size() > 0) {
                for (Address addressZh : addressList) {
                    if (addressZh != null) {
                        return addressZh;
                    }
                }
            }
        }

        Log.i(TAG, "getAddressByLanguage III");

        try {
            // getFromLocation is a synchronous lookup asking for up to five results. It can throw
            // IOException when the geocoding service is unavailable, which the catch below turns
            // into null.
            Geocoder geocoder = new Geocoder(context, locale);
            List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 5);

            if (addressList != null && addressList.size() > 0) {
                for (Address address : addressList) {
                    if (address != null) {
                        return address;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "city converter exception II", e);
            return null;
        }

        return null;
    }

    /**
     * Combines home and abroad name searches into one list, home results first. For each region
     * the Chinese search decides which cities appear. The English search only adds English names
     * to them, and it is skipped when the Chinese search returned null. Returns an empty list,
     * never null, when nothing is found.
     */
    public static ArrayList<City> fetchCitiesByName(Context context, String cityName) {

        ArrayList<City> cityList = new ArrayList<City>();

        ArrayList<City> cityListZh = null;
        ArrayList<City> cityListEn = null;
        cityListZh = fetchCitiesByNameOnline(null, cityName, true, false);

        if (cityListZh != null) {
            // addAll copies references, so English names appended to cityListZh afterwards reach
            // the entries already in cityList.
            cityList.addAll(cityListZh);
            cityListEn = fetchCitiesByNameOnline(null, cityName, false, false);

            if (cityListEn != null) {
                CitySearchUtils.appendEnglishNameForCities(cityListZh, cityListEn);
            }
        }

        if (SUPPORT_ABROAD) {
            cityListZh = fetchCitiesByNameOnline(null, cityName, true, true);

            if (cityListZh != null) {
                cityList.addAll(cityListZh);
                cityListEn = fetchCitiesByNameOnline(null, cityName, false, true);

                if (cityListEn != null) {
                    CitySearchUtils.appendEnglishNameForCities(cityListZh, cityListEn);
                }
            }
        }

        if (LibLogger.LOGGABLE_DBG) {
            Log.i(TAG, "search reault=" + cityList);
        }

        return cityList;
    }

    /**
     * Builds placeholder weather with icon 0 and local dates in the city's time zone, without any
     * request. It covers the current, hourly and daily parts requested in weatherType. Returns
     * null when the city, its location key or its time zone name is absent.
     */
    public static Weathers getDefaultWeathers(City city, int weatherType) {
        if (city == null || TextUtils.isEmpty(city.getLocationKey())
                || TextUtils.isEmpty(city.getTimezoneName())) {
            return null;
        }

        Weathers weathers = new Weathers();

        // TimeZone.getTimeZone(String) returns GMT for an id it does not recognise rather than
        // throwing. An unknown id therefore yields GMT dates, and the default zone remains only if
        // the call throws.
        TimeZone timezone = TimeZone.getDefault();
        try {
            timezone = TimeZone.getTimeZone(city.getTimezoneName());
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        if (Weathers.hasCurrentConditionType(weatherType)) {
            Weather weather = new Weather();
            weather.setWeatherTypeIcon(0);
            weather.setIsDayTime(true);
            // The current entry uses today, day offset 0. Its epoch date is in seconds,
            // milliseconds divided by 1000.
            Calendar calendar = TimeTools.getDayAfter(0);
            weather.setLocalDate(TimeTools.generateTimeStringFromCalendar(calendar, timezone));
            weather.setEpochDate(calendar.getTimeInMillis() / 1000);

            weathers.setCurrentCondition(weather);
            weathers.addDataSavedFlag(1);
        }

        if (Weathers.hasHourlyForecastsType(weatherType)) {
            ArrayList<Weather> weatherForecastsList = new ArrayList<Weather>();
            for (int i = 0; i < FORECASTS_HOURS_MAX; i++) {
                Weather weather = new Weather();
                weather.setWeatherTypeIcon(0);
                weather.setIsDayTime(true);
                weather.setLocalDate(TimeTools.generateTimeStringFromCalendar(TimeTools.getHourAfter(i), timezone));
                // Hourly placeholders get epoch 0, unlike the current and daily entries, which get
                // real times in seconds.
                weather.setEpochDate(0L);
                weatherForecastsList.add(weather);
            }
            weathers.setTwentyFourHoursForecasts(weatherForecastsList);
            weathers.addDataSavedFlag(4);
        }

        if (Weathers.hasDailyForecastsType(weatherType)) {
            ArrayList<Weather> weatherForecastsList = new ArrayList<Weather>();
            // Daily placeholders start at day offset 1, so the four entries cover tomorrow through
            // four days ahead. Today is represented only by the current condition.
            for (int i = 0; i < FORECASTS_DAYS_MAX; i++) {
                Weather weather = new Weather();
                weather.setWeatherTypeIcon(0);
                Calendar calendar = TimeTools.getDayAfter(i + 1);
                weather.setLocalDate(TimeTools.generateTimeStringFromCalendar(calendar, timezone));
                weather.setEpochDate(calendar.getTimeInMillis() / 1000);
                weatherForecastsList.add(weather);
            }
            weathers.setFiveDaysForecasts(weatherForecastsList);
            weathers.addDataSavedFlag(2);
        }

        return weathers;
    }
}
