package com.talletia.mifavor.weather.sdk.api;

import android.text.TextUtils;

/**
 * Turns the weather code of a reply (home weatherIndex / weather_index_am|pm / ja, abroad wxIcon /
 * icon) into the SDK's weather type: the phenomenon code itself. 0 sunny, 1 cloudy, 2 overcast,
 * 3..12 rain and storms, 13..17 snow, 18 fog, 19 freezing rain, 20 sandstorm, 21..25 rain ranges,
 * 26..28 snow ranges, 29..31 dust and sand, 53 haze. Anything else is 99, unknown.
 */
public class WeatherConverter {

    public static final int TYPE_UNKNOWN = 99;

    private static final int TYPE_MAX_PHENOMENON = 31;
    private static final int TYPE_HAZE = 53;

    /**
     * "07" and "7" both give 7; null, empty, non-numeric or unlisted codes give 99.
     */
    public static int getWeatherType(String code) {
        if (TextUtils.isEmpty(code)) {
            return TYPE_UNKNOWN;
        }
        int type;
        try {
            type = Integer.parseInt(code.trim());
        } catch (NumberFormatException e) {
            return TYPE_UNKNOWN;
        }
        if ((type >= 0 && type <= TYPE_MAX_PHENOMENON) || type == TYPE_HAZE) {
            return type;
        }
        return TYPE_UNKNOWN;
    }
}
