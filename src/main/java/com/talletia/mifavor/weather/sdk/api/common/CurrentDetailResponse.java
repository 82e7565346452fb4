/*
 * Defines the current-conditions reply for the primary path: a result list whose entries inherit
 * station and city fields and hold one nested "current" object. @SerializedName pins each JSON
 * key, so the Java names can differ from the keys, as they do for windir and weatherContent. All
 * readings are Strings, and any absent key leaves its field null.
 */
package com.talletia.mifavor.weather.sdk.api.common;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CurrentDetailResponse extends BaseResponse {

    /**
     * Null when the reply has no "result" key, so check it before use.
     */
    @SerializedName("result")
    private List<CurrentDetailResult> result;

    public List<CurrentDetailResult> getResult() {
        return result;
    }

    public void setResult(List<CurrentDetailResult> result) {
        this.result = result;
    }

    /**
     * Gson fills the inherited CityInfoBaseResponse keys and "current" from the same entry object.
     */
    public static class CurrentDetailResult extends CityInfoBaseResponse {

        /**
         * Null when an entry lacks "current". In that case only the inherited city fields are
         * available.
         */
        @SerializedName("current")
        private CurrentDetail current;

        public CurrentDetail getCurrent() {
            return current;
        }

        public void setCurrent(CurrentDetail current) {
            this.current = current;
        }

        public static class CurrentDetail {
            @SerializedName("temperature")
            private String temperature;
            /**
             * The JSON key is "winddir" but the field is windir. Only the annotation key matters
             * for parsing, so the field can be renamed freely while the key cannot.
             */
            @SerializedName("winddir")
            private String windir;
            @SerializedName("windpower")
            private String windpower;
            /**
             * Read from the key "weather". The setter's parameter is also named weather but
             * assigns this field.
             */
            @SerializedName("weather")
            private String weatherContent;
            @SerializedName("feelstemperature")
            private String feelstemperature;
            @SerializedName("airpressure")
            private String airpressure;
            @SerializedName("humidity")
            private String humidity;
            /**
             * Kept as sent; nothing here maps the index to a description.
             */
            @SerializedName("weatherIndex")
            private String weatherIndex;
            @SerializedName("precipitation")
            private String precipitation;
            /**
             * Visibility and wind speed are text too, so a caller comparing them numerically must
             * parse them first.
             */
            @SerializedName("visibility")
            private String visibility;
            @SerializedName("windspeed")
            private String windspeed;
            /**
             * A String even though it holds a degree value. Parse it before doing arithmetic and
             * handle null when the key is absent.
             */
            @SerializedName("windDirectionDegree")
            private String windDirectionDegree;

            public String getTemperature() {
                return temperature;
            }

            /**
             * The setters only assign, so objects built by hand can hold any text, including null.
             */
            public void setTemperature(final String temperature) {
                this.temperature = temperature;
            }

            public String getWindir() {
                return windir;
            }

            public void setWindir(String windir) {
                this.windir = windir;
            }

            public String getWindpower() {
                return windpower;
            }

            public void setWindpower(String windpower) {
                this.windpower = windpower;
            }

            public String getWeatherContent() {
                return weatherContent;
            }

            public void setWeatherContent(final String weather) {
                this.weatherContent = weather;
            }

            public String getFeelstemperature() {
                return feelstemperature;
            }

            public void setFeelstemperature(String feelstemperature) {
                this.feelstemperature = feelstemperature;
            }

            public String getAirpressure() {
                return airpressure;
            }

            public void setAirpressure(String airpressure) {
                this.airpressure = airpressure;
            }

            public String getHumidity() {
                return humidity;
            }

            public void setHumidity(String humidity) {
                this.humidity = humidity;
            }

            public String getWeatherIndex() {
                return weatherIndex;
            }

            public void setWeatherIndex(String weatherIndex) {
                this.weatherIndex = weatherIndex;
            }

            public String getPrecipitation() {
                return precipitation;
            }

            public void setPrecipitation(String precipitation) {
                this.precipitation = precipitation;
            }

            public String getVisibility() {
                return visibility;
            }

            public void setVisibility(String visibility) {
                this.visibility = visibility;
            }

            public String getWindspeed() {
                return windspeed;
            }

            public void setWindspeed(String windspeed) {
                this.windspeed = windspeed;
            }

            public String getWindDirectionDegree() {
                return windDirectionDegree;
            }

            public void setWindDirectionDegree(final String windDirectionDegree) {
                this.windDirectionDegree = windDirectionDegree;
            }
        }
    }
}
