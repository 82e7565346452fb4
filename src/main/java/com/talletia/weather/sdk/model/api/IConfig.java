package com.talletia.weather.sdk.model.api;

import android.location.Address;

import java.util.List;

/**
 * Caller's options for a lookup by coordinates.
 */
public interface IConfig {

    /**
     * False returns the city alone, without weather.
     */
    boolean needToFetchWeatherData();

    /**
     * Chinese addresses of the point, used instead of the Geocoder's when not empty; may be null.
     */
    List<Address> getAddressListZh();

    /**
     * English addresses of the point, used instead of the Geocoder's when not empty; may be null.
     */
    List<Address> getAddressListEn();
}
