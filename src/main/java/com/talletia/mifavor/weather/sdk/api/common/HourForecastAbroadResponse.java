/*
 * Models the reply that WEATHER_API.fetch24HoursForecastAbroad converts its body into, as plain
 * nested beans: a list of ResultBean, each holding a list of ValueBean rows. Every row field is a
 * String, so nothing is parsed, checked or converted here, and callers turn numbers and times into
 * other types themselves. The classes only store what the converter sets. Any key absent from the
 * JSON leaves its field null.
 */
package com.talletia.mifavor.weather.sdk.api.common;

import java.util.List;

public class HourForecastAbroadResponse extends BaseResponse {
    /**
     * Null when the reply has no result key. One row is reached as
     * getResult().get(i).getValue().get(j), so both list levels need null checks before use.
     */
    private List<ResultBean> result;

    public void setResult(List<ResultBean> result) {
        this.result = result;
    }

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private List<ValueBean> value;

        public void setValue(List<ValueBean> value) {
            this.value = value;
        }

        public List<ValueBean> getValue() {
            return value;
        }

        public static class ValueBean {
            private String feelsLike;
            private String wSpeed;
            private String humid;
            private String dew;
            private String temp;
            private String wDirText;
            private String dateTime;
            private String icon;
            private String pop;
            private String dateTime_db;

            public void setFeelsLike(String feelsLike) {
                this.feelsLike = feelsLike;
            }

            public void setWSpeed(String wSpeed) {
                this.wSpeed = wSpeed;
            }

            public void setHumid(String humid) {
                this.humid = humid;
            }

            public void setDew(String dew) {
                this.dew = dew;
            }

            public void setTemp(String temp) {
                this.temp = temp;
            }

            public void setWDirText(String wDirText) {
                this.wDirText = wDirText;
            }

            public void setDateTime(String dateTime) {
                this.dateTime = dateTime;
            }

            public void setIcon(String icon) {
                this.icon = icon;
            }

            public void setPop(String pop) {
                this.pop = pop;
            }

            public void setDateTime_db(String dateTime_db) {
                this.dateTime_db = dateTime_db;
            }

            public String getFeelsLike() {
                return feelsLike;
            }

            public String getWSpeed() {
                return wSpeed;
            }

            public String getHumid() {
                return humid;
            }

            public String getDew() {
                return dew;
            }

            public String getTemp() {
                return temp;
            }

            public String getWDirText() {
                return wDirText;
            }

            public String getDateTime() {
                return dateTime;
            }

            public String getIcon() {
                return icon;
            }

            public String getPop() {
                return pop;
            }

            public String getDateTime_db() {
                return dateTime_db;
            }
        }
    }
}
