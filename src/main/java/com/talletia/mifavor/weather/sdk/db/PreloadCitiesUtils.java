/*
 * Finds cities in the preloaded cities table through PreloadCitiesProvider, either from
 * coordinates or from a typed name, and turns each row into a City. For coordinates, the position
 * is reverse-geocoded in Simplified Chinese and, outside China, again in English; getSelection
 * turns those addresses into a LIKE filter and queryByLatitudeAndLongitude reads the rows.
 * queryByName builds its own filter on district and its pinyin. Both methods read columns by fixed
 * index, so the COLUMN_*_INDEX constants must track the order of PROJECTION.
 */
package com.talletia.mifavor.weather.sdk.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;

import com.talletia.mifavor.weather.sdk.helpers.CitySearchUtils;
import com.talletia.weather.sdk.model.city.City;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PreloadCitiesUtils {
    /**
     * Positions within PROJECTION: 1 is stationid, 2 district, 3 district_en, 4 district_pinyin, 5
     * city, 6 city_pinyin, 7 province, 8 country and 9 timezone; index 0, _id, is never read.
     */
    private static final int COLUMN_LOCATION_KEY_INDEX = 1;
    private static final int COLUMN_DISTRICT_INDEX = 2;
    private static final int COLUMN_DISTRICT_EN_INDEX = 3;
    private static final int COLUMN_DISTRICT_PINYIN_INDEX = 4;
    private static final int COLUMN_CITY_INDEX = 5;
    private static final int COLUMN_CITY_PINYIN_INDEX = 6;
    private static final int COLUMN_PROVINCE_INDEX = 7;
    private static final int COLUMN_COUNTRY_INDEX = 8;
    private static final int COLUMN_TIMEZONE_INDEX = 9;

    private static final String TAG = "PreloadCitiesUtils";
    /**
     * Order matters: the index constants above read cursor columns by position, so inserting or
     * reordering a name here shifts every read.
     */
    private static final String[] PROJECTION = new String[]{
        "_id",
        "stationid",
        "district",
        "district_en",
        "district_pinyin",
        "city",
        "city_pinyin",
        "province",
        "country",
        "timezone"
    };

    /**
     * When true, an English address is also fetched for places outside China. When false,
     * getSelection gets a null English address for those places and the lookup returns null.
     */
    private static final boolean SUPPORT_ABROAD = true;

    public PreloadCitiesUtils() {
    }

    /**
     * get address by longitude & latitude & locale
     * @param context context
     * @param locale locale
     * @param latitude latitude
     * @param longitude longitude
     * @return Address
     */
    private static Address getAddressByLanguage(
        Context context,
        Locale locale,
        double latitude,
        double longitude) {
        // Asks for at most two addresses and keeps the first non-null one. Returns null when the
        // geocoder finds none or throws IOException.
        Geocoder geocoder = new Geocoder(context, locale);
        Address cityAddress = null;
        try {
            List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 2);
            if (addressList != null && addressList.size() > 0) {
                for (Address address : addressList) {
                    if (address != null) {
                        cityAddress = address;
                        break;
                    }
                }
            }
        } catch (IOException ioException) {
            Log.e(TAG, "city converter exception", ioException);
            return null;
        }
        return cityAddress;
    }


    /**
     * Builds a WHERE clause that starts with 1=1, so every optional condition can be added with a
     * leading AND. cityAddressZh must be non-null, and its country name decides the branch. Each
     * value is quoted by sqlEscapeString and wrapped in % for a substring match.
     */
    private static String getSelection(Address cityAddressZh, Address cityAddressEn) {
        Locale locale = Locale.getDefault();
        String currentLanguage = locale.getLanguage();
        Log.d(TAG, "city converter current lang=" + currentLanguage);
        StringBuilder sb = new StringBuilder();
        sb.append("1=1");
        if ("中国".equals(cityAddressZh.getCountryName())) {
            String districtName = cityAddressZh.getLocality();
            if (!TextUtils.isEmpty(districtName)) {
                // At most one trailing suffix (区, 县 or 市) is stripped.
                districtName = CitySearchUtils.getDistrictCanBeSearched(districtName);
                sb.append(" AND ").append("district")
                    .append(" LIKE ").append(DatabaseUtils.sqlEscapeString("%" + districtName + "%"));
            }
            // Example: a sub-admin area ending in 市 loses that one character, so X市 becomes the
            // condition city LIKE '%X%'.
            String cityName = cityAddressZh.getSubAdminArea();
            if (!TextUtils.isEmpty(cityName)) {
                if (cityName.endsWith("市")) {
                    cityName = cityName.substring(0, cityName.length() - 1);
                }
                sb.append(" AND ").append("city")
                    .append(" LIKE ").append(DatabaseUtils.sqlEscapeString("%" + cityName + "%"));
            }
            String provinceName = cityAddressZh.getAdminArea();
            if (!TextUtils.isEmpty(provinceName)) {
                // The same is done for a trailing 省 on the province. The China branch always ends
                // with an exact country='China' match, even when no other part of the address was
                // found.
                if (provinceName.endsWith("省")) {
                    provinceName = provinceName.substring(0, provinceName.length() - 1);
                }
                sb.append(" AND ").append("province")
                    .append(" LIKE ").append(DatabaseUtils.sqlEscapeString("%" + provinceName + "%"));
            }
            sb.append(" AND ")
                .append("country='China'");
        } else {
            // Outside China the English address is required; returning null here makes the caller
            // give up.
            if (cityAddressEn == null) {
                Log.i(TAG, "address not found for en");
                return null;
            }
            // The English branch strips no suffixes. If the English address has no locality, admin
            // area or country name, the clause stays 1=1 and the query matches every row.
            String districtName = cityAddressEn.getLocality();
            if (!TextUtils.isEmpty(districtName)) {
                sb.append(" AND ").append("district")
                    .append(" LIKE ").append(DatabaseUtils.sqlEscapeString("%" + districtName + "%"));
            }
            String provinceName = cityAddressEn.getAdminArea();
            if (!TextUtils.isEmpty(provinceName)) {
                sb.append(" AND ").append("province")
                    .append(" LIKE ").append(DatabaseUtils.sqlEscapeString("%" + provinceName + "%"));
            }
            String countryName = cityAddressEn.getCountryName();
            if (!TextUtils.isEmpty(countryName)) {
                sb.append(" AND ").append("country")
                    .append(" LIKE ").append(DatabaseUtils.sqlEscapeString("%" + countryName + "%"));
            }

        }
        return sb.toString();
    }

    /**
     * Query single city info by longitude and latitude
     * @param context context
     * @param latitude latitude
     * @param longitude longitude
     */
    public static ArrayList<City> queryByLatitudeAndLongitude(
        Context context,
        double latitude,
        double longitude) {
        // Returns null rather than an empty list when geocoding fails, when no selection is built
        // or when no row matches; otherwise it returns one City per matching row.
        Cursor cursor = null;
        Address cityAddressZh = getAddressByLanguage(context, Locale.SIMPLIFIED_CHINESE,
            latitude, longitude);
        if (cityAddressZh == null) {
            Log.i(TAG, "address not found for zh");
            return null;
        }
        Address cityAddressEn = null;
        // The English lookup is a second geocoder call, made only when the Chinese address names a
        // country other than 中国.
        if (SUPPORT_ABROAD && !"中国".equals(cityAddressZh.getCountryName())) {
            cityAddressEn = getAddressByLanguage(context, Locale.ENGLISH, latitude, longitude);
        }
        Log.d(TAG, "queryByLatitudeAndLongitude cityAddressZh=" + cityAddressZh.toString()
            + " cityAddressEn=" + cityAddressEn);
        ArrayList<City> regionCityList = new ArrayList<City>();
        String selection = getSelection(cityAddressZh, cityAddressEn);
        Log.d(TAG, "queryByLatitudeAndLongitude selection=" + selection);
        if (TextUtils.isEmpty(selection)) {
            return null;
        }
        try {
            cursor = context.getContentResolver().query(
                PreloadCitiesContract.CitiesColumns.CONTENT_URI,
                PROJECTION, selection.toString(), null, null);
            if (cursor == null || cursor.getCount() == 0) {
                Log.i(TAG, "queryByLatitudeAndLongitude result is empty");
                return null;
            }
            Log.i(TAG, "queryByLatitudeAndLongitude result count=" + cursor.getCount());
            // Each row becomes a City named after its district, with its city, province, time zone
            // and country, and with stationid as the location key; no English name is set here.
            while (cursor.moveToNext()) {
                String locationKey = cursor.getString(COLUMN_LOCATION_KEY_INDEX);
                String distict = cursor.getString(COLUMN_DISTRICT_INDEX);
                String cityName = cursor.getString(COLUMN_CITY_INDEX);
                String procvince = cursor.getString(COLUMN_PROVINCE_INDEX);
                String timezome = cursor.getString(COLUMN_TIMEZONE_INDEX);
                String country = cursor.getString(COLUMN_COUNTRY_INDEX);
                Log.d(TAG, "queryByLatitudeAndLongitude distict=" + distict);
                City city = new City();
                city.setLocationKey(locationKey);
                city.setName(distict);
                city.setCityName(cityName);
                city.setProvince(procvince);
                city.setTimezoneName(timezome);
                city.setCountry(country);

                regionCityList.add(city);
            }
            return regionCityList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null for a null or empty name or when nothing matches. The name matches anywhere in
     * district but only at the start of district_pinyin, and results are limited to China.
     * Example: bei gives (district LIKE '%bei%' OR district_pinyin LIKE 'bei%') AND
     * country='China'.
     */
    public static ArrayList<City> queryByName(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        Cursor cursor = null;

        ArrayList<City> regionCityList = new ArrayList<City>();
        StringBuilder sb = new StringBuilder();
        sb.append("(").append("district").append(" LIKE ")
            .append(DatabaseUtils.sqlEscapeString("%" + name + "%"))
            .append(" OR ")
            .append("district_pinyin").append(" LIKE ")
            .append(DatabaseUtils.sqlEscapeString(name + "%"))
            .append(")");
        sb.append(" AND ")
            .append("country='China'");
        Log.d(TAG, "selection=" + sb.toString());
        try {
            cursor = context.getContentResolver().query(
                PreloadCitiesContract.CitiesColumns.CONTENT_URI,
                PROJECTION, sb.toString(), null, null);
            if (cursor == null || cursor.getCount() == 0) {
                Log.i(TAG, "result is empty");
                return null;
            }

            Log.i(TAG, "result count=" + cursor.getCount());
            while (cursor.moveToNext()) {
                String locationKey = cursor.getString(COLUMN_LOCATION_KEY_INDEX);
                String distict = cursor.getString(COLUMN_DISTRICT_INDEX);
                String disctictEn = cursor.getString(COLUMN_DISTRICT_EN_INDEX);
                String distictPinyin = cursor.getString(COLUMN_DISTRICT_PINYIN_INDEX);
                String cityName = cursor.getString(COLUMN_CITY_INDEX);
                String cityPinyin = cursor.getString(COLUMN_CITY_PINYIN_INDEX);
                String procvince = cursor.getString(COLUMN_PROVINCE_INDEX);
                String timezome = cursor.getString(COLUMN_TIMEZONE_INDEX);
                String country = cursor.getString(COLUMN_COUNTRY_INDEX);
                Log.d(TAG, "distict=" + distict);
                City city = new City();
                city.setLocationKey(locationKey);
                city.setName(distict);
                city.setCityName(cityName);
                city.setProvince(procvince);
                city.setTimezoneName(timezome);
                city.setCountry(country);
                // English name: district_en if present, else district_pinyin, then a comma and
                // city_pinyin when that differs from the district pinyin. Example: empty
                // district_en, district pinyin chaoyang and city pinyin beijing give
                // chaoyang,beijing; if both pinyins were beijing, the name is only beijing.
                StringBuilder enNameSb = new StringBuilder();
                if (!TextUtils.isEmpty(disctictEn)) {
                    enNameSb.append(disctictEn);
                } else if (!TextUtils.isEmpty(distictPinyin)) {
                    enNameSb.append(distictPinyin);
                }
                if (!TextUtils.isEmpty(cityPinyin) && !cityPinyin.equals(distictPinyin)) {
                    enNameSb.append(",").append(cityPinyin);
                }
                // The name is an empty string when district_en, district_pinyin and city_pinyin
                // are all empty.
                city.setNameEn(enNameSb.toString());
                regionCityList.add(city);
            }
            return regionCityList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
