/*
 * Holds the reply of WEATHER_API.searchAbroadCityInfo: result is a single ResultBean whose data
 * list holds AbroadCityInfo entries. searchHomeCityInfo uses the same path but parses into a class
 * with a different field set. For the same map both send the same request, and only the shape they
 * parse into differs. All fields are strings stored as received.
 */
package com.talletia.mifavor.weather.sdk.api.common;

import java.util.List;

public class SearchedAbroadCityInfoResponse extends BaseResponse {
    /**
     * Null if the reply lacks result. The data list inside it can separately be null.
     */
    private ResultBean result;

    public void setResult(ResultBean result) {
        this.result = result;
    }

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private List<AbroadCityInfo> data;

        public void setData(List<AbroadCityInfo> data) {
            this.data = data;
        }

        public List<AbroadCityInfo> getData() {
            return data;
        }

        /**
         * There are no annotations, so under a converter that maps by field name, each field reads
         * the JSON key of the same name.
         */
        public static class AbroadCityInfo {
            private String prov;
            private String city;
            private String timezone;
            /**
             * Coordinates are strings, so parse them before arithmetic, e.g. with
             * Double.parseDouble, and expect NumberFormatException on a value that is not a
             * number.
             */
            private String lon;
            private String lat;
            private String stationid;
            /**
             * Kept apart from timezone, and neither value is interpreted here.
             */
            private String utc;
            private String nation;
            private String language;

            public void setProv(String prov) {
                this.prov = prov;
            }

            public void setCity(String city) {
                this.city = city;
            }

            public void setTimezone(String timezone) {
                this.timezone = timezone;
            }

            public void setLon(String lon) {
                this.lon = lon;
            }

            public void setLat(String lat) {
                this.lat = lat;
            }

            public void setStationid(String stationid) {
                this.stationid = stationid;
            }

            public void setUtc(String utc) {
                this.utc = utc;
            }

            public void setNation(String nation) {
                this.nation = nation;
            }

            public void setLanguage(String language) {
                this.language = language;
            }

            public String getProv() {
                return prov;
            }

            public String getCity() {
                return city;
            }

            public String getTimezone() {
                return timezone;
            }

            public String getLon() {
                return lon;
            }

            public String getLat() {
                return lat;
            }

            public String getStationid() {
                return stationid;
            }

            public String getUtc() {
                return utc;
            }

            public String getNation() {
                return nation;
            }

            public String getLanguage() {
                return language;
            }
        }
    }
}
