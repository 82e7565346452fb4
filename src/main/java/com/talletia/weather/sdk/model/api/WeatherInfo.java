/*
 * Combines one city's identity and location names with its current WeatherDetail and a forecast
 * list, and is built by WeatherContract. toString leaves the place names and coordinates out of
 * the log unless LibLogger.LOGGABLE_DBG is set.
 */
package com.talletia.weather.sdk.model.api;

import com.talletia.mifavor.weather.sdk.logger.LibLogger;

import java.util.List;

/**
 * ClassName: WeatherInfo
 * Description: 天气信息的封装
 */
public class WeatherInfo {

  private String cityId;
  private String district;
  private String city;
  private String province;
  private String country;
  private String timeZone;
  /**
   * Set to 1 or 0 from the city's flag, and left at 0 when the flag is unknown.
   */
  private int dayNightSaving;
  /**
   * The latitude and longitude strings are stored as the caller passed them. They are set only by
   * the coordinate lookup and are null for stored cities.
   */
  private String latitude;
  private String longitude;
  private WeatherDetail current;
  private List<WeatherDetail> daysForecast;

  public String getCity() {
    return city;
  }

  public String getCityId() {
    return cityId;
  }

  public String getCountry() {
    return country;
  }

  public WeatherDetail getCurrent() {
    return current;
  }

  public int getDayNightSaving() {
    return dayNightSaving;
  }

  public List<WeatherDetail> getDaysForecast() {
    return daysForecast;
  }

  public String getDistrict() {
    return district;
  }

  public String getLatitude() {
    return latitude;
  }

  public String getLongitude() {
    return longitude;
  }

  public String getProvince() {
    return province;
  }

  public String getTimeZone() {
    return timeZone;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public void setCityId(String cityId) {
    this.cityId = cityId;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public void setCurrent(WeatherDetail current) {
    this.current = current;
  }

  public void setDayNightSaving(int dayNightSaving) {
    this.dayNightSaving = dayNightSaving;
  }

  public void setDaysForecast(List<WeatherDetail> daysForecast) {
    this.daysForecast = daysForecast;
  }

  public void setDistrict(String district) {
    this.district = district;
  }

  public void setLatitude(String lat) {
    this.latitude = lat;
  }

  public void setLongitude(String lng) {
    this.longitude = lng;
  }

  public void setProvince(String province) {
    this.province = province;
  }

  public void setTimeZone(String timeZone) {
    this.timeZone = timeZone;
  }

  @Override
  public String toString() {
    StringBuilder builder;
    // With debug logging off, only cityId and timeZone are printed here, which keeps district,
    // city, province, country and coordinates out of the output.
    if (LibLogger.LOGGABLE_DBG) {
      builder = new StringBuilder();
      builder.append("WeatherInfo{")
          .append("cityId='").append(cityId).append('\'')
          .append(", district='").append(district).append('\'')
          .append(", city='").append(city).append('\'')
          .append(", province='").append(province).append('\'')
          .append(", country='").append(country).append('\'')
          .append(", timeZone='").append(timeZone).append('\'')
          .append(", dayNightSaving=").append(dayNightSaving)
          .append(", latitude=").append(latitude)
          .append(", longitude=").append(longitude);
    } else {
      builder = new StringBuilder();
      builder.append("WeatherInfo{")
          .append("cityId='").append(cityId).append('\'')
          .append(", timeZone='").append(timeZone).append('\'');
    }
    // Both branches end the same way, and the nested details are printed through their own
    // toString.
    return builder.append(", current=").append(current)
        .append(", daysForecast=").append(daysForecast)
        .append('}').toString();
  }
}
