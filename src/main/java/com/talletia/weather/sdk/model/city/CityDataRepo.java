/*
 * Maps City objects to and from the city content provider, using CityContract URIs through a
 * ContentResolver. Reads go through the city and weather join URI with PROJECTION, and
 * parseCityFromCursor turns the current row into a City by the fixed INDEX_ positions. The eight
 * name fields travel as one Gson JSON of CityInfoItem in the name column: getCityNameString writes
 * it and appendExtraCityInfo reads it back. The default city is a location key kept in the
 * settings provider under DEFAULT_CITY_ID, separate from the is_default column that
 * updateDefaultCity writes. Saves are class-synchronized and try an update first, then fall back
 * to an insert.
 */
package com.talletia.weather.sdk.model.city;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.talletia.weather.sdk.model.provider.settings.WeatherSettingsContract;
import com.talletia.weather.sdk.model.weather.Weathers;

import java.util.ArrayList;

public class CityDataRepo {
  private static final String TAG = "CityDataRepo";

  /**
   * Column order here defines the INDEX_ constants below, so adding or moving a column means
   * renumbering them too.
   */
  public static final String[] PROJECTION = {
      CityContract.CityColumns._ID,
      CityContract.CityColumns.COLUMN_NAME,
      CityContract.CityColumns.COLUMN_LOCATION_KEY,
      CityContract.CityColumns.COLUMN_POSTCODE,
      CityContract.CityColumns.COLUMN_LONGITUDE,
      CityContract.CityColumns.COLUMN_LATITUDE,
      CityContract.CityColumns.COLUMN_IS_DEFAULT,
      CityContract.CityColumns.COLUMN_IS_LOCATION,
      CityContract.CityColumns.COLUMN_ORDER,
      CityContract.CityColumns.COLUMN_TIMEZONE_NAME,
      CityContract.CityColumns.COLUMN_TIMEZONE_GMT_OFFSET,
      CityContract.CityColumns.COLUMN_TIMEZONE_IS_DAYLIGHT_SAVING,
      // Weather information.
      CityContract.WeatherColumns.COLUMN_WEATHER_DATA,
      CityContract.WeatherColumns.COLUMN_WEATHER_VERSION,
      CityContract.WeatherColumns.COLUMN_WEATHER_LAST_MODIFIED,
      // English name.
      CityContract.CityColumns.COLUMN_PINYIN_NAME
  };

  /**
   * Positions in PROJECTION, valid only for cursors queried with that projection.
   */
  private static final int INDEX_ID = 0;
  private static final int INDEX_NAME = 1;
  private static final int INDEX_LOCATION_KEY = 2;
  private static final int INDEX_POSTCODE = 3;
  private static final int INDEX_LONGITUDE = 4;
  private static final int INDEX_LATITUDE = 5;
  private static final int INDEX_IS_DEFAULT = 6;
  private static final int INDEX_IS_LOCATION = 7;
  private static final int INDEX_ORDER = 8;
  private static final int INDEX_TIMEZONE_NAME = 9;
  private static final int INDEX_TIMEZONE_GMT_OFFSET = 10;
  private static final int INDEX_TIMEZONE_IS_DAYLIGHT_SAVING = 11;

  private static final int INDEX_WEATHER_DATA = 12;
  private static final int INDEX_WEATHER_VERSION = 13;
  private static final int INDEX_WEATHER_LAST_MODIFIED = 14;
  private static final int INDEX_PINGYIN_NAME = 15;

  /**
   * Replaces all eight name fields with the parsed item's values, so an empty or unparsable name
   * column leaves them as a fresh CityInfoItem has them.
   */
  private static void appendExtraCityInfo(City city, String jsonString) {
    if (city == null) {
      return;
    }
    CityInfoItem item = parseCityInfoItem(jsonString);
    // Chinese
    city.setName(item.getName());
    // English
    city.setNameEn(item.getNameEn());
    city.setCityName(item.getCityName());
    city.setCityNameEn(item.getCityNameEn());
    city.setProvince(item.getProvince());
    city.setProvinceEn(item.getProvinceEn());
    city.setCountry(item.getCountry());
    city.setCountryEn(item.getCountryEn());
  }

  /**
   * Inverse of appendExtraCityInfo: copies the same eight fields into a CityInfoItem and
   * serializes it for the name column; a null city gives "".
   */
  public static String getCityNameString(City city) {
    if (city == null) {
      return "";
    }

    CityInfoItem item = new CityInfoItem();
    item.setName(city.getName());
    item.setNameEn(city.getNameEn());
    item.setCityName(city.getCityName());
    item.setCityNameEn(city.getCityNameEn());
    item.setProvince(city.getProvince());
    item.setProvinceEn(city.getProvinceEn());
    item.setCountry(city.getCountry());
    item.setCountryEn(city.getCountryEn());

    Gson gson = new Gson();
    return gson.toJson(item);
  }

  /**
   * The stored value is a location key, which queryDefaultCity matches against the location_key
   * column.
   */
  public static String getDefaultCityId(Context context) {
    return WeatherSettingsContract.readParameter(
        context.getContentResolver(),
        DEFAULT_CITY_ID);
  }

  /**
   * Checks only that a non-empty id is stored, not that a matching city row exists.
   */
  public static boolean hasDefaultCity(Context context) {
    final String defaultId = getDefaultCityId(context);
    return !TextUtils.isEmpty(defaultId);
  }

  /**
   * Runs the full located-city query and parse, so it costs as much as queryLocatedCity.
   */
  public static boolean hasLocatedCity(Context context) {
    return queryLocatedCity(context) != null;
  }

  /**
   * The cursor must already be on a row with the PROJECTION layout; this method does not move it.
   * A daylight saving value above 0 becomes true. Weather is attached only when its JSON is
   * non-empty, and it gets the city's location key plus the row's last-modified time.
   */
  public static City parseCityFromCursor(Cursor cursor) {
    if (cursor == null) {
      return null;
    }
    City city = new City();
    city.setId(cursor.getString(INDEX_ID));
    appendExtraCityInfo(city, cursor.getString(INDEX_NAME));
    city.setLocationKey(cursor.getString(INDEX_LOCATION_KEY));
    city.setPostCode(cursor.getString(INDEX_POSTCODE));
    city.setLongitude(cursor.getString(INDEX_LONGITUDE));
    city.setLatitude(cursor.getString(INDEX_LATITUDE));
    city.setIsDefault(cursor.getInt(INDEX_IS_DEFAULT));
    city.setIsLocation(cursor.getInt(INDEX_IS_LOCATION));
    city.setOrder(cursor.getInt(INDEX_ORDER));
    city.setTimezoneName(cursor.getString(INDEX_TIMEZONE_NAME));
    city.setTimezoneIsDayNightSaving(cursor.getInt(INDEX_TIMEZONE_IS_DAYLIGHT_SAVING) > 0);

    // Append weather info.
    Weathers weathers = parseWeathers(cursor.getString(INDEX_WEATHER_DATA));
    if (weathers != null) {
      weathers.setLocationKey(city.getLocationKey());
      // Update last modified.
      weathers.setLastModified(cursor.getLong(INDEX_WEATHER_LAST_MODIFIED));
      city.setWeathers(weathers);
    }
    return city;
  }

  /**
   * Returns an empty item for empty input and also when Gson throws, so callers always get an
   * object to copy from.
   */
  private static CityInfoItem parseCityInfoItem(String returnStr) {
    CityInfoItem temp = new CityInfoItem();
    if (TextUtils.isEmpty(returnStr)) {
      return temp;
    } else {
      // Malformed JSON falls back to an empty item.
      try {
        temp = new Gson().fromJson(returnStr, CityInfoItem.class);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return temp;
  }

  /**
   * Gson parse errors are not caught here, so they reach the query method that called
   * parseCityFromCursor.
   */
  private static Weathers parseWeathers(String returnStr) {
    if (TextUtils.isEmpty(returnStr)) {
      return null;
    } else {
      return new Gson().fromJson(returnStr, Weathers.class);
    }
  }

  /**
   * Returns null rather than an empty list when the cursor is null or has no rows. Rows come in
   * provider order because no sort order is passed, and a parse exception escapes after the
   * finally block closes the cursor.
   */
  public static ArrayList<City> queryAllCities(Context context) {
    Log.i(TAG, "queryCities");

    ArrayList<City> citySet = new ArrayList<City>();

    String selection = null;
    String[] selectionArgs = null;
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
          CityContract.CityColumns.CITY_WEATHER_CONTENT_URI,
          PROJECTION, selection, selectionArgs, null);
      if (cursor == null || cursor.getCount() == 0) {
        return null;
      }

      while (cursor.moveToNext()) {
        City city = parseCityFromCursor(cursor);
        if (city != null) {
          citySet.add(city);
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return citySet;
  }

  /**
   * Only the first matching row is parsed; an empty key returns null without a query.
   */
  public static City queryCity(Context context, String locationKey) {
    Log.i(TAG, "query city locationKey=" + locationKey);
    if (TextUtils.isEmpty(locationKey)) {
      Log.i(TAG, "query empty locationKey");
      return null;
    }

    String selection = CityContract.CityColumns.COLUMN_LOCATION_KEY + "=?";
    String[] selectionArgs = {
        locationKey
    };
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
          CityContract.CityColumns.CITY_WEATHER_CONTENT_URI,
          PROJECTION, selection, selectionArgs, null);
      if (cursor == null || cursor.getCount() == 0) {
        return null;
      }
      cursor.moveToNext();
      return parseCityFromCursor(cursor);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Looks up the row whose location_key equals the stored default id. Any exception, including a
   * weather JSON parse error, is printed and yields null.
   */
  public static City queryDefaultCity(Context context) {
    Log.i(TAG, "queryDefaultCity");

    String defaultId = getDefaultCityId(context);
    if (TextUtils.isEmpty(defaultId)) {
      // No default city pointed.
      return null;
    }

    City city = null;
    String selection = CityContract.CityColumns.COLUMN_LOCATION_KEY + "=?";
    String[] selectionArgs = {
        defaultId
    };
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
          CityContract.CityColumns.CITY_WEATHER_CONTENT_URI,
          PROJECTION, selection, selectionArgs, null);

      if (cursor == null || cursor.getCount() == 0) {
        return null;
      }
      ArrayList<City> citySet = new ArrayList<City>();
      cursor.moveToNext();
      city = parseCityFromCursor(cursor);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return city;
  }

  /**
   * The is_location value is put inline in the selection, so no selection arguments are needed;
   * only the first located row is returned.
   */
  public static City queryLocatedCity(Context context) {
    Log.i(TAG, "queryLocatedCity");

    City city = null;
    String selection = CityContract.CityColumns.COLUMN_IS_LOCATION + "=" + City.LOCATION;
    String[] selectionArgs = null;
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
          CityContract.CityColumns.CITY_WEATHER_CONTENT_URI,
          PROJECTION, selection, selectionArgs, null);
      if (cursor == null || cursor.getCount() == 0) {
        return null;
      }
      cursor.moveToNext();
      city = parseCityFromCursor(cursor);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return city;
  }

  /**
   * Plain save: match on location key, then update or insert.
   */
  public synchronized static boolean saveCity(Context context, City city) {
    return saveCity(context, city, false, false);
  }

  /**
   * Needs a context, a city and a non-empty location key, and returns false otherwise. The row is
   * matched by location key, or by is_location when isLocatedCity is set, so the single located
   * row is rewritten even when its key changes. With allowSameLocationKey the row is always
   * inserted. Otherwise it is updated, or inserted when the update touches 0 rows; a negative
   * count returns false.
   */
  public synchronized static boolean saveCity(Context context, City city,
                                              boolean allowSameLocationKey,
                                              boolean isLocatedCity) {
    if (context == null) {
      return false;
    }
    if (city == null) {
      Log.i(TAG, "save null city");
      return false;
    }
    if (TextUtils.isEmpty(city.getLocationKey())) {
      Log.i(TAG, "save empty location key");
      return false;
    }

    // Save locationKey into city table.

    Log.i(TAG, "save city");
    String selection = CityContract.CityColumns.COLUMN_LOCATION_KEY + "=?";
    String[] selectionArgs = {city.getLocationKey()};
    // For the located city, matching on the flag means that saving key "X" over a located row with
    // key "Y" updates that row, with a count of 1, instead of adding a second located city.
    if (isLocatedCity) { // It's for located city only.
      Log.i(TAG, "addOrUpdateLocatedCity");
      selection = CityContract.CityColumns.COLUMN_IS_LOCATION + "=" + City.LOCATION;
      selectionArgs = null;
    }

    // Longitude, latitude, is_default and order are not written here, so an update keeps the
    // stored values of those columns.
    ContentValues cv = new ContentValues();

    cv.put(CityContract.CityColumns.COLUMN_LOCATION_KEY, city.getLocationKey());
    // The English name is also written to the pinyin_name column, separately from the JSON in the
    // name column.
    String cityName = city.getNameEn();
    cv.put(CityContract.CityColumns.COLUMN_NAME, getCityNameString(city));

    cv.put(CityContract.CityColumns.COLUMN_POSTCODE, city.getPostCode());
    cv.put(CityContract.CityColumns.COLUMN_PINYIN_NAME, cityName);

    cv.put(CityContract.CityColumns.COLUMN_TIMEZONE_NAME, city.getTimezoneName());
    if (city.getTimezoneIsDayNightSaving() != null) {
      cv.put(CityContract.CityColumns.COLUMN_TIMEZONE_IS_DAYLIGHT_SAVING,
          city.getTimezoneIsDayNightSaving() ? 1 : 0);
    }

    // Located city only.
    if (isLocatedCity) {
      cv.put(CityContract.CityColumns.COLUMN_IS_LOCATION, City.LOCATION);
    }

    // Inserts with no lookup, so the table can end up with several rows sharing one location key.
    if (allowSameLocationKey) {
      Log.i(TAG, "allowedSameLocationKey");
      Uri uri = context.getContentResolver().insert(CityContract.CityColumns.CONTENT_URI, cv);
      return uri != null ? true : false;
    } else {
      int updataResult = context.getContentResolver().update(CityContract.CityColumns.CONTENT_URI,
          cv, selection, selectionArgs);
      Log.i(TAG, "updataCityToDB  updataResult=" + updataResult);
      if (updataResult == 0) {
        // 未更新到任何数据，自动添加一条记录。
        Log.i(TAG, "saveWeathersToDB insert it");
        Uri uri = context.getContentResolver().insert(CityContract.CityColumns.CONTENT_URI, cv);
        return uri != null ? true : false;
      } else if (updataResult >= 1) {
        // 更新成功。
        Log.i(TAG, "update success");
        return true;
      }
    }

    return false;
  }

  public synchronized static boolean saveCityAllowedSameLocationKey(Context context,
                                                                    City city) {
    return saveCity(context, city, true, false);
  }

  public synchronized static boolean saveLocatedCity(Context context, City city) {
    return saveCity(context, city, false, true);
  }

  /**
   * A null id is stored as "", which hasDefaultCity and queryDefaultCity treat as having no
   * default.
   */
  public static void setDefaultCityId(Context context, String cityId) {
    if (null == cityId) {
      cityId = "";
    }
    WeatherSettingsContract.writeParameter(context.getContentResolver(),
        DEFAULT_CITY_ID, cityId);
  }

  /**
   * Writes the is_default column of the row whose _ID equals the city's id; the default id in
   * settings is left unchanged. A null city or the "-1" empty-city id only logs.
   */
  public static void updateDefaultCity(Context context, City city,
                                       int isDefaultCity) {
    if (context == null) {
      return;
    }
    String log = null;
    if (city == null) {
      log = "save null city";
    } else if (CityContract.ID_EMPTY_CITY.equals(city.getId())) {
      log = "invalid city id -1";
    } else {
      // Update default city id.
      ContentValues cv = new ContentValues();
      cv.put(CityContract.CityColumns.COLUMN_IS_DEFAULT, isDefaultCity);
      int result = context.getContentResolver().update(
          CityContract.CityColumns.CONTENT_URI, cv,
          CityContract.CityColumns._ID + "=?",
          new String[]{city.getId()});
      log = "update default city" + result;
    }
    Log.i(TAG, log);
  }

  /**
   * Settings key under which the default city's location key is stored.
   */
  private static final String DEFAULT_CITY_ID = "default_city_id";
  private static final String DEFAULT_CITY_SELECTION = CityContract.CityColumns.COLUMN_IS_DEFAULT
      + "=?";
  private static final String DEFAULT_CITY_SELECTION_BY_ORDER =
      CityContract.CityColumns.COLUMN_ORDER + "=?";
}
