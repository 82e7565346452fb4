/*
 * Holds one city's names in Chinese and English, its location fields, flags, display order, lookup
 * key, timezone data and attached weather. The display methods choose the Chinese or the English
 * fields from the default locale's language code "zh", then use isHomeCityId on locationKey to
 * pick the format. Home ids get city and province parts, and other ids get province and country
 * parts. Separators are only added between parts that are present and differ from the part before.
 * Instances start from the defaults below and are filled through the constructors or setters, as
 * CityDataRepo does when it reads a cursor row.
 */
package com.talletia.weather.sdk.model.city;

import android.text.TextUtils;

import com.talletia.mifavor.weather.sdk.logger.LibLogger;
import com.talletia.weather.sdk.model.weather.Weathers;

import java.util.Locale;

/**
 * A data container for a City. Any query of city information will return a new instance.
 */
public class City {
  /**
   * Separator that every display method puts between name parts, e.g. "Haidian, Beijing".
   */
  public static final String NAME_SEPERATE = ", ";
  /**
   * Values held by isDefault; the settings default id is kept separately by CityDataRepo.
   */
  public static final int NOT_DEFAULT = 0;
  public static final int DEFAULT = 1;
  /**
   * Values held by isLocation; CityDataRepo selects the located row with is_location equal to
   * LOCATION.
   */
  public static final int NOT_LOCATION = 0;
  public static final int LOCATION = 1;
  /**
   * Initial display order of a city that has no order assigned.
   */
  public static final int INVALID = -1;
  
  /**
   * The pk ID of city in local db.
   */
  private String id;
  /**
   * Basic city Chinese name.
   */
  private String name;
  /**
   * Basic city English name.
   */
  private String nameEn;
  /**
   * City Chinese name.
   */
  private String cityName;
  /**
   * City English name.
   */
  private String cityNameEn;
  /**
   * province Chinese name.
   */
  private String province;
  /**
   * province English name.
   */
  private String provinceEn;
  /**
   * Country Chinese name .
   */
  private String country;
  /**
   * Country English name. 
   */
  private String countryEn;
  /**
   * Post code.
   */
  private String postCode;
  /**
   * Longitude of this city.
   */
  private String longitude;
  /**
   * Latitude of this city.
   */
  private String latitude;
  
  /**
   * Is the default city. Value is NOT_DEFAULT or DEFAULT.
   */
  private int isDefault = NOT_DEFAULT;
  /**
   * Is the located city. Value is NOT_LOCATION or LOCATION.
   */
  private int isLocation = NOT_LOCATION;
  /**
   * City display order.
   */
  private int order = INVALID;
  
  /**
   * Key that queries and saves match on, and whose "10" prefix decides the display format in the
   * name methods.
   */
  private String locationKey;
  
  /**
   * Null unless weather JSON was attached, as parseCityFromCursor does only when the weather data
   * column is non-empty.
   */
  private Weathers weathers;
  
  /**
   * Timezone of this city.
   */
  private String timezoneName;
 
  /**
   * Boxed so that null can mean unknown; saveCity leaves the daylight saving column out when this
   * is null.
   */
  private Boolean timezoneIsDayNightSaving;

  /**
   * UTC offset of this city.
   */
  private String utc;
  
  /**
   * Leaves every string null, isDefault NOT_DEFAULT, isLocation NOT_LOCATION and order INVALID.
   */
  public City() {
  }
  
  /**
   * Just with pk ID.
   */
  public City(String id) {
      this();
      
      this.id = id;
  }
  
  /**
   * With pk ID, name, and locationKey.
   */
  public City(String id, String name, String locationKey) {
      this();
      this.id = id;
      this.name = name;
      this.locationKey = locationKey;
  }
  
  /**
   * With name, postCode, longitude and latitude.
   */
  public City(String name, String postCode, String longitude, 
              String latitude) {
      this();
      
      this.name = name;
      this.postCode = postCode;
      this.longitude = longitude;
      this.latitude = latitude;
  }
  
  /**
   * With all field
   */
  public City(String id, String name, String nameEn, String postCode, 
              String longitude, String latitude, int isDefault, int isLocation, 
              int order, String locationKey) {
      // Overwrites the flag and order defaults; cityName, province, country, their English forms
      // and the timezone fields stay null until set.
      this.id = id;
      this.name = name;
      this.nameEn = nameEn;
      this.postCode = postCode;
      this.longitude = longitude;
      this.latitude = latitude;
      this.isDefault = isDefault;
      this.isLocation = isLocation;
      this.order = order;
      this.locationKey = locationKey;
  }

  /**
   * True only for a non-null id starting with "10": "101010100" gives true, "2010" gives false,
   * and null gives false.
   */
  public static boolean isHomeCityId(String cityId) {
    return cityId != null && cityId.startsWith("10");
  }
  
  public String getCityName() {
    return cityName;
  }

  public String getCityNameEn() {
    return cityNameEn;
  }
  
  /**
   * Under "zh", a home city gives cityName plus province when province is non-empty and differs,
   * and any other city gives "province, country". Otherwise the English fields are used in the
   * same way, except that a non-home city with an empty provinceEn still gets the separator, e.g.
   * ", France". StringBuilder appends a null field as the text "null".
   */
  public String getCityOrCountryName() {
    Locale locale = Locale.getDefault();
    StringBuilder b = new StringBuilder();

    if ("zh".equals(locale.getLanguage())) {
      // Chinese domestic.
      if (isHomeCityId(locationKey)) {
        // City name, with province when it differs.
        b.append(cityName);
        // Skips the province when it repeats the city, so "Beijing" does not become "Beijing,
        // Beijing".
        if (!TextUtils.isEmpty(province) && !province.equals(cityName)) {
          b.append(NAME_SEPERATE);
          b.append(province);
        }
        return b.toString();
      } else {
        b.append(province);
        b.append(NAME_SEPERATE);
        b.append(country);
      }
    } else {
      // Other languages.
      if (isHomeCityId(locationKey)) {
        // City name, with province when it differs.
        b.append(cityNameEn);
        // The same repeat check applied to the English names.
        if (!TextUtils.isEmpty(provinceEn) && !provinceEn.equals(cityNameEn)) {
          b.append(NAME_SEPERATE);
          b.append(provinceEn);
        }
        return b.toString();
      }
      
      if (!TextUtils.isEmpty(provinceEn)) {
        b.append(provinceEn);
      }
      b.append(NAME_SEPERATE);
      b.append(countryEn);
    }
    
    return b.toString();
  }

  public String getCountry() {
    return country;
  }

  public String getCountryEn() {
    return countryEn;
  }

  /**
   * Full form with both the province and the country parts requested.
   */
  public String getDisplayName() {
      return getDisplayName(true, true);
  }
  
  /**
   * Under "zh" with a home id, the result is name, then cityName if different, then province if
   * withProvince and it differs from cityName. For example, name "A", cityName "B" and province
   * "B" give "A, B". A non-home id gives name, province whenever non-empty, and country if
   * withCountry. Other languages use the English fields, and the country is added only for
   * non-home ids.
   */
  public String getDisplayName(boolean withProvince, boolean withCountry) {
    String languageCode = Locale.getDefault().getLanguage();

    if ("zh".equals(languageCode)) {
      // Chinese domestic.
      if (isHomeCityId(locationKey)) {
        StringBuilder b = new StringBuilder();
        b.append(name);
        if (!TextUtils.isEmpty(cityName) && !cityName.equals(name)) {
          b.append(NAME_SEPERATE);
          b.append(cityName);
        }
        if (withProvince && !TextUtils.isEmpty(province) && !province.equals(cityName)) {
          b.append(NAME_SEPERATE);
          b.append(province);
        }
        return b.toString();
      } else {
        StringBuilder b = new StringBuilder();
        b.append(name);
        // This branch appends the province whenever it is non-empty, whatever withProvince says.
        if (!TextUtils.isEmpty(province)) {
          b.append(NAME_SEPERATE);
          b.append(province);
        }
        if (withCountry && !TextUtils.isEmpty(country)) {
          b.append(NAME_SEPERATE);
          b.append(country);
        }
        return b.toString();
      }
    } else {
      // English default.
      StringBuilder b = new StringBuilder();
      b.append(nameEn);
      if (!TextUtils.isEmpty(cityNameEn) && !cityNameEn.equals(nameEn)) {
        b.append(NAME_SEPERATE).append(cityNameEn);
      }
      if (withProvince && !TextUtils.isEmpty(provinceEn) && !provinceEn.equals(cityNameEn)) {
        b.append(NAME_SEPERATE);
        b.append(provinceEn);
      }
      // A home id never gets a country suffix in English, because it is already marked as domestic
      // by its prefix.
      if (withCountry
          && !isHomeCityId(locationKey)
          && !TextUtils.isEmpty(countryEn)) {
        b.append(NAME_SEPERATE);
        b.append(countryEn);
      }
      return b.toString();
    }
  }
  
  /**
   * Returns the same value as getShortName: name under "zh", nameEn otherwise.
   */
  public String getDistrictName() {
      String languageCode = Locale.getDefault().getLanguage();
      
      if ("zh".equals(languageCode)) {
          return name;
      } else {
          return nameEn;
      }
  }

  public String getId() {
    return id;
  }
  
  public int getIsDefault() {
      return isDefault;
  }
  
  public int getIsLocation() {
      return isLocation;
  }
  
  public String getLatitude() {
      return latitude;
  }
  
  public String getLocationKey() {
      return locationKey;
  }

  public String getLongitude() {
      return longitude;
  }

  public String getName() {
    return name;
  }
  
  public String getNameEn() {
    return nameEn;
  }
  
  public int getOrder() {
    return order;
  }
  
  public String getPostCode() {
    return postCode;
  }
  
  public String getProvince() {
    return province;
  }
  
  public String getProvinceEn() {
    return provinceEn;
  }
  
  /**
   * name for a "zh" locale, nameEn for any other language, with no other parts joined.
   */
  public String getShortName() {
    String languageCode = Locale.getDefault().getLanguage();

    if ("zh".equals(languageCode)) {
      return name;
    } else {
      return nameEn;
    }
  }
  
  public Boolean getTimezoneIsDayNightSaving() {
    return timezoneIsDayNightSaving;
  }
  
  public String getTimezoneName() {
    return timezoneName;
  }
  
  public String getUtc() {
    return utc;
  }
  
  public Weathers getWeathers() {
    return weathers;
  }
  
  public void setCityName(String cityName) {
    this.cityName = cityName;
  }

  public void setCityNameEn(String cityNameEn) {
    this.cityNameEn = cityNameEn;
  }

  public void setCountry(String country) {
    this.country = country;
  } 
  
  public void setCountryEn(String countryEn) {
    this.countryEn = countryEn;
  }  
  
  public void setId(String id) {
      this.id = id;
  }
  
  public void setIsDefault(int isDefault) {
      this.isDefault = isDefault;
  }
  
  public void setIsLocation(int isLocation) {
      this.isLocation = isLocation;
  }

  public void setLatitude(String latitude) {
      this.latitude = latitude;
  }

  public void setLocationKey(String locationKey) {
    this.locationKey = locationKey;
  }
  
  public void setLongitude(String longitude) {
      this.longitude = longitude;
  }

  public void setName(String name) {
    this.name = name;
  }
  
  public void setNameEn(String nameEn) {
      this.nameEn = nameEn;
  }
  
  public void setOrder(int order) {
      this.order = order;
  }
  
  public void setPostCode(String postCode) {
      this.postCode = postCode;
  }
  
  public void setProvince(String province) {
    this.province = province;
  }
  
  public void setProvinceEn(String provinceEn) {
    this.provinceEn = provinceEn;
  }
  
  public void setTimezoneIsDayNightSaving(Boolean timezoneIsDayNightSaving) {
    this.timezoneIsDayNightSaving = timezoneIsDayNightSaving;
  }
  
  public void setTimezoneName(String timezoneName) {
    this.timezoneName = timezoneName;
  }
  
  public void setUtc(String utc) {
    this.utc = utc;
  }
  
  public void setWeathers(Weathers weathers) {
      this.weathers = weathers;
  }
  
  @Override
  public String toString() {
    // Only debug logging builds dump the fields; otherwise the fixed "CITY" keeps name and key
    // values out of logs. Longitude, latitude, utc and weathers are never included.
    if (LibLogger.LOGGABLE_DBG) {
      return "City{"
          + "id='" + id + '\''
          + ", name='" + name + '\''
          + ", nameEn='" + nameEn + '\''
          + ", cityName='" + cityName + '\''
          + ", cityNameEn='" + cityNameEn + '\''
          + ", province='" + province + '\''
          + ", provinceEn='" + provinceEn + '\''
          + ", country='" + country + '\''
          + ", countryEn='" + countryEn + '\''
          + ", postCode='" + postCode + '\''
          + ", isDefault=" + isDefault
          + ", isLocation=" + isLocation
          + ", order=" + order
          + ", locationKey='" + locationKey + '\''
          + ", timezoneName='" + timezoneName + '\''
          + ", timezoneIsDayNightSaving=" + timezoneIsDayNightSaving
          + '}';
    } else {
      return "CITY";
    }
  }
}
