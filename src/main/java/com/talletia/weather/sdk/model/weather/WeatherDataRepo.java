/*
 * Persists weather data per location through the provider at
 * CityContract.WeatherColumns.CONTENT_URI, one row per location_key. save writes a WeatherItem by
 * updating the row and inserting it when none matched. query reads that row back into a
 * WeatherItem, and parseWeathers turns the item's JSON data into a Weathers object with Gson. The
 * validity checks then test that object's dataSavedFlag bitmask against the sets of sections
 * Weathers requires.
 */
package com.talletia.weather.sdk.model.weather;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.talletia.mifavor.weather.sdk.logger.LibLogger;
import com.talletia.weather.sdk.model.city.CityContract;

public class WeatherDataRepo {

    private static final String TAG = "WeatherDataRepo";
    private static final int COLUMN_CITY_LOCATION_KEY_INDEX = 0x01;
    /**
     * Column positions within PROJECTION below: data is at 1, version at 2 and last_modified at 3,
     * so reordering PROJECTION means updating these indexes.
     */
    private static final int COLUMN_WEATHER_DATA_INDEX = 0x01;
    private static final int COLUMN_WEATHER_VERSION_INDEX = 0x2;
    private static final int COLUMN_WEATHER_LAST_MODIFIED_INDEX = 0x3;
    private static final String[] PROJECTION = new String[]{
            "_id",
            "data",
            "version",
            "last_modified",};

    private static final String[] PROJECTION_CITY = new String[]{
            "_id",
            "location_key"
    };

    /**
     * delete
     * @param context     context
     * @param locationKey locationKey
     * @return boolean if delete success
     */
    public static boolean delete(Context context, String locationKey) {

        // An empty or null key returns false without calling the provider.
        if (TextUtils.isEmpty(locationKey)) {
            return false;
        }

        int result = context.getContentResolver().delete(CityContract.WeatherColumns.CONTENT_URI,
                "location_key=?",
                new String[]{locationKey});

        // True only when at least one row was removed. A key with no row gives false.
        return result > 0;
    }

    /**
     * isWeatherDataValid  check weather data valid
     * @return the isWeatherDataValid
     */
    public static boolean isWeatherDataValid(Weathers weathers) {

        // A null object is invalid. Otherwise the flags must include current conditions, hourly
        // forecasts, daily forecasts and index data.
        if (weathers == null) {
            return false;
        }
        return Weathers.hasNecessaryInfo(weathers.getDataSavedFlag());
    }

    /**
     * Same check without the index bit. Flags 0x07 pass here but fail isWeatherDataValid.
     */
    public static boolean isWeatherDataValidForWidget(Weathers weathers) {

        if (weathers == null) {
            return false;
        }
        return Weathers.hasNecessaryInfoForWidget(weathers.getDataSavedFlag());
    }

    /**
     * Returns null for a null item or empty data. A JSON parse failure is caught, its stack trace
     * printed, and null returned. Gson maps JSON names onto Weathers' field names.
     */
    public static Weathers parseWeathers(WeatherItem weatherItem) {

        if (null == weatherItem || TextUtils.isEmpty(weatherItem.getData())) {
            return null;
        }

        Weathers weathers = null;
        try {
            weathers = new Gson().fromJson(weatherItem.getData(), Weathers.class);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return weathers;
    }

    /**
     * queryWeatherFromDB
     * @param context     context
     * @param locationKey locationKey
     * @return WeatherItem
     */
    public static WeatherItem query(Context context, String locationKey) {

        Cursor weatherCursor = null;
        Log.i(TAG, "queryWeatherFromDB locationKey=" + locationKey);

        try {
            // get local cursor
            weatherCursor = context.getContentResolver().query(
                    CityContract.WeatherColumns.CONTENT_URI,
                    PROJECTION,
                    "location_key=?",
                    new String[]{locationKey},
                    null);
            // An empty cursor takes the same branch as a null one, so both return null.
            if (weatherCursor != null && weatherCursor.moveToFirst()) {
                WeatherItem weatherItem = new WeatherItem();
                // The key is taken from the argument rather than read from the cursor, because
                // PROJECTION does not include location_key.
                weatherItem.setLocationKey(locationKey);
                String weatherData = weatherCursor.getString(COLUMN_WEATHER_DATA_INDEX);
                weatherItem.setData(weatherData);
                weatherItem.setVersion(weatherCursor.getInt(COLUMN_WEATHER_VERSION_INDEX));
                weatherItem.setLastModified(weatherCursor.getLong(COLUMN_WEATHER_LAST_MODIFIED_INDEX));

                // Raw weather JSON is logged only when debug logging is enabled.
                if (LibLogger.LOGGABLE_DBG) {
                    Log.d(TAG, "queryWeatherFromDB  weatherData=" + weatherData);
                }
                return weatherItem;
            } else {
                Log.d(TAG, "weatherCursor is null");
            }
        } finally {
            if (weatherCursor != null) {
                weatherCursor.close();
            }
        }
        return null;
    }

    /**
     * save
     * @param context     context
     * @param weatherItem weather
     * @return if save success
     */
    public static boolean save(Context context, WeatherItem weatherItem) {

        // Holding the class lock makes the update-then-insert sequence atomic against other save
        // calls in this process, so two of them cannot both see zero updated rows and insert
        // twice.
        synchronized (WeatherDataRepo.class) {

            if (context == null) {
                return false;
            }

            if (weatherItem == null) {
                Log.i(TAG, "save null weatherItem");
                return false;
            }

            // The version must be set and non-zero. Zero throws IllegalArgumentException, and a
            // null Integer fails when it is unboxed for the comparison.
            if (weatherItem.getVersion() == 0) {
                throw new IllegalArgumentException("Must supply weather version");
            }

            if (TextUtils.isEmpty(weatherItem.getLocationKey())) {
                Log.i(TAG, "save  weatherItem empty location key");
                return false;
            }

            Log.i(TAG, "save weatherItem");
            // location_key is left out of the update values, since it only selects the row. It is
            // added below only for the insert.
            ContentValues values = new ContentValues();
            values.put("data", weatherItem.getData());
            values.put("version", weatherItem.getVersion());
            values.put("last_modified", weatherItem.getLastModified());

            int updataResult = context.getContentResolver().update(
                    CityContract.WeatherColumns.CONTENT_URI,
                    values,
                    "location_key=?",
                    new String[]{weatherItem.getLocationKey()});

            Log.i(TAG, "updataWeatherToDB  updataResult=" + updataResult);

            // No row for this key yet, so a new one is inserted. Success means the provider
            // returned a non-null Uri.
            if (updataResult == 0) {
                Log.i(TAG, "saveWeathersToDB insert it");

                values.put("location_key", weatherItem.getLocationKey());
                Uri insertResult = context.getContentResolver().insert(CityContract.WeatherColumns.CONTENT_URI, values);
                return insertResult != null;

            } else if (updataResult >= 1) {
                Log.i(TAG, "updata success");
                return true;
            } else {
                Log.i(TAG, "updata failed");
                return false;
            }
        }
    }

    /**
     * One stored row: raw JSON data, its version, a last-modified time and the location key. The
     * location key is package-private while the other fields are public.
     */
    public static class WeatherItem {
        public String data;
        public Integer version;
        public Long lastModified;
        String locationKey;

        public String getData() {
            return data;
        }

        public Long getLastModified() {
            return lastModified;
        }

        public String getLocationKey() {
            return locationKey;
        }

        public Integer getVersion() {
            return version;
        }

        public void setData(String data) {
            this.data = data;
        }

        public void setLastModified(Long lastModified) {
            this.lastModified = lastModified;
        }

        public void setLocationKey(String locationKey) {
            this.locationKey = locationKey;
        }

        public void setVersion(Integer version) {
            this.version = version;
        }

        @Override
        public String toString() {
            // Shows only whether data is present, never the JSON itself.
            return "WeatherItem{" +
                    "locationKey='" + locationKey + '\'' +
                    ", HasWeather='" + !TextUtils.isEmpty(data) + '\'' +
                    ", version='" + version + '\'' +
                    ", lastModified=" + lastModified +
                    '}';
        }
    }
}
