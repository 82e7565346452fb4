/*
 * Defines the JSON shape of an air-quality reply: a result list in which each entry carries
 * station and city fields, plus a nested pollutant object. Gson fills these classes through
 * @SerializedName keys, and the setters allow building the same objects by hand.
 */
package com.talletia.mifavor.weather.sdk.api.common;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AirQualityResponse extends BaseResponse {

    /**
     * Read from the "result" key. It stays null if the reply has no such key, so check for null
     * before iterating.
     */
    @SerializedName("result")
    private List<AirQualityBean> result;

    public List<AirQualityBean> getResult() {
        return result;
    }

    public void setResult(List<AirQualityBean> result) {
        this.result = result;
    }

    /**
     * Inherits stationid, namecn, districtcn, provcn and updateTime from CityInfoBaseResponse.
     * Gson reads those keys at the same level as "p" in each array entry.
     */
    public static class AirQualityBean extends CityInfoBaseResponse {

        /**
         * Null when the entry has no "p" object. Callers must check it before reading any
         * pollutant value.
         */
        @SerializedName("p")
        private PBean p;

        public PBean getP() {
            return p;
        }

        public void setP(PBean p) {
            this.p = p;
        }

        /**
         * Every value is a String, so numeric readings arrive as text and each caller parses them.
         * Gson's String adapter also accepts a bare JSON number here and keeps its text. Any key
         * that is absent, or differs in letter case from the annotation, leaves that field null.
         */
        public static class PBean {

            /**
             * The key is all capitals, while the next key is mixed case. The annotations must
             * match the reply exactly, because Gson key matching is case-sensitive.
             */
            @SerializedName("AQILEVEL")
            private String AQILEVEL;
            @SerializedName("LevelIndex")
            private String LevelIndex;
            @SerializedName("AQI")
            private String AQI;
            @SerializedName("CO")
            private String CO;
            @SerializedName("NO2")
            private String NO2;
            @SerializedName("O3")
            private String O3;
            @SerializedName("PM10")
            private String PM10;
            @SerializedName("PM25")
            private String PM25;
            @SerializedName("SO2")
            private String SO2;
            /**
             * Kept as the raw text sent by the service; nothing here checks or maps its value.
             */
            @SerializedName("MaxPoll")
            private String MaxPoll;
            /**
             * Latitude and longitude also come as strings, so comparing or computing with them
             * needs parsing first.
             */
            @SerializedName("lat")
            private String lat;
            @SerializedName("lng")
            private String lng;
            /**
             * Read from inside "p". It is separate from the namecn that the entry inherits from
             * CityInfoBaseResponse, and the two are never reconciled here.
             */
            @SerializedName("CityName")
            private String CityName;

            public String getAQILEVEL() {
                return AQILEVEL;
            }

            /**
             * The setters only assign; none validates or trims its input.
             */
            public void setAQILEVEL(final String AQILEVEL) {
                this.AQILEVEL = AQILEVEL;
            }

            public String getLevelIndex() {
                return LevelIndex;
            }

            public void setLevelIndex(final String LevelIndex) {
                this.LevelIndex = LevelIndex;
            }

            public String getAQI() {
                return AQI;
            }

            public void setAQI(final String AQI) {
                this.AQI = AQI;
            }

            public String getCO() {
                return CO;
            }

            public void setCO(final String CO) {
                this.CO = CO;
            }

            public String getNO2() {
                return NO2;
            }

            public void setNO2(final String NO2) {
                this.NO2 = NO2;
            }

            public String getO3() {
                return O3;
            }

            public void setO3(final String O3) {
                this.O3 = O3;
            }

            public String getPM10() {
                return PM10;
            }

            public void setPM10(final String PM10) {
                this.PM10 = PM10;
            }

            public String getPM25() {
                return PM25;
            }

            public void setPM25(final String PM25) {
                this.PM25 = PM25;
            }

            public String getSO2() {
                return SO2;
            }

            public void setSO2(final String SO2) {
                this.SO2 = SO2;
            }

            public String getMaxPoll() {
                return MaxPoll;
            }

            public void setMaxPoll(final String MaxPoll) {
                this.MaxPoll = MaxPoll;
            }

            public String getLat() {
                return lat;
            }

            public void setLat(final String lat) {
                this.lat = lat;
            }

            public String getLng() {
                return lng;
            }

            public void setLng(final String lng) {
                this.lng = lng;
            }

            public String getCityName() {
                return CityName;
            }

            public void setCityName(final String CityName) {
                this.CityName = CityName;
            }
        }
    }
}
