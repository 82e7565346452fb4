/*
 * Holds the weather for one point in time, either the current conditions or one forecast day, and
 * is filled by WeatherContract.convertWeatherToDetail. It has plain getters and setters and a
 * toString for logging. Nullable wrapper types mark values the source lacked, and the two weather
 * type ints fall back to 99 when no icon was given.
 */
package com.talletia.weather.sdk.model.api;

/**
 * ClassName: WeatherDetail
 * Description: 天气具体信息，包含当前天气以及预测的数据
 */
public class WeatherDetail {

  private String updateTime;
  /**
   * The source Weather's epoch date, stored as given; it is null when the source had none.
   */
  private Long timeMills;
  /**
   * This 99 stays whenever the source icon is null, so callers cannot tell "no icon" from a real
   * type 99. The description is then left null.
   */
  private int weatherType = 99; // 默认值
  private String weatherDescription;
  private int weatherTypeNight = 99; // 默认值
  private String weatherDescriptionNight;
  private String aqiValue;
  private String aqiLevel;
  /**
   * These temperatures hold whatever TemperatureUtils returned, and they are null when it returned
   * null.
   */
  private Float currentTemp;
  private Float maxTemp;
  private Float minTemp;
  private String windPower;
  private String windDirection;

  @Override
  public String toString() {
    // Values are printed as they are, so a missing value shows as null; the weather types and
    // descriptions are printed without quotes.
    return "WeatherDetail{" +
        "updateTime='" + updateTime + '\'' +
        ", timeMills='" + timeMills + '\'' +
        ", weatherType=" + weatherType +
        ", weatherDescription=" + weatherDescription +
        ", weatherTypeNight=" + weatherTypeNight +
        ", weatherDescriptionNight=" + weatherDescriptionNight +
        ", aqiValue='" + aqiValue + '\'' +
        ", aqiLevel='" + aqiLevel + '\'' +
        ", currentTemp=" + currentTemp +
        ", maxTemp=" + maxTemp +
        ", minTemp=" + minTemp +
        ", windPower='" + windPower + '\'' +
        ", windDirection='" + windDirection + '\'' +
        '}';
  }

  public String getAqiLevel() {
    return aqiLevel;
  }

  public String getAqiValue() {
    return aqiValue;
  }

  public Float getCurrentTemp() {
    return currentTemp;
  }

  public Float getMaxTemp() {
    return maxTemp;
  }

  public Float getMinTemp() {
    return minTemp;
  }

  public Long getTimeMills() { return timeMills; }

  public String getUpdateTime() { return updateTime; }

  public String getWeatherDescription() { return weatherDescription; }

  public String getWeatherDescriptionNight() { return weatherDescriptionNight; }

  public int getWeatherType() { return weatherType; }

  public int getWeatherTypeNight() { return weatherTypeNight; }

  public String getWindDirection() {
    return windDirection;
  }

  public String getWindPower() {
    return windPower;
  }

  public void setAqiLevel(String aqiLevel) {
    this.aqiLevel = aqiLevel;
  }

  public void setAqiValue(String aqiValue) {
    this.aqiValue = aqiValue;
  }

  public void setCurrentTemp(Float currentTemp) {
    this.currentTemp = currentTemp;
  }

  public void setMaxTemp(Float maxTemp) {
    this.maxTemp = maxTemp;
  }

  public void setMinTemp(Float minTemp) {
    this.minTemp = minTemp;
  }

  public void setTimeMills(Long timeMills) {
    this.timeMills = timeMills;
  }

  public void setUpdateTime(String updateTime) {
    this.updateTime = updateTime;
  }

  public void setWeatherDescription(String weatherDescription) {
    this.weatherDescription = weatherDescription;
  }

  public void setWeatherDescriptionNight(String weatherDescriptionNight) {
    this.weatherDescriptionNight = weatherDescriptionNight;
  }

  public void setWeatherType(int weatherType) { this.weatherType = weatherType; }

  public void setWeatherTypeNight(int weatherTypeNight) { this.weatherTypeNight = weatherTypeNight; }

  public void setWindDirection(String windDirection) { this.windDirection = windDirection; }

  public void setWindPower(String windPower) { this.windPower = windPower; }
}
