/*
 * Stand-in for the weather REST server that the weather SDK (com.talletia.mifavor.weather.sdk)
 * calls with GETs: v1/weather/common (type current, afcurrent, forecast24h, afforecast24h,
 * forecast7d, afforecast15d, yesterday, index9type, index7Abroad, air, riseset, alert),
 * v1/city/searchCityInfo (type searchCity) and v1/weather/cityInfo (type lonlatCity). It answers
 * from the stations and readings that a test or run puts in; station ids starting with "10" are
 * home (China) stations, others abroad. Its handlers join the shared StubServer.
 */
package stub.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WeatherServer {

    /** One hour's or the current reading. */
    public static final class Reading {
        public LocalDateTime time;
        public String code;
        public double temperature;
        public String humidity;
        /** Direction as C, N, EN, E, ES, S, WS, W or WN. */
        public String windDir;
        public String windPower;

        public Reading(LocalDateTime time, String code, double temperature) {
            this.time = time;
            this.code = code;
            this.temperature = temperature;
        }
    }

    /** One day's forecast (or yesterday's record). */
    public static final class Day {
        public LocalDate date;
        public String codeDay;
        public String codeNight;
        public double high;
        public double low;

        public Day(LocalDate date, String codeDay, String codeNight, double high, double low) {
            this.date = date;
            this.codeDay = codeDay;
            this.codeNight = codeNight;
            this.high = high;
            this.low = low;
        }
    }

    /** A weather station with its names (Chinese and English), place and latest readings. */
    public static final class Station {
        public final String id;
        public String district, city, province, country;
        public String districtEn, cityEn, provinceEn, countryEn;
        public double lat, lon;
        /** IANA time zone id, and the UTC offset as the server writes it ("+8"). */
        public String timezone, utc;

        public Reading current;
        public final List<Reading> hours = new ArrayList<>();
        public final List<Day> days = new ArrayList<>();
        public Day yesterday;
        /** Index type code (ct, uv, ...) to level. */
        public final Map<String, String> indexes = new LinkedHashMap<>();
        public String aqi, aqiLevel;
        /** "HH:mm" */
        public String sunrise, sunset;
        public String alertId, alertText;

        public Station(String id, double lat, double lon, String timezone, String utc) {
            this.id = id;
            this.lat = lat;
            this.lon = lon;
            this.timezone = timezone;
            this.utc = utc;
        }

        public Station names(String district, String city, String province, String country) {
            this.district = district;
            this.city = city;
            this.province = province;
            this.country = country;
            return this;
        }

        public Station namesEn(String district, String city, String province, String country) {
            this.districtEn = district;
            this.cityEn = city;
            this.provinceEn = province;
            this.countryEn = country;
            return this;
        }

        boolean isHome() {
            return id.startsWith("10");
        }
    }

    private static final DateTimeFormatter YMD_HM = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter YMD_HMS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter YMDHM = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");

    private final Map<String, Station> stations = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();

    private WeatherServer() {
    }

    /** Starts the shared stub server (pointing the server setting at it) with an empty weather server on it. */
    public static WeatherServer start() throws IOException {
        StubServer server = StubServer.start();
        WeatherServer weather = new WeatherServer();
        server.route("/v1/weather/common", weather::weather);
        server.route("/v1/city/searchCityInfo", weather::search);
        server.route("/v1/weather/cityInfo", weather::geo);
        return weather;
    }

    public Station put(Station station) {
        stations.put(station.id, station);
        return station;
    }

    private boolean refused(HttpExchange exchange, Map<String, String> params) throws IOException {
        String key = params.get("key");
        if (key == null || key.isEmpty()) {
            StubServer.reply(exchange, 401, "application/json", "{\"error\":\"no key\"}".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        return false;
    }

    private void weather(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.params(exchange);
        if (refused(exchange, params)) {
            return;
        }
        Station s = stations.get(String.valueOf(params.get("stationid")));
        String type = String.valueOf(params.get("type"));
        if (s == null) {
            StubServer.reply(exchange, 404, "application/json", "{\"error\":\"no such station\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean en = "en".equals(params.get("lang"));
        Map<String, Object> entry = s.isHome() ? cityFields(s) : new LinkedHashMap<>();
        switch (type) {
            case "current":
                if (s.current != null) {
                    entry.put("updateTime", s.current.time.format(YMD_HM));
                    entry.put("current", map("temperature", num(s.current.temperature), "weatherIndex", s.current.code,
                            "humidity", s.current.humidity, "winddir", s.current.windDir, "windpower", s.current.windPower));
                }
                break;
            case "afcurrent":
                if (s.current != null) {
                    entry.put("date", s.current.time.format(YMD_HMS));
                    entry.put("temp", num(s.current.temperature));
                    entry.put("wxIcon", s.current.code);
                    entry.put("humid", s.current.humidity);
                    entry.put("wDirText", s.current.windDir);
                    entry.put("wSpeed", s.current.windPower);
                    if (!s.days.isEmpty()) {
                        entry.put("tempMax24", num(s.days.get(0).high));
                        entry.put("tempMin24", num(s.days.get(0).low));
                    }
                }
                break;
            case "forecast24h":
            case "afforecast24h": {
                List<Object> hours = new ArrayList<>();
                for (Reading h : s.hours) {
                    hours.add("forecast24h".equals(type)
                            ? map("ja", h.code, "jb", num(h.temperature) + "℃", "jf", h.time.format(YMDHM))
                            : map("icon", h.code, "temp", num(h.temperature), "dateTime_db", h.time.format(YMD_HMS)));
                }
                entry.put("forecast24h".equals(type) ? "jh" : "value", hours);
                break;
            }
            case "forecast7d":
            case "yesterday": {
                List<Object> days = new ArrayList<>();
                for (Day d : "yesterday".equals(type) ? (s.yesterday == null ? List.<Day>of() : List.of(s.yesterday)) : s.days) {
                    days.add(map("forecasttime", d.date.toString(), "temperature_am", num(d.high), "temperature_pm", num(d.low),
                            "weather_index_am", d.codeDay, "weather_index_pm", d.codeNight));
                }
                entry.put("forecast", days);
                break;
            }
            case "afforecast15d": {
                entry.put("stationid", s.id);
                List<Object> days = new ArrayList<>();
                for (Day d : s.days) {
                    Map<String, Object> day = map("validDate", d.date.toString(), "maxTemp", Math.round(d.high),
                            "minTemp", Math.round(d.low), "day", map("icon", d.codeDay), "night", map("icon", d.codeNight));
                    if (s.sunrise != null) {
                        day.put("rise", d.date + " " + s.sunrise + ":00");
                        day.put("set", d.date + " " + s.sunset + ":00");
                    }
                    days.add(day);
                }
                entry.put("forecast", days);
                break;
            }
            case "index9type":
            case "index7Abroad": {
                List<Object> indexes = new ArrayList<>();
                for (Map.Entry<String, String> i : s.indexes.entrySet()) {
                    indexes.add(map("index_type", i.getKey(), "index_level", i.getValue(),
                            "index_type_ch", en ? null : i.getKey()));
                }
                entry.put("index9type".equals(type) ? "index" : "i", indexes);
                break;
            }
            case "air":
                if (s.aqi != null) {
                    entry.put("p", map("AQI", s.aqi, "AQILEVEL", s.aqiLevel));
                }
                break;
            case "riseset":
                if (s.sunrise != null) {
                    entry.put("sunrise_sunset", s.sunrise + "|" + s.sunset);
                }
                break;
            case "alert":
                entry.put("stationid", s.id);
                entry.put("w", s.alertId == null ? List.of() : List.of(map("alertid", s.alertId, "content", s.alertText)));
                break;
            default:
                StubServer.reply(exchange, 400, "application/json", "{\"error\":\"unknown type\"}".getBytes(StandardCharsets.UTF_8));
                return;
        }
        StubServer.replyJson(exchange, gson.toJson(map("result", List.of(entry))));
    }

    /** City search by (part of) a Chinese or English name; answers in the asked language. */
    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.params(exchange);
        if (refused(exchange, params)) {
            return;
        }
        String name = String.valueOf(params.get("city")).toLowerCase(Locale.ROOT);
        boolean home = "1".equals(params.get("domestic"));
        boolean cn = "cn".equals(params.get("language"));
        List<Object> data = new ArrayList<>();
        for (Station s : stations.values()) {
            if (s.isHome() != home || !(has(s.district, name) || has(s.city, name) || has(s.districtEn, name) || has(s.cityEn, name))) {
                continue;
            }
            Map<String, Object> city = map("stationid", s.id, "language", cn ? "cn" : "en",
                    "prov", cn ? s.province : s.provinceEn, "nation", cn ? s.country : s.countryEn);
            if (home) {
                city.put("district", cn ? s.district : s.districtEn);
                city.put("city", cn ? s.city : s.cityEn);
            } else {
                city.put("city", cn ? s.district : s.districtEn);
                city.put("lat", num(s.lat));
                city.put("lon", num(s.lon));
                city.put("timezone", s.timezone);
                city.put("utc", s.utc);
            }
            data.add(city);
        }
        StubServer.replyJson(exchange, gson.toJson(map("result", map("data", data))));
    }

    /** The abroad station nearest to lat/lng. */
    private void geo(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.params(exchange);
        if (refused(exchange, params)) {
            return;
        }
        double lat = Double.parseDouble(params.get("lat"));
        double lng = Double.parseDouble(params.get("lng"));
        Station nearest = null;
        for (Station s : stations.values()) {
            if (!s.isHome() && (nearest == null
                    || Math.hypot(s.lat - lat, s.lon - lng) < Math.hypot(nearest.lat - lat, nearest.lon - lng))) {
                nearest = s;
            }
        }
        if (nearest == null) {
            StubServer.reply(exchange, 404, "application/json", "{\"error\":\"no station\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubServer.replyJson(exchange, gson.toJson(map("result", map("stationid", nearest.id,
                "time_zone", nearest.utc, "timezone", nearest.timezone,
                "city_name_cn", nearest.district, "city_name_en", nearest.districtEn,
                "province_name_cn", nearest.province, "province_name_en", nearest.provinceEn,
                "country_name_cn", nearest.country, "country_name_en", nearest.countryEn))));
    }

    private static Map<String, Object> cityFields(Station s) {
        return map("stationid", s.id, "namecn", s.city, "districtcn", s.district, "provcn", s.province);
    }

    private static boolean has(String text, String part) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(part);
    }

    /** "23" for 23.0, "23.5" otherwise. */
    private static String num(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
