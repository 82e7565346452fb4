/*
 * Tests the weather SDK's public calls under Robolectric: located-city and coordinate fetches
 * through GetWeatherWorker, city search by name, offline lookup in the preloaded city database,
 * the repos reading and writing through content providers, and WeatherManager bound to a service.
 * Each test starts from setUp, which starts a fresh WeatherServer, empties the shared address
 * list, grants fine location and initialises the worker singleton. Stations put on the server
 * supply the weather, and the address() calls feed the shadowed Geocoder used for reverse
 * geocoding. Asynchronous answers land in blocking queues that the test thread waits on with a
 * timeout, so a missing callback fails the test instead of hanging it.
 */
package com.talletia.weather.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.talletia.mifavor.weather.sdk.api.WeatherDataFetcher;
import com.talletia.mifavor.weather.sdk.db.PreloadCitiesUtils;
import com.talletia.weather.sdk.model.api.GetWeatherWorker;
import com.talletia.weather.sdk.model.api.IWeatherCallback;
import com.talletia.weather.sdk.model.api.WeatherContract;
import com.talletia.weather.sdk.model.api.WeatherDetail;
import com.talletia.weather.sdk.model.api.WeatherInfo;
import com.talletia.weather.sdk.model.api.WeatherManager;
import com.talletia.weather.sdk.model.city.City;
import com.talletia.weather.sdk.model.city.CityContract;
import com.talletia.weather.sdk.model.city.CityDataRepo;
import com.talletia.weather.sdk.model.provider.settings.WeatherSettingsContract;
import com.talletia.weather.sdk.model.weather.Measurement;
import com.talletia.weather.sdk.model.weather.Weather;
import com.talletia.weather.sdk.model.weather.WeatherDataRepo;
import com.talletia.weather.sdk.model.weather.Weathers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.server.WeatherServer;
import stub.server.WeatherServer.Day;
import stub.server.WeatherServer.Reading;
import stub.server.WeatherServer.Station;
import stub.weatherapp.WeatherAppProvider;
import stub.weatherapp.WeatherAppService;

/**
 * The weather SDK's jobs, driven through its public calls as the app makes them, against the
 * weather server stand-in, the maker's weather app stand-ins and a Geocoder fed by the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = WeatherSdkTest.FedGeocoder.class)
public class WeatherSdkTest {

    /** Geocoder answering from addresses the test gives, in the Geocoder's locale, nearest first. */
    @Implements(Geocoder.class)
    public static class FedGeocoder {
        /**
         * Static, because Robolectric makes a new shadow for every Geocoder while the test fills
         * the list through address(); setUp clears it so one test's addresses never reach the
         * next.
         */
        static final List<Address> ADDRESSES = new ArrayList<>();
        /**
         * The Geocoder being shadowed, injected by Robolectric, so its locale can be read below.
         */
        @RealObject
        Geocoder real;

        /**
         * Reports a geocoder as available, so any isPresent check in the SDK passes.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Reads the locale the Geocoder was built with from its private field, by reflection;
            // this depends on Android's Geocoder keeping it under that name.
            Locale locale = ReflectionHelpers.getField(real, "mLocale");
            List<Address> found = new ArrayList<>();
            for (Address a : ADDRESSES) {
                // Locale.equals is exact: tokyo() registers a zh_CN and an en address, so a
                // Geocoder in Locale.ENGLISH gets only the English one, and one in plain "zh" gets
                // neither.
                if (a.getLocale().equals(locale)) {
                    found.add(a);
                }
            }
            // Ranks by straight-line distance in degrees, which is enough to put the nearest
            // first; a fix at 39.96,116.30 gives haidian()'s address a distance of 0.
            found.sort((a, b) -> Double.compare(Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng),
                    Math.hypot(b.getLatitude() - lat, b.getLongitude() - lng)));
            // Caps the result at max; with 2 matches and max 1 only the nearest is returned, and
            // with max 0 the list is empty.
            return found.subList(0, Math.min(max, found.size()));
        }
    }

    /**
     * Addresses carry only coordinates and the four name levels; a null level, as Tokyo's
     * sub-admin area, stays null in what the Geocoder returns.
     */
    static void address(Locale locale, double lat, double lng, String country, String admin, String subAdmin,
                        String locality) {
        Address a = new Address(locale);
        a.setLatitude(lat);
        a.setLongitude(lng);
        a.setCountryName(country);
        a.setAdminArea(admin);
        a.setSubAdminArea(subAdmin);
        a.setLocality(locality);
        FedGeocoder.ADDRESSES.add(a);
    }

    /** Callback results, in arrival order. */
    static class Results implements GetWeatherWorker.WeatherDataCallback {
        /**
         * A blocking queue, because callbacks may arrive on SDK threads while the test thread
         * waits in next().
         */
        final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();

        @Override
        public void onResult(int resultCode, WeatherInfo info) {
            // Packs each call as [resultCode, info], so tests read the code at index 0 and the
            // WeatherInfo at index 1.
            queue.add(new Object[]{resultCode, info});
        }

        Object[] next() throws InterruptedException {
            // Waits at most 20 seconds; on timeout poll gives null and the assert fails with "no
            // callback".
            Object[] r = queue.poll(20, TimeUnit.SECONDS);
            assertNotNull("no callback", r);
            return r;
        }
    }

    Application app;
    WeatherServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new server for each test, so stations put by one test are not served to another.
        server = WeatherServer.start();
        FedGeocoder.ADDRESSES.clear();
        // Granted before init, so the worker starts with location permission; the first test later
        // revokes it to check the refusal path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Called in every setUp, because Robolectric gives each test a new Application while the
        // worker is reached through self().
        GetWeatherWorker.self().init(app);
    }

    /**
     * The station and a zh_CN address share the coordinates 39.96,116.30, so a fix there both
     * reverse-geocodes to Haidian and finds this station. The assertions expect the lowercase
     * English names back capitalized ("haidian" becomes "Haidian").
     */
    Station haidian() {
        Station s = server.put(new Station("101010200", 39.96, 116.30, "Asia/Shanghai", "+8")
                .names("海淀", "北京", "北京", "中国").namesEn("haidian", "beijing", "beijing", "China"));
        // Weather codes are strings on the server; "07" is expected back as weather type 7.
        s.current = new Reading(LocalDateTime.of(2026, 12, 16, 9, 0), "07", 3);
        s.yesterday = new Day(LocalDate.of(2026, 12, 15), "01", "02", 5, -4);
        s.days.add(new Day(LocalDate.of(2026, 12, 16), "07", "01", 6, -3));
        s.days.add(new Day(LocalDate.of(2026, 12, 17), "14", "14", 1, -6));
        s.aqi = "75";
        s.aqiLevel = "2";
        address(Locale.SIMPLIFIED_CHINESE, 39.96, 116.30, "中国", "北京市", "北京", "海淀区");
        return s;
    }

    /**
     * Unlike haidian(), this station has three forecast days and no yesterday or air-quality data,
     * and its address is given in both zh_CN and English.
     */
    Station tokyo() {
        Station s = server.put(new Station("JA0101", 35.68, 139.76, "Asia/Tokyo", "+9")
                .names("东京", "东京", "东京都", "日本").namesEn("Tokyo", "Tokyo", "Tokyo", "Japan"));
        s.current = new Reading(LocalDateTime.of(2026, 12, 16, 18, 0), "01", 8.5);
        s.days.add(new Day(LocalDate.of(2026, 12, 16), "00", "01", 12, 4));
        s.days.add(new Day(LocalDate.of(2026, 12, 17), "08", "08", 9, 5));
        s.days.add(new Day(LocalDate.of(2026, 12, 18), "13", "14", 3, -1));
        address(Locale.SIMPLIFIED_CHINESE, 35.68, 139.76, "日本", "东京都", null, "东京");
        address(Locale.ENGLISH, 35.68, 139.76, "Japan", "Tokyo", null, "Tokyo");
        return s;
    }

    @Test
    public void locatedCityWeather_thenCachedWithinInterval_thenNoPermission() throws Exception {
        haidian();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // Enables the network provider before the fetch, so the request made below can receive the
        // simulated fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Results results = new Results();

        // 0 means the request was accepted; the callback arrives only after the fix is simulated
        // below.
        assertEquals(0, GetWeatherWorker.self().fetchCurrentLocatedCityWeather(60000, results));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.96);
        fix.setLongitude(116.30);
        fix.setAccuracy(50);
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix to the location listeners registered through the shadowed
        // LocationManager, which starts the reverse geocoding and the server fetch.
        shadowOf(locationManager).simulateLocation(fix);

        Object[] located = results.next();
        assertEquals(0, located[0]);
        WeatherInfo info = (WeatherInfo) located[1];
        assertEquals("101010200", info.getCityId());
        assertEquals("Haidian", info.getDistrict());
        assertEquals("Beijing", info.getCity());
        assertEquals(7, info.getCurrent().getWeatherType());

        // the result is stored after the callback: wait for it before asking again
        for (int i = 0; i < 100 && !app.getSharedPreferences("mifavor_weather_settings", 0)
                .contains("last_fetched_weather_data"); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        // A second call inside the 60000 ms interval returns 11 and answers through the callback
        // with code 11 and the stored weather, without a new fix.
        assertEquals(11, GetWeatherWorker.self().fetchCurrentLocatedCityWeather(60000, results));
        Object[] cached = results.next();
        assertEquals(11, cached[0]);
        assertEquals("Haidian", ((WeatherInfo) cached[1]).getDistrict());
        assertEquals(7, ((WeatherInfo) cached[1]).getCurrent().getWeatherType());

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission denied the call returns 1 at once; no callback is awaited.
        assertEquals(1, GetWeatherWorker.self().fetchCurrentLocatedCityWeather(60000, results));
    }

    @Test
    public void weatherByCoordinates_abroadCityAndDays() throws Exception {
        tokyo();
        Results results = new Results();

        // Coordinates go in as strings; 0 means the request was accepted, and the answer comes
        // through the callback.
        assertEquals(0, GetWeatherWorker.self().fetchWeatherByLatitudeAndLongitude("35.68", "139.76", results));

        Object[] r = results.next();
        assertEquals(0, r[0]);
        WeatherInfo info = (WeatherInfo) r[1];
        assertEquals("JA0101", info.getCityId());
        assertEquals("Tokyo", info.getDistrict());
        assertEquals("Japan", info.getCountry());
        assertEquals("Asia/Tokyo", info.getTimeZone());
        assertEquals(8.5f, info.getCurrent().getCurrentTemp(), 0.001f);
        List<WeatherDetail> days = info.getDaysForecast();
        // Each server day maps to one WeatherDetail: "00" by day and "01" by night give types 0
        // and 1, and the third day's low of -1 comes back as its min temperature.
        assertEquals(3, days.size());
        assertEquals(0, days.get(0).getWeatherType());
        assertEquals(1, days.get(0).getWeatherTypeNight());
        assertEquals(8, days.get(1).getWeatherType());
        assertEquals(12f, days.get(0).getMaxTemp(), 0.001f);
        assertEquals(-1f, days.get(2).getMinTemp(), 0.001f);
    }

    @Test
    public void citySearchByName_homeThenAbroad() throws Exception {
        // Both this station's and Tokyo's Chinese names contain "京", so the search below matches
        // both.
        server.put(new Station("101010100", 39.90, 116.40, "Asia/Shanghai", "+8")
                .names("北京", "北京", "北京", "中国").namesEn("beijing", "beijing", "beijing", "China"));
        tokyo();

        ArrayList<City> cities = WeatherDataFetcher.fetchCitiesByName(app, "京");

        // The home station is expected first and the abroad one second, each with its time zone
        // and English names filled in.
        assertEquals(2, cities.size());
        City beijing = cities.get(0);
        assertEquals("101010100", beijing.getLocationKey());
        assertEquals("北京", beijing.getName());
        assertEquals("Beijing", beijing.getNameEn());
        assertEquals("Asia/Shanghai", beijing.getTimezoneName());
        City tokyo = cities.get(1);
        assertEquals("JA0101", tokyo.getLocationKey());
        assertEquals("东京", tokyo.getName());
        assertEquals("Tokyo", tokyo.getNameEn());
        assertEquals("Japan", tokyo.getCountryEn());
        assertEquals("Asia/Tokyo", tokyo.getTimezoneName());
        // Latitude is kept as a string, formatted as the station's 35.68.
        assertEquals("35.68", tokyo.getLatitude());
    }

    @Test
    public void offlineCityLookup_fromPreloadedDatabaseOnFreshInstall() {
        // a freshly installed app has no databases directory yet
        app.getDatabasePath("preload_cities.db").getParentFile().delete();
        // This address gives "北京市" as the sub-admin area, where haidian() gives "北京"; here no
        // server station is put, so the answers come from the preloaded database.
        address(Locale.SIMPLIFIED_CHINESE, 39.96, 116.30, "中国", "北京市", "北京市", "海淀区");

        // Three lookups: a Chinese name, a pinyin fragment and coordinates, the last of which goes
        // through the shadowed Geocoder.
        ArrayList<City> chaoyang = PreloadCitiesUtils.queryByName(app, "朝阳");
        ArrayList<City> byPinyin = PreloadCitiesUtils.queryByName(app, "hang");
        ArrayList<City> here = PreloadCitiesUtils.queryByLatitudeAndLongitude(app, 39.96, 116.30);

        // Two cities named 朝阳 are expected: Beijing's first, with "Chaoyang,beijing" as its
        // English name, then Liaoning's with plain "Chaoyang".
        assertEquals(2, chaoyang.size());
        assertEquals("101010300", chaoyang.get(0).getLocationKey());
        assertEquals("Chaoyang,beijing", chaoyang.get(0).getNameEn());
        assertEquals("辽宁省", chaoyang.get(1).getProvince());
        assertEquals("Chaoyang", chaoyang.get(1).getNameEn());
        assertEquals(1, byPinyin.size());
        assertEquals("杭州", byPinyin.get(0).getName());
        assertEquals(1, here.size());
        assertEquals("101010200", here.get(0).getLocationKey());
        assertEquals("海淀", here.get(0).getName());
        assertEquals("Asia/Shanghai", here.get(0).getTimezoneName());
    }

    /**
     * Sets only the key, the two names and the time zone; the other fields keep the defaults of a
     * new City.
     */
    static City city(String key, String name, String nameEn, String timezone) {
        City city = new City();
        city.setLocationKey(key);
        city.setName(name);
        city.setNameEn(nameEn);
        city.setTimezoneName(timezone);
        return city;
    }

    /**
     * Builds stored weather holding only a current condition; the saved-data flag marks that part
     * as present, and the whole Weathers is kept as Gson JSON under the CN data version.
     */
    static WeatherDataRepo.WeatherItem currentWeather(String key, int type, double celsius) {
        Weathers weathers = new Weathers();
        Weather now = new Weather();
        now.setWeatherTypeIcon(type);
        now.setTemperature(new Measurement(celsius, "", 17));
        weathers.setCurrentCondition(now);
        weathers.addDataSavedFlag(Weathers.TYPE_CURRENT_CONDITION);
        WeatherDataRepo.WeatherItem item = new WeatherDataRepo.WeatherItem();
        item.setLocationKey(key);
        item.setData(new Gson().toJson(weathers));
        item.setVersion(CityContract.WEATHER_DATA_VERSION_CN);
        item.setLastModified(1000L);
        return item;
    }

    void weatherAppProviders() {
        // One provider class is registered under both authorities, so the city, weather and
        // settings calls made through the content resolver all reach it.
        Robolectric.setupContentProvider(WeatherAppProvider.class, CityContract.AUTHORITY);
        Robolectric.setupContentProvider(WeatherAppProvider.class, WeatherSettingsContract.AUTHORITY);
    }

    @Test
    public void hostAppProviders_saveAndReadBack() {
        weatherAppProviders();

        assertTrue(CityDataRepo.saveCity(app, city("101010200", "海淀", "Haidian", "Asia/Shanghai")));
        CityDataRepo.setDefaultCityId(app, "101010200");
        assertTrue(WeatherDataRepo.save(app, currentWeather("101010200", 1, 21)));
        assertTrue(CityDataRepo.saveLocatedCity(app, city("JA0101", "东京", "Tokyo", "Asia/Tokyo")));
        WeatherSettingsContract.setWeatherNoticeAccepted(app.getContentResolver(), true);
        // Accepted is set to true, then to false; the read further down expects "0", so the last
        // write wins.
        WeatherSettingsContract.setWeatherNoticeAccepted(app.getContentResolver(), false);

        WeatherInfo byDefault = WeatherContract.getDefaultCityWeatherInfo(app);
        assertEquals("Haidian", byDefault.getDistrict());
        assertEquals(1, byDefault.getCurrent().getWeatherType());
        // Weather type 1 is expected to come back described as "Cloudy".
        assertEquals("Cloudy", byDefault.getCurrent().getWeatherDescription());
        assertEquals(21f, byDefault.getCurrent().getCurrentTemp(), 0.001f);
        WeatherInfo located = WeatherContract.getLocatedCityWeatherInfo(app);
        assertEquals("Tokyo", located.getDistrict());
        // Only the default city has weather saved, so the located city's info has no current
        // condition.
        assertNull(located.getCurrent());
        // Expected true here, where the default city is in Asia/Shanghai and the located city is
        // in Asia/Tokyo.
        assertTrue(WeatherContract.hasDoubleClock(app));
        assertEquals(Integer.valueOf(1), WeatherDataRepo.query(app, "101010200").getVersion());
        assertEquals("0", WeatherSettingsContract.readParameter(app.getContentResolver(), "hasAccept"));
        // Two cities are counted: the saved city and the located one.
        assertEquals(2, CityDataRepo.queryAllCities(app).size());

        assertTrue(WeatherDataRepo.delete(app, "101010200"));
        // After the delete the default city's info is still returned, but without a current
        // condition.
        assertNull(WeatherContract.getDefaultCityWeatherInfo(app).getCurrent());
    }

    @Test
    public void weatherManager_serviceAnswersThroughCallback_orUnavailable() throws Exception {
        weatherAppProviders();
        CityDataRepo.saveCity(app, city("101010200", "海淀", "Haidian", "Asia/Shanghai"));
        WeatherDataRepo.save(app, currentWeather("101010200", 7, 3));
        ContentValues coordinates = new ContentValues();
        coordinates.put(CityContract.CityColumns.COLUMN_LATITUDE, "39.96");
        coordinates.put(CityContract.CityColumns.COLUMN_LONGITUDE, "116.30");
        // The null selection applies the update to every city row; only Haidian's exists here.
        app.getContentResolver().update(CityContract.CityColumns.CONTENT_URI, coordinates, null, null);
        BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
        IWeatherCallback callback = new IWeatherCallback.Stub() {
            @Override
            public void onResult(int resultCode, int requestType, String result) {
                answers.add(new Object[]{resultCode, requestType, result});
            }
        };

        WeatherManager notConnected = new WeatherManager(app);
        // A manager that was never connected refuses at once with 9.
        assertEquals(9, notConnected.fetchWeatherByLatitudeAndLongitude("39.9", "116.3", callback));

        Intent intent = new Intent("com.talletia.mifavor.weather.ACTION_GET_WEATHER").setPackage("com.talletia.mifavor.weather");
        // Routes a bindService for this action and package to the WeatherAppService binder, so
        // connect() below binds to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.talletia.mifavor.weather", "WeatherService"),
                Robolectric.setupService(WeatherAppService.class).onBind(intent));
        WeatherManager manager = new WeatherManager(app);
        manager.connect();
        // Runs the main looper so the service connection is delivered before isServiceAvailable is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isServiceAvailable());

        assertEquals(0, manager.fetchWeatherByLatitudeAndLongitude("39.9", "116.3", callback));
        Object[] answer = answers.poll(5, TimeUnit.SECONDS);
        assertEquals(0, answer[0]);
        // Request type 1 is expected for a fetch by coordinates, with the result given as
        // WeatherInfo JSON.
        assertEquals(1, answer[1]);
        WeatherInfo info = new Gson().fromJson((String) answer[2], WeatherInfo.class);
        assertEquals("Haidian", info.getDistrict());
        assertEquals(7, info.getCurrent().getWeatherType());
        // Exactly one answer is expected for one request.
        assertTrue(answers.isEmpty());
    }
}
