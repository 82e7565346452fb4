package com.talletia.mifavor.weather.sdk.location;

import android.content.Context;

/**
 * Picks the device locator: the platform LocationManager one.
 */
public class CityLocationFactory {

    public static AbstractCityLocation getCityLocation(Context context) {
        return new AospCityLocation(context);
    }
}
