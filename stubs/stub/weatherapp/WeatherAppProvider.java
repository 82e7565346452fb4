/*
 * Stand-in for the content providers of the maker's weather app, which the weather SDK reads and
 * writes (CityDataRepo, WeatherDataRepo, WeatherSettingsContract, WeatherContract):
 * content://cn.dradaria.weather/city, /weather and /city/weather (cities joined with their weather),
 * and content://cn.dradaria.weather.settings/setting (key, value). It keeps what is written to it
 * in an in-memory SQLite database and answers queries from that. Register one instance per
 * authority.
 */
package stub.weatherapp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Maps each URI through the matcher to a table name, or for city/weather to a LEFT JOIN subquery
 * that leaves data, version and last_modified null for cities with no stored weather, then passes
 * queries, inserts, updates and deletes straight to SQLite with the caller's selection. Only the
 * four exact paths match, so a URI with an id appended, such as one insert returns, throws
 * IllegalArgumentException.
 */
public class WeatherAppProvider extends ContentProvider {

    private static final int CITY = 1;
    private static final int WEATHER = 2;
    private static final int CITY_WEATHER = 3;
    private static final int SETTING = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("cn.dradaria.weather", "city", CITY);
        MATCHER.addURI("cn.dradaria.weather", "weather", WEATHER);
        MATCHER.addURI("cn.dradaria.weather", "city/weather", CITY_WEATHER);
        MATCHER.addURI("cn.dradaria.weather.settings", "setting", SETTING);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE city (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, location_key TEXT,"
                        + " postcode TEXT, longitude TEXT, latitude TEXT, is_default INTEGER DEFAULT 0,"
                        + " is_location INTEGER DEFAULT 0, city_order INTEGER DEFAULT -1, timezone_name TEXT,"
                        + " timezone_gmt_offset INTEGER DEFAULT 256, timezone_is_daylight_saving INTEGER DEFAULT 0,"
                        + " pinyin_name TEXT)");
                db.execSQL("CREATE TABLE weather (_id INTEGER PRIMARY KEY AUTOINCREMENT, location_key TEXT, data TEXT,"
                        + " version INTEGER, last_modified INTEGER)");
                db.execSQL("CREATE TABLE setting (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CITY:
                return "city";
            case WEATHER:
                return "weather";
            case CITY_WEATHER:
                return "(SELECT city.*, weather.data AS data, weather.version AS version,"
                        + " weather.last_modified AS last_modified FROM city"
                        + " LEFT JOIN weather ON city.location_key = weather.location_key)";
            case SETTING:
                return "setting";
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table(uri));
        return builder.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
