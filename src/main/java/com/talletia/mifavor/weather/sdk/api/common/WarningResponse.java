/*
 * Models a weather-warning reply for Gson: the body's result array becomes WarningBean entries,
 * each carrying a station id, an update time and its own w array of WBean alerts. Gson fills the
 * private fields by reflection through the @SerializedName keys, so the getters and setters serve
 * callers only, and renaming a field without changing its annotation leaves the JSON mapping
 * intact. Any key absent from the JSON leaves its field null, the lists included.
 */
package com.talletia.mifavor.weather.sdk.api.common;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WarningResponse extends BaseResponse {
    /**
     * Filled from the JSON key result; it is null, not empty, when the reply lacks that key, so
     * callers must check it before iterating.
     */
    @SerializedName("result")
    private List<WarningBean> result;

    public List<WarningBean> getResult() {
        return result;
    }

    public void setResult(List<WarningBean> result) {
        this.result = result;
    }

    /**
     * One entry per station in result; it is static, so it can be created without an enclosing
     * WarningResponse.
     */
    public static class WarningBean {

        /**
         * The JSON key is all lower case, stationid, while the field is camel case; the annotation
         * keeps the two linked.
         */
        @SerializedName("stationid")
        private String stationId;
        @SerializedName("updateTime")
        private String updateTime;
        /**
         * Alerts for this station, read from the key w; the list may be null or empty.
         */
        @SerializedName("w")
        private List<WBean> w;

        public String getStationId() {
            return stationId;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public List<WBean> getW() {
            return w;
        }

        public void setStationId(String stationid) {
            this.stationId = stationid;
        }

        public void setUpdateTime(String updateTime) {
            this.updateTime = updateTime;
        }

        public void setW(List<WBean> w) {
            this.w = w;
        }

        /**
         * One alert. Every value, the level and type codes included, is held as a String, so any
         * numeric comparison needs the caller to parse it first.
         */
        public static class WBean {
            @SerializedName("alertid")
            private String alertid;
            @SerializedName("city")
            private String city;
            @SerializedName("content")
            private String content;
            @SerializedName("isall")
            private String isall;
            @SerializedName("level")
            private String level;
            @SerializedName("levelNumber")
            private String levelNumber;
            /**
             * The JSON key is spelled provice, and the field, getter and setter follow that
             * spelling; a rename here must keep the annotation value.
             */
            @SerializedName("provice")
            private String provice;
            @SerializedName("publishTime")
            private String publishTime;
            @SerializedName("station")
            private String station;
            @SerializedName("type")
            private String type;
            @SerializedName("typeNumber")
            private String typeNumber;

            public String getAlertid() {
                return alertid;
            }

            public String getCity() {
                return city;
            }

            public String getContent() {
                return content;
            }

            public String getIsall() {
                return isall;
            }

            public String getLevel() {
                return level;
            }

            public String getLevelNumber() {
                return levelNumber;
            }

            public String getProvice() {
                return provice;
            }

            public String getPublishTime() {
                return publishTime;
            }

            public String getStation() {
                return station;
            }

            public String getType() {
                return type;
            }

            public String getTypeNumber() {
                return typeNumber;
            }

            public void setAlertid(String alertid) {
                this.alertid = alertid;
            }

            public void setCity(String city) {
                this.city = city;
            }

            public void setContent(String content) {
                this.content = content;
            }

            public void setIsall(String isall) {
                this.isall = isall;
            }

            public void setLevel(String level) {
                this.level = level;
            }

            public void setLevelNumber(String levelNumber) {
                this.levelNumber = levelNumber;
            }

            public void setProvice(String provice) {
                this.provice = provice;
            }

            public void setPublishTime(String publishTime) {
                this.publishTime = publishTime;
            }

            public void setStation(String station) {
                this.station = station;
            }

            public void setType(String type) {
                this.type = type;
            }

            public void setTypeNumber(String typeNumber) {
                this.typeNumber = typeNumber;
            }
        }
    }
}
