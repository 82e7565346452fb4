package com.talletia.weather.sdk.model.weather;

import android.os.Parcel;
import android.os.Parcelable;

import com.talletia.mifavor.weather.sdk.logger.LibLogger;

/**
 * 气象信息
 */
public class Weather implements Parcelable {

    /**
     * Only the icon, description and localDate cross a Parcel. Every other field arrives as null.
     */
    public static final Creator<Weather> CREATOR = new Creator<Weather>() {
        @Override
        public Weather createFromParcel(Parcel in) {
            return new Weather(in);
        }

        @Override
        public Weather[] newArray(int size) {
            return new Weather[size];
        }
    };
    private String localDate;
    private Long epochDate;
    /**
     * New instances start with icon 99. The int-taking constructors overwrite it. clear() sets it
     * to null, and getWeatherIcon then returns 0.
     */
    private Integer weatherTypeIcon = 99;
    private Integer weatherTypeIconNight;
    private String weatherDescription;
    private Boolean isDayTime;
    private Measurement temperature;
    private Measurement apparentTemperature;
    private Integer humidity;
    private Measurement visibility;
    private Measurement maxTemperature;
    private Measurement minTemperature;
    private String mobileLink;
    private WindInfo windInfo;
    private String sunRise;
    private String sunSet;
    /**
     * The index lists, wind, air condition, sun times and night icon are reachable only through
     * setters. copyFrom, clear and the Parcel methods never touch them.
     */
    private IndexInfoList indexInfos;
    private IndexInfoList indexInfosEn;
    private AirCondition airCondition;

    public Weather() {
    }

    /**
     * constructor used for construction configuration
     * @param weatherTypeIcon        weather icon
     * @param weatherDescription    description of weather
     * @param temperature           temperature measurement
     * @param maxTemperature        maximum temperature measurement
     * @param minTemperature        minimum temperature measurement
     */
    public Weather(int weatherTypeIcon, String weatherDescription,
                   Measurement temperature, Measurement maxTemperature,
                   Measurement minTemperature) {
        this.weatherTypeIcon = weatherTypeIcon;
        this.weatherDescription = weatherDescription;
        this.temperature = temperature;
        this.maxTemperature = maxTemperature;
        this.minTemperature = minTemperature;
    }

    /**
     * constructor used for construction configuration
     * @param epochTime           epoch time
     * @param weatherTypeIcon    weather icon
     * @param weatherDescription description of weather
     * @param maxTemperature    maximum temperature measurement
     * @param minTemperature    minimum temperature measurement
     * @param mobileLink        link to full weather
     */
    public Weather(long epochTime, int weatherTypeIcon, String weatherDescription,
                   Measurement maxTemperature, Measurement minTemperature, String mobileLink) {
        this.epochDate = epochTime;
        this.weatherTypeIcon = weatherTypeIcon;
        this.weatherDescription = weatherDescription;
        this.maxTemperature = maxTemperature;
        this.minTemperature = minTemperature;
        this.mobileLink = mobileLink;
    }

    /**
     * Must read in the same order writeToParcel writes: int icon, description string, localDate
     * string. Any change there has to be mirrored here.
     */
    protected Weather(Parcel in) {
        weatherTypeIcon = in.readInt();
        weatherDescription = in.readString();
        localDate = in.readString();

    }

    /**
     * constructor used for construction configuration
     * @param apparentTemperature   apparent temperature measurement
     * @param humidity              humidity
     * @param visibility            visibility
     */
    public Weather(Measurement apparentTemperature,
                   Integer humidity,
                   Measurement visibility) {
        // Leaves weatherTypeIcon at its default 99 and every other field null.
        this.apparentTemperature = apparentTemperature;
        this.humidity = humidity;
        this.visibility = visibility;
    }

    /**
     * copy constructor
     *
     * @param other Weather object to copy
     */
    public Weather(Weather other) {
        // A null other throws NullPointerException inside copyFrom. Fields that copyFrom skips
        // keep their defaults.
        this.copyFrom(other);
    }

    /**
     * Resets exactly the fields that copyFrom copies. localDate, isDayTime, the night icon, sun
     * times, wind, indexes and air condition keep their values.
     */
    public void clear() {
        epochDate = null;
        weatherTypeIcon = null;
        weatherDescription = null;
        temperature = null;
        apparentTemperature = null;
        humidity = null;
        visibility = null;
        maxTemperature = null;
        minTemperature = null;
        mobileLink = null;
    }

    /**
     * encapsulation of copy operation
     *
     * @param other Weather object to copy attributes
     */
    public Weather copyFrom(Weather other) {
        epochDate = other.epochDate;
        weatherTypeIcon = other.weatherTypeIcon;
        weatherDescription = other.weatherDescription;
        temperature = Measurement.newMeasurement(other.temperature);
        apparentTemperature = Measurement.newMeasurement(other.apparentTemperature);
        humidity = other.humidity;
        visibility = Measurement.newMeasurement(other.visibility);
        maxTemperature = Measurement.newMeasurement(other.maxTemperature);
        minTemperature = Measurement.newMeasurement(other.minTemperature);
        mobileLink = other.mobileLink;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return the apparentTemperature
     */
    public Measurement getApparentTemperature() {
        return apparentTemperature;
    }

    /**
     * @return the epochDate
     */
    public Long getEpochDate() {
        return epochDate;
    }

    /**
     * @return the humidity
     */
    public Integer getHumidity() {
        return humidity;
    }

    /**
     * @return the isDayTime
     */
    public Boolean getIsDayTime() {
        return isDayTime;
    }

    public String getLocalDate() {
        return localDate;
    }

    /**
     * @return the maxTemperature
     */
    public Measurement getMaxTemperature() {
        return maxTemperature;
    }

    /**
     * @return the minTemperature
     */
    public Measurement getMinTemperature() {
        return minTemperature;
    }

    /**
     * @return the mobileLink
     */
    public String getMobileLink() {
        return mobileLink;
    }

    /**
     * @return the temperature
     */
    public Measurement getTemperature() {
        return temperature;
    }

    /**
     * @return the visibility
     */
    public Measurement getVisibility() {
        return visibility;
    }

    /**
     * @return the weatherDescription
     */
    public String getWeatherDescription() {
        return weatherDescription;
    }

    /**
     * weather icon to be used
     */
    public int getWeatherIcon() {
        return weatherTypeIcon == null ? 0 : weatherTypeIcon;
    }

    /**
     * getWeatherTypeIcon  get weather icon
     * @return the weatherTypeIcon
     */
    public Integer getWeatherTypeIcon() {
        return weatherTypeIcon;
    }

    public Integer getWeatherTypeIconNight() {
        return weatherTypeIconNight;
    }

    /**
     * @param apparentTemperature the apparentTemperature to set
     */
    public void setApparentTemperature(Measurement apparentTemperature) {
        this.apparentTemperature = apparentTemperature;
    }

    /**
     * @param epochDate the epochDate to set
     */
    public void setEpochDate(Long epochDate) {
        this.epochDate = epochDate;
    }

    /**
     * @param humidity the humidity to set
     */
    public void setHumidity(Integer humidity) {
        this.humidity = humidity;
    }

    /**
     * @param isDayTime the isDayTime to set
     */
    public void setIsDayTime(Boolean isDayTime) {
        this.isDayTime = isDayTime;
    }

    /**
     * setLocalDate  set localDate
     * @param localDate the localDate to set
     */
    public void setLocalDate(String localDate) {
        this.localDate = localDate;
    }

    /**
     * @param maxTemperature the maxTemperature to set
     */
    public void setMaxTemperature(Measurement maxTemperature) {
        this.maxTemperature = maxTemperature;
    }

    /**
     * @param minTemperature the minTemperature to set
     */
    public void setMinTemperature(Measurement minTemperature) {
        this.minTemperature = minTemperature;
    }

    /**
     * @param mobileLink the mobileLink to set
     */
    public void setMobileLink(String mobileLink) {
        this.mobileLink = mobileLink;
    }


    /**
     * @param temperature the temperature to set
     */
    public void setTemperature(Measurement temperature) {
        this.temperature = temperature;
    }

    /**
     * @param visibility the visibility to set
     */
    public void setVisibility(Measurement visibility) {
        this.visibility = visibility;
    }

    /**
     * @param weatherDescription the weatherDescription to set
     */
    public void setWeatherDescription(String weatherDescription) {
        this.weatherDescription = weatherDescription;
    }

    /**
     * setWeatherTypeIcon  set weather icon
     * @param weatherTypeIcon the weatherTypeIcon to set
     */
    public void setWeatherTypeIcon(Integer weatherTypeIcon) {
        this.weatherTypeIcon = weatherTypeIcon;
    }

    public void setWeatherTypeIconNight(Integer weatherTypeIconNight) {
        this.weatherTypeIconNight = weatherTypeIconNight;
    }

    @Override
    public String toString() {
        // The full text appears only when LOGGABLE_DBG is set. Otherwise the fixed string
        // "WEATHER" keeps weather details out of logs.
        return LibLogger.LOGGABLE_DBG ? "Weather{" +
                "localDate='" + localDate + '\'' +
                ", weatherTypeIcon=" + weatherTypeIcon +
                ", weatherDescription='" + weatherDescription + '\'' +
                ", temperature=" + temperature +
                ", sunRise=" + sunRise +
                ", sunSet=" + sunSet +
                '}' : "WEATHER";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // weatherTypeIcon is unboxed here, so it must be non-null when parceling, for example not
        // after clear(). The write order must match Weather(Parcel).
        parcel.writeInt(weatherTypeIcon);
        parcel.writeString(weatherDescription);
        parcel.writeString(localDate);

    }

    public AirCondition getAirCondition() {
        return airCondition;
    }

    public String getSunRise() {
        return sunRise;
    }

    public void setSunRise(String sunRise) {
        this.sunRise = sunRise;
    }

    public String getSunSet() {
        return sunSet;
    }

    public void setSunSet(String sunSet) {
        this.sunSet = sunSet;
    }

    public void setAirCondition(AirCondition airCondition) {
        this.airCondition = airCondition;
    }

    public WindInfo getWindInfo() {
        return windInfo;
    }

    public void setWindInfo(WindInfo windInfo) {
        this.windInfo = windInfo;
    }

    public IndexInfoList getIndexInfos() {
        return indexInfos;
    }

    public void setIndexInfos(IndexInfoList indexInfos) {
        this.indexInfos = indexInfos;
    }

    public IndexInfoList getIndexInfosEn() {
        return indexInfosEn;
    }

    public void setIndexInfosEn(IndexInfoList indexInfosEn) {
        this.indexInfosEn = indexInfosEn;
    }
}
