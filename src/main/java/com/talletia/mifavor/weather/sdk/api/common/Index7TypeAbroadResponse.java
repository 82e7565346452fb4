/*
 * Holds the reply of WEATHER_API.fetchIndex7TypeAbroad: a list of ResultBean, each with a
 * stationid, an updatetime and a list of IBean entries. All values stay strings. The beans only
 * store and return what the converter sets, and absent keys leave fields null.
 */
package com.talletia.mifavor.weather.sdk.api.common;

import java.util.List;

public class Index7TypeAbroadResponse extends BaseResponse {
    /**
     * Null if the reply lacks result, so check it before iterating.
     */
    private List<ResultBean> result;

    public void setResult(List<ResultBean> result) {
        this.result = result;
    }

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        /**
         * Stored once per ResultBean, beside the list, not on each IBean.
         */
        private String stationid;
        private String updatetime;
        // field name matches the JSON key "i"
        private List<IBean> i;

        public void setI(List<IBean> i) {
            this.i = i;
        }

        public void setStationid(String stationid) {
            this.stationid = stationid;
        }

        public void setUpdatetime(String updatetime) {
            this.updatetime = updatetime;
        }

        public List<IBean> getI() {
            return i;
        }

        public String getStationid() {
            return stationid;
        }

        public String getUpdatetime() {
            return updatetime;
        }

        public static class IBean {
            private String index_type_ch;
            private String index_content;
            private String index_type;
            private String index_level;
            private String forecasttime;

            public void setIndex_type_ch(String index_type_ch) {
                this.index_type_ch = index_type_ch;
            }

            public void setIndex_content(String index_content) {
                this.index_content = index_content;
            }

            public void setIndex_type(String index_type) {
                this.index_type = index_type;
            }

            public void setIndex_level(String index_level) {
                this.index_level = index_level;
            }

            public void setForecasttime(String forecasttime) {
                this.forecasttime = forecasttime;
            }

            public String getIndex_type_ch() {
                return index_type_ch;
            }

            public String getIndex_content() {
                return index_content;
            }

            public String getIndex_type() {
                return index_type;
            }

            public String getIndex_level() {
                return index_level;
            }

            public String getForecasttime() {
                return forecasttime;
            }
        }
    }
}
