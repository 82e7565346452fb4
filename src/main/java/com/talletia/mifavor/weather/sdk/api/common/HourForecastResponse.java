package com.talletia.mifavor.weather.sdk.api.common;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to the home 24-hour forecast (type forecast24h): one entry per station, each with its
 * hourly list "jh".
 */
public class HourForecastResponse extends BaseResponse {

    @SerializedName("result")
    private List<HourForecastBean> result;

    public List<HourForecastBean> getResult() {
        return result;
    }

    public static class HourForecastBean extends CityInfoBaseResponse {

        @SerializedName("jh")
        private List<JhBean> jh;

        public List<JhBean> getJh() {
            return jh;
        }

        /**
         * One hour: ja weather code, jb temperature such as "23℃", jf time as yyyyMMddHHmm.
         */
        public static class JhBean {
            @SerializedName("ja")
            private String ja;
            @SerializedName("jb")
            private String jb;
            @SerializedName("jf")
            private String jf;

            public String getJa() {
                return ja;
            }

            public String getJb() {
                return jb;
            }

            public String getJf() {
                return jf;
            }
        }
    }
}
