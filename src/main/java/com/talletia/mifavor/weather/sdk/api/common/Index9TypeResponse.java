/*
 * Holds the reply of WEATHER_API.fetchIndex9Type: a list of IndexTypeBean, each combining the
 * fields inherited from CityInfoBaseResponse with a list of IndexBean entries. Gson's
 * @SerializedName pins every declared field to a fixed JSON key, so the Java fields can be renamed
 * without changing what is read. All index values stay strings and are only stored and returned.
 */
package com.talletia.mifavor.weather.sdk.api.common;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Index9TypeResponse extends BaseResponse {

    /**
     * Null when the body has no result key.
     */
    @SerializedName("result")
    private List<IndexTypeBean> result;

    public List<IndexTypeBean> getResult() {
        return result;
    }

    public void setResult(List<IndexTypeBean> result) {
        this.result = result;
    }

    /**
     * Inherits from CityInfoBaseResponse, so each result element carries that class's fields as
     * well as index. Any change to that base class changes what every element here reads.
     */
    public static class IndexTypeBean extends CityInfoBaseResponse {

        @SerializedName("index")
        private List<IndexBean> index;

        public List<IndexBean> getIndex() {
            return index;
        }

        public void setIndex(List<IndexBean> index) {
            this.index = index;
        }

        public static class IndexBean {

            /**
             * The keys match Index7TypeAbroadResponse.IBean. forecasttime and index_level are kept
             * as raw strings.
             */
            @SerializedName("index_type")
            private String index_type;
            @SerializedName("index_type_ch")
            private String index_type_ch;
            @SerializedName("index_level")
            private String index_level;
            @SerializedName("index_content")
            private String index_content;
            @SerializedName("forecasttime")
            private String forecasttime;

            public String getIndex_type() {
                return index_type;
            }

            public void setIndex_type(String index_type) {
                this.index_type = index_type;
            }

            public String getIndex_type_ch() {
                return index_type_ch;
            }

            public void setIndex_type_ch(String index_type_ch) {
                this.index_type_ch = index_type_ch;
            }

            public String getIndex_level() {
                return index_level;
            }

            public void setIndex_level(String index_level) {
                this.index_level = index_level;
            }

            public String getIndex_content() {
                return index_content;
            }

            public void setIndex_content(String index_content) {
                this.index_content = index_content;
            }

            public String getForecasttime() {
                return forecasttime;
            }

            public void setForecasttime(String forecasttime) {
                this.forecasttime = forecasttime;
            }
        }
    }
}
