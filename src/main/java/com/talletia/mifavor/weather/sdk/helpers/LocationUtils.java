/*
 * Produces random locations. randomLonLat draws each coordinate uniformly between its bounds and
 * rounds it to seven decimal places before building an Android Location.
 */
package com.talletia.mifavor.weather.sdk.helpers;

import android.location.Location;

import java.math.BigDecimal;

public class LocationUtils
{
    public static Location generateRandomLocation() {
        // Math.random stays below 1, so values can reach each minimum but stay under each maximum.
        return randomLonLat(-165.5594813, 153.089165, -43.3333156, 71.0357026);
    }

    public static Location randomLonLat(final double minLon, final double maxLon, final double minLat, final double maxLat) {
        final BigDecimal lonDecimal = new BigDecimal(Math.random() * (maxLon - minLon) + minLon);
        final BigDecimal latDecimal = new BigDecimal(Math.random() * (maxLat - minLat) + minLat);
        // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so 12.345678951 becomes 12.3456790.
        final BigDecimal scaledLon = lonDecimal.setScale(7, 4);
        final BigDecimal scaledLat = latDecimal.setScale(7, 4);
        final Location location = new Location("null");
        location.setLatitude(scaledLat.doubleValue());
        location.setLongitude(scaledLon.doubleValue());
        return location;
    }
}
