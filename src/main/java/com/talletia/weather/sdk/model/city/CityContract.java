package com.talletia.weather.sdk.model.city;

import android.net.Uri;
import android.provider.BaseColumns;

public class CityContract {
  /**
   * Every URI below is built from this authority, so all CityDataRepo queries depend on it.
   */
  public static final String AUTHORITY = "cn.dradaria.weather";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  public static class CityColumns implements BaseColumns {

    /**
     * JSON of the city's names, see {@link CityDataRepo#getCityNameString(City)}.
     *
     * <p> Type: TEXT
     */
    public static final String COLUMN_NAME = "name";

    /**
     * City latitude.
     *
     * <p> Type: TEXT
     */
    public static final String COLUMN_LATITUDE = "latitude";

    /**
     * Key to query city and weather information.
     *
     * <p> Type: TEXT
     */
    public static final String COLUMN_LOCATION_KEY = "location_key";

    /**
     * City longitude.
     *
     * <p> Type: TEXT
     */
    public static final String COLUMN_LONGITUDE = "longitude";

    /**
     * City English name.
     *
     * <p> Type: TEXT
     */
    public static final String COLUMN_PINYIN_NAME = "pinyin_name";

    /**
     * City Post Code.
     *
     * <p> Type: TEXT
     */
    public static final String COLUMN_POSTCODE = "postcode";

    /**
     * Whether this city is a default city.
     *
     * <p> Type: INTEGER
     */
    public static final String COLUMN_IS_DEFAULT = "is_default";

    /**
     * Whether this city is the located city.
     *
     * <p> Type: INTEGER
     */
    public static final String COLUMN_IS_LOCATION = "is_location";

    /**
     * Display order of the city.
     *
     * <p> Type: INTEGER
     */
    public static final String COLUMN_ORDER = "city_order";

    /**
     * Timezone name of this city.
     *
     * <p> Type: TEXT
     */
    public static final String COLUMN_TIMEZONE_NAME = "timezone_name";

    /**
     * GMT offset of this city.
     *
     * <p> Type: INTEGER
     */
    public static final String COLUMN_TIMEZONE_GMT_OFFSET = "timezone_gmt_offset";

    /**
     * Whether this city is using daylight saving time.
     *
     * <p> Type: INTEGER
     */
    public static final String COLUMN_TIMEZONE_IS_DAYLIGHT_SAVING
        = "timezone_is_daylight_saving";

    /**
     * Not final, but the concrete name and URIs below are computed once at class initialisation.
     * Reassigning it later does not change them.
     */
    public static String TABLE_NAME = "city";

    // Location key column qualified with the city table name.
    public static final String CONCRETE_LOCATION_KEY = TABLE_NAME + "." + COLUMN_LOCATION_KEY;

    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

    // Cities joined with their weather information.
    public static final Uri CITY_WEATHER_CONTENT_URI
        = Uri.withAppendedPath(CONTENT_URI, WeatherColumns.TABLE_NAME);

    /**
     * Ascending display order, lowest city_order first.
     */
    public static final String DEFAULT_ORDER = COLUMN_ORDER + " ASC";
  }

  /**
   * The weather information of one city.
   */
  public static class WeatherColumns implements BaseColumns {

    /**
     * Key to query weather information of this city.
     *
     * <p> Same as COLUMN_LOCATION_KEY in {@link CityColumns}.
     *
     * <p> Type: TEXT
     */
    public static final String COLUMN_LOCATION_KEY = "location_key";

    /**
     * Json stored weathers object.
     *
     * <p> Type: TEXT
     */
    public static final String COLUMN_WEATHER_DATA = "data";

    /**
     * Version of {@link com.talletia.weather.sdk.model.weather.Weathers} json
     * stored in "data" column.
     *
     * <p> Type: INTEGER
     * <p> 1: CN weather, see WEATHER_DATA_VERSION_CN.
     */
    public static final String COLUMN_WEATHER_VERSION = "version";

    /**
     * Last modified time of weathers json.
     *
     * <p> Type: INTEGER
     */
    public static final String COLUMN_WEATHER_LAST_MODIFIED = "last_modified";

    /**
     * Also not final. The URI and concrete names below keep the value they had at class
     * initialisation.
     */
    public static String TABLE_NAME = "weather";

    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

    /**
     * location_key exists in both tables, so joined queries need the table-qualified form.
     */
    public static final String CONCRETE_LOCATION_KEY = TABLE_NAME + "." + COLUMN_LOCATION_KEY;
    public static final String CONCRETE_WEATHER_VERSION = TABLE_NAME + "." + COLUMN_WEATHER_VERSION;
    public static final String CONCRETE_WEATHER_DATA = TABLE_NAME + "." + COLUMN_WEATHER_DATA;
    public static final String CONCRETE_WEATHER_LAST_MODIFIED =
        TABLE_NAME + "." + COLUMN_WEATHER_LAST_MODIFIED;
  }

  /**
   * Sentinel meaning no GMT offset is known.
   */
  public static final int INVALID_GMT_OFFSET = 256;

  /**
   * The string "-1". updateDefaultCity refuses cities whose id equals it.
   */
  public static final String ID_EMPTY_CITY = String.valueOf(-1);

  /**
   * Value stored in the weather version column for CN weather JSON.
   */
  public static final int WEATHER_DATA_VERSION_CN = 1;
}
