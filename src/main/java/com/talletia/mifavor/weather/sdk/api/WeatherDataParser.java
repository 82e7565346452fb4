/*
 * Converts parsed weather-service responses into the SDK's Weather, AlertInfo and related model
 * objects. Each static method takes one response type and walks its result list defensively: when
 * the response, its result list or the first element it needs is null or empty, it returns null
 * rather than throwing. Otherwise it copies fields into new model objects. Methods ending in
 * Abroad handle a second family of responses whose field names and formats differ. Timestamps are
 * parsed with the TimeTools format that matches each response, numbers with CommonUtils, and
 * weather codes with WeatherConverter. The methods share no state beyond the log tag, so they can
 * be called in any order. Those declared to throw Exception wrap any failure while building one
 * entry and rethrow it, so a single bad entry aborts that whole conversion.
 */
package com.talletia.mifavor.weather.sdk.api;

import android.text.TextUtils;
import android.util.Log;

import com.talletia.mifavor.weather.sdk.api.common.AirQualityResponse;
import com.talletia.mifavor.weather.sdk.api.common.CurrentDetailAbroadResponse;
import com.talletia.mifavor.weather.sdk.api.common.CurrentDetailResponse;
import com.talletia.mifavor.weather.sdk.api.common.DialyForecastAbroadResponse;
import com.talletia.mifavor.weather.sdk.api.common.DialyForecastResponse;
import com.talletia.mifavor.weather.sdk.api.common.HourForecastAbroadResponse;
import com.talletia.mifavor.weather.sdk.api.common.HourForecastResponse;
import com.talletia.mifavor.weather.sdk.api.common.Index7TypeAbroadResponse;
import com.talletia.mifavor.weather.sdk.api.common.Index9TypeResponse;
import com.talletia.mifavor.weather.sdk.api.common.SunRiseSetResponse;
import com.talletia.mifavor.weather.sdk.api.common.WarningResponse;
import com.talletia.mifavor.weather.sdk.helpers.CommonUtils;
import com.talletia.mifavor.weather.sdk.helpers.TimeTools;
import com.talletia.mifavor.weather.sdk.logger.LibLogger;
import com.talletia.weather.sdk.model.weather.AirCondition;
import com.talletia.weather.sdk.model.weather.AlertInfo;
import com.talletia.weather.sdk.model.weather.IndexInfoList;
import com.talletia.weather.sdk.model.weather.Measurement;
import com.talletia.weather.sdk.model.weather.Weather;
import com.talletia.weather.sdk.model.weather.WindInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Package-private holder of static conversion methods; it keeps no instance state.
 */
class WeatherDataParser {
    /**
     * Log tag used with both LibLogger and android.util.Log calls below.
     */
    private static final String TAG = "WeatherDataParser";

    /**
     * Compares the code case-insensitively against nine fixed codes and returns 0 to 8; for
     * example "ws" gives 5. Null or any other text matches nothing and gives -1. The abroad
     * current-weather conversion calls this and stores the result as a string.
     */
    static int getWindDirection(String direction) {
        // Stays -1 when no branch matches, including for null input, because
        // equalsIgnoreCase(null) is false.
        int windDirInt = -1;
        if ("C".equalsIgnoreCase(direction)) {
            windDirInt = 0;
        } else if ("EN".equalsIgnoreCase(direction)) {
            windDirInt = 1;
        } else if ("E".equalsIgnoreCase(direction)) {
            windDirInt = 2;
        } else if ("ES".equalsIgnoreCase(direction)) {
            windDirInt = 3;
        } else if ("S".equalsIgnoreCase(direction)) {
            windDirInt = 4;
        } else if ("WS".equalsIgnoreCase(direction)) {
            windDirInt = 5;
        } else if ("W".equalsIgnoreCase(direction)) {
            windDirInt = 6;
        } else if ("WN".equalsIgnoreCase(direction)) {
            windDirInt = 7;
        } else if ("N".equalsIgnoreCase(direction)) {
            windDirInt = 8;
        }

        return windDirInt;
    }

    /**
     * Only the first result entry is read. A Weather is still returned when that entry has no P
     * block; in that case it carries no AirCondition.
     */
    static Weather transferAirData(AirQualityResponse airQualityResponse) {
        if (airQualityResponse == null) {
            return null;
        }
        List<AirQualityResponse.AirQualityBean> airQualityBeans = airQualityResponse.getResult();
        if (airQualityBeans == null || airQualityBeans.size() == 0) {
            return null;
        }
        LibLogger.i(TAG, "transferAirData airQualityBeans.size=" + airQualityBeans.size());
        AirQualityResponse.AirQualityBean airQualityBean = airQualityBeans.get(0);
        if (airQualityBean == null) {
            return null;
        }

        Weather weather = new Weather();
        AirQualityResponse.AirQualityBean.PBean pBean = airQualityBean.getP();
        if (pBean != null) {
            AirCondition airCondition = new AirCondition();
            // AQI and level are copied as delivered, with no range check or conversion.
            airCondition.setAqi(pBean.getAQI());
            airCondition.setAqiLevel(pBean.getAQILEVEL());
            weather.setAirCondition(airCondition);
            LibLogger.i(TAG, "transferAirData" + airCondition);
        }

        return weather;
    }

    /**
     * Descends two nested lists and takes the first element at each level. A null or empty level
     * at any depth yields null instead of an AlertInfo.
     */
    static AlertInfo transferAlertsStruct(WarningResponse warningResponse) {
        if (warningResponse == null) {
            return null;
        }
        List<WarningResponse.WarningBean> warningBeans = warningResponse.getResult();
        if (warningBeans == null || warningBeans.size() == 0) {
            return null;
        }
        LibLogger.i(TAG, "transferAlertsStruct.size=" + warningBeans.size());
        WarningResponse.WarningBean warningBean = warningBeans.get(0);
        if (warningBean == null) {
            return null;
        }

        List<WarningResponse.WarningBean.WBean> wBeans = warningBean.getW();
        if (wBeans == null || wBeans.size() == 0) {
            return null;
        }

        // Only the first warning's id and content are kept; any further warnings in the list are
        // ignored.
        WarningResponse.WarningBean.WBean wBean = wBeans.get(0);
        if (wBean == null) {
            return null;
        }

        AlertInfo alertInfo = new AlertInfo();
        alertInfo.setAlertid(wBean.getAlertid());
        alertInfo.setText(wBean.getContent());
        LibLogger.i(TAG, "transferAlertsStruct alertInfo=" + alertInfo);

        return alertInfo;
    }

    /**
     * Produces one Weather per usable result entry, in list order. Null entries and entries
     * without a current block are skipped, so the list can be shorter than the input or even
     * empty. Null is returned only when the response or its result list is null or empty.
     */
    static ArrayList<Weather> transferCurrentWeathersStruct(CurrentDetailResponse currentDetailResponse) {
        if (currentDetailResponse == null) {
            return null;
        }
        List<CurrentDetailResponse.CurrentDetailResult> originalModel = currentDetailResponse.getResult();
        if (originalModel == null || originalModel.size() == 0) {
            return null;
        }
        ArrayList<Weather> weathers = new ArrayList<>();

        LibLogger.i(TAG, "transferWeathersStruct originalModel.size=" + currentDetailResponse.getResult());

        for (CurrentDetailResponse.CurrentDetailResult resultBean : originalModel) {
            if (resultBean == null) {
                continue;
            }

            CurrentDetailResponse.CurrentDetailResult.CurrentDetail detailBean = resultBean.getCurrent();
            if (detailBean == null) {
                continue;
            }

            Weather weather = new Weather();
            String updateTime = resultBean.getUpdateTime();
            // The raw update-time string is kept as the local date even when it cannot be parsed.
            // The epoch millis are set only when TimeTools returns a calendar.
            weather.setLocalDate(updateTime);
            Calendar epochDateCalendar = TimeTools.getCalendarFromTimeString_YMD_HM(resultBean.getUpdateTime());
            if (epochDateCalendar != null) {
                weather.setEpochDate(epochDateCalendar.getTimeInMillis());
            }
            String weatherIndex = detailBean.getWeatherIndex();
            int weatherType = WeatherConverter.getWeatherType(weatherIndex);
            weather.setWeatherTypeIcon(weatherType);

            String weatherContent = detailBean.getWeatherContent();
            weather.setWeatherDescription(weatherContent);

            String temperatureStr = detailBean.getTemperature();
            // When stringToDouble yields null, the temperature is simply left unset rather than
            // defaulted.
            Double temperatureInDouble = CommonUtils.stringToDouble(temperatureStr);
            if (temperatureInDouble != null) {
                weather.setTemperature(new Measurement(temperatureInDouble, "", 17));
            }

            // Wind power, degree and direction are copied as raw values; unlike the abroad
            // variant, the direction is not mapped through getWindDirection.
            WindInfo windInfo = new WindInfo();
            windInfo.setWindpower(detailBean.getWindpower());
            windInfo.setWindDirectionDegree(detailBean.getWindDirectionDegree());
            windInfo.setWindir(detailBean.getWindir());
            weather.setWindInfo(windInfo);

            String humidity = detailBean.getHumidity();
            Integer humidityInt = CommonUtils.stringToInteger(humidity);
            // The converted value is stored as returned, including null, whereas temperature is
            // guarded.
            weather.setHumidity(humidityInt);
            weathers.add(weather);
        }

        LibLogger.i(TAG, "transformCommonWeatherModel weathers.size=" + weathers.size());
        return weathers;
    }

    /**
     * Follows the same per-entry loop as the domestic current conversion, but reads the abroad
     * field names. It also fills 24-hour maximum and minimum temperatures and sets no weather
     * description. Null entries are skipped; null is returned only for a null response or a null
     * or empty result list.
     */
    static ArrayList<Weather> transferCurrentWeathersStructAbroad(CurrentDetailAbroadResponse
                                                                                  currentDetailResponse) {
        if (currentDetailResponse == null) {
            return null;
        }
        List<CurrentDetailAbroadResponse.ResultBean> originalModel = currentDetailResponse
                .getResult();
        if (originalModel == null || originalModel.size() == 0) {
            return null;
        }
        ArrayList<Weather> weathers = new ArrayList<>();

        LibLogger.i(TAG, "transferWeathersStruct originalModel.size=" + currentDetailResponse
                .getResult());

        for (CurrentDetailAbroadResponse.ResultBean resultBean : originalModel) {
            if (resultBean == null) {
                continue;
            }

            Weather weather = new Weather();
            String date = resultBean.getDate();
            weather.setLocalDate(date);
            // This uses the _YMD_HMS parser, not the _YMD_HM one used for domestic current data.
            // If parsing fails, the epoch date stays unset while the raw date is still kept.
            Calendar epochDateCalendar = TimeTools.getCalendarFromTimeString_YMD_HMS
                    (resultBean.getDate());
            if (epochDateCalendar != null) {
                weather.setEpochDate(epochDateCalendar.getTimeInMillis());
            }
            String weatherIcon = resultBean.getWxIcon();
            int weatherType = WeatherConverter.getWeatherType(weatherIcon);
            weather.setWeatherTypeIcon(weatherType);
            String tempStr = resultBean.getTemp();
            Double tempDouble = CommonUtils.stringToDouble(tempStr);
            if (tempDouble != null) {
                weather.setTemperature(new Measurement(tempDouble, "", 17));
            }
            // Maximum and minimum are parsed independently, so either can be present without the
            // other.
            String maxTempStr = resultBean.getTempMax24();
            Double maxTempDouble = CommonUtils.stringToDouble(maxTempStr);
            if (maxTempDouble != null) {
                weather.setMaxTemperature(new Measurement(maxTempDouble, "", 17));
            }
            String minTempStr = resultBean.getTempMin24();
            Double minTempDouble = CommonUtils.stringToDouble(minTempStr);
            if (minTempDouble != null) {
                weather.setMinTemperature(new Measurement(minTempDouble, "", 17));
            }

            WindInfo windInfo = new WindInfo();
            windInfo.setWindpower(resultBean.getWSpeed());
            // The direction text becomes a decimal string: "WS" becomes "5", and missing or
            // unrecognised text becomes "-1".
            int windDir = getWindDirection(resultBean.getWDirText());
            windInfo.setWindir(String.valueOf(windDir));
            weather.setWindInfo(windInfo);

            Integer humidityInt = CommonUtils.stringToInteger(resultBean.getHumid());
            weather.setHumidity(humidityInt);

            weathers.add(weather);
        }

        LibLogger.i(TAG, "transformCommonWeatherModel weathers.size=" + weathers.size());
        return weathers;
    }

    /**
     * Only the forecast list of the first result is used. Each non-null forecast becomes one
     * Weather, in the same order.
     */
    static ArrayList<Weather> transferDailyWeathersStruct(DialyForecastResponse dialyForecastResponse) throws Exception {
        if (dialyForecastResponse == null) {
            return null;
        }
        List<DialyForecastResponse.DailyForecastBean> dailyForecastBeans = dialyForecastResponse.getResult();
        if (dailyForecastBeans == null || dailyForecastBeans.size() == 0) {
            return null;
        }

        DialyForecastResponse.DailyForecastBean dailyForecastBean = dailyForecastBeans.get(0);
        if (dailyForecastBean == null) {
            return null;
        }

        List<DialyForecastResponse.DailyForecastBean.ForecastBean> dailyForecasts = dailyForecastBean.getForecast();
        if (dailyForecasts == null || dailyForecasts.size() == 0) {
            return null;
        }

        LibLogger.i(TAG, "transferDailyWeathersStruct dailyForecasts.size=" + dailyForecasts.size());
        ArrayList<Weather> weathers = new ArrayList<>();
        for (DialyForecastResponse.DailyForecastBean.ForecastBean dailyForecast : dailyForecasts) {
            if (dailyForecast == null) {
                continue;
            }

            try {
                Weather weather = new Weather();

                String date = dailyForecast.getForecasttime();
                weather.setLocalDate(date);
                Calendar epochDateCalendar = TimeTools.getCalendarFromTimeString_YMD(date);
                if (epochDateCalendar != null) {
                    weather.setEpochDate(epochDateCalendar.getTimeInMillis());
                }

                // The am index drives the day icon and the description, and the pm index drives
                // the night icon.
                String weather_index_am = dailyForecast.getWeather_index_am();
                int weatherType = WeatherConverter.getWeatherType(weather_index_am);
                weather.setWeatherTypeIcon(weatherType);
                String weather_am = dailyForecast.getWeather_am();
                weather.setWeatherDescription(weather_am);

                String weather_index_pm = dailyForecast.getWeather_index_pm();
                int weatherTypeNight = WeatherConverter.getWeatherType(weather_index_pm);
                weather.setWeatherTypeIconNight(weatherTypeNight);

                String temperature_am = dailyForecast.getTemperature_am();

                // temperature_am is stored as the maximum and temperature_pm as the minimum. Each
                // is set only when it parses to a number.
                Double temperatureInDouble = CommonUtils.stringToDouble(temperature_am);
                if (temperatureInDouble != null) {
                    weather.setMaxTemperature(new Measurement(temperatureInDouble, "", 17));
                }

                String temperature_pm = dailyForecast.getTemperature_pm();
                Double temperatureInDouble1 = CommonUtils.stringToDouble(temperature_pm);
                if (temperatureInDouble1 != null) {
                    weather.setMinTemperature(new Measurement(temperatureInDouble1, "", 17));
                }
                weathers.add(weather);
            } catch (Exception e) {
                // Wrapping keeps the original exception as the cause. It also stops the loop, so
                // no partial list is returned.
                throw new Exception(e);
            }

        }

        LibLogger.i(TAG, "transferDailyWeathersStruct weathers.size=" + weathers.size());
        return weathers;
    }

    /**
     * Converts at most seven daily forecasts from the first result's forecast list. Day and night
     * icons are set only when present, and sunrise and sunset times are included.
     */
    static ArrayList<Weather> transferDailyWeathersStructAbroad(DialyForecastAbroadResponse dialyForecastAbroadResponse) throws Exception {
        if (dialyForecastAbroadResponse == null) {
            return null;
        }
        List<DialyForecastAbroadResponse.ResultBean> resultBeans = dialyForecastAbroadResponse.getResult();
        if (resultBeans == null || resultBeans.isEmpty()) {
            return null;
        }

        DialyForecastAbroadResponse.ResultBean resultBean = resultBeans.get(0);
        if (resultBean == null) {
            return null;
        }

        List<DialyForecastAbroadResponse.ResultBean.ForecastBean> forecastBeans = resultBean.getForecast();
        if (forecastBeans == null || forecastBeans.isEmpty()) {
            return null;
        }

        LibLogger.i(TAG, "transferDailyWeathersStruct abroad forecastBeans.size=" +
                forecastBeans.size());
        ArrayList<Weather> weathers = new ArrayList<>();
        for (DialyForecastAbroadResponse.ResultBean.ForecastBean forecastBean : forecastBeans) {
            if (forecastBean == null) {
                continue;
            }

            // The cap is checked before an entry is built, and null entries are skipped earlier,
            // so only real Weather objects count toward it. For example, with ten non-null
            // forecasts the first seven are converted and the loop stops on reaching the eighth.
            if (weathers.size() == 7) {
                break;
            }

            try {
                Weather weather = new Weather();

                String validDate = forecastBean.getValidDate();
                weather.setLocalDate(validDate);
                Calendar epochDateCalendar = TimeTools.getCalendarFromTimeString_YMD(validDate);
                if (epochDateCalendar != null) {
                    weather.setEpochDate(epochDateCalendar.getTimeInMillis());
                }

                DialyForecastAbroadResponse.ResultBean.ForecastBean.DayBean dayBean = forecastBean
                        .getDay();
                if (dayBean != null) {
                    // An icon is converted only when its string is non-empty. A missing or empty
                    // icon, or a missing day block, leaves the day icon unset.
                    if (!TextUtils.isEmpty(dayBean.getIcon())) {
                        int weatherTypeIcon = WeatherConverter.getWeatherType(dayBean
                                .getIcon());
                        weather.setWeatherTypeIcon(weatherTypeIcon);
                    }
                }

                DialyForecastAbroadResponse.ResultBean.ForecastBean.NightBean nightBean =
                        forecastBean.getNight();
                if (nightBean != null) {
                    // The night icon follows the same rule, independently of the day block.
                    if (!TextUtils.isEmpty(nightBean.getIcon())) {
                        int weatherTypeNight = WeatherConverter.getWeatherType(nightBean
                                .getIcon());
                        weather.setWeatherTypeIconNight(weatherTypeNight);
                    }
                }

                // The temperatures come as int values, so both are always set; there is no parse
                // step that could leave them empty.
                int max = forecastBean.getMaxTemp();
                weather.setMaxTemperature(new Measurement(Double.valueOf(max), "", 17));
                int min = forecastBean.getMinTemp();
                weather.setMinTemperature(new Measurement(Double.valueOf(min), "", 17));

                // Formatting of the rise and set values is left entirely to
                // TimeTools.generateHourAndMinuteString.
                String sunrise = TimeTools.generateHourAndMinuteString(forecastBean.getRise());
                weather.setSunRise(sunrise);
                String sunset = TimeTools.generateHourAndMinuteString(forecastBean.getSet());
                weather.setSunSet(sunset);

                weathers.add(weather);
            } catch (Exception e) {
                throw new Exception(e);
            }

        }

        LibLogger.i(TAG, "transferDailyWeathersStruct weathers.size=" + weathers.size());
        return weathers;

    }

    /**
     * Converts each entry of the first result's jh list into a Weather with time, icon and
     * temperature. A null jh list gives null, but an empty jh list gives an empty ArrayList.
     */
    static ArrayList<Weather> transferHourlyWeathersStruct(HourForecastResponse
                                                                         hourForecastResponse) throws Exception {
        if (hourForecastResponse == null) {
            return null;
        }
        List<HourForecastResponse.HourForecastBean> hourForecastBeans = hourForecastResponse.getResult();
        if (hourForecastBeans == null || hourForecastBeans.size() == 0) {
            return null;
        }

        HourForecastResponse.HourForecastBean hourForecastBean = hourForecastBeans.get(0);
        if (hourForecastBean == null) {
            return null;
        }

        List<HourForecastResponse.HourForecastBean.JhBean> jhBeans = hourForecastBean.getJh();
        if (jhBeans == null) {
            return null;
        }

        ArrayList<Weather> weathers = new ArrayList<>();

        LibLogger.i(TAG, "transferHourlyWeathersStruct originalModel.size=" + jhBeans.size());

        for (HourForecastResponse.HourForecastBean.JhBean originalModelBean : jhBeans) {
            if (originalModelBean == null) {
                continue;
            }

            try {
                Weather weather = new Weather();
                String date = originalModelBean.getJf();
                weather.setLocalDate(date);
                // Hourly times are parsed with the _YMDHM variant, which differs from the daily
                // and current parsers.
                Calendar epochDateCalendar = TimeTools.getCalendarFromTimeString_YMDHM(date);
                if (epochDateCalendar != null) {
                    weather.setEpochDate(epochDateCalendar.getTimeInMillis());
                }

                String weatherData = originalModelBean.getJa();
                int weatherType = WeatherConverter.getWeatherType(weatherData);
                weather.setWeatherTypeIcon(weatherType);

                String temperature = originalModelBean.getJb();
                // The temperature is used only when the text ends with ℃. For example, "23℃"
                // becomes "23" and then 23.0. A bare "23", or an empty value, leaves the
                // temperature unset. replace removes every ℃, not just the trailing one.
                if (!TextUtils.isEmpty(temperature) && temperature.endsWith("℃")) {
                    temperature = temperature.replace("℃", "");
                    Double temperatureDouble = CommonUtils.stringToDouble(temperature);
                    if (temperatureDouble != null) {
                        weather.setTemperature(new Measurement(temperatureDouble, "", 17));
                    }
                }

                weathers.add(weather);
            } catch (Exception e) {
                throw new Exception(e);
            }

        }

        LibLogger.i(TAG, "transferHourlyWeathersStruct weathers.size=" + weathers.size());
        return weathers;
    }

    /**
     * Abroad hourly conversion reads the value list of the first result. As in the domestic
     * version, a null list gives null and an empty list gives an empty ArrayList.
     */
    static ArrayList<Weather> transferHourlyWeathersStructAbroad(HourForecastAbroadResponse
                                                                                   hourForecastAbroadResponse) throws Exception {
        if (hourForecastAbroadResponse == null) {
            return null;
        }
        List<HourForecastAbroadResponse.ResultBean> resultBeans = hourForecastAbroadResponse
                .getResult();
        if (resultBeans == null || resultBeans.isEmpty()) {
            return null;
        }

        HourForecastAbroadResponse.ResultBean resultBean = resultBeans.get(0);
        if (resultBean == null) {
            return null;
        }

        List<HourForecastAbroadResponse.ResultBean.ValueBean> originalModel = resultBean.getValue();
        if (originalModel == null) {
            return null;
        }

        ArrayList<Weather> weathers = new ArrayList<>();

        LibLogger.i(TAG, "transferHourlyWeathersStruct abroad originalModel.size=" +
                originalModel.size());

        for (HourForecastAbroadResponse.ResultBean.ValueBean originalModelBean : originalModel) {
            if (originalModelBean == null) {
                continue;
            }

            try {
                Weather weather = new Weather();
                String date = originalModelBean.getDateTime_db();
                weather.setLocalDate(date);
                Calendar epochDateCalendar = TimeTools.getCalendarFromTimeString_YMD_HMS(date);
                if (epochDateCalendar != null) {
                    weather.setEpochDate(epochDateCalendar.getTimeInMillis());
                }

                String icon = originalModelBean.getIcon();
                int weatherType = WeatherConverter.getWeatherType(icon);
                weather.setWeatherTypeIcon(weatherType);

                // The raw temp string is parsed directly, with no unit stripping as in the
                // domestic hourly conversion; a failed parse leaves the temperature unset.
                String temp = originalModelBean.getTemp();
                Double temperatureDouble = CommonUtils.stringToDouble(temp);
                if (temperatureDouble != null) {
                    weather.setTemperature(new Measurement(temperatureDouble, "", 17));
                }

                weathers.add(weather);
            } catch (Exception e) {
                throw new Exception(e);
            }

        }

        LibLogger.i(TAG, "transferHourlyWeathersStruct abroad weathers.size=" + weathers.size());
        return weathers;
    }

    /**
     * Maps each index entry's type code to an integer category and collects the entries into an
     * IndexInfoList on a new Weather. Entries with an unrecognised code are logged and dropped. A
     * Weather is therefore returned even when every entry is dropped, with an empty list.
     */
    static Weather transferIndexData(Index9TypeResponse index9TypeResponse) throws Exception {
        if (index9TypeResponse == null) {
            return null;
        }
        List<Index9TypeResponse.IndexTypeBean> indexTypeBeans = index9TypeResponse.getResult();
        if (indexTypeBeans == null || indexTypeBeans.size() == 0) {
            return null;
        }

        Index9TypeResponse.IndexTypeBean indexTypeBean = indexTypeBeans.get(0);
        if (indexTypeBean == null) {
            return null;
        }

        List<Index9TypeResponse.IndexTypeBean.IndexBean> indexBeans = indexTypeBean.getIndex();
        if (indexBeans == null || indexBeans.size() == 0) {
            return null;
        }

        LibLogger.i(TAG, "transferIndexData indexBeans.size=" + indexBeans.size());
        Weather weather = new Weather();

        IndexInfoList indexInfos = new IndexInfoList();
        for (Index9TypeResponse.IndexTypeBean.IndexBean indexBean : indexBeans) {
            if (indexBean == null) {
                continue;
            }

            try {
                IndexInfoList.IndexInfo indexInfo = new IndexInfoList.IndexInfo();
                String level = indexBean.getIndex_level();
                indexInfo.setLevel(level);
                String indexType = indexBean.getIndex_type();
                indexInfo.setTypeString(indexType);
                // The initial 0 never reaches setType on its own. Every matching branch overwrites
                // it, and an unknown code leaves the iteration through continue before it is used.
                int indexType_int = 0;

                // Codes compare case-insensitively, so "UV" and "uv" both map to 3. A null type
                // matches no branch and is skipped.
                if ("co".equalsIgnoreCase(indexType)) {
                    //舒适度 cool comfort
                    indexType_int = 5;

                } else if ("ct".equalsIgnoreCase(indexType)) {
                    //穿衣指数 costume
                    indexType_int = 0;

                } else if ("dy".equalsIgnoreCase(indexType)) {
                    //钓鱼指数 fishing
                    indexType_int = 7;
                } else if ("tr".equalsIgnoreCase(indexType)) {
                    //旅游指数 travel
                    indexType_int = 6;
                } else if ("gm".equalsIgnoreCase(indexType)) {
                    //感冒指数 cold
                    indexType_int = 4;
                } else if ("uv".equalsIgnoreCase(indexType)) {
                    //紫外线指数 ultraviolet ray
                    indexType_int = 3;
                } else if ("xc".equalsIgnoreCase(indexType)) {
                    //洗车指数 car washing
                    indexType_int = 1;
                } else if ("yd".equalsIgnoreCase(indexType)) {
                    //锻炼指数 exercise
                    indexType_int = 2;
                } else {
                    // The continue sits inside the try, so it skips this entry without reaching
                    // the catch.
                    Log.i(TAG, "no such index type:" + indexType);
                    continue;
                }

                // The level and type string were already set above, so each kept entry carries the
                // raw code alongside its mapped integer.
                indexInfo.setType(indexType_int);
                indexInfos.add(indexInfo);
            } catch (Exception e) {
                throw new Exception(e);
            }

        }
        weather.setIndexInfos(indexInfos);
        LibLogger.i(TAG, "transferIndexData indexInfos.size=" + indexInfos.size());
        return weather;
    }

    static Weather transferIndexDataAbraod(Index7TypeAbroadResponse index7TypeAbroadResponse) throws Exception {
        if (index7TypeAbroadResponse == null) {
            return null;
        }
        List<Index7TypeAbroadResponse.ResultBean> indexTypeBeans = index7TypeAbroadResponse
                .getResult();
        if (indexTypeBeans == null || indexTypeBeans.size() == 0) {
            return null;
        }

        Index7TypeAbroadResponse.ResultBean indexTypeBean = indexTypeBeans.get(0);
        if (indexTypeBean == null) {
            return null;
        }

        List<Index7TypeAbroadResponse.ResultBean.IBean> indexBeans = indexTypeBean.getI();
        if (indexBeans == null || indexBeans.size() == 0) {
            return null;
        }

        LibLogger.i(TAG, "transferIndexDataAbraod indexBeans.size=" + indexBeans.size());
        Weather weather = new Weather();

        IndexInfoList indexInfos = new IndexInfoList();
        for (Index7TypeAbroadResponse.ResultBean.IBean indexBean : indexBeans) {
            if (indexBean == null) {
                continue;
            }

            try {
                IndexInfoList.IndexInfo indexInfo = new IndexInfoList.IndexInfo();
                String level = indexBean.getIndex_level();
                indexInfo.setLevel(level);
                String indexType = indexBean.getIndex_type();
                indexInfo.setTypeString(indexType);
                int indexType_int = 0;

                /*(dy 钓鱼指数, gm 感冒指数, uv 紫外线指数, pb 花粉指数, cl 晾晒指数, qc 逛街指数, xc 洗车指数)*/
                if ("dy".equalsIgnoreCase(indexType)) {
                    //钓鱼指数 fishing
                    indexType_int = 7;
                } else if ("gm".equalsIgnoreCase(indexType)) {
                    //感冒指数 cold
                    indexType_int = 4;
                } else if ("uv".equalsIgnoreCase(indexType)) {
                    //紫外线指数 ultraviolet ray
                    indexType_int = 3;
                } else if ("pb".equalsIgnoreCase(indexType)) {
                    //花粉指数 pollen
                    indexType_int = 10;
                } else if ("cl".equalsIgnoreCase(indexType)) {
                    //晾晒指数 clothing
                    indexType_int = 9;
                } else if ("qc".equalsIgnoreCase(indexType)) {
                    //逛街指数 shopping
                    indexType_int = 8;
                } else if ("xc".equalsIgnoreCase(indexType)) {
                    //洗车指数 car washing
                    indexType_int = 1;
                } else {
                    // Unknown codes are dropped in the same way as in the domestic index
                    // conversion.
                    Log.i(TAG, "no such index type:" + indexType);
                    continue;
                }

                indexInfo.setType(indexType_int);
                indexInfos.add(indexInfo);
            } catch (Exception e) {
                throw new Exception(e);
            }

        }
        weather.setIndexInfos(indexInfos);
        LibLogger.i(TAG, "transferIndexData indexInfos.size=" + indexInfos.size());
        return weather;
    }

    /**
     * Reads the first entry's combined sunrise and sunset string and splits it into the two times.
     * A null or empty string returns null, not an empty Weather.
     */
    static Weather transferSunriseAndSunset(SunRiseSetResponse sunRiseSetResponse) {
        if (sunRiseSetResponse == null) {
            return null;
        }
        List<SunRiseSetResponse.SunRiseSetBean> sunRiseSetBeans = sunRiseSetResponse.getResult();
        if (sunRiseSetBeans == null || sunRiseSetBeans.size() == 0) {
            return null;
        }
        LibLogger.i(TAG, "transferSunriseAndSunset.size=" + sunRiseSetBeans.size());

        SunRiseSetResponse.SunRiseSetBean sunRiseSetBean = sunRiseSetBeans.get(0);
        if (sunRiseSetBean == null) {
            return null;
        }

        Weather weather = new Weather();
        String sunriseAndSunset = sunRiseSetBean.getSunrise_sunset();
        LibLogger.i(TAG, "transferSunriseAndSunset:" + sunriseAndSunset);
        if (TextUtils.isEmpty(sunriseAndSunset)) {
            return null;
        }
        // String.split takes a regular expression, so the bar is escaped to be matched literally.
        // Trailing empty parts are discarded; for example, "06:12|" splits into a single part.
        String[] sunriseAndSunsetArray = sunriseAndSunset.split("\\|");
        if (sunriseAndSunsetArray != null) {
            LibLogger.i(TAG, "transferSunriseAndSunset split= " + Arrays.toString
                    (sunriseAndSunsetArray));
        }
        // "06:12|18:40" sets sunrise to "06:12" and sunset to "18:40". Any other part count, such
        // as one or three parts, returns the Weather without sun times.
        if (sunriseAndSunsetArray != null && sunriseAndSunsetArray.length == 2) {
            weather.setSunRise(sunriseAndSunsetArray[0]);
            weather.setSunSet(sunriseAndSunsetArray[1]);
        }

        return weather;
    }
}
