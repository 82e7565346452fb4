/*
 * Holds the reply of WEATHER_API.searchHomeCityInfo: result is a single ResultBean whose data list
 * holds HomeCityInfo entries. It shares its request path with searchAbroadCityInfo but keeps a
 * different field set, with district in place of the coordinate and time fields. Everything is
 * stored as a string exactly as the converter sets it.
 */
package com.talletia.mifavor.weather.sdk.api.common;

import java.util.List;

public class SearchedHomeCityInfoResponse extends BaseResponse {
    /**
     * Null when the reply has no result key.
     */
    private ResultBean result;

    public void setResult(ResultBean result) {
        this.result = result;
    }

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private List<HomeCityInfo> data;

        public void setData(List<HomeCityInfo> data) {
            this.data = data;
        }

        public List<HomeCityInfo> getData() {
            return data;
        }

        public static class HomeCityInfo {
            private String stationid;
            private String district;
            private String prov;
            private String city;
            private String language;
            private String nation;

            public void setStationid(String stationid) {
                this.stationid = stationid;
            }

            public void setDistrict(String district) {
                this.district = district;
            }

            public void setProv(String prov) {
                this.prov = prov;
            }

            public void setCity(String city) {
                this.city = city;
            }

            public void setLanguage(String language) {
                this.language = language;
            }

            public void setNation(String nation) {
                this.nation = nation;
            }

            public String getStationid() {
                return stationid;
            }

            public String getDistrict() {
                return district;
            }

            public String getProv() {
                return prov;
            }

            public String getCity() {
                return city;
            }

            public String getLanguage() {
                return language;
            }

            public String getNation() {
                return nation;
            }
        }
    }
}
