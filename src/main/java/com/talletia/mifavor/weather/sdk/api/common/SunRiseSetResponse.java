/*
 * Holds the reply of WEATHER_API.fetchSunRiseSet as a list of SunRiseSetBean. Each bean adds one
 * sunrise_sunset string to the fields of CityInfoBaseResponse, and that string is not split or
 * parsed here.
 */
package com.talletia.mifavor.weather.sdk.api.common;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SunRiseSetResponse extends BaseResponse {

    @SerializedName("result")
    private List<SunRiseSetBean> result;

    public List<SunRiseSetBean> getResult() {
        return result;
    }

    public void setResult(List<SunRiseSetBean> result) {
        this.result = result;
    }

    public static class SunRiseSetBean extends CityInfoBaseResponse {

        @SerializedName("sunrise_sunset")
        private String sunrise_sunset;

        public String getSunrise_sunset() {
            return sunrise_sunset;
        }

        public void setSunrise_sunset(String sunrise_sunset) {
            this.sunrise_sunset = sunrise_sunset;
        }
    }
}
