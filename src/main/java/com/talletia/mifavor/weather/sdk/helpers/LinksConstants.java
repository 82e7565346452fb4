/*
 * Builds web page addresses for the weather views of a city. Each getter returns null when a
 * required argument is null or empty. Otherwise it picks a base address, appends the id and the
 * page-specific parameters, and ends with the ivsion parameter followed by the lang parameter from
 * appendLanguage. City.isHomeCityId decides the path. The air, alert, daily detail and two-hour
 * pages return null for ids it rejects. The home, index and 15-day pages handle those ids through
 * other variants.
 */
package com.talletia.mifavor.weather.sdk.helpers;

import com.talletia.weather.sdk.model.city.City;

public class LinksConstants {

  private static final String WEATHER_ZTE = "https://weather.example/";

  private static final String URL_HOME = WEATHER_ZTE + "home?";//聚合页

  private static final String URL_INDEX = WEATHER_ZTE + "index?";//指数页

  private static final String URL_DETAIL = WEATHER_ZTE +
      "jinrixiangqing?";//逐日详情页

  private static final String URL_AIR = WEATHER_ZTE + "air?";//空气页

  private static final String URL_FORECAST = WEATHER_ZTE + "forecast?";//15日预报页

  private static final String URL_ALERT = WEATHER_ZTE + "alert?";//预警详情页

  private static final String URL_TAI_FENG = WEATHER_ZTE + "zhuanti/taifeng.html";//台风页

  private static final String URL_INDEX_ABROAD = WEATHER_ZTE + "indexgj.html?";//国外指数页

  private static final String URL_FORECAST_ABROAD = WEATHER_ZTE + "fforecast?";//国外15日预报页

  private static final String URL_FORECAST_2_HOURS = WEATHER_ZTE + "pop.html?";//2小时预报


  /**
   * For a home id the result is URL_FORECAST plus "id=<cityId>&a=0&vip=0&ivsion=v1&lang=cn" when
   * the language is zh. Other ids use URL_FORECAST_ABROAD and omit a and vip.
   */
  public static String getLink15DaysWeatherForecast(String cityId) {
    if (isEmpty(cityId)) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    String prefix = "id=";

    if (City.isHomeCityId(cityId)) {
      // 15日预报页(国内)
      sb.append(URL_FORECAST);
      sb.append(prefix + cityId);
      sb.append("&a=0&vip=0");

    } else {
      // 国外15日预报页(国外)
      sb.append(URL_FORECAST_ABROAD);
      sb.append(prefix + cityId);
    }

    sb.append("&ivsion=" + "v1");

    appendLanguage(sb);

    return sb.toString();
  }

  // 2小时预报(目前只在中国范围以内)
  public static String getLink2HoursWeatherForecast(String locationKey) {
    if (isEmpty(locationKey)) {
      return null;
    }

    if (!City.isHomeCityId(locationKey)) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    sb.append(URL_FORECAST_2_HOURS);
    sb.append("id=" + locationKey);
    sb.append("&a=0&vip=0");
    sb.append("&ivsion=" + "v1");
    appendLanguage(sb);

    return sb.toString();
  }

  public static String getLinkAirCondition(String cityId) {
    if (isEmpty(cityId)) {
      return null;
    }

    if (!City.isHomeCityId(cityId)) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    sb.append(URL_AIR);
    sb.append("id=" + cityId);
    sb.append("&a=0&vip=0");
    sb.append("&ivsion=" + "v1");
    appendLanguage(sb);

    return sb.toString();
  }

  // 异常天气预警(目前只支持中国大陆以内的城市)
  public static String getLinkAlert(String alertId, String cityId) {
    // The alert id goes into id and the city id into cityid, so swapping the arguments produces a
    // different link.
    if (isEmpty(alertId) || isEmpty(cityId)) {
      return null;
    }

    if (!City.isHomeCityId(cityId)) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    sb.append(URL_ALERT);

    String prefix = "id=";
    sb.append(prefix + alertId);

    sb.append("&");

    prefix = "cityid=";
    sb.append(prefix + cityId);

    sb.append("&ivsion=" + "v1");
    appendLanguage(sb);

    return sb.toString();
  }

  /**
   * The day number is appended as given, with no range check; day 3 produces
   * "...id=<cityId>&d=3&a=0&vip=0&ivsion=v1&lang=cn".
   */
  public static String getLinkEveryDayWeather(String cityId, int day) {
    if (isEmpty(cityId)) {
      return null;
    }

    if (!City.isHomeCityId(cityId)) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    sb.append(URL_DETAIL);

    String prefix = "id=";
    sb.append(prefix + cityId);

    sb.append("&");

    prefix = "d=";
    sb.append(prefix + day);

    sb.append("&a=0&vip=0");
    sb.append("&ivsion=" + "v1");
    appendLanguage(sb);

    return sb.toString();
  }

  /**
   * 聚合页
   */
  public static String getLinkForHome(String cityId) {
    if (isEmpty(cityId)) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    sb.append(URL_HOME);

    String prefix = "id=";
    sb.append(prefix + cityId);

    // Only home ids get the a and vip parameters here; other ids keep the same base page.
    if (City.isHomeCityId(cityId)) {
      sb.append("&a=0&vip=0");
    }

    sb.append("&ivsion=" + "v1");
    appendLanguage(sb);

    return sb.toString();
  }

  /**
   * 指数页
   */
  public static String getLinkIndex(String cityId, String type) {
    if (isEmpty(type) || isEmpty(cityId)) {
      return null;
    }

    String prefix;
    StringBuilder sb = new StringBuilder();

    // The base page differs by id, but both variants receive the same id and type parameters.
    if (City.isHomeCityId(cityId)) {
      sb.append(URL_INDEX);
    } else {
      sb.append(URL_INDEX_ABROAD);
    }

    prefix = "id=";
    sb.append(prefix + cityId);

    sb.append("&");

    prefix = "type=";
    sb.append(prefix + type);

    sb.append("&ivsion=" + "v1");
    appendLanguage(sb);

    return sb.toString();
  }

  /**
   * Each builder calls this as its final step, so lang is always the last parameter. Only an exact
   * "zh" from TimeTools.getLanguage gives lang=cn; any other value, including null, gives lang=en.
   */
  private static void appendLanguage(StringBuilder sb) {

    if (("zh").equals(TimeTools.getLanguage())) {
      sb.append("&lang=cn");
    } else {
      sb.append("&lang=en");
    }

  }

  /**
   * Null and zero-length values count as empty; whitespace-only ids pass this check.
   */
  public static boolean isEmpty(CharSequence str) {
    return str == null ? true : str.length() == 0;
  }

}
