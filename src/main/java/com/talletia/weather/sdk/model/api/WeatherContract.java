/*
 * Turns stored or freshly fetched city records into WeatherInfo objects for callers of the weather
 * SDK. The default-city and located-city getters read a City from CityDataRepo, and the coordinate
 * lookup asks InternalApi for one. Each City then passes through addCityInfo for names and time
 * zone, and addWeatherInfo for current and forecast data. addWeatherInfo builds every
 * WeatherDetail with convertWeatherToDetail, which gets its text from getWeatherDescription.
 * hasDoubleClock compares the time zones of the two stored cities, and every method is static with
 * no state beyond constant URIs and column names.
 */
package com.talletia.weather.sdk.model.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.talletia.mifavor.weather.sdk.api.InternalApi;
import com.talletia.mifavor.weather.sdk.helpers.CommonUtils;
import com.talletia.mifavor.weather.sdk.helpers.TemperatureUtils;
import com.talletia.weather.sdk.model.city.City;
import com.talletia.weather.sdk.model.city.CityDataRepo;
import com.talletia.weather.sdk.model.weather.AirCondition;
import com.talletia.weather.sdk.model.weather.Weather;
import com.talletia.weather.sdk.model.weather.Weathers;
import com.talletia.weather.sdk.model.weather.WindInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ClassName: WeatherContract
 * Description: 获取天气数据接口提供类
 */
public class WeatherContract {

  /**
   * String keys that name weather columns; several match WeatherDetail fields, such as timeMills,
   * curr_temper and aqi_level.
   */
  public interface WeatherDataColumn {
    String COLUMN_CITY_ID = "city_id";
    String COLUMN_CITY_NAME = "city_name";
    String COLUMN_TIME_ZONE = "time_zone";
    String COLUMN_TIME = "time";
    String COLUMN_TIME_MILLS = "timeMills";
    String COLUMN_WEATHER_TYPE = "weather_type";
    String COLUMN_WEATHER_DESCRIPTION = "weather_description";
    String COLUMN_AQI_VALUE = "aqi_value";
    String COLUMN_AQI_LEVEL = "aqi_level";
    String COLUMN_CURR_TEMPER = "curr_temper";
    String COLUMN_WIND_POWER = "wind_power";
    String COLUMN_WIND_DIRECTION = "wind_direction";
    String COLUMN_HIGH_TEMPER = "high_temper";
    String COLUMN_LOW_TEMPER = "low_temper";
  }

  public static final String TAG = "WeatherContract";
  public static final String LOC_CITY_WEATHER = "LocCityWeather";
  public static final String DEFAULT_CITY_WEATHER = "DefaultCityWeather";
  public static final String AUTHORITY = "cn.dradaria.weather.api";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
  /**
   * Built by appending the LOC_CITY_WEATHER path segment to AUTHORITY_URI;
   * DEFAULT_CITY_WEATHER_URI does the same with DEFAULT_CITY_WEATHER.
   */
  public static final Uri LOC_CITY_WEATHER_URI =
      Uri.withAppendedPath(AUTHORITY_URI, LOC_CITY_WEATHER);
  public static final Uri DEFAULT_CITY_WEATHER_URI =
      Uri.withAppendedPath(AUTHORITY_URI, DEFAULT_CITY_WEATHER);

  /**
   * 获取用户设置的默认城市天气信息
   *
   * @param context context
   * @return weatherInfo，没有返回null
   */
  public static WeatherInfo getDefaultCityWeatherInfo(Context context) {
    // A missing default city gives null, but a city without weathers still gives a WeatherInfo
    // that holds only its city fields.
    City city = CityDataRepo.queryDefaultCity(context);
    if (city == null) {
      Log.i(TAG, "query default no city info");
      return null;
    }
    return converterCityToWeatherInfo(context, city);
  }

  /**
   * 获取用户设置的定位城市天气信息
   *
   * @param context context
   * @return WeatherInfo，没有返回null
   */
  public static WeatherInfo getLocatedCityWeatherInfo(Context context) {
    City city = CityDataRepo.queryLocatedCity(context);
    if (city == null) {
      Log.i(TAG, "query located no city info");
      return null;
    }
    return converterCityToWeatherInfo(context, city);
  }

  /**
   * 返回是否使用双钟，即定位城市与默认城市的时区是否不同
   */
  public static boolean hasDoubleClock(Context context) {
    // True only when both cities exist, the located one has a non-empty time zone, and the names
    // differ. For example, located "Europe/London" against default "Asia/Shanghai" gives true,
    // while an empty located zone gives false even if the default has one.
    City locatedCity = CityDataRepo.queryLocatedCity(context);
    if (locatedCity == null) {
      Log.i(TAG, "query no located city info");
      return false;
    }
    City defautCity = CityDataRepo.queryDefaultCity(context);
    if (defautCity == null) {
      Log.i(TAG, "query no default city info");
      return false;
    }
    // 定位城市有时区数据，且与默认城市的时区不同
    return !TextUtils.isEmpty(locatedCity.getTimezoneName())
        && !locatedCity.getTimezoneName().equals(defautCity.getTimezoneName());
  }

  /**
   * 查询经纬度指向的城市的天气
   * @param context
   * @param lat 纬度
   * @param lng 经度
   * @return 该经纬度的天气
   */
  public static WeatherInfo fetchWeatherByLatitudeAndLongitude(Context context, String lat, String lng) {
    return fetchWeatherByLatitudeAndLongitude(context, lat, lng, null);
  }

  /**
   * 主动查询经纬度指向的城市的天气。
   * <p>
   * 当config要求不获取天气数据时，只返回城市信息
   */
  public static WeatherInfo fetchWeatherByLatitudeAndLongitude(Context context, String lat, String lng, IConfig config) {
    if (context == null) {
      Log.i(TAG, "fetchWeatherByLatitudeAndLongitude null context");
      return null;
    }
    // The raw strings are parsed first, and a null from either parse ends the call with null. The
    // original strings, not the parsed doubles, are later stored as latitude and longitude.
    Double latDouble = CommonUtils.stringToDouble(lat);
    Double lngDouble = CommonUtils.stringToDouble(lng);
    if (latDouble == null || lngDouble == null) {
      Log.i(TAG, "fetchWeatherByLatitudeAndLongitude invalid param");
      return null;
    }
    try {
      // Any exception thrown here or in the conversions below is caught at the end of the method,
      // and the method then returns null.
      City city = InternalApi
          .fetchWeatherByLatitudeAndLongitude(context, latDouble, lngDouble,
              163, config);
      if (city == null) {
        Log.i(TAG, "fetchWeatherByLatitudeAndLongitude null data");
        return null;
      } else {
        Log.i(TAG, "fetchWeatherByLatitudeAndLongitude city=" + city);
        // A null config takes the full weather path; only a config whose needToFetchWeatherData
        // returns false gives the city-only result.
        if (config != null && !config.needToFetchWeatherData()) {
          Log.i(TAG, "fetchWeatherByLatitudeAndLongitude city only");
          WeatherInfo weatherInfo = new WeatherInfo();
          weatherInfo.setLatitude(lat);
          weatherInfo.setLongitude(lng);
          addCityInfo(weatherInfo, city);
          return weatherInfo;
        }
        Weathers weathers = city.getWeathers();
        // With a data-saved flag of 0 the whole call returns null; it does not fall back to a
        // city-only result.
        if (weathers == null || weathers.getDataSavedFlag() == 0) {
          return null;
        }
        Log.i(TAG, "fetchWeatherByLatitudeAndLongitude city and weather");
        WeatherInfo weatherInfo = new WeatherInfo();
        weatherInfo.setLatitude(lat);
        weatherInfo.setLongitude(lng);
        addCityInfo(weatherInfo, city);
        addWeatherInfo(weatherInfo, context, weathers);
        return weatherInfo;
      }
    } catch (Exception err) {
      err.printStackTrace();
    }
    return null;
  }

  /**
   * Used by the stored-city getters, this method does not check the data-saved flag and leaves
   * latitude and longitude null.
   */
  private static WeatherInfo converterCityToWeatherInfo(Context context, City city) {
    WeatherInfo weatherInfo = new WeatherInfo();
    addCityInfo(weatherInfo, city);
    Weathers weathers = city.getWeathers();
    if (weathers != null) {
      addWeatherInfo(weatherInfo, context, weathers);
    }
    return weatherInfo;
  }

  public static void addCityInfo(WeatherInfo weatherInfo, City city) {
    if (weatherInfo != null && city != null) {
      // Only the language code is compared, so a Chinese locale with any region gets the Chinese
      // names, and every other language, such as "en" or "fr", gets the English set.
      weatherInfo.setCityId(city.getLocationKey());
      // 根据当前语言返回
      if ("zh".equals(Locale.getDefault().getLanguage())) {
        weatherInfo.setDistrict(city.getName());
        weatherInfo.setCity(city.getCityName());
        weatherInfo.setProvince(city.getProvince());
        weatherInfo.setCountry(city.getCountry());
      } else {
        weatherInfo.setDistrict(city.getNameEn());
        weatherInfo.setCity(city.getCityNameEn());
        weatherInfo.setProvince(city.getProvinceEn());
        weatherInfo.setCountry(city.getCountryEn());
      }
      weatherInfo.setTimeZone(city.getTimezoneName());
      // A null flag leaves dayNightSaving at its int default of 0, which reads the same as "no
      // saving".
      if (city.getTimezoneIsDayNightSaving() != null) {
        weatherInfo.setDayNightSaving(city.getTimezoneIsDayNightSaving() ? 1 : 0);
      }
    }
  }

  /**
   * 添加天气数据
   *
   * @param weatherInfo weatherInfo
   * @param weathers    weathers
   */
  public static void addWeatherInfo(WeatherInfo weatherInfo, Context context, Weathers weathers) {
    // weatherInfo must be non-null whenever weathers is non-null, because the setters below are
    // called on it without a check.
    if (weathers != null) {
      if (weathers.hasCurrentConditiondata()) {
        Weather curWeather = weathers.getCurrentCondition();
        if (curWeather != null) {
          weatherInfo.setCurrent(convertWeatherToDetail(context, curWeather));
        }
      }
      if (weathers.hasDailyForecastsData()) {
        List<Weather> weathersList = weathers.getFiveDaysForecasts();
        // Null entries are skipped, so the list can be shorter than the source. For example, five
        // forecasts with one null give four details, and an empty or absent source list leaves
        // daysForecast unset.
        if (weathersList != null && weathersList.size() > 0) {
          List<WeatherDetail> detailList = new ArrayList<>();
          weathers.hasYesterdayData();
          for (int i = 0; i < weathersList.size(); i++) {
            Weather weather = weathersList.get(i);
            if (weather != null) {
              detailList.add(convertWeatherToDetail(context, weather));
            }
          }
          weatherInfo.setDaysForecast(detailList);
        }
      }
    }
  }

  /**
   * A null source gives an empty detail whose types stay 99 and whose other fields stay null.
   */
  public static WeatherDetail convertWeatherToDetail(Context context, Weather srcWeather) {
    WeatherDetail weatherDetail = new WeatherDetail();
    if (srcWeather != null) {
      String updateTime;
      String aqiLevel = null;
      String aqiValue = null;
      Float currentTemp;
      Float maxTemp;
      Float minTemp;
      String windPower = null;
      String windDirection = null;
      updateTime = srcWeather.getLocalDate();

      AirCondition aqi = srcWeather.getAirCondition();
      if (aqi != null) {
        aqiLevel = aqi.getAqiLevel();
        aqiValue = aqi.getAqi();
      }
      // Each temperature is passed with the context to TemperatureUtils.getTemperatureOfCelsius,
      // and that result is stored as it comes back.
      currentTemp = TemperatureUtils.getTemperatureOfCelsius(context, srcWeather.getTemperature());
      minTemp = TemperatureUtils.getTemperatureOfCelsius(context, srcWeather.getMinTemperature());
      maxTemp = TemperatureUtils.getTemperatureOfCelsius(context, srcWeather.getMaxTemperature());

      WindInfo windInfo = srcWeather.getWindInfo();
      if (windInfo != null) {
        windPower = windInfo.getWindpower();
        windDirection = windInfo.getWindir();
      }
      weatherDetail.setUpdateTime(updateTime);
      weatherDetail.setTimeMills(srcWeather.getEpochDate());
      // A null day or night icon leaves that type at the default 99, and its description stays
      // null rather than "".
      Integer weatherType = srcWeather.getWeatherTypeIcon();
      if (weatherType != null) {
        weatherDetail.setWeatherType(weatherType);
        weatherDetail.setWeatherDescription(getWeatherDescription(context, weatherType));
      }
      Integer weatherTypeNight = srcWeather.getWeatherTypeIconNight();
      if (weatherTypeNight != null) {
        weatherDetail.setWeatherTypeNight(weatherTypeNight);
        weatherDetail.setWeatherDescriptionNight(getWeatherDescription(context, weatherTypeNight));
      }
      weatherDetail.setAqiLevel(aqiLevel);
      weatherDetail.setAqiValue(aqiValue);
      weatherDetail.setCurrentTemp(currentTemp);
      weatherDetail.setMaxTemp(maxTemp);
      weatherDetail.setMinTemp(minTemp);
      weatherDetail.setWindDirection(windDirection);
      weatherDetail.setWindPower(windPower);
    }
    return weatherDetail;
  }

  public static String getWeatherDescription(Context context, int weatherID) {
    // The resource name is built from the id, so id 7 looks up the string "weather_7" in the
    // context's own package. An unknown name returns 0 from getIdentifier, and the method then
    // returns "". A null context throws.
    int id = context.getResources().getIdentifier("weather_" + weatherID, "string", context.getPackageName());
    if (id != 0) {
      return context.getString(id);
    }
    return "";
  }

}
