/*
 * Defines the reply that carries the previous day's AQI range per station, read by Gson into a
 * result list. Each value is kept as a string exactly as sent.
 */
package com.talletia.mifavor.weather.sdk.api.common;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AqiYesterdayResponse extends BaseResponse {

    @SerializedName("result")
    private List<AqiYesterdayBean> result;

    public List<AqiYesterdayBean> getResult() {
        return result;
    }

    public void setResult(List<AqiYesterdayBean> result) {
        this.result = result;
    }

    /**
     * Does not extend CityInfoBaseResponse, so it carries its own stationid key and none of the
     * city name fields.
     */
    public static class AqiYesterdayBean {

        @SerializedName("aqiMax")
        private String aqiMax;
        @SerializedName("aqiMin")
        private String aqiMin;
        /**
         * A plain String, so the Date format configured on the Retrofit Gson does not apply, and
         * the text is kept unparsed.
         */
        @SerializedName("forecasttime")
        private String forecasttime;
        @SerializedName("stationid")
        private String stationid;

        public String getAqiMax() {
            return aqiMax;
        }

        public void setAqiMax(String aqiMax) {
            this.aqiMax = aqiMax;
        }

        public String getAqiMin() {
            return aqiMin;
        }

        public void setAqiMin(String aqiMin) {
            this.aqiMin = aqiMin;
        }

        public String getForecasttime() {
            return forecasttime;
        }

        public void setForecasttime(String forecasttime) {
            this.forecasttime = forecasttime;
        }

        public String getStationid() {
            return stationid;
        }

        public void setStationid(String stationid) {
            this.stationid = stationid;
        }
    }
}
