/*
 * Holds a city's names at four levels: place, city, province and country. Each level has a plain
 * field and an ...En field, every one reached through its own getter and setter. Nothing is
 * derived or checked, and every field stays null until it is set.
 */
package com.talletia.weather.sdk.model.city;

/**
 * The names of a city as stored, in JSON, in the name column of the weather app's city table.
 */
public class CityInfoItem {
    /**
     * No field is filled from its ...En partner or the other way round, so a writer has to set
     * both forms of each name itself.
     */
    private String name;
    private String nameEn;
    private String cityName;
    private String cityNameEn;
    private String province;
    private String provinceEn;
    private String country;
    private String countryEn;

    /**
     * The empty public constructor lets a reader create an item with all fields null and fill it
     * through the setters afterwards.
     */
    public CityInfoItem() {
    }

    /**
     * Every getter returns the stored value unchanged, null included, so callers handle missing
     * names themselves.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCityNameEn() {
        return cityNameEn;
    }

    public void setCityNameEn(String cityNameEn) {
        this.cityNameEn = cityNameEn;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getProvinceEn() {
        return provinceEn;
    }

    public void setProvinceEn(String provinceEn) {
        this.provinceEn = provinceEn;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryEn() {
        return countryEn;
    }

    public void setCountryEn(String countryEn) {
        this.countryEn = countryEn;
    }
}
