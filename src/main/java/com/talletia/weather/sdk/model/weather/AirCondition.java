/*
 * Holds an air-quality reading as two strings, an index value and its level, read and written
 * through plain accessors.
 */
package com.talletia.weather.sdk.model.weather;

/**
 * AirCondition
 */

public class AirCondition {
    private String aqi;
    private String aqiLevel;

    public String getAqi() {
        return aqi;
    }

    public String getAqiLevel() {
        return aqiLevel;
    }

    public void setAqi(String aqi) {
        this.aqi = aqi;
    }

    public void setAqiLevel(String aqiLevel) {
        this.aqiLevel = aqiLevel;
    }
}
