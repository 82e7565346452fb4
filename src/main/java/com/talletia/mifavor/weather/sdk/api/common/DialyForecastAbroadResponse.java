/*
 * Defines the daily forecast reply for the abroad path: result entries per station, each with a
 * list of forecast days, and each day with separate day and night parts. No field has
 * @SerializedName, so each JSON key must equal the Java field name. The min and max temperatures
 * and the part readings are primitive ints while the other values are Strings. A missing numeric
 * key therefore reads as 0, and a non-numeric value fails the whole parse.
 */
package com.talletia.mifavor.weather.sdk.api.common;

import java.util.List;

public class DialyForecastAbroadResponse extends BaseResponse {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public void setResult(List<ResultBean> result) {
        this.result = result;
    }

    public static class ResultBean {

        private String stationid;
        private String publishTime;
        /**
         * Days appear in the same order as the JSON array; nothing here sorts or de-duplicates
         * them by validDate.
         */
        private List<ForecastBean> forecast;

        public String getStationid() {
            return stationid;
        }

        public void setStationid(String stationid) {
            this.stationid = stationid;
        }

        public String getPublishTime() {
            return publishTime;
        }

        public void setPublishTime(String publishTime) {
            this.publishTime = publishTime;
        }

        public List<ForecastBean> getForecast() {
            return forecast;
        }

        public void setForecast(List<ForecastBean> forecast) {
            this.forecast = forecast;
        }

        public static class ForecastBean {

            private String rise;
            private DayBean day;
            /**
             * A missing or null key leaves 0, so a real reading of 0 cannot be told apart from an
             * absent one.
             */
            private int minTemp;
            private int maxTemp;
            /**
             * The field is named set, so its getter reads as getSet and its setter as setSet. Gson
             * maps it from the key "set".
             */
            private String set;
            /**
             * Kept as text and not parsed as a Date.
             */
            private String validDate;
            private NightBean night;

            public String getRise() {
                return rise;
            }

            public void setRise(String rise) {
                this.rise = rise;
            }

            public DayBean getDay() {
                return day;
            }

            public void setDay(DayBean day) {
                this.day = day;
            }

            public int getMinTemp() {
                return minTemp;
            }

            public void setMinTemp(int minTemp) {
                this.minTemp = minTemp;
            }

            public int getMaxTemp() {
                return maxTemp;
            }

            public void setMaxTemp(int maxTemp) {
                this.maxTemp = maxTemp;
            }

            public String getSet() {
                return set;
            }

            public void setSet(String set) {
                this.set = set;
            }

            public String getValidDate() {
                return validDate;
            }

            public void setValidDate(String validDate) {
                this.validDate = validDate;
            }

            public NightBean getNight() {
                return night;
            }

            public void setNight(NightBean night) {
                this.night = night;
            }

            /**
             * Day and night parts have identical fields. Only icon has accessors; the other values
             * are filled by Gson through reflection.
             */
            public static class DayBean {

                private String icon;
                private String wDirText;
                /**
                 * The int fields here default to 0 when their keys are absent.
                 */
                private int wDir;
                private int pop;
                private int humid;
                private int wSpeed;

                public String getIcon() {
                    return icon;
                }

                public void setIcon(String icon) {
                    this.icon = icon;
                }
            }

            public static class NightBean {

                private String icon;
                private String wDirText;
                private int wDir;
                private int pop;
                private int humid;
                private int wSpeed;

                public String getIcon() {
                    return icon;
                }

                public void setIcon(String icon) {
                    this.icon = icon;
                }
            }
        }
    }
}
