/*
 * Holds the reply of WEATHER_API.fetchMinutelyForecast, the one request sent to
 * v1/weather/precipitation. Here result is a single ResultBean, not a list. It carries status,
 * description and datasource as strings, plus three numeric series as lists.
 */
package com.talletia.mifavor.weather.sdk.api.common;

import java.util.List;

public class MinutelyResponse extends BaseResponse {
    /**
     * Null when the reply has no result key, so check it before reading the series.
     */
    private ResultBean result;

    public void setResult(ResultBean result) {
        this.result = result;
    }

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private String status;
        private String description;
        /**
         * Elements are boxed Double, so a JSON null inside the array arrives as a null element,
         * and unboxing it to double throws NullPointerException. The three lists are independent,
         * and nothing here checks that their lengths agree.
         */
        private List<Double> precipitation;
        private List<Double> probability;
        private List<Double> precipitation_2h;
        private String datasource;

        public void setStatus(String status) {
            this.status = status;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setPrecipitation(List<Double> precipitation) {
            this.precipitation = precipitation;
        }

        public void setProbability(List<Double> probability) {
            this.probability = probability;
        }

        public void setPrecipitation_2h(List<Double> precipitation_2h) {
            this.precipitation_2h = precipitation_2h;
        }

        public void setDatasource(String datasource) {
            this.datasource = datasource;
        }

        public String getStatus() {
            return status;
        }

        public String getDescription() {
            return description;
        }

        public List<Double> getPrecipitation() {
            return precipitation;
        }

        public List<Double> getProbability() {
            return probability;
        }

        public List<Double> getPrecipitation_2h() {
            return precipitation_2h;
        }

        public String getDatasource() {
            return datasource;
        }
    }
}
