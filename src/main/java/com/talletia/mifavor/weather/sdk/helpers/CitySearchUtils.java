/*
 * Matches city records against localized copies and helps prepare search input. The two append
 * methods walk the target list. For each non-null city they scan the source list for the first
 * non-null entry whose location key matches, ignoring case, and copy either the Chinese or the
 * English name fields onto the target in place. Unmatched cities keep their values. The smaller
 * helpers are null-safe checks used by these scans and by callers: list emptiness, key equality,
 * substring tests, district suffix stripping and membership in a fixed set of city names.
 */
package com.talletia.mifavor.weather.sdk.helpers;

import android.text.TextUtils;

import com.talletia.weather.sdk.model.city.City;

import java.util.ArrayList;
import java.util.Iterator;

public class CitySearchUtils
{
    /**
     * Holds the four city names tested by isSpecialCity; it is filled once in the static block and
     * nothing else in the class adds to or removes from it.
     */
    private static final ArrayList<String> SPECIAL_CITIES;

    static {
        SPECIAL_CITIES = new ArrayList();

        CitySearchUtils.SPECIAL_CITIES.add("北京");
        CitySearchUtils.SPECIAL_CITIES.add("天津");
        CitySearchUtils.SPECIAL_CITIES.add("上海");
        CitySearchUtils.SPECIAL_CITIES.add("重庆");
    }

    /**
     * Takes time proportional to the size of cities times the size of sourceCities. Only name,
     * city name, province and country are overwritten, even when the source value is null;
     * location keys and English fields are left alone. If either list is null or empty, nothing
     * changes.
     */
    public static void appendChineseNameForCities(final ArrayList<City> cities, final ArrayList<City> sourceCities) {
        if (isListEmpty(cities)) {
            return;
        }
        if (isListEmpty(sourceCities)) {
            return;
        }
        final Iterator<City> iterator = cities.iterator();
        while (iterator.hasNext()) {
            final City city = iterator.next();
            if (city != null) {
                final Iterator<City> sourceIterator = sourceCities.iterator();
                while (sourceIterator.hasNext()) {
                    final City sourceCity = sourceIterator.next();
                    if (sourceCity != null && isSame(city.getLocationKey(), sourceCity.getLocationKey())) {
                        city.setName(sourceCity.getName());
                        city.setCityName(sourceCity.getCityName());
                        city.setProvince(sourceCity.getProvince());
                        city.setCountry(sourceCity.getCountry());
                        // Stops at the first match, so when the source list holds duplicate keys
                        // the earliest entry wins.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Mirror of the Chinese variant for the four English fields. Both can be called on the same
     * list to fill both languages.
     */
    public static void appendEnglishNameForCities(final ArrayList<City> cities, final ArrayList<City> sourceCities) {
        if (isListEmpty(cities)) {
            return;
        }
        if (isListEmpty(sourceCities)) {
            return;
        }
        final Iterator<City> iterator = cities.iterator();
        while (iterator.hasNext()) {
            final City city = iterator.next();
            if (city != null) {
                final Iterator<City> sourceIterator = sourceCities.iterator();
                while (sourceIterator.hasNext()) {
                    final City sourceCity = sourceIterator.next();
                    if (sourceCity != null && isSame(city.getLocationKey(), sourceCity.getLocationKey())) {
                        city.setNameEn(sourceCity.getNameEn());
                        city.setCityNameEn(sourceCity.getCityNameEn());
                        city.setProvinceEn(sourceCity.getProvinceEn());
                        city.setCountryEn(sourceCity.getCountryEn());
                        break;
                    }
                }
            }
        }
    }

    public static boolean contains(final String text, final String part) {
        return text != null && part != null && text.contains(part);
    }

    /**
     * Strips the suffix so the name can be searched: "海淀区" becomes "海淀". 区 is checked before 县,
     * and 县 before 市. Only the trailing character is removed, so "市中区" becomes "市中".
     * Null or empty input is returned unchanged.
     */
    public static String getDistrictCanBeSearched(final String district) {
        if (!TextUtils.isEmpty((CharSequence)district)) {
            if (!district.endsWith("区")) {
                if (!district.endsWith("县")) {
                    if (district.endsWith("市")) {
                        return district.substring(0, district.length() - 1);
                    }
                    return district;
                }
                return district.substring(0, district.length() - 1);
            }
            else {
                return district.substring(0, district.length() - 1);
            }
        }
        return district;
    }

    public static boolean isListEmpty(final ArrayList<City> list) {
        return list == null || list.size() == 0;
    }

    /**
     * A null first value never matches, and equalsIgnoreCase returns false for a null second
     * value, so two null keys never count as the same city.
     */
    public static boolean isSame(final String first, final String second) {
        return first != null && first.equalsIgnoreCase(second);
    }

    public static boolean isSpecialCity(final String cityName) {
        return cityName != null && CitySearchUtils.SPECIAL_CITIES.contains(cityName);
    }
}
