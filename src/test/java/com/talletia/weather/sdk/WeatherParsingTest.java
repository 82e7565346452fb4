/*
 * Checks how the weather SDK turns WeatherServer station data into its models: WeatherConverter's
 * code mapping, WeatherDataFetcher's results for a home and an abroad station, WeatherContract's
 * detail conversion, city search time zones and GetWeatherWorker's coordinate lookup. Each test
 * fills Station objects on the server, calls the SDK and checks the Weathers, City list or
 * WeatherInfo it returns. Geocoder answers come from the static
 * WeatherSdkTest.FedGeocoder.ADDRESSES, which setUp clears before it grants location permission
 * and initialises the worker.
 */
package com.talletia.weather.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.talletia.mifavor.weather.sdk.api.WeatherConverter;
import com.talletia.mifavor.weather.sdk.api.WeatherDataFetcher;
import com.talletia.weather.sdk.model.api.GetWeatherWorker;
import com.talletia.weather.sdk.model.api.WeatherContract;
import com.talletia.weather.sdk.model.api.WeatherDetail;
import com.talletia.weather.sdk.model.api.WeatherInfo;
import com.talletia.weather.sdk.model.city.City;
import com.talletia.weather.sdk.model.weather.Measurement;
import com.talletia.weather.sdk.model.weather.Weather;
import com.talletia.weather.sdk.model.weather.Weathers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import stub.server.WeatherServer;
import stub.server.WeatherServer.Day;
import stub.server.WeatherServer.Reading;
import stub.server.WeatherServer.Station;

/**
 * The parsing and conversion rules the weather jobs rest on: weather codes to types, which parts
 * land where, temperature units, time zones, and the lookup's fallbacks and failures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = WeatherSdkTest.FedGeocoder.class)
public class WeatherParsingTest {

    Application app;
    WeatherServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = WeatherServer.start();
        // ADDRESSES is static and shared with WeatherSdkTest, so addresses left by another test
        // would feed this one's lookups.
        WeatherSdkTest.FedGeocoder.ADDRESSES.clear();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GetWeatherWorker.self().init(app);
    }

    @Test
    public void weatherCodes_toTypes_unknownToDefault() {
        // The codes shown map to the same number; "32", "-1", "d07" and null all fall to 99.
        assertEquals(0, WeatherConverter.getWeatherType("00"));
        assertEquals(7, WeatherConverter.getWeatherType("07"));
        assertEquals(31, WeatherConverter.getWeatherType("31"));
        assertEquals(53, WeatherConverter.getWeatherType("53"));
        assertEquals(99, WeatherConverter.getWeatherType("32"));
        assertEquals(99, WeatherConverter.getWeatherType("-1"));
        assertEquals(99, WeatherConverter.getWeatherType("d07"));
        assertEquals(99, WeatherConverter.getWeatherType(null));
        // 99 has a description, "Unknown", while 42 gives an empty string.
        assertEquals("Unknown", WeatherContract.getWeatherDescription(app, 99));
        assertEquals("", WeatherContract.getWeatherDescription(app, 42));
    }

    @Test
    public void homeWeather_everyPartLandsInItsPlace() {
        Station s = server.put(new Station("101010200", 39.96, 116.30, "Asia/Shanghai", "+8"));
        // The code "77" has no mapping, so the current icon comes out as 99.
        s.current = new Reading(LocalDateTime.of(2026, 12, 16, 9, 0), "77", 3);
        s.current.humidity = "40";
        s.hours.add(new Reading(LocalDateTime.of(2026, 12, 16, 10, 0), "01", 4.5));
        s.hours.add(new Reading(LocalDateTime.of(2026, 12, 16, 11, 0), "53", -2));
        s.yesterday = new Day(LocalDate.of(2026, 12, 15), "01", "02", 5, -4);
        s.days.add(new Day(LocalDate.of(2026, 12, 16), "07", "01", 6, -3));
        s.days.add(new Day(LocalDate.of(2026, 12, 17), "14", "14", 1, -6));
        // Only two of the three indexes survive: "ct" becomes type 0 and "uv" type 3, "zz" is
        // dropped, and only the English list is filled.
        s.indexes.put("ct", "cold");
        s.indexes.put("uv", "weak");
        s.indexes.put("zz", "none");
        s.aqi = "75";
        s.aqiLevel = "2";
        s.sunrise = "07:30";
        s.sunset = "16:50";
        s.alertId = "A1";
        s.alertText = "Blizzard";

        Weathers w = WeatherDataFetcher.fetchWeatherData(Weathers.TYPE_ALL, "101010200");

        assertEquals(Weathers.TYPE_ALL, w.getDataSavedFlag());
        Weather now = w.getCurrentCondition();
        assertEquals(Integer.valueOf(99), now.getWeatherTypeIcon());
        assertEquals(Integer.valueOf(40), now.getHumidity());
        // The current condition's high and low come from the first forecast day (6 and -3), not
        // from yesterday.
        assertEquals(6.0, now.getMaxTemperature().getValue(), 0);
        assertEquals(-3.0, now.getMinTemperature().getValue(), 0);
        assertEquals("75", now.getAirCondition().getAqi());
        assertEquals("07:30", now.getSunRise());
        assertEquals("16:50", now.getSunSet());
        assertEquals(2, now.getIndexInfosEn().size());
        assertEquals(0, now.getIndexInfosEn().get(0).getType());
        assertEquals(3, now.getIndexInfosEn().get(1).getType());
        assertNull(now.getIndexInfos());
        ArrayList<Weather> days = w.getFiveDaysForecasts();
        // Yesterday plus the two forecast days gives three entries, yesterday first.
        assertEquals(3, days.size());
        assertEquals("2026-12-15", days.get(0).getLocalDate());
        assertEquals(Integer.valueOf(14), days.get(2).getWeatherTypeIcon());
        assertEquals(5.0, days.get(0).getMaxTemperature().getValue(), 0);
        ArrayList<Weather> hours = w.getTwentyFourHoursForecasts();
        assertEquals(4.5, hours.get(0).getTemperature().getValue(), 0);
        assertEquals(Integer.valueOf(53), hours.get(1).getWeatherTypeIcon());
        assertEquals("A1", w.getAlertInfo().getAlertid());
    }

    @Test
    public void abroadWeather_windCodesSevenDaysAndSunTimesFromFirstDay() {
        Station s = server.put(new Station("JA0101", 35.68, 139.76, "Asia/Tokyo", "+9"));
        s.current = new Reading(LocalDateTime.of(2026, 12, 16, 18, 0), "02", 8);
        // The abroad wind direction "WN" is expected to come out as "7".
        s.current.windDir = "WN";
        for (int i = 0; i < 9; i++) {
            // Nine days with codes "00" to "08", highs 10+i and lows i, so the trimming to seven
            // shows in the list.
            s.days.add(new Day(LocalDate.of(2026, 12, 16 + i), "0" + i, "01", 10 + i, i));
        }
        s.sunrise = "06:40";
        s.sunset = "16:30";
        s.indexes.put("pb", "low");

        Weathers w = WeatherDataFetcher.fetchWeatherData(Weathers.TYPE_ALL, "JA0101");

        // Only some parts are flagged here; the hourly bit is set even though the hourly list
        // comes back empty.
        assertEquals(Weathers.TYPE_CURRENT_CONDITION | Weathers.TYPE_DAILY_FORECASTS | Weathers.TYPE_HOURLY_FORECASTS
                | Weathers.TYPE_INDEX, w.getDataSavedFlag());
        Weather now = w.getCurrentCondition();
        assertEquals("7", now.getWindInfo().getWindir());
        assertEquals(10.0, now.getMaxTemperature().getValue(), 0);
        assertEquals("06:40", now.getSunRise());
        assertEquals(10, now.getIndexInfosEn().get(0).getType());
        // Nine days are cut to seven; the seventh has code "06", hence icon 6.
        assertEquals(7, w.getFiveDaysForecasts().size());
        assertEquals(Integer.valueOf(6), w.getFiveDaysForecasts().get(6).getWeatherTypeIcon());
        assertEquals(0, w.getTwentyFourHoursForecasts().size());
    }

    @Test
    public void temperatureUnits_fahrenheitShownInCelsius() {
        Weather weather = new Weather();
        // Expected as 20 within 0.2, which is (68 − 32) × 5 / 9; the high of 20 passes unchanged.
        weather.setTemperature(new Measurement(68.0, "", 18));
        weather.setMaxTemperature(new Measurement(20.0, "", 17));

        WeatherDetail detail = WeatherContract.convertWeatherToDetail(app, weather);

        assertEquals(20f, detail.getCurrentTemp(), 0.2f);
        assertEquals(20f, detail.getMaxTemp(), 0f);
        // An unset low stays null, and with no weather type the detail gets 99.
        assertNull(detail.getMinTemp());
        assertEquals(99, detail.getWeatherType());
    }

    @Test
    public void timeZones_abroadOffsetsAndHomeZone() {
        // Searching "o" abroad matches London and Tokyo only; the home station is left out because
        // the abroad flag is true.
        server.put(new Station("UK0101", 51.5, -0.12, "Europe/London", "++0")
                .names("伦敦", "伦敦", "英格兰", "英国").namesEn("London", "London", "England", "United Kingdom"));
        server.put(new Station("JA0101", 35.68, 139.76, "Asia/Tokyo", "+9")
                .names("东京", "东京", "东京都", "日本").namesEn("Tokyo", "Tokyo", "Tokyo", "Japan"));
        server.put(new Station("101280601", 22.54, 114.06, "Asia/Urumqi", "+6")
                .names("深圳", "深圳", "广东", "中国").namesEn("shenzhen", "shenzhen", "guangdong", "China"));

        List<City> abroad = WeatherDataFetcher.fetchCitiesByNameOnline(null, "o", false, true);
        List<City> home = WeatherDataFetcher.fetchCitiesByNameOnline(null, "shen", false, false);

        assertEquals(2, abroad.size());
        for (City city : abroad) {
            if ("UK0101".equals(city.getLocationKey())) {
                // The "++0" offset gives the UTC zone's English display name, while "+9" gives
                // "GMT+09:00".
                assertEquals(TimeZone.getTimeZone("UTC").getDisplayName(Locale.ENGLISH), city.getUtc());
                assertEquals("Europe/London", city.getTimezoneName());
            } else {
                assertEquals("GMT+09:00", city.getUtc());
                assertEquals("Asia/Tokyo", city.getTimezoneName());
            }
        }
        // The home city gets Asia/Shanghai although its station names Asia/Urumqi, and its English
        // province comes back capitalised.
        assertEquals("Asia/Shanghai", home.get(0).getTimezoneName());
        assertEquals("Guangdong", home.get(0).getProvinceEn());
    }

    @Test
    public void coordinates_fallBackToPreloadedCities_elseFail() throws Exception {
        Station s = server.put(new Station("101010200", 39.96, 116.30, "Asia/Shanghai", "+8"));
        s.current = new Reading(LocalDateTime.of(2026, 12, 16, 9, 0), "02", 1);
        // The geocoder resolves these coordinates to an address, which the worker matches to city
        // 101010200.
        WeatherSdkTest.address(Locale.SIMPLIFIED_CHINESE, 39.96, 116.30, "中国", "北京市", "北京市", "海淀区");
        WeatherSdkTest.Results results = new WeatherSdkTest.Results();

        GetWeatherWorker.self().fetchWeatherByLatitudeAndLongitude("39.96", "116.30", results);
        Object[] found = results.next();
        // With no address left, the lookup at 0,0 finds no city, so results report 5 and a null
        // WeatherInfo.
        WeatherSdkTest.FedGeocoder.ADDRESSES.clear();
        GetWeatherWorker.self().fetchWeatherByLatitudeAndLongitude("0", "0", results);
        Object[] nowhere = results.next();

        assertEquals(0, found[0]);
        WeatherInfo info = (WeatherInfo) found[1];
        assertEquals("101010200", info.getCityId());
        assertEquals("Asia/Shanghai", info.getTimeZone());
        assertEquals(2, info.getCurrent().getWeatherType());
        assertEquals(5, nowhere[0]);
        assertNull(nowhere[1]);
    }
}
