/*
 * Defines the daily forecast reply for the primary path: result entries that inherit station and
 * city fields and hold a list of forecast days. Each day splits its readings into separate am and
 * pm fields, all Strings with keys pinned by @SerializedName. Missing keys leave null, and no
 * value is parsed or checked here.
 */
package com.talletia.mifavor.weather.sdk.api.common;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DialyForecastResponse extends BaseResponse {
    /**
     * Null when the reply has no "result" key, so check it before use.
     */
    @SerializedName("result")
    private List<DailyForecastBean> result;

    public List<DailyForecastBean> getResult() {
        return result;
    }

    public void setResult(List<DailyForecastBean> result) {
        this.result = result;
    }

    /**
     * Reads the inherited CityInfoBaseResponse keys from the same entry that holds "forecast".
     */
    public static class DailyForecastBean extends CityInfoBaseResponse {
        /**
         * Null when the key is absent. Otherwise it holds one element per forecast day, in the
         * JSON order.
         */
        @SerializedName("forecast")
        private List<ForecastBean> forecast;

        public List<ForecastBean> getForecast() {
            return forecast;
        }

        public void setForecast(List<ForecastBean> forecast) {
            this.forecast = forecast;
        }

        /**
         * Each reading comes as an am and pm pair. A caller wanting one daily value must choose
         * between or combine the two, and either may be null on its own.
         */
        public static class ForecastBean {

            /**
             * Kept as raw text; the Date format configured on Gson applies only to Date fields, so
             * this String is left untouched.
             */
            @SerializedName("forecasttime")
            private String forecasttime;
            /**
             * Temperatures are strings and need parsing before any comparison, such as finding the
             * day's high from the am and pm values.
             */
            @SerializedName("temperature_am")
            private String temperature_am;
            @SerializedName("temperature_pm")
            private String temperature_pm;
            @SerializedName("weather_am")
            private String weather_am;
            @SerializedName("weather_pm")
            private String weather_pm;
            @SerializedName("windpower_am")
            private String windpower_am;
            @SerializedName("windpower_pm")
            private String windpower_pm;
            @SerializedName("winddir_am")
            private String winddir_am;
            @SerializedName("winddir_pm")
            private String winddir_pm;
            /**
             * Kept as sent; nothing here maps the index codes to descriptions.
             */
            @SerializedName("weather_index_am")
            private String weather_index_am;
            @SerializedName("weather_index_pm")
            private String weather_index_pm;
            /**
             * One String carries both values. Splitting it is left to the caller and is not
             * defined here.
             */
            @SerializedName("sunrise_sunset")
            private String sunrise_sunset;

            public String getForecasttime() {
                return forecasttime;
            }

            /**
             * The setters only assign, so objects built by hand need every am and pm field set to
             * look like a parsed day.
             */
            public void setForecasttime(final String forecasttime) {
                this.forecasttime = forecasttime;
            }

            public String getTemperature_am() {
                return temperature_am;
            }

            public void setTemperature_am(final String temperature_am) {
                this.temperature_am = temperature_am;
            }

            public String getTemperature_pm() {
                return temperature_pm;
            }

            public void setTemperature_pm(final String temperature_pm) {
                this.temperature_pm = temperature_pm;
            }

            public String getWeather_am() {
                return weather_am;
            }

            public void setWeather_am(final String weather_am) {
                this.weather_am = weather_am;
            }

            public String getWeather_pm() {
                return weather_pm;
            }

            public void setWeather_pm(final String weather_pm) {
                this.weather_pm = weather_pm;
            }

            public String getWindpower_am() {
                return windpower_am;
            }

            public void setWindpower_am(final String windpower_am) {
                this.windpower_am = windpower_am;
            }

            public String getWindpower_pm() {
                return windpower_pm;
            }

            public void setWindpower_pm(final String windpower_pm) {
                this.windpower_pm = windpower_pm;
            }

            public String getWinddir_am() {
                return winddir_am;
            }

            public void setWinddir_am(final String winddir_am) {
                this.winddir_am = winddir_am;
            }

            public String getWinddir_pm() {
                return winddir_pm;
            }

            public void setWinddir_pm(final String winddir_pm) {
                this.winddir_pm = winddir_pm;
            }

            public String getWeather_index_am() {
                return weather_index_am;
            }

            public void setWeather_index_am(final String weather_index_am) {
                this.weather_index_am = weather_index_am;
            }

            public String getWeather_index_pm() {
                return weather_index_pm;
            }

            public void setWeather_index_pm(final String weather_index_pm) {
                this.weather_index_pm = weather_index_pm;
            }

            public String getSunrise_sunset() {
                return sunrise_sunset;
            }

            public void setSunrise_sunset(final String sunrise_sunset) {
                this.sunrise_sunset = sunrise_sunset;
            }
        }
    }
}
