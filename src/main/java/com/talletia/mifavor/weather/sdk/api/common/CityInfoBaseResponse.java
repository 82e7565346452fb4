/*
 * Holds the station and city naming fields shared by several reply entries, which extend it so
 * that Gson reads these keys alongside each subclass's own fields.
 */
package com.talletia.mifavor.weather.sdk.api.common;

import com.google.gson.annotations.SerializedName;

public class CityInfoBaseResponse {

    /**
     * The Java name differs in case from the JSON key "stationid". The annotation keeps the key
     * fixed if the field is renamed.
     */
    @SerializedName("stationid")
    private String stationId;
    @SerializedName("namecn")
    private String namecn;
    @SerializedName("districtcn")
    private String districtcn;
    @SerializedName("provcn")
    private String provcn;
    /**
     * Stored as raw text; no date parsing happens here, because only Date-typed fields use the
     * Gson date format.
     */
    @SerializedName("updateTime")
    private String updateTime;

    public String getStationId() {
        return stationId;
    }

    public void setStationId(final String stationId) {
        this.stationId = stationId;
    }

    public String getNamecn() {
        return namecn;
    }

    public void setNamecn(final String namecn) {
        this.namecn = namecn;
    }

    public String getDistrictcn() {
        return districtcn;
    }

    public void setDistrictcn(final String districtcn) {
        this.districtcn = districtcn;
    }

    public String getProvcn() {
        return provcn;
    }

    public void setProvcn(final String provcn) {
        this.provcn = provcn;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(final String updateTime) {
        this.updateTime = updateTime;
    }
}
