/*
 * Defines the current-conditions reply for locations read through the abroad path: a result list
 * of flat readings, all kept as strings. No field has @SerializedName and the Gson builder sets no
 * naming policy, so each JSON key must match the Java field name exactly, including mixed-case
 * names such as wDirText and wSpeed. Renaming a field therefore silently breaks its mapping, and
 * the field is left null.
 */
package com.talletia.mifavor.weather.sdk.api.common;

import java.util.List;

public class CurrentDetailAbroadResponse extends BaseResponse {
    /**
     * Null if the reply lacks a "result" key. An empty JSON array gives an empty list instead.
     */
    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public void setResult(List<ResultBean> result) {
        this.result = result;
    }

    public static class ResultBean {

        /**
         * Kept as text; this String field is not affected by the Date format set on the Gson
         * instance.
         */
        private String date;
        private String key;
        private String temp;
        /**
         * An icon code passed through as sent; nothing here maps it to an image.
         */
        private String wxIcon;
        private String wDirText;
        private String pressure;
        private String humid;
        private String feelsLike;
        private String dewPoint;
        /**
         * The getter is named getWSpeed, but Gson reads the field name itself, so only "wSpeed" in
         * the JSON fills it.
         */
        private String wSpeed;
        /**
         * The 24 suffix on this field and on the two that follow is part of the key and must
         * appear the same in the reply.
         */
        private String precip24Amount;
        private String tempMin24;
        private String tempMax24;
        /**
         * Like every field here, it is a String, so unit conversion and number parsing are left to
         * the caller.
         */
        private String visibility;

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getTemp() {
            return temp;
        }

        public void setTemp(String temp) {
            this.temp = temp;
        }

        public String getWxIcon() {
            return wxIcon;
        }

        public void setWxIcon(String wxIcon) {
            this.wxIcon = wxIcon;
        }

        public String getWDirText() {
            return wDirText;
        }

        public void setWDirText(String wDirText) {
            this.wDirText = wDirText;
        }

        public String getPressure() {
            return pressure;
        }

        public void setPressure(String pressure) {
            this.pressure = pressure;
        }

        public String getHumid() {
            return humid;
        }

        public void setHumid(String humid) {
            this.humid = humid;
        }

        public String getFeelsLike() {
            return feelsLike;
        }

        public void setFeelsLike(String feelsLike) {
            this.feelsLike = feelsLike;
        }

        public String getDewPoint() {
            return dewPoint;
        }

        public void setDewPoint(String dewPoint) {
            this.dewPoint = dewPoint;
        }

        public String getWSpeed() {
            return wSpeed;
        }

        public void setWSpeed(String wSpeed) {
            this.wSpeed = wSpeed;
        }

        public String getPrecip24Amount() {
            return precip24Amount;
        }

        public void setPrecip24Amount(String precip24Amount) {
            this.precip24Amount = precip24Amount;
        }

        public String getTempMin24() {
            return tempMin24;
        }

        public void setTempMin24(String tempMin24) {
            this.tempMin24 = tempMin24;
        }

        public String getTempMax24() {
            return tempMax24;
        }

        public void setTempMax24(String tempMax24) {
            this.tempMax24 = tempMax24;
        }

        public String getVisibility() {
            return visibility;
        }

        public void setVisibility(String visibility) {
            this.visibility = visibility;
        }
    }
}
