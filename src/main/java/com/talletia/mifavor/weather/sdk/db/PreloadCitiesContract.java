package com.talletia.mifavor.weather.sdk.db;

import android.net.Uri;

/**
 * The offline city table shipped as assets/preload_cities.db and served by PreloadCitiesProvider.
 */
public class PreloadCitiesContract {

    public static final String AUTHORITY = "com.talletia.mifavor.weather.cities";

    public static class CitiesColumns {
        public static final String TABLE_NAME = "cities";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    }
}
