/*
 * Exposes the preloaded cities table read-only through a content provider. query matches the
 * single cities URI and opens the database through PreloadCitiesDataBaseHelper, which first copies
 * the bundled database from assets when its stored version is out of date. It then runs a strict
 * SQLiteQueryBuilder limited to the mapped columns. Insert, update, delete and getType do nothing
 * and report 0 or null.
 */
package com.talletia.mifavor.weather.sdk.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

public class PreloadCitiesProvider extends ContentProvider {

    private static final String TAG = "PreloadCitiesProvider";

    private PreloadCitiesDataBaseHelper databaseHelper;
    private static final UriMatcher sUriMatcher;
    private static final int CITY = 1;

    /**
     * Maps each allowed column to itself. With this map set, a requested column that is not in it
     * makes the builder reject the query, and a null projection selects all mapped columns.
     */
    private static HashMap<String, String> sCitiesProjectionMap;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(
            "com.talletia.mifavor.weather.cities",
            "cities",
            CITY);

        sCitiesProjectionMap = new HashMap<String, String>();
        sCitiesProjectionMap.put("_id", "_id");
        sCitiesProjectionMap.put("stationid", "stationid");
        sCitiesProjectionMap.put("district", "district");
        sCitiesProjectionMap.put("district_pinyin", "district_pinyin");
        sCitiesProjectionMap.put("district_en", "district_en");
        sCitiesProjectionMap.put("city", "city");
        sCitiesProjectionMap.put("city_pinyin", "city_pinyin");
        sCitiesProjectionMap.put("province", "province");
        sCitiesProjectionMap.put("country", "country");
        sCitiesProjectionMap.put("timezone", "timezone");
    }

    public PreloadCitiesProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper; the database is opened, and copied from assets if needed, on
        // the first query.
        databaseHelper = new PreloadCitiesDataBaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(
        Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.i(TAG, "uri=" + uri + " selection=" + selection);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // Query sqlite
        SQLiteQueryBuilder mSqlBuilder = new SQLiteQueryBuilder();
        // Strict mode has the builder check the caller's selection as a standalone expression
        // before running the query.
        mSqlBuilder.setStrict(true);
        switch (sUriMatcher.match(uri)) {
            case CITY:
                mSqlBuilder.setTables(PreloadCitiesContract.CitiesColumns.TABLE_NAME);
                mSqlBuilder.setProjectionMap(sCitiesProjectionMap);
                break;
            // Any URI other than the cities path returns null rather than throwing.
            default:
                Log.i(TAG, "no supported");
                return null;
        }
        Log.i(TAG, "query");
        Cursor cursor = mSqlBuilder.query(db, projection, selection, selectionArgs,
            null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
