/*
 * Defines the reply to a location lookup on the abroad path, with one result object of place names
 * and station id. Only getters exist, so only Gson, through reflection, fills these objects. No
 * field has @SerializedName, so each JSON key must equal its field name.
 */
package com.talletia.mifavor.weather.sdk.api.common;

public class GeoAbroadCityInfoResponse extends BaseResponse {

    /**
     * A single object, unlike the result lists of the other replies, so the reply JSON must hold
     * an object under "result" here. An array makes the parse fail.
     */
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }


    public static class ResultBean {

        /**
         * time_zone and timezone are separate keys and are kept apart; neither is derived from the
         * other.
         */
        private String time_zone;
        private String timezone;
        private String continent_name_cn;
        private String province_name_cn;
        private String province_name_en;
        private String continent_name_en;
        private String country_name_cn;
        private String city_name_cn;
        private String country_name_en;
        private String city_name_en;
        /**
         * A String field that Gson fills from the key "stationid".
         */
        private String stationid;

        public String getTime_zone() {
            return time_zone;
        }

        public String getTimezone() {
            return timezone;
        }

        public String getContinent_name_cn() {
            return continent_name_cn;
        }

        public String getProvince_name_cn() {
            return province_name_cn;
        }

        public String getProvince_name_en() {
            return province_name_en;
        }

        public String getContinent_name_en() {
            return continent_name_en;
        }

        public String getCountry_name_cn() {
            return country_name_cn;
        }

        public String getCity_name_cn() {
            return city_name_cn;
        }

        public String getCountry_name_en() {
            return country_name_en;
        }

        public String getCity_name_en() {
            return city_name_en;
        }

        public String getStationid() {
            return stationid;
        }

    }
}
