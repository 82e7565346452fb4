/*
 * Groups the weather data for one location: current conditions, hourly and daily forecast lists,
 * an alert, and a last-modified time. dataSavedFlag is a bitmask of the TYPE_ constants marking
 * which sections are filled. The static has* helpers test any mask, and the instance ones test
 * this object's own mask. Parceling carries only the location key, the flag, the time and the
 * current condition, in the same order on both sides.
 */
package com.talletia.weather.sdk.model.weather;

import android.os.Parcel;
import android.os.Parcelable;

import com.talletia.mifavor.weather.sdk.logger.LibLogger;

import java.util.ArrayList;

/**
 * 天气信息包
 */
public class Weathers implements Parcelable {

    // query types for weather
    public static final int QUERY_TYPE_APP = 1;
    /**
     * Same value as QUERY_TYPE_APP, so the default query type is the app type.
     */
    public static final int QUERY_TYPE_DEFAULT = 1;
    public static final int QUERY_TYPE_LAUNCHER_WIDGET = 2;
    public static final int TYPE_ALERTS = 0x8;
    /**
     * 0xff sets all eight single-bit section flags, from 0x1 up to 0x80.
     */
    public static final int TYPE_ALL = 0xff;
    public static final int TYPE_AQI = 0x20;
    public static final int TYPE_CURRENT_CONDITION = 0x1;
    public static final int TYPE_DAILY_FORECASTS = 0x2;
    /**
     * 0xa3 combines yesterday (0x80), AQI (0x20), daily forecasts (0x2) and current condition
     * (0x1).
     */
    public static final int TYPE_EXTERNAL = 0xa3;
    public static final int TYPE_HOURLY_FORECASTS = 0x4;
    public static final int TYPE_INDEX = 0x40;
    /**
     * 0x27 combines AQI (0x20), hourly (0x4), daily (0x2) and current condition (0x1).
     */
    public static final int TYPE_LAUNCHER_WIDGET = 0x27;
    public static final int TYPE_SUN_RISE_SET = 0x10;
    public static final int TYPE_YESTERDAY = 0x80;
    public static final Creator<Weathers> CREATOR = new Creator<Weathers>() {
        @Override
        public Weathers createFromParcel(Parcel in) {
            return new Weathers(in);
        }

        @Override
        public Weathers[] newArray(int size) {
            return new Weathers[size];
        }
    };
    private AlertInfo alertInfo;
    private Weather currentCondition;
    private ArrayList<Weather> fiveDaysForecasts;
    private ArrayList<Weather> twentyFourHoursForecasts;
    private long lastModified;

    private String locationKey;
    /**
     * Bits are only ever added by addDataSavedFlag, and nothing here clears them.
     */
    private int dataSavedFlag;
    private int lastQueryType = QUERY_TYPE_DEFAULT;

    public Weathers() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Forecasts, alert and
     * lastQueryType come back at their defaults.
     */
    protected Weathers(Parcel in) {
        locationKey = in.readString();
        dataSavedFlag = in.readInt();
        lastModified = in.readLong();
        currentCondition = in.readParcelable(Weather.class.getClassLoader());
    }

    /**
     * Each test masks one bit and compares with that bit, so other set bits don't affect the
     * result.
     */
    public static boolean hasAQI(int flags) {
        return (flags & TYPE_AQI) == TYPE_AQI;
    }

    public static boolean hasAlerts(int flags) {
        return (flags & TYPE_ALERTS) == TYPE_ALERTS;
    }

    public static boolean hasCurrentConditionType(int flags) {
        return (flags & TYPE_CURRENT_CONDITION) == TYPE_CURRENT_CONDITION;
    }

    public static boolean hasDailyForecastsType(int flags) {
        return (flags & TYPE_DAILY_FORECASTS) == TYPE_DAILY_FORECASTS;
    }

    public static boolean hasHourlyForecastsType(int flags) {
        return (flags & TYPE_HOURLY_FORECASTS) == TYPE_HOURLY_FORECASTS;
    }

    public static boolean hasIndexType(int flags) {
        return (flags & TYPE_INDEX) == TYPE_INDEX;
    }

    /**
     * Needs all four bits 0x1, 0x2, 0x4 and 0x40. For example 0x47 passes and 0x07 fails.
     */
    public static boolean hasNecessaryInfo(int flags) {
        return hasCurrentConditionType(flags) &&
                hasHourlyForecastsType(flags) &&
                hasDailyForecastsType(flags) &&
                hasIndexType(flags);
    }

    /**
     * Like hasNecessaryInfo but without the index bit, so 0x07 is enough.
     */
    public static boolean hasNecessaryInfoForWidget(int flags) {
        return hasCurrentConditionType(flags) &&
                hasHourlyForecastsType(flags) &&
                hasDailyForecastsType(flags);
    }

    public static boolean hasSunriseAndSunset(int flags) {
        return (flags & TYPE_SUN_RISE_SET) == TYPE_SUN_RISE_SET;
    }

    public static boolean hasYesterday(int flags) {
        return (flags & TYPE_YESTERDAY) == TYPE_YESTERDAY;
    }

    /**
     * ORs the flag in, so adding the same bit twice changes nothing.
     */
    public void addDataSavedFlag(int flag) {
        dataSavedFlag |= flag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public AlertInfo getAlertInfo() {
        return alertInfo;
    }

    public Weather getCurrentCondition() {
        return currentCondition;
    }

    public int getDataSavedFlag() {
        return dataSavedFlag;
    }

    public ArrayList<Weather> getFiveDaysForecasts() {
        return fiveDaysForecasts;
    }

    public long getLastModified() {
        return lastModified;
    }

    public int getLastQueryType() {
        return lastQueryType;
    }

    public String getLocationKey() {
        return locationKey;
    }

    public ArrayList<Weather> getTwentyFourHoursForecasts() {
        return twentyFourHoursForecasts;
    }

    /**
     * Instance checks against this object's own dataSavedFlag. There are no instance versions for
     * AQI, index or sunrise/sunset.
     */
    public boolean hasAlertsData() {
        return (dataSavedFlag & TYPE_ALERTS) == TYPE_ALERTS;
    }

    public boolean hasCurrentConditiondata() {
        return (dataSavedFlag & TYPE_CURRENT_CONDITION) == TYPE_CURRENT_CONDITION;
    }

    public boolean hasDailyForecastsData() {
        return (dataSavedFlag & TYPE_DAILY_FORECASTS) == TYPE_DAILY_FORECASTS;
    }

    public boolean hasHourlyForecastsData() {
        return (dataSavedFlag & TYPE_HOURLY_FORECASTS) == TYPE_HOURLY_FORECASTS;
    }

    public boolean hasYesterdayData() {
        return (dataSavedFlag & TYPE_YESTERDAY) == TYPE_YESTERDAY;
    }

    public void setAlertInfo(AlertInfo alertInfos) {
        this.alertInfo = alertInfos;
    }

    public void setCurrentCondition(Weather currentCondition) {
        this.currentCondition = currentCondition;
    }

    public void setFiveDaysForecasts(ArrayList<Weather> fiveDaysForecasts) {
        this.fiveDaysForecasts = fiveDaysForecasts;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setLastQueryType(int lastQueryType) {
        this.lastQueryType = lastQueryType;
    }

    public void setLocationKey(String locationKey) {
        this.locationKey = locationKey;
    }

    public void setTwentyFourHoursForecasts(ArrayList<Weather> twentyFourHoursForecasts) {
        this.twentyFourHoursForecasts = twentyFourHoursForecasts;
    }

    @Override
    public String toString() {

        // Full contents appear only under debug logging. Otherwise the fixed text WEATHERS is
        // returned.
        return LibLogger.LOGGABLE_DBG ? "Weathers{" +
                "dataSavedFlag=" + dataSavedFlag +
                " CURRENT=" + getCurrentCondition() +
                " 24_HOURS=" + getTwentyFourHoursForecasts() +
                " 5_DAYS=" + getFiveDaysForecasts() +
                '}' : "WEATHERS";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here must match the Parcel constructor's read order field for field.
        parcel.writeString(locationKey);
        parcel.writeInt(dataSavedFlag);
        parcel.writeLong(lastModified);
        parcel.writeParcelable(currentCondition, i);
    }
}
